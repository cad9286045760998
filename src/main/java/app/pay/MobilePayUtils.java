/*
 * Static helpers for the payment screens: they hold the order currently being paid, fill an
 * activity's order views with id, subject, price, provider and logo, ask the payment channel
 * whether an order is paid, switch the channel's shop base address, and decrypt a Base64
 * configuration string with AES. initOrderView needs the activity's layout to contain every view
 * id it looks up. The logo is either decoded from a recorded local file on the calling thread or
 * downloaded on a background thread, with the bitmap posted back to the UI thread.
 */
package app.pay;

import com.pelrofen.camcard.enterprise.R;
import static com.pelrofen.log4a.Logger.LOGD;
import static com.pelrofen.log4a.Logger.LOGE;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.payment.Base642;
import app.resources.StringResources;
import image.loader.BitmapUtils;
import com.pelrofen.camcard.enterprise.util.FileUtil;

import com.pelrofen.mobilepay.Order;
import com.pelrofen.mobilepay.PaymentChannel;
import com.pelrofen.view.AdaptedSizeTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Currency;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class MobilePayUtils {

    public static final String TAG = "MobilePayUtils";

    public static final String EXTRA_ORDER = "EXTRA_ORDER";

    /**
     * Process-wide slot, read and written only through getCurrentOrder and setCurrentOrder, with
     * no synchronization.
     */
    private static Order currentOrder; // 当前支付的订单

    /**
     * The same string serves as both the AES key and the IV, so its UTF-8 bytes must be exactly 16
     * long to fit the 16-byte IV; the plaintext becomes a String in the platform default charset.
     */
    public static String decryptConfig(String key, String ordersData) {
        byte[] decrypt = aesDecrypt(key, key, Base642.decode(ordersData));
        return new String(decrypt);
    }

    /**
     * Index 0 selects the test shop host and any other value selects the production host; the
     * result goes into PaymentChannel.SHOP_URL, a static field shared by the whole process.
     */
    public static void switchApi(int index) {

        String shopUrl = "https://store.example";
        if (index == 0) {
            shopUrl = "https://shop-test.example";
        }

        PaymentChannel.SHOP_URL = shopUrl;
    }

    public static Order getCurrentOrder() {
        return currentOrder;
    }

    public static void setCurrentOrder(Order currentOrder) {
        MobilePayUtils.currentOrder = currentOrder;
    }

    /**
     * A null orderInfo does nothing. follow may be null; when it is given, its text size is kept
     * equal to the price view's adjusted size.
     */
    public static void initOrderView(Activity activity,
                                     Order orderInfo,
                                     final TextView follow) {

        if (orderInfo != null) {
            TextView tv_order_id =
                    ((TextView) activity.findViewById(R.id.tv_order_id));
            TextView tv_product_subject =
                    ((TextView) activity.findViewById(R.id.tv_product_subject));
            AdaptedSizeTextView tv_total_fee =
                    ((AdaptedSizeTextView) activity.findViewById(R.id.tv_total_fee));
            TextView tv_product_provider =
                    ((TextView) activity.findViewById(R.id.tv_product_provider));

            tv_order_id.setText(activity.getString(StringResources.mp_a_label_order_id,
                    orderInfo.getOrderId()));
            tv_product_subject.setText(orderInfo.getProductSubject());

            setOrderPrice(tv_total_fee, orderInfo.getPrice());

            // The reported size is applied to follow in pixels, so the follower matches the price
            // view exactly.
            tv_total_fee.setOnTextSizeChangeListener(
                    new AdaptedSizeTextView.OnTextSizeChangeListener() {
                @Override
                public void onTextSizeChange(int newSize) {
                    if (follow != null) {
                        follow.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                        LOGD(TAG, "onTextSizeChange follow set to " + newSize);
                    }
                }
            });

            // With no provider, the divider and the provider row are both hidden instead of being
            // shown blank.
            if (TextUtils.isEmpty(orderInfo.getProductProvider())) {
                activity.findViewById(R.id.v_divider).setVisibility(View.GONE);
                activity.findViewById(R.id.ll_product_provider).setVisibility(View.GONE);
            } else {
                tv_product_provider.setText(orderInfo.getProductProvider());
            }

            loadProductLogo(activity, orderInfo);

        }
    }

    /**
     * Returns true only when the parsed order reports status 1; a null parse result or a
     * JSONException gives false.
     */
    public static boolean quertOrderStatus(Order orderInfo) {
        String jsonText = PaymentChannel.queryOrder(orderInfo);
        JSONObject body = PaymentChannel.getDataJson(jsonText);
        try {
            Order queriedInfo = Order.parse(body);
            if (queriedInfo != null && queriedInfo.getOrderStaus() == 1) {
                return true;
            }
        } catch (JSONException e) {
            LOGE(TAG, e);
        }

        return false;
    }

    /**
     * Once a download decodes, its path is stored on the order, so later calls for the same order
     * take the synchronous local branch instead of downloading again.
     */
    private static void loadProductLogo(final Activity activity, final Order order) {

        String localLogoPath = order.getLocalLogoPath();

        final ImageView logoView = ((ImageView) activity.findViewById(R.id.iv_product_icon));
        if (TextUtils.isEmpty(localLogoPath)) {
            // 异步加载
            new Thread() {
                @Override
                public void run() {
                    // The cached file is named after the order id inside the app's private files
                    // directory, so each order has one logo file that is overwritten on a new
                    // download.
                    String filePath = activity.getFilesDir().getAbsolutePath() + File.separator
                            + "logo_" + order.getOrderId();
                    String logoUrl = order.getProductLogoUrl();
                    byte[] imageData = FileUtil.httpGet(logoUrl);
                    // A null or empty download stops here with only a log, leaving the view's
                    // current image in place.
                    if (imageData == null || imageData.length == 0) {
                        LOGE(TAG, "loadLogoImage no image data");
                        return;
                    }
                    try {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(filePath);
                            fos.write(imageData);
                        } catch (Exception e) {
                            LOGE(TAG, e);
                        } finally {
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                LOGE(TAG, e);
                            }
                        }

                        // Decoding runs whether or not the write succeeded; only a non-null bitmap
                        // records the path, so a failed decode lets the next call try the download
                        // again.
                        final Bitmap cachedBitmap = BitmapUtils.decodeFile(filePath);
                        if (cachedBitmap != null) {
                            order.setLocalLogoPath(filePath);
                            // Views may only be changed on the UI thread, hence the post; a
                            // finishing activity gets no update.
                            if (!activity.isFinishing()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        logoView.setImageBitmap(cachedBitmap);
                                    }
                                });
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        LOGE(TAG, e);
                    }
                }
            }.start();
        } else {
            // 直接加载
            LOGE(TAG, "load from local " + localLogoPath);
            try {
                // OutOfMemoryError is caught so that an oversized image leaves the view empty
                // instead of ending the process.
                logoView.setImageBitmap(BitmapUtils.decodeFile(localLogoPath));
            } catch (OutOfMemoryError e) {
                LOGE(TAG, e);
            }
        }
    }



    /**
     * Always uses the currency symbol of the China locale and two decimals, e.g. 12.5 becomes the
     * symbol followed by 12.50; String.format takes the default locale, so the decimal separator
     * can differ.
     */
    public static void setOrderPrice(TextView tv_price, float amount) {
        Locale locale = Locale.CHINA;
        String symbol = Currency.getInstance(locale).getSymbol(locale);
        String text = symbol + String.format("%.2f", amount);
        tv_price.setText(text);
    }

    /**
     * Any failure, such as a key or IV of the wrong length or bad padding, is logged and gives
     * null.
     */
    private static byte[] aesDecrypt(String iv, String keySeed, byte[] encData) {

        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            SecretKeySpec key = new SecretKeySpec(keySeed.getBytes("UTF-8"), "AES");

            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
            c.init(Cipher.DECRYPT_MODE, key, ivSpec);
            byte[] decrypted = c.doFinal(encData);
            return decrypted;
        } catch (Exception e) {
            LOGE(TAG, e);
        }
        return null;
    }
}
