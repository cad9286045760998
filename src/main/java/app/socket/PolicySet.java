/*
 * Single policy object given to the socket library that fans its questions and callbacks out to
 * per-channel policies registered by channel name. Callbacks for a registered channel are
 * forwarded to that policy, and connect, disconnect and token-expiry events are also posted to the
 * Handler from init as message codes 201, 200 and 202. Identity answers come from fields set
 * through update and setDeviceId, and host lookup swaps a channel's host name for addresses
 * fetched from a domain endpoint and cached in a static map. init must run before channel events
 * arrive, because those posts use the stored handler.
 */
package app.socket;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.issocket.ISSocketMessageCenter;
import com.pelrofen.issocket.ISSocketMessagePolicy;
import com.pelrofen.tianshu.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class PolicySet implements ISSocketMessagePolicy {
    /**
     * Created eagerly when the class loads; getInstance returns this object.
     */
    static PolicySet instance = new PolicySet();
    static HashMap hostCache = new HashMap();
    Context context;
    Handler handler;
    String userId;
    String userToken;
    /**
     * Channel name to policy; keys come from each policy's first channels() entry, so a second
     * policy for the same channel replaces the first.
     */
    HashMap policies = new HashMap();
    String deviceId = null;
    /**
     * Last read-timeout count seen for each channel, kept so channelDidReadTimeout can spot a drop
     * of exactly two.
     */
    HashMap readTimeoutCounts = new HashMap();

    /**
     * Reads to the end of the stream in 1024-byte chunks and decodes the bytes with the platform
     * default charset; returns null if a read fails, and closes the stream in every case.
     */
    static String readStream(InputStream inputStream) {
        String text = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[1024];
            while (true) {
                int i = inputStream.read(chunk);
                if (i == -1) {
                    break;
                }
                buffer.write(chunk, 0, i);
            }
            text = buffer.toString();
            buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return text;
    }

    /**
     * Picks the domain endpoint by API type (1 and 2 each select their own URL, any other value
     * the default), passes it through UserInfo.rebase, and on HTTP 200 stores each key=value line
     * in hostCache. Lines without '=' are skipped, and any exception is logged, keeping whatever
     * entries were stored before it.
     */
    static void refreshHostCache() {
        String url;
        int apiType = BcrApplication.getAPIType();
        if (apiType == 1) {
            url = "https://api-sandbox.example/api/domain";
        } else if (apiType == 2) {
            url = "https://api-pre.example/api/domain";
        } else {
            url = "https://api.example/api/domain";
        }
        url = UserInfo.rebase(url);
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                LineNumberReader lineNumberReader = new LineNumberReader(new StringReader(readStream(httpURLConnection.getInputStream())));
                for (String line = lineNumberReader.readLine(); line != null; line = lineNumberReader.readLine()) {
                    if (line.contains("=")) {
                        // With more than one '=' only the first two parts are used; a line with
                        // nothing after '=' splits into one element, the [1] access throws, and
                        // the rest of the response is dropped by the outer catch.
                        String[] keyValue = line.split("=");
                        hostCache.put(keyValue[0], parseHexAddresses(keyValue[1]));
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Each entry is a two-character prefix followed by eight hex digits, read back to front into a dotted address
    static String[] parseHexAddresses(String str) {
        String[] entries = str.split(",");
        String[] addresses = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String hex = entries[i].substring(2);
            StringBuilder sb = new StringBuilder();
            for (int i2 = 6; i2 >= 0; i2 -= 2) {
                sb.append(Integer.parseInt(hex.substring(i2, i2 + 2), 16));
                if (i2 != 0) {
                    sb.append(".");
                }
            }
            addresses[i] = sb.toString();
        }
        return addresses;
    }

    public static PolicySet getInstance() {
        return instance;
    }

    public void addPolicy(ISSocketMessagePolicy iSSocketMessagePolicy) {
        // Only channels()[0] becomes the key, so a policy that names several channels is reached
        // only through its first one.
        this.policies.put(iSSocketMessagePolicy.channels()[0], iSSocketMessagePolicy);
    }

    @Override
    public String appVersion() {
        return "1.46.1.20260320";
    }

    String[] resolveHosts(String[] hosts) {
        try {
            String[] hostAndPort = hosts[0].split(":");
            String host = hostAndPort[0];
            String[] addresses = (String[]) hostCache.get(host);
            if (addresses == null) {
                // Every cache miss starts a network request on whichever thread the library uses
                // to ask for hosts.
                refreshHostCache();
                addresses = (String[]) hostCache.get(host);
            }
            if (addresses != null) {
                String[] withPort = new String[addresses.length];
                for (int i = 0; i < addresses.length; i++) {
                    withPort[i] = addresses[i] + ":" + hostAndPort[1];
                }
                return withPort;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hosts;
    }

    @Override
    public void channelDidConnect(String str) {
        // Unregistered channels are ignored; for a registered one the policy hears first, then
        // code 201 is posted with the channel name as obj.
        ISSocketMessagePolicy iSSocketMessagePolicy = (ISSocketMessagePolicy) this.policies.get(str);
        if (iSSocketMessagePolicy != null) {
            iSSocketMessagePolicy.channelDidConnect(str);
            this.handler.obtainMessage(201, 0, 0, str).sendToTarget();
        }
    }

    @Override
    public void channelDidDisconnect(String str, int i, boolean z) {
        CardUtils.debug("PolicySet", "channelDidDisconnect  " + str + "\t" + i);
        ISSocketMessagePolicy iSSocketMessagePolicy = (ISSocketMessagePolicy) this.policies.get(str);
        if (iSSocketMessagePolicy != null) {
            iSSocketMessagePolicy.channelDidDisconnect(str, i, z);
            // Code 200 carries the library's reason in arg1 and the boolean as 1 or 0 in arg2,
            // with the channel name as obj.
            this.handler.obtainMessage(200, i, z ? 1 : 0, str).sendToTarget();
        }
    }

    @Override
    public void channelDidReadTimeout(String str, int i) {
        ISSocketMessagePolicy iSSocketMessagePolicy = (ISSocketMessagePolicy) this.policies.get(str);
        if (iSSocketMessagePolicy != null) {
            iSSocketMessagePolicy.channelDidReadTimeout(str, i);
        }
        // A channel with no stored count starts from 0. All connections are refreshed only when
        // the new count is exactly two below the previous one, for example 5 then 3; the new count
        // is then stored for the next comparison.
        int lastValue = this.readTimeoutCounts.get(str) != null ? ((Integer) this.readTimeoutCounts.get(str)).intValue() : 0;
        if (lastValue - i == 2) {
            ISSocketMessageCenter.messageCenter().refreshChannelConnections();
        }
        this.readTimeoutCounts.put(str, i);
    }

    @Override
    public void channelDidReceiveJSON(JSONObject jSONObject, int i, String str) {
        ISSocketMessagePolicy iSSocketMessagePolicy = (ISSocketMessagePolicy) this.policies.get(str);
        if (iSSocketMessagePolicy != null) {
            iSSocketMessagePolicy.channelDidReceiveJSON(jSONObject, i, str);
        }
    }

    @Override
    public void channelDidResolveDNS(String str, String ip) {
        ISSocketMessagePolicy iSSocketMessagePolicy = (ISSocketMessagePolicy) this.policies.get(str);
        if (iSSocketMessagePolicy != null) {
            iSSocketMessagePolicy.channelDidResolveDNS(str, ip);
        }
    }

    @Override
    public void channelDidStartConnect(String str) {
        ISSocketMessagePolicy iSSocketMessagePolicy = (ISSocketMessagePolicy) this.policies.get(str);
        if (iSSocketMessagePolicy != null) {
            iSSocketMessagePolicy.channelDidStartConnect(str);
        }
    }

    @Override
    public void channelTokenDidExpired(String str) {
        CardUtils.debug("PolicySet", "channelTokenDidExpired  " + str);
        ISSocketMessagePolicy iSSocketMessagePolicy = (ISSocketMessagePolicy) this.policies.get(str);
        if (iSSocketMessagePolicy != null) {
            iSSocketMessagePolicy.channelTokenDidExpired(str);
            // Code 202 reaches the app's handler only after the channel's own policy has been told
            // that the token expired.
            this.handler.obtainMessage(202, 0, 0, str).sendToTarget();
        }
    }

    @Override
    public String[] channels() {
        Set setKeySet = this.policies.keySet();
        // A new array of the registered channel names, in the HashMap's iteration order.
        return (String[]) setKeySet.toArray(new String[setKeySet.size()]);
    }

    @Override
    public String clientApp() {
        return BcrApplication.CLIENT_APP;
    }

    @Override
    public String country() {
        return CardUtils.getCountry();
    }

    @Override
    public String deviceIDForChannel() {
        // Stays null until setDeviceId is called.
        return this.deviceId;
    }

    public ISSocketMessagePolicy getPolicy(String str) {
        return (ISSocketMessagePolicy) this.policies.get(str);
    }

    @Override
    public String[] hostForChannel(String str) {
        // Returns null for an unregistered channel or for a null or empty host list; otherwise the
        // policy's hosts after cache resolution.
        ISSocketMessagePolicy iSSocketMessagePolicy = (ISSocketMessagePolicy) this.policies.get(str);
        if (iSSocketMessagePolicy != null) {
            String[] hosts = iSSocketMessagePolicy.hostForChannel(str);
            if (hosts != null && hosts.length > 0) {
                return resolveHosts(hosts);
            }
            return null;
        }
        return null;
    }

    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public boolean isAllChannelConnected() {
        Set<String> setKeySet = this.policies.keySet();
        // An empty registry counts as not connected.
        if (setKeySet.size() == 0) {
            return false;
        }
        boolean allConnected = true;
        // The loop goes on after a disconnected channel so that every disconnected channel gets
        // logged.
        for (String str : setKeySet) {
            if (ISSocketMessageCenter.messageCenter().isChannelDisConnected(str)) {
                CardUtils.debug("PolicySet", "isAllChannelConnected  " + str + " false");
                allConnected = false;
            }
        }
        return allConnected;
    }

    @Override
    public boolean isChannelAnonymous(String str) {
        ISSocketMessagePolicy iSSocketMessagePolicy = (ISSocketMessagePolicy) this.policies.get(str);
        if (iSSocketMessagePolicy != null) {
            return iSSocketMessagePolicy.isChannelAnonymous(str);
        }
        return false;
    }

    @Override
    public boolean isChannelMonopolize(String str) {
        ISSocketMessagePolicy iSSocketMessagePolicy = (ISSocketMessagePolicy) this.policies.get(str);
        if (iSSocketMessagePolicy != null) {
            return iSSocketMessagePolicy.isChannelMonopolize(str);
        }
        return false;
    }

    @Override
    public boolean isInternetConnectionAvailable() {
        boolean connected = CardUtils.isConnectOk(this.context);
        CardUtils.debug("PolicySet", "isInternetConnectionAvailable " + connected);
        return connected;
    }

    @Override
    public String language() {
        return CardUtils.getLang();
    }

    @Override
    public int platform() {
        // A fixed platform code reported to the library for every channel.
        return 3;
    }

    @Override
    public int product(String str) {
        ISSocketMessagePolicy iSSocketMessagePolicy = (ISSocketMessagePolicy) this.policies.get(str);
        if (iSSocketMessagePolicy != null) {
            return iSSocketMessagePolicy.product(str);
        }
        // -1 marks an unregistered channel here, whereas AbsSocketPolicy's own default is 0.
        return -1;
    }

    @Override
    public int productProtocolVersion(String str) {
        ISSocketMessagePolicy iSSocketMessagePolicy = (ISSocketMessagePolicy) this.policies.get(str);
        if (iSSocketMessagePolicy != null) {
            return iSSocketMessagePolicy.productProtocolVersion(str);
        }
        return -1;
    }

    public ISSocketMessagePolicy removePolicy(String str) {
        return (ISSocketMessagePolicy) this.policies.remove(str);
    }

    public void setDeviceId(String str) {
        this.deviceId = str;
    }

    /**
     * Stores both values and reports whether either one differs from before; TextUtils.equals
     * treats two nulls as equal, so update(null, null) on a fresh object returns false.
     */
    public boolean update(String newUserId, String newUserToken) {
        boolean changed = !TextUtils.equals(newUserId, this.userId) || !TextUtils.equals(newUserToken, this.userToken);
        this.userId = newUserId;
        this.userToken = newUserToken;
        return changed;
    }

    @Override
    public String userIDForChannel() {
        CardUtils.debug("PolicySet", "userIDForChannel  " + this.userId);
        // Replaces null with an empty string and keeps it, so after this call a later update(null,
        // ...) compares against "" and reports a change.
        if (this.userId == null) {
            this.userId = "";
        }
        return this.userId;
    }

    @Override
    public String userTokenForChannel() {
        CardUtils.debug("PolicySet", "userTokenForChannel");
        // Applies the same null-to-empty rule as userIDForChannel, this time to the token.
        if (this.userToken == null) {
            this.userToken = "";
        }
        return this.userToken;
    }
}
