/*
 * Keeps one socket channel, named by CHANNEL, open to a single configured host and sends JSON
 * messages over it, waiting for each acknowledgement. The constructor registers this instance as
 * the message center's policy, requests a connect and starts listening to connectivity broadcasts.
 * The overridden getters supply the host, device id, app and locale values the policy interface
 * asks for. Disconnect callbacks and the network receiver share leftTimes and mIsConnectOk to
 * drive a bounded retry loop. A successful connect or a regained network refills the retry budget.
 * Call close to unregister the receiver once the instance is no longer used.
 */
package com.pelrofen.logagent.channel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.pelrofen.issocket.ISSocketAndroid;
import com.pelrofen.issocket.ISSocketJSONMsgObserver;
import com.pelrofen.issocket.ISSocketMessageCenter;
import com.pelrofen.issocket.ISSocketMessagePolicy;
import com.pelrofen.logagent.SocketInterface;

import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

public class ChannelSDK implements ISSocketMessagePolicy, SocketInterface {
    /**
     * Added to socket error codes from failed acks in sendMsg, which keeps them apart from server
     * return codes; an errorCode of 5 comes back as -995.
     */
    final int BASE_SOCKET_SDK_ERROR = -1000;
    final String CHANNEL = "DPSMessage";
    /**
     * Reconnect budget guarded by this object's lock. tryReconnect spends one per attempt, and
     * connect or network-up events reset it to 10.
     */
    private int leftTimes = 10;
    Application mApp;
    String mAppName;
    String mAppVer;
    String mDeviceId;
    String mSocketAddr;
    ChannelStatusCallback callback;
    /**
     * Set by the network receiver; tryReconnect retries only while it is true.
     */
    private volatile boolean mIsConnectOk = false;
    BroadcastReceiver mBroadcastReceiver;

