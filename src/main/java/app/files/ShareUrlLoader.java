/*
 * Queries a share link on the network executor and publishes the outcome in static volatile fields
 * that other code reads. If both URLs are non-empty, they are stored and needComplete is cleared.
 * If "ret" equals "1599", both URLs are emptied and needComplete is set. Any other reply, or a
 * null reply, empties both URLs and clears needComplete.
 */
package app.files;

import com.pelrofen.tianshu.TianShuAPI;
import android.text.TextUtils;

import executor.AppExecutors;

import org.json.JSONObject;

public class ShareUrlLoader {
    public static final String TYPE_NEED_COMPLETE = "1599";
    public static String SHARED_RET_KEY = "ret";
    public static String SHARED_URL_KEY = "share_url";
    public static String ORIGIN_URL_KEY = "origin_url";

    /**
     * Null until the first load finishes; afterwards it is a URL or the empty string.
     */
    public static volatile String share_url;
    public static volatile String origin_url;
    public static volatile boolean needComplete = false;


    private static void resetShareState(boolean state) {
        share_url = "";
        origin_url = "";
        needComplete = state;
    }


    public static void loadShareUrl() {
        AppExecutors.get().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = TianShuAPI.queryShareMyClientUrl();
                if (jsonObject != null) {
                    // Both keys must be non-empty, so a reply carrying only one URL falls through
                    // to the "ret" check.
                    if (!TextUtils.isEmpty(jsonObject.optString(SHARED_URL_KEY)) && !TextUtils.isEmpty(jsonObject.optString(ORIGIN_URL_KEY))) {
                        share_url = jsonObject.optString(SHARED_URL_KEY);
                        origin_url = jsonObject.optString(ORIGIN_URL_KEY);
                        needComplete = false;
                    } else if (!TextUtils.isEmpty(jsonObject.optString(SHARED_RET_KEY)) && jsonObject.optString(SHARED_RET_KEY).equals(TYPE_NEED_COMPLETE)) {
                        resetShareState(true);
                    } else {
                        resetShareState(false);
                    }
                } else {
                    resetShareState(false);
                }
            }
        });

    }

}
