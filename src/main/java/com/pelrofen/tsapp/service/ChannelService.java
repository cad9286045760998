/*
 * Android service that owns the ISSocket channel connections. Static helpers build intents and
 * send them through startServiceOperation. onStartCommand pushes the user's credentials into the
 * shared PolicySet singleton and starts, stops or updates named channels, and each connect runs on
 * its own thread through ISSocketMessageCenter. onCreate runs first: it builds a HandlerThread,
 * passes its ChannelHandler to PolicySet.init, registers the TraceMsg policy, hands the PolicySet
 * to the message center and connects TraceMsg. ChannelHandler turns connect and disconnect
 * messages into package-local broadcasts and schedules reconnects.
 */
package com.pelrofen.tsapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.issocket.ISSocketAndroid;
import com.pelrofen.issocket.ISSocketMessageCenter;
import com.pelrofen.issocket.ISSocketMessagePolicy;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;

import app.socket.AbsSocketPolicy;
import app.socket.PolicySet;
import app.trace.TraceMessagePolicy;

import java.io.Serializable;

/**
 * ISSocket专用Service
 */
public class ChannelService extends Service
{

    public static final String EXTRA_CHANNELS = "EXTRA_CHANNELS";
    public static final String EXTRA_START_MODE = "EXTRA_START_MODE";
    public static final String EXTRA_SOCKET_HOST = "EXTRA_SOCKET_HOST";

    public static final String ACTION_START_CHANNEL = "com.pelrofen.camcard.ACTION_START_CHANNEL";
    public static final String ACTION_STOP_CHANNEL = "com.pelrofen.camcard.ACTION_STOP_CHANNEL";
    public static final String ACTION_UPDATE_BASE_INFO = "com.pelrofen.camcard.ACTION_UPDATE_BASE_INFO";
    public static final String ACTION_UPDATE_TOKEN = "com.pelrofen.camcard.ACTION_UPDATE_TOKEN";


    Handler handler;

    public static final String BROADCAST_ACTION = "com.pelrofen.camcard.chat.Internal_event_broadcast";
    public static final String BROADCAST_EXTRA_TYPE = "com.pelrofen.camcard.chat.Internal_event_broadcast_extra_type";
    public static final String BROADCAST_EXTRA_DATA = "com.pelrofen.camcard.chat.Internal_event_broadcast_extra_data";
    public static final String BROADCAST_EXTRA_CHANNEL = "com.pelrofen.camcard.chat.Internal_event_broadcast_extra_channel";
    public static final String BROADCAST_EXTRA_DATA_UID = "com.pelrofen.camcard.chat.Internal_event_broadcast_extra_data_uid";

    /**
     * These event codes arrive as msg.what in ChannelHandler; only EVENT_CONNECT and
     * EVENT_DISCONNECT lead to broadcasts.
     */
    public static final int EVENT_CONNECT = 201;
    public static final int EVENT_DISCONNECT = 200;
    public static final int EVENT_TOKEN_EXPIRE = 202;
    public static final int EVENT_KICK_OFF = 203;

    /**
     * CONNECT_STATUS is the broadcast event type, and the three values after it are its data, sent
     * as boxed Integers.
     */
    public static final int CONNECT_STATUS = 100;
    public static final int CONNECT_STATUS_OK = 0;
    public static final int CONNECT_STATUS_KICKOFF = 1;
    public static final int CONNECT_STATUS_OFFLINE = 2;
    /**
     * This is the same PolicySet singleton that the static isChannelConnected reads; it is
     * assigned in onCreate.
     */
    PolicySet socketManager;

    /**
     * Holds the last user ID recorded by startChannel or by a credential change. It stays null
     * until then and is attached to every broadcast.
     */
    String userId;

    /**
     * Asks the service to start each listed channel; onStartCommand passes the names in
     * EXTRA_CHANNELS to startChannel.
     */
    public static void connecteChannel(Context context, String[] channels)
    {
        Intent intent = new Intent(context, ChannelService.class);
        intent.setAction(ACTION_START_CHANNEL);
        intent.putExtra(EXTRA_CHANNELS, channels);
        startServiceOperation(context, intent);
    }

