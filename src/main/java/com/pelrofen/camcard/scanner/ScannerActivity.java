/*
 * Runs the screen that links the phone to a card scanner through a ScannerAPI connection and
 * mirrors the connection's progress in three views. onCreate builds the views and checks that a
 * scanner id, a hub address and connect data are all present. Only then does it create and open
 * the ScannerAPI. Each ScannerCallback method moves its work onto the UI thread and drops it once
 * the activity is finishing. Scan counts are kept in scannedNum and uploadNum and written out by
 * showScanned, while onDestroy detaches the connection and closes it on a separate thread.
 */
package com.pelrofen.camcard.scanner;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.log4a.Logger;

import java.util.List;

import util.ImageLoader;

/**
 * The hardware scanner screen. The scanner's QR text (getServerUrl) names the scanner: its last
 * path segment is the scanner id (sid). The scanner hub's address "host:port" comes from
 * getClientId. The screen opens a ScannerAPI connection to the hub, sends the connect request
 * built from getConnectRequestData, then shows the hub's answers: the connect result, the number
 * of cards scanned and uploaded with the latest card's thumbnail, and the service events.
 */
public abstract class ScannerActivity extends ActionBarActivity implements ScannerAPI.ScannerCallback,
        View.OnClickListener {
    private static final String TAG = "ScannerActivity";

    /** Cards the scanner has scanned in this session, from the latest scan status. */
    protected int scannedNum = 0;
    /**
     * Cards uploaded in this session; each scan status overwrites both counts rather than adding
     * to them.
     */
    protected int uploadNum = 0;

    /**
     * Stays null when onCreate gives up before connecting, and onDestroy sets it back to null, so
     * onDestroy only closes a connection that was actually opened.
     */
    private ScannerAPI scannerAPI;
    /**
     * May be null if createImageLoader returns null, in which case onScanStatus skips the
     * thumbnail.
     */
    private ImageLoader imageLoader;
    private TextView statusText;
    private TextView scannedNumText;
    private ImageView thumbImage;

    /** The loader of the scanned cards' thumbnails. */
    protected abstract ImageLoader createImageLoader();

    /** The QR text read from the scanner. */
    protected abstract String getServerUrl();

    /** The scanner hub's address, "host:port". */
    protected abstract String getClientId();

    /** The local file the thumbnail of the card named vcfid is kept in. */
    protected abstract String resolveThumbnailUrl(String vcfid);

    /** The account data of the connect request; null when no one is logged in. */
    protected abstract ScannerAPI.ConnectReq.ConnectReqParams getConnectRequestData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_scanner);
        statusText = (TextView) findViewById(R.id.tv_scanner_status);
        scannedNumText = (TextView) findViewById(R.id.tv_scanner_scanned_num);
        thumbImage = (ImageView) findViewById(R.id.iv_scanner_thumb);
        Button closeButton = (Button) findViewById(R.id.btn_scanner_close);
        closeButton.setOnClickListener(this);
        imageLoader = createImageLoader();
        // Runs before the checks so the count text reads 0 and 0 even when no connection is made.
        showScanned();

        String sid = getScannerId(getServerUrl());
        String address = getClientId();
        ScannerAPI.ConnectReq.ConnectReqParams params = getConnectRequestData();
        // If any of the three is missing, the failure text is shown and no ScannerAPI is created,
        // so no callbacks will come and onDestroy has nothing to close.
        if (TextUtils.isEmpty(sid) || TextUtils.isEmpty(address) || params == null) {
            Logger.LOGE(TAG, "no scanner id, hub address or login: " + sid + " " + address);
            statusText.setText(R.string.c_scanner_connect_failed);
            return;
        }
        statusText.setText(R.string.c_scanner_connecting);
        scannerAPI = new ScannerAPI(this, address);
        // The activity is passed as the callback, so answers arrive later through this class's
        // ScannerCallback methods.
        scannerAPI.open(sid, params.cid, params.uid_mobile, params.token, params.sync_api,
                params.account, params.user_name, params.product);
    }

    /** The last path segment of the scanner's QR text, or null. */
    static String getScannerId(String qrText) {
        if (TextUtils.isEmpty(qrText)) {
            return null;
        }
        List<String> segments = Uri.parse(qrText).getPathSegments();
        if (segments == null || segments.isEmpty()) {
            return null;
        }
        return segments.get(segments.size() - 1);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_scanner_close) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scannerAPI != null) {
            // The field is cleared before the thread starts and the thread closes only this local
            // copy, so the field never points at a connection already handed off for closing.
            final ScannerAPI api = scannerAPI;
            scannerAPI = null;
            // close sends the close request over the socket, so it runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    api.close();
                }
            }).start();
        }
    }

    /**
     * Maps the connect result code to a status text. The success and used-by-others texts include
     * the user name, shown as an empty string when null, and any other code shows the failure
     * text.
     */
    @Override
    public void onOpen(final ScannerAPI.ConnectAck msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The runnable can run after finish was called, and the views are left untouched
                // then.
                if (isFinishing()) {
                    return;
                }
                switch (msg.error) {
                    case ScannerAPI.ConnectAck.OPEN_SUCCESS:
                        statusText.setText(getString(R.string.c_scanner_connected,
                                msg.user_name == null ? "" : msg.user_name));
                        break;
                    case ScannerAPI.ConnectAck.OPEN_NO_THIS_DEVICE:
                        statusText.setText(R.string.c_scanner_no_this_device);
                        break;
                    case ScannerAPI.ConnectAck.OPEN_DEVICE_IS_USING_BY_OTHERS:
                        statusText.setText(getString(R.string.c_scanner_used_by_others,
                                msg.user_name == null ? "" : msg.user_name));
                        break;
                    case ScannerAPI.ConnectAck.OPEN_CORP_ID_IS_NOT_CORRECT:
                        statusText.setText(R.string.c_scanner_corp_not_correct);
                        break;
                    case ScannerAPI.ConnectAck.OPEN_CORP_ACCOUNT_NO_SCANNER_SERVICE:
                        statusText.setText(R.string.c_corp_account_has_not_open_scanner);
                        break;
                    default:
                        statusText.setText(R.string.c_scanner_connect_failed);
                        break;
                }
            }
        });
    }

    /**
     * Dispatches by the message's runtime type; a CommonMsg that is neither a scan status nor a
     * service status is ignored.
     */
    @Override
    public void onMessage(final ScannerAPI.CommonMsg msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (msg instanceof ScannerAPI.ScanStatus) {
                    onScanStatus((ScannerAPI.ScanStatus) msg);
                } else if (msg instanceof ScannerAPI.ServiceStatus) {
                    onServiceStatus((ScannerAPI.ServiceStatus) msg);
                }
            }
        });
    }

    /**
     * The counts replace the stored ones before showScanned redraws them, and a thumbnail is
     * fetched only when the status carries a thumbnail URL.
     */
    private void onScanStatus(ScannerAPI.ScanStatus status) {
        scannedNum = status.scaned_num;
        uploadNum = status.upload_num;
        showScanned();
        if (!TextUtils.isEmpty(status.thumbnail_url) && imageLoader != null) {
            // The URL's last path segment names the local file: a URL whose path ends in
            // /t/abc.jpg gives abc.jpg, which resolveThumbnailUrl turns into the cache path.
            String name = Uri.parse(status.thumbnail_url).getLastPathSegment();
            String cacheFile = resolveThumbnailUrl(name);
            // The listener receives the target view back and sets the bitmap only when one was
            // loaded and the activity is not finishing.
            imageLoader.load(cacheFile, status.thumbnail_url, thumbImage, false, 0, 0,
                    new com.pelrofen.camcard.scanner.ImageLoader.ImageLoadListener() {
                        @Override
                        public void onLoad(Bitmap bmp, View v, int page) {
                            if (bmp != null && !isFinishing()) {
                                ((ImageView) v).setImageBitmap(bmp);
                            }
                        }
                    });
        }
    }

    /**
     * Both the PC's ready answer and the scanner's self-recovery show the ready text; an unknown
     * event type returns without changing the status text.
     */
    private void onServiceStatus(ScannerAPI.ServiceStatus status) {
        int textId;
        switch (status.event_type) {
            case ScannerAPI.ServiceStatus.SERVICE_STATUS_EVENT_TYPE_PC_OFFLINE:
                textId = R.string.c_scanner_pc_offline;
                break;
            case ScannerAPI.ServiceStatus.SERVICE_STATUS_EVENT_TYPE_TIMED_OUT:
                textId = R.string.c_scanner_timed_out;
                break;
            case ScannerAPI.ServiceStatus.SERVICE_STATUS_EVENT_TYPE_NO_CARD_COUNT:
                textId = R.string.c_scanner_no_card_count;
                break;
            case ScannerAPI.ServiceStatus.SERVICE_STATUS_EVENT_TYPE_PC_READY_UPLOAD_CARD:
                textId = R.string.c_scanner_uploading;
                break;
            case ScannerAPI.ServiceStatus.SERVICE_STATUS_EVENT_TYPE_PC_RESPONSE_MOBILE_TO_BE_READY:
                textId = R.string.c_scanner_ready;
                break;
            case ScannerAPI.ServiceStatus.SERVICE_STATUS_EVENT_TYPE_SCANNER_SCANING_START:
                textId = R.string.c_scanner_scanning;
                break;
            case ScannerAPI.ServiceStatus.SERVICE_STATUS_EVENT_TYPE_SCANNER_CLOSE_CONNECTION:
                textId = R.string.c_scanner_closed;
                break;
            case ScannerAPI.ServiceStatus.SERVICE_STATUS_EVENT_TYPE_SCANNER_SELF_ERROR:
                textId = R.string.c_scanner_self_error;
                break;
            case ScannerAPI.ServiceStatus.SERVICE_STATUS_EVENT_TYPE_SCANNER_SELF_RECOVERY:
                textId = R.string.c_scanner_ready;
                break;
            case ScannerAPI.ServiceStatus.SERVICE_STATUS_EVENT_TYPE_PC_ONLINE:
                textId = R.string.c_scanner_pc_online;
                break;
            case ScannerAPI.ServiceStatus.SERVICE_STATUS_EVENT_TYPE_SCANNER_TRIM_ERROR:
                textId = R.string.c_scanner_trim_error;
                break;
            default:
                return;
        }
        statusText.setText(textId);
    }

    private void showScanned() {
        // One formatted string carries both counts, scanned first and uploaded second.
        scannedNumText.setText(getString(R.string.c_scanner_scanned_num, scannedNum, uploadNum));
    }

    @Override
    public void onError(final int err) {
        // The error code is logged on the calling thread, while the screen only shows the generic
        // failure text.
        Logger.LOGE(TAG, "scanner connection error " + err);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    statusText.setText(R.string.c_scanner_connect_failed);
                }
            }
        });
    }

    @Override
    public void onClose() {
        // Shows the same closed text as the scanner's close-connection service event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    statusText.setText(R.string.c_scanner_closed);
                }
            }
        });
    }
}
