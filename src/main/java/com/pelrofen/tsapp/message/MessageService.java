/*
 * Android service that drives MessageThread for the application. On creation it stops itself
 * unless the network is up and an account is logged in. Each start command is dispatched on its
 * intent action, and destruction disconnects every MessageThread connection.
 */
package com.pelrofen.tsapp.message;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelrofen.camcard.CardUtils;

import app.message.MessageThread;

import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;

public class MessageService extends Service
{
    public static final String ACTION_STOP = "com.pelrofen.camcard.STOP";
    public static final String ACTION_SEND_MSG = "com.pelrofen.camcard.SEND_MSG";

    Logger logger = Log4A.getLogger("MessageService");

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // 检测网络及登录状态
        if (!CardUtils.isConnectOk(this))
        {
            stopSelf();
            return;
        }
        if (CardUtils.isAccountLogOut(this.getApplicationContext()))
        {
            stopSelf();
            return;
        }

    }

    @Override
    public void onDestroy()
    {
        logger.debug("onDestroy MessageService");
        MessageThread.get(getApplication()).disConnectAll();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        logger.debug("onStartCommand");
        // A null intent gives a null action, which matches no constant, so it falls through to the
        // final else and triggers a message query.
        final String action = intent != null ? intent.getAction() : null;
        logger.debug("\t" + action);
        if (ACTION_STOP.equals(action))
        {
            // ACTION_STOP only disconnects MessageThread; the service itself keeps running.
            MessageThread.get(getApplication()).disConnectAll();
        }
        else if (ACTION_SEND_MSG.equals(action))
        {
            String email = intent.getStringExtra("email");
            final String name = intent.getStringExtra("contact_name");
            sendMessage(name, email);
        }
        else if ("com.pelrofen.camcard.NET_STATE_CHANGE".equals(action)
                || "com.pelrofen.camcard.QUERY_MSG".equals(action))
        {
            MessageThread.get(getApplication()).requestQueryMsg();
        }
        else
        {
            MessageThread.get(getApplication()).requestQueryMsg();
        }

        // The start mode is whatever the base Service returns; none is chosen here.
        return super.onStartCommand(intent, flags, startId);
    }

    void sendMessage(final String name, final String email)
    {


    }


}
