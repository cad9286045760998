/*
 * Reacts to connectivity broadcasts by starting a batch of network work, but only when the network
 * info in the intent reports connected and the app is not running in the background. That batch
 * starts the new-card download and tells the application the network is up. It runs the cloud
 * message task and card status check when cloud checks are available. It then starts SyncService
 * and MessageService with the broadcast's extras, requests a my-card sync and requests a video
 * upload. When disconnected or in the background, the broadcast is only logged.
 */
package com.pelrofen.tsapp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelrofen.camcard.AppActionInterface;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardupdate.DownloadNewCardBackEnd;
import com.pelrofen.cloudcard.CloudService;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.tsapp.message.MessageService;

public class ConnectiveReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectiveReceiver";
    Logger logger = Log4A.getLogger(TAG);
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logger.debug("onReceive" + action);
        NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        logger.debug("onReceive" + info.isConnected());
        if (info.isConnected()) {
            // The application object is cast here to AppActionInterface and below to
            // BcrApplication, so it must be both or the cast throws ClassCastException.
            boolean isRunInBackground = ((AppActionInterface)context.getApplicationContext()).isRunInBackground();
            CardUtils.info(TAG, "isRunInBackground=" + isRunInBackground);
            if (!isRunInBackground) {
                DownloadNewCardBackEnd.getInstance(context).startDownload();
                ((BcrApplication)context.getApplicationContext()).onNetWorkConnected();
                if (((BcrApplication)context.getApplicationContext()).isCloudCheckAvailable()) {
                    CloudService.getInstance().restartMsgTask();
                    CloudService.getInstance().checkCardsCloudStatus();
                }
                Intent syncService = new Intent(context, SyncService.class);
                syncService.setAction(SyncService.ACTION_NET_STATE_CHANGE);
                // Copying the extras passes EXTRA_NETWORK_INFO on, which SyncService reads back
                // for ACTION_NET_STATE_CHANGE.
                syncService.putExtras(intent);
                context.startService(syncService);
                
                Intent msgService = new Intent(context, MessageService.class);
                msgService.putExtras(intent);
                context.startService(msgService);
                
                MyCardSyncThread mySyncTask = MyCardSyncThread.newIntance(context);
                mySyncTask.requestSync(false);
                
                UploadVideoThread thread = UploadVideoThread.newIntance(context.getApplicationContext());
                thread.requestUpload();
            }
        }
    }


}
