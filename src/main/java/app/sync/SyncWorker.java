package app.sync;

import android.content.Context;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.sales.api.BaseJsonObj;
import com.pelrofen.camcard.sales.api.CCSAPI;

import com.pelrofen.camcard.enterprise.util.CCEUtils;

/**
 * Base class for queue-based uploaders. requestSync starts a new thread only when no run is active
 * and the network is up. If the user is logged in, that thread offers each cached record to
 * syncItem. Each success is removed and committed at once, so finished items stay gone even if a
 * later one fails. Failed items stay queued. createCache is called from this constructor, before
 * the subclass constructor body runs.
 */
public abstract class SyncWorker {

    private JsonCache cache = null;
    protected CCSAPI api = null;
    protected Context context = null;
    private boolean syncing = false;

    protected SyncWorker(Context context) {
        this.context = context;
        api = MainApplication.getCCSApi();
        cache = createCache();
    }

    abstract protected boolean syncItem(BaseJsonObj object);

    abstract protected JsonCache createCache();

    public void requestSync() {
        if (!syncing && CardUtils.isConnectOk(context)) {
            syncing = true;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (CCEUtils.islogin(context)) {
                        for (BaseJsonObj object : cache.getAllValue()) {
                            if (syncItem(object)) {
                                cache.remove(cache.getKey(object));
                                cache.commit();
                            }
                        }
                    }
                    syncing = false;
                }
            }).start();
        }
    }
}
