package com.pelrofen.camcard.enterprise.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.CorpSyncManager;

/**
 * Started whenever there may be cards the user captured or edited to upload: asks CorpSyncManager to sync them on its own
 * thread. Stopped on logout.
 */
public class CorpSyncService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CorpSyncManager.getInstance(this).requestSync();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