    public ChannelSDK(Application application, String socketAddr, String deviceId, String appName, String appVer) {
        mApp = application;
        mDeviceId = deviceId;
        mAppName = appName;
        mAppVer = appVer;
        mSocketAddr = socketAddr;
        try {
            // Failures here are only printed. The receiver below is still registered, so a later
            // network change can request the connect again.
            ISSocketMessageCenter.messageCenter().setPolicyObject(this);
            ISSocketMessageCenter.messageCenter().connectChannel(CHANNEL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        registerNetwor(application);
        log("ChannelSDK init");
    }

    private void log(String msg) {
        System.out.println("ChannelSDK:" + msg);
    }

    private void registerNetwor(Application application) {
        mBroadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without network info is ignored. mIsConnectOk becomes true for any
                // connected network, Bluetooth included, although only other types trigger the
                // reconnect below.
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    if (!info.isConnected()) {
                        //when net is not connected, disconnet the channel
                        mIsConnectOk = false;
                        ISSocketMessageCenter.messageCenter().closeChannel(CHANNEL);
                    } else {
                        mIsConnectOk = true;
                        synchronized (ChannelSDK.this) {
                            // Refilling the budget lets retries resume after an outage used them
                            // up.
                            leftTimes = 10;
                        }
                        int nType = info.getType();
                        //net connected (not dummy or bluetooth), reconnect the channel if it is down
                        if (nType != ConnectivityManager.TYPE_DUMMY
                                && nType != ConnectivityManager.TYPE_BLUETOOTH) {
                            if (ISSocketMessageCenter.messageCenter().isChannelDisConnected(CHANNEL))
                            {
                                ISSocketMessageCenter.messageCenter().connectChannel(CHANNEL);
                            }
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        application.registerReceiver(mBroadcastReceiver, filter);
    }
    /**
     * Allows 11 attempts per budget, because leftTimes counts from 10 down to 0 inclusive. The
     * first attempt after a refill connects at once (shouldWait is false at 10); later ones sleep
     * 3 seconds first. Each attempt runs on a new thread, so the caller never blocks. Nothing
     * happens while the network is marked down.
     */
    private synchronized void tryReconnect() {
        if (mIsConnectOk && leftTimes >= 0) {
            final boolean shouldWait = leftTimes < 10;
            leftTimes --;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (shouldWait) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    ISSocketMessageCenter.messageCenter().connectChannel(CHANNEL);
                }
            }).start();
        }
    }
    @Override
    public String appVersion() {

        return mAppVer;
    }

    @Override
    public void channelDidConnect(String channel) {
        log("channelDidConnect");
        if (callback != null) {
            // The listener is notified before the budget is reset; with no callback set, only the
            // log and the reset happen.
            callback.onConnected();
        }
        synchronized (this) {
            leftTimes = 10;
        }
    }

    @Override
    public void channelDidDisconnect(String channel, int channelCode, boolean systemForce) {
        log("channelDidDisconnect " + systemForce + channelCode + ":" + ISSocketAndroid.errorDescription(channelCode));
        if (callback != null) {
            callback.onDisconnected(channelCode);
        }
        //systemforce is true, disconnet positive, dont connet the channel
        if (!systemForce) {
            tryReconnect();
        }
    }

    @Override
    public void channelDidReadTimeout(String channel, int tag) {
        log("channelDidReadTimeout " + tag);
    }

    @Override
    public void channelDidReceiveJSON(JSONObject message, int tag, String channel) {

    }

    @Override
    public void channelDidResolveDNS(String channel, String ipv4) {
        log("channelDidResolveDNS "+ipv4);
    }

    @Override
    public void channelDidStartConnect(String channel) {
        log("channelDidStartConnect");
    }

    @Override
    public void channelTokenDidExpired(String channel) {
    }

    @Override
    public String[] channels() {

        return new String[]{CHANNEL};
    }

    @Override
    public String clientApp() {
        return mAppName;
    }
    /**
     * Only the connectivity receiver is unregistered; the channel itself is not closed here.
     */
    public void close(){
        if (mBroadcastReceiver != null) {
            mApp.unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Upper-cases the default locale's country. When that is empty, it falls back to the part
     * after '-' in language(), so "en-us" gives "US". A language with no region leaves the empty
     * string.
     */
    @Override
    public String country() {
        String country = Locale.getDefault().getCountry();
        country = country.toUpperCase();
        if (TextUtils.isEmpty(country)) {
            String language = language();
            if (!TextUtils.isEmpty(language)) {
                String[] splits = language.split("-");
                if (splits.length == 2) {
                    country = splits[1].toUpperCase();
                }
            }
        }
        return country;
    }

    @Override
    public String deviceIDForChannel() {
        return mDeviceId;
    }

    @Override
    public String[] hostForChannel(String channel) {

        return new String[]{mSocketAddr};
    }

    @Override
    public boolean isChannelAnonymous(String channel) {
        return true;
    }

    @Override
    public boolean isChannelMonopolize(String channel) {

        return false;
    }

    /**
     * Returns false when there is no active network, when it is disconnected or Bluetooth, or when
     * querying ConnectivityManager throws. Any other connected type counts as available.
     */
    public boolean isConnectOk(Context context){
        try{
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return false;
            }
            if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                return false;
            }
            return true;
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isInternetConnectionAvailable() {
        return isConnectOk(mApp);
    }


    /**
     * Builds a lower-case, hyphenated tag from Locale.toString cut to five characters, so "zh_CN"
     * becomes "zh-cn" and "en_US_POSIX" becomes "en-us".
     */
    @Override
    public String language() {
        String language =  Locale.getDefault().toString();
        if (language.length() > 5) {
            language = language.substring(0, 5);
        }
        language =  language.toLowerCase();
        language = language.replace('_', '-');
        return language;
    }

    @Override
    public int platform() {
        return 3;
    }

    @Override
    public int product(String channel) {
        return 5;
    }

    @Override
    public int productProtocolVersion(String channel) {

        return 1;
    }

    /**
     * Returns -1 when sendJSON returns 0. Otherwise it returns one of: the shifted code from an
     * error ack, the server's "ret" from the final ack fragment, or -2 when that ack can't be
     * read. For any other sendJSON result, the caller blocks without a time limit until an
     * observer callback fills the one-slot queue, so call it off the main thread.
     */
    @Override
    public int sendMsg(JSONObject message, int tag, int timeout) {
        int retCode = -1;
        try {
            final ArrayBlockingQueue tmpQueue =  new ArrayBlockingQueue(1);
            retCode = ISSocketMessageCenter.messageCenter().sendJSON(message, tag, CHANNEL, timeout, new ISSocketJSONMsgObserver() {

                @Override
                public void jsonDidAckError(String channel, int tag, int errorCode) {
                    log("jsonDidAckError "+tag+": "+errorCode + ":"+ ISSocketAndroid.errorDescription(errorCode));
                    tmpQueue.add(errorCode+BASE_SOCKET_SDK_ERROR);
                }

                @Override
                public void jsonDidGetAck(String channel, int tag, JSONObject ack, boolean endFrag) {
                    log("jsonDidGetAck "+tag+ack.toString());

                    // Only the last fragment yields a result. Earlier fragments are just logged,
                    // and the waiting take() stays blocked until the last one arrives.
                    if (endFrag) {
                        try {
                            JSONObject apiContent = ack.optJSONObject("api_content");
                            // A missing "api_content" makes this throw, which maps to -2; a
                            // missing "ret" reads as 0.
                            int retCode = apiContent.optInt("ret");
                            tmpQueue.add(retCode);

                        } catch (Exception e) {
                            e.printStackTrace();
                            tmpQueue.add(-2);
                        }
                    }
                }

                @Override
                public void jsonDidSend(String channel, int msgID) {
                    log("jsonDidSend "+msgID);
                }
            });
            if (retCode == 0) {
                return -1;
            }
            else {
                // If take() is interrupted, or sendJSON itself threw, it returns -1.
                int nRet = (int)tmpQueue.take();
                retCode = nRet;
            }

        } catch (Exception e) {
            e.printStackTrace();
            retCode = -1;
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        log("sendMsg " + retCode);
        return retCode;
    }

    @Override
    public void setCallback(ChannelStatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public String userIDForChannel() {
        return null;
    }

    @Override
    public String userTokenForChannel() {

        return null;
    }

    public interface  ChannelStatusCallback {
        void onConnected();
        void onDisconnected(int errorCode);
    }
}
