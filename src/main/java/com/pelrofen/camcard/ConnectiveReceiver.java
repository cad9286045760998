/*
 * Reacts to network broadcasts. When the NetworkInfo carried under the "networkInfo" extra reports
 * a connection, it starts the corporate and VCF sync services, a channel service for the
 * "TraceMsg" channel, and MessageService. It then checks for log upload when the app is not in the
 * background. Nothing is started while the network is disconnected.
 */
package com.pelrofen.camcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.enterprise.sync.VcfSyncOptionService;
import com.pelrofen.tsapp.message.MessageService;
import com.pelrofen.tsapp.service.ChannelService;
import com.pelrofen.log4a.Logger;
import com.pelrofen.log4a.Log4A;

public class ConnectiveReceiver extends BroadcastReceiver {
    Logger logger = Log4A.getLogger("ConnectiveReceiver");

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logger.debug("onReceive" + action);
        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
        logger.debug("onReceive" + networkInfo.isConnected());
        if (networkInfo.isConnected()) {
        	ServiceStarter.safeStartService(context, new Intent(context, CorpSyncService.class));
        	ServiceStarter.safeStartService(context, new Intent(context, VcfSyncOptionService.class));
            // The channel start is wrapped so that a failure there is only printed and the message
            // service below still starts.
            try {
                Bundle bd = new Bundle();
                bd.putStringArray("EXTRA_CHANNELS", new String[] {"TraceMsg"});
                ChannelService.startChannelService(context, "com.pelrofen.camcard.ACTION_START_CHANNEL", bd);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent service = new Intent(context, MessageService.class);
            // The message service receives every extra of the received broadcast, including the
            // network info.
            service.putExtras(intent);

            ServiceStarter.safeStartService(context, service);

            // This cast requires the application context to be an AppHost.
            boolean isRunInBackground = ((AppHost) context.getApplicationContext()).isRunInBackground();
            CardUtils.info("ConnectiveReceiver", "isRunInBackground=" + isRunInBackground);

            // 在后台运行时不检查上传日志文件
            if (!isRunInBackground) {
                ReportLogActivity.checkUploadLog(context);
            }
        }
    }
}
