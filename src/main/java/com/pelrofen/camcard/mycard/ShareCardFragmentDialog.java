/*
 * Shows a dialog listing the ways to send one card (SMS, e-mail or other app attachments, QR code
 * and, when WeChat is usable, a WeChat link) and carries out the one the user taps. The card id
 * and whether it is the user's own card arrive as fragment arguments and are read into fields that
 * every sharing method then uses. SMS and text sharing put the card's text from VCFUtil into
 * intents. Attachment sharing first copies the card's image files, decrypted where needed, into
 * the temp folder and adds the zipped card. WeChat sharing runs in an AsyncTask that reads the
 * card's fields, picks a thumbnail, uploads the zipped card over HTTP and sends the returned URL
 * as a webpage message.
 */
package com.pelrofen.camcard.mycard;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;

import app.files.FileUriHelper;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cytatia.fragments.NearbyExchangeFragment;
import com.pelrofen.camcard.main.WebURLManager;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.camcard.qrexchange.QRExchangeActivity;
import com.pelrofen.drawcard.CardDraw;
import app.card2.CardTemplate;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.log.Logger;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.VCFUtil;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ShareCardFragmentDialog extends DialogFragment {
    private static final String TAG = "ShareCardFragmentDialog";
    /**
     * Filled from the "isMyCard" argument in onCreateDialog; it picks the dialog title, the QR
     * screen and the thumbnail source, and decides whether a subject is set on outgoing intents.
     */
    boolean isMyCard = false;
    /**
     * Card row id from the "cardid" argument; every share path and the WeChat upload read this
     * field.
     */
    long cardId;
    /**
     * Created and registered in onCreateDialog, then used by both the click handler and the task's
     * onPostExecute, so those must run after dialog creation.
     */
    private IWXAPI mIwxapi = null;
    /**
     * Decides whether the WeChat item is added, and therefore whether index 3 exists in the list.
     */
    private boolean mIsWeixinAvailable = false;

    /**
     * Puts the values in the argument bundle rather than in fields, so they are restored when
     * Android recreates the fragment and onCreateDialog reads them again.
     */
    public static ShareCardFragmentDialog getInstance(boolean isMyCard, long cardid) {
        ShareCardFragmentDialog f = new ShareCardFragmentDialog();

        Bundle args = new Bundle();
        args.putBoolean("isMyCard", isMyCard);
        args.putLong("cardid", cardid);

        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        isMyCard = args.getBoolean("isMyCard", false);
        cardId = args.getLong("cardid");

        // The app id comes from the application object, so getActivity() must already be attached
        // here; the same id is used to create and register the API.
        final String appid = ((BcrApplication) getActivity().getApplication()).getWeiXinAPPID();
        mIwxapi = WXAPIFactory.createWXAPI(getActivity().getApplicationContext(), appid, false);
        boolean sucess = mIwxapi.registerApp(appid);

        Log.setLevel(0, true);
        // Checked once when the dialog is built; the click handler checks again before starting
        // the task, since WeChat may be removed while the dialog is open.
        mIsWeixinAvailable = (mIwxapi.isWXAppInstalled() && mIwxapi
                .isWXAppSupportAPI());

        CardUtils.debug(TAG, "onCreateDialog weixinapi register " + sucess + " appid "
                + appid + " mIsWeixinAvailable " + mIsWeixinAvailable);
        DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
        if (isMyCard) {
            builder.setTitle(R.string.c_title_send_mycard);
        } else {
            builder.setTitle(R.string.sendcard);
        }

        // The list order fixes the click indices: 0 SMS, 1 e-mail, 2 QR, and 3 WeChat only when it
        // is available, so both branches below must follow this order.
        ArrayList<String> sendMethods = new ArrayList<String>();
        // 分享名片，添加分享方式
        sendMethods.add(getString(R.string.c_btn_send_by_sms));
        sendMethods.add(getString(R.string.c_btn_send_by_email));
        sendMethods.add(getString(R.string.a_title_send_by_qr));
        if (mIsWeixinAvailable) {
            sendMethods.add(getString(R.string.c_btn_send_by_wechat));
        }

        // With WeChat absent the array has three entries, so a tap can only give which = 0, 1 or
        // 2.
        final String[] sendMethodsArray = sendMethods.toArray(new String[sendMethods.size()]);

        builder.setItems(sendMethodsArray,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item

                        if (isMyCard) {
                            // which + 1 turns the zero-based index into the item's position; for
                            // example, tapping the third item gives which = 2 and runs the QR
                            // branch.
                            if (which + 1 == 1) {
                                GAUtil.trackEvent(ShareCardFragmentDialog.this.getActivity(),
                                        "ShareDiglog", "menu_share_card", "share_by_sms", 0);
                                shareCardByMMs(getActivity(), cardId);
                                Logger.print(1017);
                            } else if (which + 1 == 2) {
                                GAUtil.trackEvent(ShareCardFragmentDialog.this.getActivity(),
                                        "ShareDiglog", "menu_share_card", "share_by_email", 0);
                                Logger.print(5098);

                                share(ShareCardFragmentDialog.this.getActivity(), false);
                                Logger.print(1016);
                            } else if (which + 1 == 3) {
                                // For the user's own card the QR path opens the exchange screen,
                                // while another card goes to shareCardByQR below with its row URI.
                                shareMyCardByQR(getActivity(), cardId);
                            } else if (mIsWeixinAvailable && which + 1 == 4) {
                                GAUtil.trackEvent(ShareCardFragmentDialog.this.getActivity(),
                                        "ShareDiglog", "menu_share_card", "share_by_weChat", 0);
                                Logger.print(5100);

                                // Nothing visible happens when this check fails; only a debug line
                                // is logged.
                                if (mIwxapi.isWXAppInstalled()
                                        && mIwxapi.isWXAppSupportAPI()) {
                                    CardUtils.debug(TAG, "weixin installed and AppSupportAPI");
                                    new Send_Wechat_Task(getActivity()).execute(cardId);
                                } else {
                                    CardUtils.debug(TAG, "weixin not installed");
                                }
                            } else {
                                // 分享我的名片，其他
                                share(ShareCardFragmentDialog.this.getActivity(), true);
                            }
                        } else {
                            // Same index mapping as the own-card branch, written as zero-based
                            // comparisons.
                            if (which == 0) {
                                GAUtil.trackEvent(ShareCardFragmentDialog.this.getActivity(),
                                        "ShareDiglog", "menu_share_card", "share_by_sms", 0);
                                shareCardByMMs(getActivity(), cardId);
                                Logger.print(1017);
                            } else if (which == 1) {
                                GAUtil.trackEvent(ShareCardFragmentDialog.this.getActivity(),
                                        "ShareDiglog", "menu_share_card", "share_by_email", 0);
                                Logger.print(5098);

                                // 分享myEmail
                                share(ShareCardFragmentDialog.this.getActivity(), false);
                                Logger.print(1016);
                            } else if (which == 2) {
                                // 分享名片二维码
                                shareCardByQR(getActivity(), cardId);
                            } else if (mIsWeixinAvailable && which == 3) {
                                GAUtil.trackEvent(ShareCardFragmentDialog.this.getActivity(),
                                        "ShareDiglog", "menu_share_card", "share_by_weChat", 0);
                                Logger.print(5100);

                                if (mIwxapi.isWXAppInstalled()
                                        && mIwxapi.isWXAppSupportAPI()) {
                                    CardUtils.debug(TAG, "weixin installed and AppSupportAPI");
                                    new Send_Wechat_Task(getActivity()).execute(cardId);
                                }else {
                                    CardUtils.debug(TAG, "weixin not installed");
                                }
                            } else {
                                // 分享其他
                                share(ShareCardFragmentDialog.this.getActivity(), true);
                            }
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Opens the nearby-exchange activity hosted inside NearbyExchangeFragment.
     */
    private void go2Nearby() {
        Intent intent = new Intent(getActivity(),
                NearbyExchangeFragment.Activity.class);
        startActivity(intent);
    }

    // Weixin related
    private static final int WX_THUMB_MAX = 32768;

    /**
     * Runs on a background thread to query the card, choose a thumbnail and upload the zipped
     * card, then sends the WeChat request on the UI thread; the fields below carry values from
     * doInBackground to onPostExecute.
     */
    private class Send_Wechat_Task extends AsyncTask<Long, Void, String> {
        ProgressDialogCompat progressDialog;
        /**
         * Set by doInBackground through a fallback chain and always non-null by the time it
         * returns, because the last step loads a bundled drawable.
         */
        private Bitmap weixinthumb = null;
        private Context context;
        private String jobtitle;
        private String company;
        private String name;
        private String phoneNum;

        /**
         * The context is cast to Activity later, for the content query and for zipping, so an
         * Activity must be passed in.
         */
        public Send_Wechat_Task (Context c) {
            CardUtils.debug(TAG, "ddebug Send_Wechat_Task init context " + c);
            context = c;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be cancelled, so the user waits until onPostExecute
            // dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialogCompat(context);
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }

        /**
         * inSampleSize 4 decodes at a quarter of the width and height, so a 1024x640 image becomes
         * 256x160; RGB_565 uses 2 bytes per pixel, keeping the thumbnail small.
         */
        Bitmap updateCardThumb(String name) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inSampleSize = 4;
            Bitmap thumb = CardUtils.loadBitmap(name, opts);
            if (thumb != null) {
                CardUtils.debug(TAG, "ddebug updateCardThumb thumb width " + thumb.getWidth() + " height " + thumb.getHeight());
            }

            return thumb;
        }

        @Override
        protected String doInBackground(Long... params) {
            final long cardID = params[0];

            String thumb = null;
            String imageFile = null;
            // Columns come from getCardInfoCursor: 0 data1, 1 data4, 2 data6, 3 data5, 4
            // content_mimetype, 5 data2.
            Cursor tmpCursor = getCardInfoCursor((Activity)context, cardID);
            if(tmpCursor != null) {
                boolean getCorp = false;
                boolean getPhone = false;
                while(tmpCursor.moveToNext()) {
                    // Rows are sorted by mimetype and then primary first, so the "first match"
                    // checks below take the primary row of each kind; for type 1 each later row
                    // overwrites the name, so the last one is kept.
                    final int type = tmpCursor.getInt(4);
                    switch (type) {
                        case 1:
                            name = tmpCursor.getString(0);
                            continue;
                        case 2:
                            // Only a phone row whose data2 subtype is 2 is taken, and only the
                            // first one; a card without such a row leaves phoneNum null and omits
                            // it from the description.
                            if(!getPhone) {
                                int phoneType = tmpCursor.getInt(5);
                                if (phoneType == 2) {
                                    phoneNum = tmpCursor.getString(0);
                                    getPhone = true;
                                }
                            }
                            continue;
                        // For the user's own card the data1 path is decoded at once as a reduced
                        // thumbnail; for other cards only the data5 path is kept, to be decoded
                        // later if nothing better is found.
                        case 12:
                            if (isMyCard) {
                                String str =  tmpCursor.getString(0);
                                weixinthumb = updateCardThumb(str);
                                continue;
                            }
                            thumb =  tmpCursor.getString(3);
                            continue;
                        // Job title comes from data4 and company from data6 of the first
                        // organization row.
                        case 4:
                            if (!getCorp) {
                                jobtitle = tmpCursor.getString(1);
                                company = tmpCursor.getString(2);
                                getCorp = true;
                            }
                            continue;
                        case 15:
                            imageFile = tmpCursor.getString(0);
                            continue;
                    }
                }
                tmpCursor.close();
            }

            // A non-empty type-15 image file replaces any thumbnail decoded above; loadBitmap is
            // also tried when no thumbnail exists yet.
            if (weixinthumb == null || (imageFile != null && imageFile.trim().length() > 0)) {
                weixinthumb = CardUtils.loadBitmap(imageFile);
            }

            String weiXinUrl = null;
            CardUtils.debug(TAG, "ddebug weixin thumb is " + thumb);
            // Fallback order: the stored data5 thumbnail path, otherwise a card drawn from the
            // first vCard entry with a template, and finally the bundled qr_nocard drawable.
            if (weixinthumb == null) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                if (!TextUtils.isEmpty(thumb)) {
                    weixinthumb = CardUtils.loadBitmap(thumb, opts);
                } else {
                    // The vCard text is built from the content resolver only when no thumbnail
                    // path was stored, because rendering a template is the most expensive option.
                    String vcardstream = SyncUtil.vCardStream(cardID,
                            context.getContentResolver(), null);
                    if (!TextUtils.isEmpty(vcardstream)) {
                        ArrayList<VCardEntry> entries = VCard.parse(vcardstream);
                        if (entries.size() > 0) {
                            VCardEntry entry = entries.get(0);
                            weixinthumb = generateTemlatePhoto(context, entry);
                        }
                    }
                }
            }
            if (weixinthumb == null) {
                weixinthumb = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.qr_nocard);
            }

            CardUtils.debug(TAG, "ddebug Send_Wechat_Task cardid " + cardID);
            // With an id of -1 no upload happens and the task returns null, so onPostExecute sends
            // nothing.
            if (cardID != -1L) {
                CardUtils.debug(TAG, "ddebug Send_Wechat_Task getActivity " + context);
                String fileString = VCFUtil.zipCardContent((Activity)context,
                        new long[] { cardId });
                if (!TextUtils.isEmpty(fileString)) {
                    CardUtils.debug(TAG,"ddebug Send_Wechat_Task fileString " + fileString);
                    // The zipped card file is POSTed as the raw request body; the server reply is
                    // read as the URL to share.
                    final String mURL = WebURLManager.getWeChatUrl();
                    HttpURLConnection conn = null;
                    OutputStream os = null;
                    FileInputStream fileInputStream = null;
                    try {
                        URL url = new URL(mURL);
                        conn = (HttpURLConnection)url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setUseCaches(false);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setInstanceFollowRedirects(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.connect();
                        os = conn.getOutputStream();
                        fileInputStream = new FileInputStream(fileString);
                        final byte[] tempByte = new byte[1024];

                        int wholeLength = 0;
                        // On end of file, both streams are closed before leaving the loop. If an
                        // exception is thrown mid-copy, the catch below only logs it, the finally
                        // closes the streams and the connection, and the result stays null.
                        while (true) {
                            int readLength = fileInputStream.read(tempByte);
                            if (readLength == -1) {
                                os.close();
                                fileInputStream.close();
                                break;
                            }

                            wholeLength += readLength;
                            os.write(tempByte, 0, readLength);
                        }
                        CardUtils.debug(TAG, "ddebug write bytes over wholeLength " + wholeLength);
                        // 读取返回数据
                        final InputStream is = conn.getInputStream();
                        final BufferedReader br = new BufferedReader(
                                new InputStreamReader(is));
                        // Every line gets a '\r' appended, so the result ends with one;
                        // onPostExecute trims it before using it as the URL.
                        final StringBuffer sb = new StringBuffer();
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                            sb.append('\r');
                        }
                        is.close();
                        br.close();
                        conn.disconnect();
                        weiXinUrl = sb.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fileInputStream != null) {
                                fileInputStream.close();
                            }
                            if (os != null) {
                                os.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }

            return weiXinUrl;
        }

        /**
         * Draws the vCard entry with the first available card template and scales the result to a
         * thumbnail; it returns null when no template is listed or drawing fails.
         */
        private Bitmap generateTemlatePhoto(Context context, VCardEntry entry) {
            Bitmap bitmap = null;
            List<CardTemplate> list = new ArrayList<CardTemplate>();
            try {
                list = CardDraw.getCardTemplates();
                if (list == null || list.size() < 1) {
                    // An empty template list triggers loading templates from the bundled card.zip
                    // asset.
                    final InputStream is = context.getAssets().open("card.zip");
                    CardDraw.init(null, is);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (list == null || list.size() < 1) {
                return null;
            }
            String templateId = list.get(0).getId();
            final Bitmap b = CardDraw.drawCard(entry, templateId);
            if (b != null) {
                bitmap = CardUtils.getCardThumbFromBitmap(context, b);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(String result) {
            // Leaves early without dismissing the dialog and without sending when no context is
            // held.
            if(context == null) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A null result means the upload failed or was skipped; then the progress dialog
            // closes and nothing is sent.
            if (result != null) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = result.trim();
                CardUtils.debug(TAG, "ddebug appdata check " +  webpage.checkArgs());

                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.setThumbImage(weixinthumb);
                msg.title = context.getString(R.string.c_send_by_wechat_title);
                // Optional lines are added only when non-empty; for example, with no phone, job
                // title "Dev" and company "X" the text is the name, then "\nDev\nX".
                msg.description = name
                        + (TextUtils.isEmpty(phoneNum) ? "" : "\n" + phoneNum)
                        + (TextUtils.isEmpty(jobtitle) ? "" : "\n" + jobtitle)
                        + (TextUtils.isEmpty(company) ? "" : "\n" + company);

                // 内容缩略图 最大32k
                final int bytelen = msg.thumbData.length;
                // thumbData is filled by setThumbImage above; when it is over 32768 bytes the
                // bitmap is scaled by 0.5 on each side, roughly a quarter of the pixels, and set
                // again. The original bitmap is then recycled since it is no longer needed.
                if (bytelen > WX_THUMB_MAX) {
                    Matrix matrix = new Matrix();
                    matrix.postScale(0.5f, 0.5f);
                    Bitmap resizeBmp = Bitmap.createBitmap(weixinthumb, 0, 0,
                            weixinthumb.getWidth(), weixinthumb.getHeight(), matrix, true);
                    msg.setThumbImage(resizeBmp);
                    weixinthumb.recycle();
                }

                // The transaction string is the current time in milliseconds, giving each request
                // its own id; WXSceneSession sends to a chat rather than the moments feed.
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;

                final boolean success = mIwxapi.sendReq(req);
                CardUtils.debug(TAG, "share via wechat success 3" + success);
            }
        }

    }
    // Weixin end

    void shareText(Activity c) {
        // Builds a plain-text share of the card with the link and intro lines appended; the text
        // goes both in EXTRA_TEXT and in "sms_body" so SMS apps that read only that extra also get
        // it.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/*");
        String content = getCurrentCardContent(c.getApplicationContext(),
                cardId);
        content += "\n"
                + c.getString(R.string.c_send_card_text)
                + "\n"
                + c.getString(R.string.c_send_card_from_url)
                + "\n\n"
                + c.getString(R.string.c_intro_preview_email_body2);

        // A subject is set only for the user's own card; other cards get an empty subject.
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, (isMyCard ? c.getString(R.string.label_mycard) : ""));
        i.putExtra(android.content.Intent.EXTRA_TEXT, content);
        i.putExtra("sms_body", content);

        startActivity(i);

    }

    void share(Activity c, boolean isShareOther) {
        GAUtil.trackEvent(getActivity(), "ShareDiglog", "menu_share_card", "share_via_other", 0);
        Logger.print(5102);

        // loadStream runs in both modes, so the card's files are decrypted or copied to the temp
        // folder even when only text is sent.
        ArrayList<Uri> uris = loadStream(c, false);

        Intent i = null;
        // ACTION_SEND_MULTIPLE is used only for attachments with more than one file; for example,
        // front image, back image and zip give three URIs and a list extra, while a single URI
        // goes in a plain EXTRA_STREAM.
        if ((uris.size() > 1) && !isShareOther) {
            i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        } else {
            i = new Intent(Intent.ACTION_SEND);
        }
        String content = null;
        if (isShareOther) {
            i.setType("text/*");
        } else {
            i.setType("image/*");
            // The read-permission flag lets the receiving app open the content URIs that
            // getSafeUri returned.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (uris.size() > 1) {
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else if (uris.size() == 1) {
                i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
        }

        content = getCurrentCardContent(c.getApplicationContext(), cardId);
        if (isShareOther) {
            // The "other" text ends after the link line, while the attachment text also adds the
            // intro body after a blank line.
            content += "\n"
                    + c.getString(R.string.c_send_card_text)
                    + "\n"
                    + c.getString(R.string.c_send_card_from_url) + "\n";
        } else {
            content += "\n"
                    + c.getString(R.string.c_send_card_text)
                    + "\n"
                    + c.getString(R.string.c_send_card_from_url)
                    + "\n\n"
                    + c.getString(R.string.c_intro_preview_email_body2);
        }

        i.putExtra(android.content.Intent.EXTRA_SUBJECT, (isMyCard ? c.getString(R.string.label_mycard) : ""));
        i.putExtra(android.content.Intent.EXTRA_TEXT, content);
        i.putExtra("sms_body", content);
        startActivity(i);
    }

    /**
     * Collects URIs for the card's image files (mimetypes 12 and 13) as temporary copies, then the
     * zipped card last; an empty list results when the card has no such rows and zipping returns
     * null.
     */
    ArrayList<Uri> loadStream(Activity c, boolean isZip) {
        final String[] tagsStr = { "data1", "content_mimetype" };

        final String tagsId = "(12,13)";

        ArrayList<Uri> uris = new ArrayList<Uri>();

        Uri uri = ContentUris.withAppendedId(
                CardContacts.CardContent.CONTENT_URI_PERSON, cardId);

        // The selection string is assembled from the fixed list above, giving "content_mimetype IN
        // (12,13)".
        Cursor mCursor = c.getContentResolver().query(uri, tagsStr,
                "content_mimetype IN " + tagsId,
                null, null);

        if (null != mCursor) {
            while (mCursor.moveToNext()) {
                String string = mCursor.getString(0);
                boolean isExist = !TextUtils.isEmpty(string);

                if (isExist) {
                    File source = new File(string);
                    // The copy keeps the source file name inside Const.CARD_TMP_FOLDER, so two
                    // sources with the same name map to the same temporary file.
                    File target = new File(Const.CARD_TMP_FOLDER
                            + source.getName());
                    // Any earlier copy is removed first so that a leftover file from a previous
                    // share is not attached.
                    target.delete();

                    // The decrypted bytes go straight to the temp file; the -4 result is handled
                    // below by copying the source as is.
                    int result = ISEncryptFile.DecryptFileToFile(source.getAbsolutePath(),
                            target.getAbsolutePath());

                    // the source file is not encrypted, copy it as is
                    if (result == -4) {
                        InputStream is = null;
                        OutputStream os = null;
                        try {
                            is = new FileInputStream(source);
                            os = new FileOutputStream(target);
                            byte[] buffer = new byte[1024];
                            for (int len; (len = is.read(buffer)) != -1; ) {
                                os.write(buffer, 0, len);
                            }
                            is.close();
                            os.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }

                    Uri attached = FileUriHelper.getSafeUri(c, target);
                    uris.add(attached);
                }
            }
            mCursor.close();
        }

        // The zipped card is appended last, when it could be made (null when the card's row is
        // gone or its vCard could not be written).
        String fileString = VCFUtil.zipCardContent(c, new long[] { cardId });
        if (fileString != null) {
            File file = new File(fileString);
            Uri attached = FileUriHelper.getSafeUri(c, file);
            uris.add(attached);
        }

        return uris;
    }

    /**
     * Sends the card's text to an SMS app through a chooser whose title is a resource string.
     */
    public void shareCardByMMs(Activity c, long cardId) {
        String smsContent = getCurrentCardContent(c.getApplicationContext(),
                cardId);
        Intent sendIntent = null;
        // From KitKat a default SMS app exists, so ACTION_SEND is pinned to its package when one
        // is reported; if none is, any app that takes plain text may answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            Log.d("Main", "defaultSmsPackageName=" + defaultSmsPackageName);
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, smsContent);
            if (null != defaultSmsPackageName) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
        } else { // For early versions, do what worked for you before.
            // Older systems use an empty smsto: address with the text in "sms_body"; the extra is
            // skipped when the content is null.
            Uri smsUri = Uri.fromParts("smsto", "", null);
            sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
            if (smsContent != null) {
                sendIntent.putExtra("sms_body", smsContent);
            }
        }
        c.startActivity(Intent.createChooser(sendIntent,
                c.getString(R.string.card_category_sendsms_padding_str)));
    }

    public void shareCard(Activity c, long cardId) {
        ArrayList<Uri> uris = loadStream(c, true);
        final Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        final Uri smsUri = Uri.fromParts("smsto", "", null);
        smsIntent.setData(smsUri);
        final PackageManager pm = c.getPackageManager();
        final List<ResolveInfo> smsMatches = pm.queryIntentActivities(smsIntent,
                PackageManager.GET_RESOLVED_FILTER);

        final Intent allIntent = new Intent(Intent.ACTION_SEND);
        allIntent.setType("image/*");
        final List<ResolveInfo> allMatches = pm.queryIntentActivities(allIntent,
                PackageManager.GET_RESOLVED_FILTER);

        final List<Intent> targetedIntents = new ArrayList<Intent>();
        // For each image-capable app the inner loop scans the SMS list; i reaching
        // smsMatches.size() means no SMS app shares its package name, so a targeted intent is
        // built.
        for (ResolveInfo resInfo : allMatches) {
            int i = 0;
            while (i < smsMatches.size()) {
                if (resInfo.activityInfo.packageName.equals(smsMatches
                        .get(i).activityInfo.packageName)) {
                    break;
                }
                i++;
            }

            if (i == smsMatches.size()) {
                Intent targetIntent = new Intent(Intent.ACTION_SEND);
                targetIntent.setType("image/*");
                targetIntent.setPackage(resInfo.activityInfo.packageName);

                String content = getCurrentCardContent(c.getApplicationContext(),
                        cardId);
                content += "\n"
                        + c.getString(R.string.c_send_card_text)
                        + "\n"
                        + c.getString(R.string.c_send_card_from_url)
                        + "\n\n"
                        + c.getString(R.string.c_intro_preview_email_body2);
                targetIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, (isMyCard ? c.getString(R.string.label_mycard) : ""));

                // The action changes to ACTION_SEND_MULTIPLE after creation so the list extra with
                // every loadStream URI is used, even when there is only one.
                targetIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                targetIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                targetIntent.putExtra(Intent.EXTRA_TEXT, content);

                targetedIntents.add(targetIntent);
            }
        }// end for

        CardUtils.debug(TAG, "end2 " + System.currentTimeMillis());

        // With no non-SMS app found no chooser is shown and the method just returns.
        if (targetedIntents == null || targetedIntents.size() == 0) {
            return;
        }
        // The chooser is built on the first target and all targets, the first included, are passed
        // as initial intents, so each app appears in the list.
        Intent shareIntent = Intent.createChooser(targetedIntents.get(0),
                "Share App");
        shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedIntents
                .toArray(new Parcelable[0]));
        c.startActivity(shareIntent);
    }

    /**
     * Wraps VCFUtil.getShareContactContent with the application context; every text share in this
     * class gets the card text from here.
     */
    public String getCurrentCardContent(Context context, long cardId) {
        String cardContent = VCFUtil.getShareContactContent(
                context.getApplicationContext(), cardId);
        return cardContent;
    }

    /**
     * Opens NFCActivity with the card id in the "NFCActivitiy.select.id" extra, spelled exactly as
     * the receiver expects it.
     */
    public static void go2SendNFC(Activity c, long id) {
        Intent intent = new Intent(c, NFCActivity.class);
        intent.putExtra("NFCActivitiy.select.id", id);
        c.startActivity(intent);
    }

    /**
     * Opens the QR exchange screen; the id argument is not put on the intent.
     */
    public static void shareMyCardByQR(FragmentActivity c, long id) {
        Intent intent = new Intent(c, QRExchangeActivity.class);
        c.startActivity(intent);
    }

    private void shareCardByQR(FragmentActivity c, long id) {
        Intent intent = new Intent(getActivity(),QRShareActivity.class);
        // The card is passed as a content URI of the card table row, e.g. the base URI with "/42"
        // appended for id 42.
        intent.setData(ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id));
        startActivity(intent);
    }

    /**
     * Returns the card's name, phone, organization, image (12) and image-file (15) rows for the
     * WeChat task, which reads columns by position, so reordering the projection changes which
     * value each case reads.
     */
    private Cursor getCardInfoCursor(final Activity activity, final long cardId) {
        final String[] ORG_PROJECTION = new String[] {
                "data1",
                "data4",
                "data6",
                "data5",
                "content_mimetype",
                "data2" };
        // The IN list limits rows to the five content types handled by the switch in
        // doInBackground; other types never reach it.
        final String SELECTION_ORG = "content_mimetype IN (15,1,2,4,12) ";
        // Primary rows come first within each type, which makes the task's first-match checks pick
        // primary entries.
        final String SORTORDER = "content_mimetype ASC, is_primary DESC";
        Uri uri = ContentUris.withAppendedId(
                CardContacts.CardContent.CONTENT_URI_PERSON,
                cardId);
        Cursor c = activity.getContentResolver().query(
                uri,
                ORG_PROJECTION,
                SELECTION_ORG,
                null,
                SORTORDER
        );
        return c;
    }
}