    /**
     * With no EXTRA_CHANNELS, the start branch only pushes the current user ID and token into
     * PolicySet and refreshes connections if socketManager.update reports a change. No channel is
     * started by name.
     */
    public static void handleAccountLogin(Context context)
    {
        Intent intent = new Intent(context, ChannelService.class);
        intent.setAction(ACTION_START_CHANNEL);
        intent.setPackage(context.getPackageName());
        startServiceOperation(context, intent);
    }

    public static void handleUpdateToken(Context context)
    {
        // Sends ACTION_START_CHANNEL rather than ACTION_UPDATE_TOKEN, so it takes the same path as
        // a login.
        handleAccountLogin(context);
    }

    /**
     * onStartCommand stops only the channels listed in EXTRA_CHANNELS, and this intent sets none.
     */
    public static void handleAccountLogout(Context context)
    {
        Intent intent = new Intent(context, ChannelService.class);
        intent.setAction(ACTION_STOP_CHANNEL);
        intent.setPackage(context.getPackageName());
        startServiceOperation(context, intent);
    }


    public static void updateBaseInfo(Context context, String[] channels)
    {
        Intent intent = new Intent(context, ChannelService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(ACTION_UPDATE_BASE_INFO);
        intent.putExtra(EXTRA_CHANNELS, channels);
        startServiceOperation(context, intent);
    }

    /**
     * 发布通道的baseinfo消息
     */
    public static void updateAllSocketBaseInfo(Context context)
    {
        updateBaseInfo(context, new String[] { "TraceMsg" });
    }

    /**
     * A channel counts as connected only if PolicySet holds a policy for it and the message center
     * does not report it disconnected. With no policy, the message center is never asked.
     */
    public static boolean isChannelConnected(String channelName)
    {
        boolean isExist = PolicySet.getInstance().getPolicy(channelName) != null;
        if (!isExist)
        {
            return false;
        }
        else
        {
            return !ISSocketMessageCenter.messageCenter().isChannelDisConnected(channelName);
        }
    }

    /**
     * Uses the application context and sets the action and extras only when they are given. Any
     * exception, including one from the cast in startServiceOperation, is printed and logged
     * rather than thrown.
     */
    public static void startChannelService(Context context, String action, Bundle bundle)
    {
        try
        {
            Intent intent = new Intent(context.getApplicationContext(), ChannelService.class);
            String pakageName = context.getApplicationContext().getPackageName();
            CardUtils.debug("ChannelService", "startChannelService >>> pakageName " + pakageName);
            intent.setPackage(pakageName);
            if (!TextUtils.isEmpty(action))
            {
                intent.setAction(action);
            }
            if (bundle != null)
            {
                intent.putExtras(bundle);
            }
            startServiceOperation(context, intent);
        }
        catch (Exception exception)
        {
        	exception.printStackTrace();
            CardUtils.debug("ChannelService", "startChannelService >>> exception " + exception.toString());
        }
    }

    /**
     * The application context must be a BcrApplication, or the cast throws outside the try. While
     * the app runs in the background the intent is dropped without notice, so callers cannot
     * assume the service received it.
     */
    public static void startServiceOperation(Context context, Intent intent)
    {
        final boolean isRunInBg = ((BcrApplication) context.getApplicationContext()).isRunInBackground();
        if (!isRunInBg)
        {
            try
            {
                context.startService(intent);
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
        }
    }

    /**
     * Unlike startServiceOperation, this starts the service whatever the background state;
     * failures are printed and swallowed.
     */
    public static void safeStartService(Context context, Intent intent)
    {
        try
        {
            context.startService(intent);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // ChannelHandler runs on this dedicated thread, so socket events and delayed reconnects
        // are handled off the main thread.
        HandlerThread handlerThread = new HandlerThread("ChannelService");
        handlerThread.start();
        handler = new ChannelHandler(handlerThread.getLooper());

        socketManager = PolicySet.getInstance();
        socketManager.setDeviceId(BcrApplication.IMEI);
        socketManager.init(getApplicationContext(), handler);
        // The TraceMsg policy goes to LogAgent and is registered in PolicySet before its channel
        // is connected at the end of onCreate.
        TraceMessagePolicy policy = new TraceMessagePolicy(getApplicationContext());
        LogAgent.UpdateSocketChannel(policy);
        socketManager.addPolicy(policy);
        // 全局传递App的背景
        AbsSocketPolicy.setAppConext(getApplication());
        // socketManager is handed to the message center here, before any connect thread starts;
        // later connects skip that step and rely on it having run here first.
        try
        {
            ISSocketMessageCenter.messageCenter().setPolicyObject(socketManager);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        // This is a non-temporary connect, so it relies on the setPolicyObject call just above.
        connectChannelInThread("TraceMsg", false);

    }

    @Override
    public void onDestroy()
    {
        // Clearing queued messages first drops pending delayed reconnects from
        // handleConnectStatus; quitting the looper then ends the HandlerThread.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent comes from the system restarting this sticky service; nothing is done and
        // the sticky mode is kept.
        if(intent== null){
            return START_STICKY;
        }
        final String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        if (action != null)
        {
            CardUtils.debug("ChannelService", "onStartCommand >>> action " + action);
            if (ACTION_START_CHANNEL.equals(action))
            {
                UserInfo userInfo = TianShuAPI.getUserInfo();
                // userId is stored and connections are refreshed only when socketManager.update
                // returns true. startChannel, by contrast, records userId every time.
                if (socketManager.update(userInfo.getUserID(), userInfo.getToken()))
                {
                    userId = userInfo.getUserID();
                    ISSocketMessageCenter.messageCenter().refreshChannelConnections();
                }
                // 指定需要启动的通道
                String[] channels = intent.getStringArrayExtra(EXTRA_CHANNELS);
                // For example, an intent from connecteChannel with {"TraceMsg"} runs startChannel
                // once for TraceMsg. One from handleAccountLogin has no array and stops after the
                // credential step.
                if (channels != null)
                {
                    for (String channel : channels)
                    {
                        startChannel(channel, bundle);
                    }
                }
            }
            else if (ACTION_STOP_CHANNEL.equals(action))
            {
                // 指定需要停止的通道
                String[] channels = intent.getStringArrayExtra(EXTRA_CHANNELS);
                if (channels != null)
                {
                    for (String channel : channels)
                    {
                        stopChannel(channel);
                    }
                }
            }
            else if (ACTION_UPDATE_TOKEN.equals(action))
            {
                UserInfo userInfo = TianShuAPI.getUserInfo();
                // Credentials change only for a non-empty token that differs from
                // socketManager.userTokenForChannel(); the same token again leaves connections
                // untouched.
                if (userInfo != null && !TextUtils.isEmpty(userInfo.getToken())
                        && !TextUtils.equals(userInfo.getToken(), socketManager.userTokenForChannel()))
                {
                    socketManager.update(userInfo.getUserID(), userInfo.getToken());
                    ISSocketMessageCenter.messageCenter().refreshChannelConnections();
                }
            }
            else if (ACTION_UPDATE_BASE_INFO.equals(action))
            {
                if (socketManager != null)
                {
                    String[] channels = intent.getStringArrayExtra(EXTRA_CHANNELS);
                    if (channels != null)
                    {
                        for (String channel : channels)
                        {
                            // Base info is pushed only to channels that are connected and whose
                            // policy is an AbsSocketPolicy; others are skipped silently.
                            if (isChannelConnected(channel))
                            {
                                ISSocketMessagePolicy policy = socketManager.getPolicy(channel);
                                if (policy != null && policy instanceof AbsSocketPolicy)
                                {
                                    AbsSocketPolicy socketPolicy = (AbsSocketPolicy) policy;
                                    socketPolicy.updateBaseInfo();
                                }
                            }
                        }
                    }
                }
            }

        }
        // START_STICKY asks the system to recreate the service after it is killed, which is where
        // the null-intent case above comes from.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each call starts a new plain Thread, so connects block neither the main thread nor the
     * handler thread, and exceptions are only printed. temporary re-sends the PolicySet to the
     * message center first; both callers in this class pass false and rely on onCreate having done
     * it.
     */
    void connectChannelInThread(final String channel, final boolean temporary)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (temporary)
                    {
                        ISSocketMessageCenter.messageCenter().setPolicyObject(socketManager);
                        CardUtils.debug("ChannelService", "start Channel Temp");
                    }
                    ISSocketMessageCenter.messageCenter().connectChannel(channel);
                }
                catch (Exception e)
                {
                	e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Maps a disconnect status. ISSOCKET_LOGIN_AT_ANOTHER_PLACE broadcasts CONNECT_STATUS_KICKOFF
     * with no retry. ISSOCKET_SERVER_BUSY refreshes connections without a broadcast. Any other
     * status broadcasts CONNECT_STATUS_OFFLINE and, if the network is up, retries through
     * startChannel 3000 ms later on the handler thread.
     */
    void handleConnectStatus(final String channel, int status)
    {
        if (status == ISSocketAndroid.ISSOCKET_LOGIN_AT_ANOTHER_PLACE)
        {
            broadcastEvent(channel, CONNECT_STATUS, CONNECT_STATUS_KICKOFF);
        }
        else if (status == ISSocketAndroid.ISSOCKET_SERVER_BUSY)
        {
            ISSocketMessageCenter.messageCenter().refreshChannelConnections();
        }
        else
        {
            broadcastEvent(channel, CONNECT_STATUS, CONNECT_STATUS_OFFLINE);
            if (isNetworkConnected())
            {
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startChannel(channel, null);
                    }
                }, 3000);
            }
        }
    }

    /**
     * The broadcast is limited to this app's package and carries the channel, event type, data and
     * the current userId, which may be null.
     */
    public void broadcastEvent(String channel, int eventType, Serializable eventData)
    {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra(BROADCAST_EXTRA_CHANNEL, channel);
        intent.putExtra(BROADCAST_EXTRA_TYPE, eventType);
        intent.putExtra(BROADCAST_EXTRA_DATA, eventData);
        intent.putExtra(BROADCAST_EXTRA_DATA_UID, userId);
        intent.setPackage(getPackageName());
        try
        {
            sendBroadcast(intent);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }


    boolean isNetworkConnected()
    {
        return CardUtils.isConnectOk(getApplicationContext());
    }

    /**
     * Runs on the HandlerThread created in onCreate; handleConnectStatus also posts its delayed
     * reconnects to it.
     */
    class ChannelHandler extends Handler
    {

        public ChannelHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case EVENT_TOKEN_EXPIRE:
                    // Only clears further queued EVENT_TOKEN_EXPIRE messages; no broadcast or
                    // reconnect follows.
                    removeMessages(EVENT_TOKEN_EXPIRE);
                    break;
                case EVENT_DISCONNECT:
                {
                    final int arg1 = msg.arg1;
                    int arg2 = msg.arg2;
                    // Only disconnects with arg2 equal to 0 are acted on. msg.obj must be
                    // non-null, because its toString() gives the channel name.
                    if (arg2 == 0)
                    {
                        String channel = msg.obj.toString();
                        handleConnectStatus(channel, arg1);
                    }
                    break;
                }
                case EVENT_CONNECT:
                {
                    String channel = msg.obj.toString();
                    broadcastEvent(channel, CONNECT_STATUS, CONNECT_STATUS_OK);
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Refreshes PolicySet with the current user's ID and token and records userId, then always
     * connects on a new thread. The policy lookup and the change flag are only logged.
     */
    void startChannel(String channel, Bundle bundle)
    {
        CardUtils.debug("ChannelService", "startChannel >>> channel " + channel);
        ISSocketMessagePolicy policy = socketManager.getPolicy(channel);

        UserInfo userInfo = TianShuAPI.getUserInfo();
        boolean isChanged = socketManager.update(userInfo.getUserID(), userInfo.getToken());
        userId = userInfo.getUserID();
        CardUtils.debug("ChannelService", "policy is null ? " + (policy == null) + ", isChanged >>> " + isChanged);
        connectChannelInThread(channel, false);
    }

    /**
     * Teardown runs in this order: an AbsSocketPolicy's destroy() runs first, then the policy
     * leaves PolicySet so isChannelConnected reports false, then the message center closes the
     * channel.
     */
    void stopChannel(final String channel)
    {
        CardUtils.debug("ChannelService", "stopChannel >>> channel " + channel);
        ISSocketMessagePolicy policy = socketManager.getPolicy(channel);
        if (policy != null && policy instanceof AbsSocketPolicy)
        {
            ((AbsSocketPolicy) policy).destroy();
        }
        socketManager.removePolicy(channel);

        ISSocketMessageCenter.messageCenter().closeChannel(channel);
    }

}
