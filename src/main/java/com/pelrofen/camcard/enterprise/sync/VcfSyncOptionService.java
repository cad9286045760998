package com.pelrofen.camcard.enterprise.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.VcfSyncOptionManager;

/**
 * Started whenever there may be options set on cards (VcfOptionStore) to upload: asks
 * VcfSyncOptionManager to sync them on its own
 * thread. Stopped on logout.
 */
public class VcfSyncOptionService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VcfSyncOptionManager.getInstance(this).requestSync();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
