package network;

import android.util.Log;

import app.net.DefaultNetworkClient;

/**
 * TianShuAPI's network client in the app: the default connections, with the API's log (levels
 * 1 debug, 2 info, 3 error) written to the Android log under the app id.
 */
public class TianShuAdapter extends DefaultNetworkClient {
    private final String appId;

    public TianShuAdapter(String appId) {
        this.appId = appId;
    }

    @Override
    public void log(int level, String category, Throwable exp) {
        if (level >= 3) {
            Log.e(appId, category, exp);
        } else if (level == 2) {
            Log.i(appId, category, exp);
        } else {
            Log.d(appId, category, exp);
        }
    }
}
