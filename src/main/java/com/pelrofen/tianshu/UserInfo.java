/*
 * Holds one user's login session and the table of server endpoints the client calls, along with
 * small serializable records for app settings, clients, features, location, profile and status.
 * The endpoint URLs live in static fields, so switchApis and setters such as appendCCIMAPI change
 * them for every UserInfo at once, and Java serialization does not carry them. Per-user endpoint
 * lists (uApis, sApis and the rest), filled by the append methods, take priority over those
 * statics: each get*API method returns the entry at the preferred index and otherwise falls back
 * to the static URL. getAPI maps an API_* tag to one of these lookups. The token checks compare
 * tokenExpire, in seconds since the epoch, with the clock, and clear() resets most per-user state
 * so the object can be reused.
 */
package com.pelrofen.tianshu;

import com.pelrofen.tianshu.exception.TianShuException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class UserInfo implements Serializable {

    /**
     * Tags passed to getAPI; each value from 0 to 20 selects one endpoint lookup there.
     */
    public static final int API_USER = 0;
    public static final int API_SYNC = 1;
    public static final int API_APP = 2;
    public static final int API_BCR = 3;
    public static final int API_MSG = 4;
    public static final int API_DPS = 5;
    public static final int API_REP = 6; // Report bugs
    public static final int API_PUR = 7; // purchase
    public static final int API_SA = 8; // Static Resources
    public static final int API_CO = 9;
    public static final int API_EX = 10;
    public static final int API_LOG = 11; // log
    public static final int API_CC2CS = 12;
    public static final int API_QRL = 13; // qr login
    public static final int API_SCAN = 14;
    public static final int API_WEBAPI = 15;
    public static final int API_PFKAPI = 16;
    public static final int API_DOCS = 17;
    public static final int API_INFO = 18;
    public static final int API_ZM_CREDIT = 19;
    public static final int API_EU = 20;

    /**
     * getAPI has no case for this tag, so it yields an empty string.
     */
    public static final int API_NONE = -1;

    /**
     * These are the defaults until switchApis runs; the constructor calls switchApis, which
     * overwrites most of them and passes each listed URL through rebase.
     */
    static String userUrl = "https://api.service.example/user";

    static String appUrl = "https://download.service.example/app";

    static String bcrUrl = "https://bcr1.service.example/BCRService";

    static String purchaseUrl = "https://api.service.example/purchase";

    /**
     * The static resource server.
     */
    static String appDataUrl = "http://static.service.example/r/appdata/5d/";

    static String coUrl = "https://api.service.example/co";

    static String exUrl = "https://a.service.example";

    static String logUrl = "https://log.service.example/sync";

    static String ccimUrl = "http://d2100.service.example/ccpsn/ccim";

    static String cc2csUrl = "https://b.contacts.example/mobile/csapp";

    /**
     * QR code login URL
     */
    static String qrLoginUrl = "https://api.service.example/qr_login";
    static String scanMsgServer = "scanner-msg.service.example:5688";

    static String docsUrl = "https://docs.service.example/docs";

    static String webApiUrl = "https://a.service.example";

    static String profileUrl = "https://api.service.example/profile";

    static String dpsUrl = "https://api.service.example/dps";

    static String infoUrl = "https://info.contacts.example/";

    static String oauthUrl = "https://oauth.contacts.example";

    static String bugReportUrl = "https://bug-report.service.example/";

    /**
     * Fallbacks for getSAPI and getMAPI when their lists supply no entry; switchApis assigns
     * neither of them.
     */
    static String sysApiUrl;
    static String mApiUrl;

    /**
     * Length, in seconds, of the window after tokenExpire in which canUpdateToken still answers
     * true; switchApis sets it to 1800 for types 1 and 3 and to 10800 for types 0 and 2.
     */
    static long tokenExpireSeconds = 10800l; // default 3 hours

    /**
     * Each index points into the matching *Apis list and is used by the get*API methods; an index
     * at or past the list size makes the getter return the static default, and a negative index
     * selects entry 0.
     */
    int preferredUIndex = 0;
    int preferredSIndex = 0;
    int preferredAIndex = 0;
    int preferredBIndex = 0;
    int preferredMIndex = 0;
    int preferredCoIndex = 0;

    /**
     * Per-user endpoint lists, created lazily by the append methods; a null list and an empty list
     * both make the matching getter use the static default.
     */
    Vector uApis;

    Vector sApis;

    Vector aApis;

    Vector bApis;

    Vector mApis;

    Vector coApis;

    Vector imApis;

    Vector mapiTcpApis;

    String userId;

    String token;

    /**
     * The expiry instant in seconds since the epoch, which the token checks compare with
     * System.currentTimeMillis() / 1000.
     */
    long tokenExpire;

    /**
     * Pairs an app name with its sync state; getAppSetting finds an entry by name.
     */
    public static class AppSetting implements Serializable {
        public String app_name;
        public int sync_state;

        public AppSetting(String n, int s) {
            app_name = n;
            sync_state = s;
        }

        public String getAppName() {
            return app_name;
        }

        public int getSyncState() {
            return sync_state;
        }

        public void setSyncState(int syncState) {
            sync_state = syncState;
        }
    }

    public static class Client implements Serializable {
        String ip;

        String id;

        /**
         * If it's default client?
         */
        boolean defaultClient;

        /**
         * If it's current client?
         */
        boolean current;

        String client;

        /**
         * The two-argument and three-argument constructors both mark the client as default and
         * current; only the five-argument form lets either flag be false.
         */
        public Client(String ip, String id) {
            this(ip, id, null);
        }

        public Client(String ip, String id, String client) {
            this(ip, id, true, true, client);
        }

        public Client(String ip, String id, boolean defaultClient, boolean current, String client) {
            this.ip = ip;
            this.id = id;
            this.defaultClient = defaultClient;
            this.current = current;
            this.client = client;
        }

        public String getClient() {
            return client;
        }

        public String getID() {
            return id;
        }

        public String getIP() {
            return ip;
        }

        public boolean isCurrent() {
            return current;
        }

        public boolean isDefaultClient() {
            return defaultClient;
        }

        public void setClient(String mClient) {
            this.client = mClient;
        }

        public void setCurrent(boolean mCurrent) {
            this.current = mCurrent;
        }

        public void setDefaultClient(boolean mDefaultClient) {
            this.defaultClient = mDefaultClient;
        }

        public void setID(String mId) {
            this.id = mId;
        }

        public void setIP(String mIp) {
            this.ip = mIp;
        }
    }

    public static class Feature implements Serializable {
        public static final String FEATURE_PROFESSIONAL = "Professional";

        String id;

        String feature;

        public Feature(String id, String feature) {
            this.id = id;
            this.feature = feature;
        }

        public String getFeature() {
            return feature;
        }

        public String getId() {
            return id;
        }

        public void setFeature(String mL) {
            this.feature = mL;
        }

        public void setId(String mId) {
            this.id = mId;
        }
    }

    /**
     * Position record written out by UserStatus.toBytes; updateTime holds milliseconds from
     * System.currentTimeMillis(), and auth starts as public and is written unchanged as the auth
     * attribute of the Location element.
     */
    public static class Location2 implements Serializable {
        private double latitude;

        private double longitude;

        private double accuracy;

        private double altitude;

        private String auth = "public";

        private long updateTime = 0;

        /**
         * Leaves updateTime at 0, whereas the other two constructors stamp it with the current
         * time.
         */
        public Location2() {
            latitude = 0;
            longitude = 0;
            altitude = 0;
            accuracy = 0;
        }

        public Location2(double latitude2, double longitude2, double incuracy, double altitude2) {
            latitude = latitude2;
            longitude = longitude2;
            altitude = altitude2;
            accuracy = incuracy;
            updateTime = System.currentTimeMillis();
        }

        /**
         * The third argument is stored as altitude, and accuracy is set to 0.
         */
        public Location2(double latitude2, double longitude2, double a) {
            latitude = latitude2;
            longitude = longitude2;
            altitude = a;
            accuracy = 0;
            updateTime = System.currentTimeMillis();
        }

        public double getAccuracy() {
            return accuracy;
        }

        public double getAltitude() {
            return altitude;
        }

        public String getAuth() {
            return auth;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public void setAccuracy(double a) {
            this.accuracy = a;
        }

        public void setAltitude(double a) {
            this.altitude = a;
        }

        public void setAuth(String a) {
            this.auth = a;
        }

        public void setLatitude(double l) {
            this.latitude = l;
        }

        public void setLongitude(double l) {
            this.longitude = l;
        }

        public void setUpdateTime(long l) {
            this.updateTime = l;
        }

    }

    /**
     * User details that toBytes serializes to XML; displayName is held here but never written out.
     */
    public static class Profile implements Serializable {

        String firstName;

        String lastName;

        String email;

        String mobile;

        String language;

        String displayName;

        /**
         * Written as the version attribute of the Profile element.
         */
        String version = "1.0";

        /**
         * & must be replaced before <. Otherwise the & inside "&lt;" would be escaped again.
         * Example: "a<b" becomes "a&lt;b", but the reversed order would give "a&amp;lt;b". A null
         * input becomes an empty string.
         */
        String escapeXml(String input) {
            if (input == null) {
                return "";
            } else {
                return input.replace("&", "&amp;").replace("<", "&lt;");
            }
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLanguage() {
            return language;
        }

        public String getLastName() {
            return lastName;
        }

        public String getMobile() {
            return mobile;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public Profile() {

        }

        public Profile(String language2) {
            language = language2;
        }

        /**
         * Builds the XML by concatenation and escapes each value with escapeXml, so a null field
         * becomes an empty element, except a null email, which is written as the text null.
         * getBytes() encodes the string with the platform default charset.
         */
        public byte[] toBytes() {
            String s = "<?xml version=\"1.0\" encoding=\"utf-8\"?> " + "<Profile version=\"" + version + "\">" + "<UserLang>" + escapeXml(language) + "</UserLang> " + "<FirstName>" + escapeXml(firstName) + "</FirstName> "
                    + "<LastName>" + escapeXml(lastName) + "</LastName> " + "<Email>" + (email == null ? "null" : escapeXml(email)) + "</Email> " + "<Mobile>" + escapeXml(mobile) + "</Mobile> " + "</Profile>";
            return s.getBytes();
        }
    }

    /**
     * Status record serialized by toBytes, which simply leaves out any field that is null.
     */
    public static class UserStatus implements Serializable {

        private String VERSION = "1.0";

        private String status;

        private String customStatus;

        /**
		 * The current position authorization.
		 */
        private String location_auth;

        /**
		 * The current location.
		 */
        private Location2 mLocation;

        private String exchangeCid;

        private String displayname;

        public UserStatus() {

        }

        public UserStatus(Location2 mLocation2) {
            mLocation = mLocation2;
        }

        public UserStatus(String status2, String customStatus2, String location_auth2, Location2 mLocation2) {
            status = status2;
            customStatus = customStatus2;
            location_auth = location_auth2;
            mLocation = mLocation2;
        }

        public String getCustomStatus() {
            return customStatus;
        }

        public String getDisplayname() {
            return displayname;
        }

        public String getExchangeCid() {
            return exchangeCid;
        }

        public Location2 getLocation() {
            return mLocation;
        }

        public String getLocation_auth() {
            return location_auth;
        }

        public String getStatus() {
            return status;
        }

        public String getVERSION() {
            return VERSION;
        }

        public void setCustomStatus(String customStatus) {
            this.customStatus = customStatus;
        }

        public void setDisplayname(String mName) {
            this.displayname = mName;
        }

        public void setExchangeCid(String exchangeCid) {
            this.exchangeCid = exchangeCid;
        }

        public void setLocation(Location2 location) {
            mLocation = location;
        }

        public void setLocation_auth(String location_auth) {
            this.location_auth = location_auth;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setVERSION(String vERSION) {
            VERSION = vERSION;
        }

        /**
         * Unlike escapeXml in Profile, this throws NullPointerException on null input, so toBytes
         * calls it only after a null check; it also escapes >, so a>b&c becomes a&gt;b&amp;c.
         */
        private static String escapeText(String input) {
            return input.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        /**
         * The elements always appear in this order: Status, MyWord, DisplayName, Location,
         * ExchangeCard. For example, with only status set to busy, the body is a UserStatus
         * element with version attribute 1.0 that contains a single Status element holding the
         * text busy.
         */
        public byte[] toBytes() {
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?> ");
            sb.append("<UserStatus version=\"" + VERSION + "\">");
            if (status != null) {
                sb.append("<Status>" + escapeText(status) + "</Status> ");
            }
            if (customStatus != null) {
                sb.append("<MyWord>" + escapeText(customStatus) + "</MyWord>");
            }
            if (displayname != null) {
                sb.append("<DisplayName>" + escapeText(displayname) + "</DisplayName>");
            }
            if (mLocation != null) {
                // Auth, time (in milliseconds) and accuracy become attributes, and latitude,
                // longitude and altitude become comma-separated text, for example 1.5,2.0,0.0.
                sb.append("<Location auth=\"" + mLocation.getAuth() + "\" time=\"" + mLocation.getUpdateTime() + "\" accuracy=\"" + mLocation.getAccuracy() + "\"> ");
                sb.append(mLocation.getLatitude() + "," + mLocation.getLongitude() + "," + mLocation.getAltitude());
                sb.append("</Location>");
            }

            if (exchangeCid != null) {
                sb.append("<ExchangeCard>" + exchangeCid + "</ExchangeCard>");
            }

            sb.append("</UserStatus>");
            // Uses the same default-charset encoding as Profile.toBytes.
            return sb.toString().getBytes();
        }
    }

    /**
     * true selects type 1 and false selects type 0.
     */
    public static void switchApis(boolean sandbox) {
        switchApis(sandbox ? 1 : 0);
    }

    /**
     * Sets the endpoint statics for type 0, 1, 2 or 3 and then passes each URL through rebase. Any
     * other type changes only TianShuAPI.sApiType and reruns rebase on the current values. Types 2
     * and 3 leave oauthUrl as it was, and no branch touches dpsUrl or bugReportUrl, which are only
     * rebased.
     */
    public static void switchApis(int type) {
        // Recorded before the branches, so the type is stored even when no branch matches.
        TianShuAPI.sApiType = type;
        if (type == 3) {
            userUrl = "https://api-alpha.service.example/user";
            appUrl = "https://d2149-alpha.service.example/app";
            bcrUrl = "https://bcrs-alpha.service.example/bcr";
            purchaseUrl = "https://api-alpha.service.example/purchase";
            appDataUrl = "http://static.service.example/r/appdata/5d/sandbox/";
            coUrl = "https://api-alpha.service.example/co";

            exUrl = "https://a-alpha.service.example";
            logUrl = "https://d2100.service.example/sync";
            cc2csUrl = "http://b.contacts-test.example/mobile/csapp";
            qrLoginUrl = "https://api-alpha.service.example/qr_login";
            scanMsgServer = "scanner-msg-alpha.service.example:5688";
            docsUrl = "https://docs-alpha.service.example/docs";
            webApiUrl = "https://a-alpha.service.example";
            profileUrl = "https://api-alpha.service.example/profile";
            infoUrl = "https://info.contacts-test.example/";
            ccimUrl = "https://imrest1-alpha.service.example/ccpsn/ccim/";

            tokenExpireSeconds = 60 * 30;
        } else if (type == 1) {
            userUrl = "https://api-sandbox.service.example/user";
            appUrl = "https://d2149.service.example/app";
            bcrUrl = "https://bcrs-sandbox.service.example/bcr";
            purchaseUrl = "https://api-sandbox.service.example/purchase";
            appDataUrl = "http://static.service.example/r/appdata/5d/sandbox/";
            coUrl = "https://api-sandbox.service.example/co";

            exUrl = "https://a-sandbox.service.example";
            logUrl = "https://d2100.service.example/sync";
            cc2csUrl = "http://b.contacts-test.example/mobile/csapp";
            qrLoginUrl = "https://api-sandbox.service.example/qr_login";
            scanMsgServer = "scanner-msg-sandbox.service.example:5688";
            docsUrl = "https://docs-sandbox.service.example/docs";

            webApiUrl = "https://a-sandbox.service.example";
            profileUrl = "https://api-sandbox.service.example/profile";
            infoUrl = "https://info.contacts-test.example/";
            oauthUrl = "https://oauth.contacts-test.example";
            ccimUrl = "http://imrest1-sandbox.service.example/ccpsn/ccim/";

            tokenExpireSeconds = 60 * 30;
        } else if (type == 2) {
            userUrl = "https://api-pre.service.example/user";
            appUrl = "https://download.service.example/app";
            bcrUrl = "https://bcrs-pre.service.example/bcr";
            purchaseUrl = "https://api-pre.service.example/purchase";
            appDataUrl = "http://static.service.example/r/appdata/5d/";
            coUrl = "https://api-pre.service.example/co";

            exUrl = "https://a12013.service.example";
            logUrl = "https://d2100.service.example/sync";
            cc2csUrl = "https://b12013.contacts.example/mobile/csapp";
            qrLoginUrl = "https://api-pre.service.example/qr_login";
            scanMsgServer = "scanner-msg.service.example:5688";
            docsUrl = "https://docs-pre.service.example/docs";
            webApiUrl = "https://a-pre.service.example";
            profileUrl = "https://api.service.example/profile";
            infoUrl = "https://info12013.contacts.example/";
            ccimUrl = "https://imrest1-pre.service.example/ccpsn/ccim/";

            tokenExpireSeconds = 3600 * 3;
        } else if (type == 0) {
            userUrl = "https://api.service.example/user";
            appUrl = "https://download.service.example/app";
            bcrUrl = "https://bcrs.service.example/bcr";
            purchaseUrl = "https://api.service.example/purchase";
            appDataUrl = "http://static.service.example/r/appdata/5d/";
            coUrl = "https://api.service.example/co";

            exUrl = "https://a.service.example";
            logUrl = "https://d2100.service.example/sync";
            cc2csUrl = "https://b.contacts.example/mobile/csapp";
            qrLoginUrl = "https://api.service.example/qr_login";
            scanMsgServer = "scanner-msg.service.example:5688";
            docsUrl = "https://docs.service.example/docs";
            webApiUrl = "https://a.service.example";
            profileUrl = "https://api.service.example/profile";
            infoUrl = "https://info.contacts.example/";
            oauthUrl = "https://oauth.contacts.example";

            ccimUrl = "https://imrest1.service.example/ccpsn/ccim/";
            tokenExpireSeconds = 3600 * 3;
        }
        // Runs after the branch so that a base set through SERVER_PROPERTY applies to whichever
        // type was chosen; scanMsgServer is a host:port with no scheme and is not rebased.
        // Rebasing an already rebased URL returns the same URL when the base has no path, because
        // only the part after the host is kept.
        userUrl = rebase(userUrl);
        appUrl = rebase(appUrl);
        bcrUrl = rebase(bcrUrl);
        purchaseUrl = rebase(purchaseUrl);
        appDataUrl = rebase(appDataUrl);
        coUrl = rebase(coUrl);
        exUrl = rebase(exUrl);
        logUrl = rebase(logUrl);
        ccimUrl = rebase(ccimUrl);
        cc2csUrl = rebase(cc2csUrl);
        qrLoginUrl = rebase(qrLoginUrl);
        docsUrl = rebase(docsUrl);
        webApiUrl = rebase(webApiUrl);
        profileUrl = rebase(profileUrl);
        dpsUrl = rebase(dpsUrl);
        infoUrl = rebase(infoUrl);
        oauthUrl = rebase(oauthUrl);
        bugReportUrl = rebase(bugReportUrl);
    }

    /** The setting that points the app's servers at one base URL (this machine's stand-in). */
    public static final String SERVER_PROPERTY = "tianshu.api.base";

    /**
     * With the system property SERVER_PROPERTY set (e.g. "http://127.0.0.1:8080"), a server URL
     * keeps its path on that base instead of its host; without it the URL stays as it is.
     */
    public static String rebase(String url) {
        String base = System.getProperty(SERVER_PROPERTY);
        // A URL without "://", such as a bare host:port, comes back unchanged, and so does every
        // URL when the property is unset.
        if (base == null || url == null || !url.contains("://")) {
            return url;
        }
        int slash = url.indexOf('/', url.indexOf("://") + 3);
        return base + (slash < 0 ? "" : url.substring(slash));
    }

    String fbVcard = null;

    private String VERSION = "1.0";

    /**
     * True whenever fbVcard is non-null, so calling setFBVcard(null) makes it false.
     */
    public boolean isFirstLoginWithSns() {
        return fbVcard != null;
    }

    public String getFBVcard() {
        return fbVcard;
    }

    public void setFBVcard(String fbVcard) {
        this.fbVcard = fbVcard;
    }

    /**
     * Client records kept in insertion order; appendClient does not check for duplicates.
     */
    Vector clients = new Vector();

    private Profile mProfile;

    private String mProfileKey;

    private String mUniqueID;

    private String mPromoteEvent;

    private String mPromotMsgLink;

    private UserStatus mUserStatus;

    /**
     * Each new instance calls switchApis(false), which resets the shared static endpoints to type
     * 0 and sets TianShuAPI.sApiType to 0, replacing any earlier switch to another type.
     */
    public UserInfo() {
        switchApis(false);
    }

    /**
     * Searched linearly by getAppSetting; appendAppSetting never replaces an entry with the same
     * name, so the first one added is the one found.
     */
    ArrayList appSettings = new ArrayList(1);

    /**
     * Searched linearly by getFeature, which returns the first entry whose id equals the argument.
     */
    ArrayList features = new ArrayList();

    /**
     * True only for a token that has expired, and no longer ago than tokenExpireSeconds. With the
     * default of 10800, a token that expired 100 seconds ago gives an elapse of 100 and returns
     * true; one that expired 14400 seconds ago returns false; a token not yet expired gives an
     * elapse of at most 0 and returns false.
     */
    public boolean canUpdateToken() {
        if (token == null || token.length() < 1) {
            return false;
        }

        long current = System.currentTimeMillis() / 1000;
        long elapse = current - tokenExpire;
        return elapse > 0 && elapse < tokenExpireSeconds;
    }

    /**
     * The lists are emptied rather than set to null, so after clear each get*API method sees size
     * 0 with preferred index 0 and returns the static default. The static endpoints, fbVcard and
     * preferredCoIndex keep their values.
     */
    public void clear() {
        clients.clear();
        token = null;
        tokenExpire = 0;
        userId = null;
        mProfile = null;
        mUserStatus = null;
        mUniqueID = null;
        mProfileKey = null;
        mPromoteEvent = null;
        mPromotMsgLink = null;
        features.clear();
        appSettings.clear();
        if (uApis != null)
            uApis.clear();
        if (sApis != null)
            sApis.clear();
        if (aApis != null)
            aApis.clear();
        if (bApis != null)
            bApis.clear();
        if (mApis != null)
            mApis.clear();
        if (coApis != null)
            coApis.clear();
        if (imApis != null)
            imApis.clear();
        if (mapiTcpApis != null)
            mapiTcpApis.clear();

        preferredUIndex = 0;
        preferredSIndex = 0;
        preferredAIndex = 0;
        preferredBIndex = 0;
        preferredMIndex = 0;
    }

    /**
     * Adds url only if an equal string is not already present, so repeating a call keeps a single
     * entry and existing indexes stay valid; the other list appends, apart from appendIMAPI,
     * follow the same rule.
     */
    public void appendAAPI(String url) {
        if (aApis == null) {
            aApis = new Vector();
        }
        if (!aApis.contains(url)) {
            aApis.add(url);
        }
    }

    public void appendAppSetting(AppSetting appSetting) {
        appSettings.add(appSetting);
    }

    public void appendBAPI(String url) {
        if (bApis == null) {
            bApis = new Vector();
        }
        if (!bApis.contains(url)) {
            bApis.add(url);
        }
    }

    /**
     * Replaces the static ccimUrl for every instance instead of adding to a list; appendInfoAPI,
     * appendScanMsgAPI and appendWebAPI likewise overwrite a shared static.
     */
    public void appendCCIMAPI(String url) {
        ccimUrl = url;
    }

    public void appendCOAPI(String url) {
        if (coApis == null) {
            coApis = new Vector();
        }
        if (!coApis.contains(url)) {
            coApis.add(url);
        }
    }

    public void appendClient(Client cl) {
        clients.add(cl);
    }

    public void appendFeature(Feature f) {
        features.add(f);
    }

    /**
     * Unlike the other list appends, this one keeps duplicates.
     */
    public void appendIMAPI(String url) {
        if (imApis == null) {
            imApis = new Vector();
        }
        imApis.add(url);
    }

    public void appendInfoAPI(String url) {
        infoUrl = url;
    }

    public void appendMAPI(String url) {
        if (mApis == null) {
            mApis = new Vector();
        }
        if (!mApis.contains(url)) {
            mApis.add(url);
        }
    }

    public void appendMAPITCP(String url) {
        if (mapiTcpApis == null) {
            mapiTcpApis = new Vector();
        }
        if (!mapiTcpApis.contains(url)) {
            mapiTcpApis.add(url);
        }
    }

    /**
     * Logs each url through TianShuAPI.logd, including a url already in the list.
     */
    public void appendSAPI(String url) {
        if (sApis == null) {
            sApis = new Vector();
        }
        if (!sApis.contains(url)) {
            sApis.add(url);
        }
        TianShuAPI.logd(url);
    }

    public void appendScanMsgAPI(String url) {
        scanMsgServer = url;
    }

    public void appendUAPI(String uApiUrl) {
        if (uApis == null) {
            uApis = new Vector();
        }
        if (!uApis.contains(uApiUrl)) {
            uApis.add(uApiUrl);
        }
        TianShuAPI.logd(uApiUrl);
    }

    public void appendWebAPI(String url) {
        webApiUrl = url;
    }

    /**
     * Returns the entry at preferredAIndex when that index lies inside the list; with two entries,
     * index 1 gives the second one, while index 2 skips the list.
     */
    public String getAAPI() {
        if (aApis != null) {
            if (preferredAIndex >= 0 && preferredAIndex < aApis.size()) {
                return (String)aApis.get(preferredAIndex);
            }
            // a negative preference falls back to the first entry
            if (preferredAIndex < 0 && aApis.size() > 0) {
                return (String)aApis.get(0);
            }
        }
        // Reached when there is no list, the list is empty, or the index is at or past the end;
        // for example, two entries with preferredAIndex 5 return appUrl.
        return appUrl;
    }

    /**
     * Tags 0 to 4 and tag 9 go through the list-aware getters; every other tag reads a static
     * field directly.
     */
    public String getAPI(int tag) {
        switch (tag) {
            case UserInfo.API_USER:
                return getUAPI();
            case UserInfo.API_SYNC:
                return getSAPI();
            case UserInfo.API_APP:
                return getAAPI();
            case UserInfo.API_BCR:
                return getBAPI();
            case UserInfo.API_MSG:
                return getMAPI();
            case UserInfo.API_DPS:
                return dpsUrl;
            case UserInfo.API_REP:
                return bugReportUrl;
            case UserInfo.API_PUR:
                return purchaseUrl;
            case UserInfo.API_SA:
                return appDataUrl;
            case UserInfo.API_CO:
                return getCOAPI();
            case UserInfo.API_EX:
                return exUrl;
            case UserInfo.API_LOG:
                return logUrl;
            case UserInfo.API_CC2CS:
                return cc2csUrl;
            case UserInfo.API_QRL:
                return qrLoginUrl;
            case UserInfo.API_SCAN:
                return scanMsgServer;
            case UserInfo.API_WEBAPI:
                return webApiUrl;
            case UserInfo.API_PFKAPI:
                return profileUrl;
            case UserInfo.API_DOCS:
                return docsUrl;
            case UserInfo.API_INFO:
                return infoUrl;
            case UserInfo.API_ZM_CREDIT:
                return oauthUrl;
            case UserInfo.API_EU:
                // Returns the static userUrl directly, so unlike API_USER it ignores uApis.
                return userUrl;
        }
        // Unknown tags, including API_NONE, yield an empty string rather than null.
        return "";
    }

    public AppSetting getAppSetting(String app) {
        Iterator it = appSettings.iterator();
        while (it.hasNext()) {
            AppSetting appSetting = (AppSetting)it.next();
            if (appSetting.getAppName().equals(app)) {
                return appSetting;
            }
        }
        return null;
    }

    /**
     * Uses the same selection rule as getAAPI, over bApis and preferredBIndex, with bcrUrl as the
     * fallback.
     */
    public String getBAPI() {
        if (bApis != null) {
            if (preferredBIndex >= 0 && preferredBIndex < bApis.size()) {
                return (String)bApis.get(preferredBIndex);
            }
            if (preferredBIndex < 0 && bApis.size() > 0) {
                return (String)bApis.get(0);
            }
        }
        return bcrUrl;
    }

    public String getCCIMAPI() {
        return ccimUrl;
    }

    /**
     * Uses the same rule with preferredCoIndex, which has no setter in this class and is not reset
     * by clear.
     */
    public String getCOAPI() {
        if (coApis != null) {
            if (preferredCoIndex >= 0 && preferredCoIndex < coApis.size()) {
                return (String)coApis.get(preferredCoIndex);
            }
            if (preferredCoIndex < 0 && coApis.size() > 0) {
                return (String)coApis.get(0);
            }
        }
        return coUrl;
    }

    public Feature getFeature(String id) {
        Iterator it = features.iterator();
        while (it.hasNext()) {
            Feature f = (Feature)it.next();
            if (f.getId().equals(id)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Returns a new array, so changing it does not affect imApis; the result is null only if
     * appendIMAPI was never called, and an empty array after clear.
     */
    public String[] getIMAPI() {
        if (imApis == null) {
            return null;
        }
        String[] apis = new String[imApis.size()];
        imApis.toArray(apis);
        return apis;
    }

    /**
     * Uses the same selection rule over mApis and preferredMIndex, with mApiUrl as the fallback.
     */
    public String getMAPI() {
        if (mApis != null) {
            if (preferredMIndex >= 0 && preferredMIndex < mApis.size()) {
                return (String)mApis.get(preferredMIndex);
            }
            if (preferredMIndex < 0 && mApis.size() > 0) {
                return (String)mApis.get(0);
            }
        }
        return mApiUrl;
    }

    /**
     * Returns a copy in the same way as getIMAPI: null before the first appendMAPITCP call, and an
     * empty array after clear.
     */
    public String[] getMAPITCPAPI() {
        if (mapiTcpApis == null) {
            return null;
        }

        String[] apis = new String[mapiTcpApis.size()];
        mapiTcpApis.toArray(apis);
        return apis;
    }

    public Profile getProfile() {
        return mProfile;
    }

    public String getProfileKey() {
        return mProfileKey;
    }

    public String getPromoteEvent() {
        return mPromoteEvent;
    }

    public String getPromoteMsgLink() {
        return mPromotMsgLink;
    }

    /**
     * Uses the same selection rule over sApis and preferredSIndex, with sysApiUrl as the fallback.
     */
    public String getSAPI() {
        if (sApis != null) {
            if (preferredSIndex >= 0 && preferredSIndex < sApis.size()) {
                return (String)sApis.get(preferredSIndex);
            }
            if (preferredSIndex < 0 && sApis.size() > 0) {
                return (String)sApis.get(0);
            }
        }
        return sysApiUrl;
    }

    public String getScanMsgAPI() {
        return scanMsgServer;
    }

    public String getToken() {
        return token;
    }

    public long getTokenExpire() {
        return tokenExpire;
    }

    /**
     * Uses the same selection rule over uApis and preferredUIndex, with the static userUrl as the
     * fallback.
     */
    public String getUAPI() {
        if (uApis != null) {
            if (preferredUIndex >= 0 && preferredUIndex < uApis.size()) {
                return (String)uApis.get(preferredUIndex);
            }
            if (preferredUIndex < 0 && uApis.size() > 0) {
                return (String)uApis.get(0);
            }
        }
        return userUrl;
    }

    public String getUniqueID() {
        return mUniqueID;
    }

    public String getUserID() {
        return userId;
    }

    public UserStatus getUserStatus() {
        return mUserStatus;
    }

    /**
     * The token is valid while tokenExpire is at or after the current second; for example, a
     * tokenExpire of 1000 is valid at second 1000 but not at 1001. The log lines report only
     * whether a token is set, never its value.
     */
    public boolean isTokenAvailable() {
        TianShuAPI.logd("isTokenAvailable Token " + (token != null ? "set" : "null") + "(" + tokenExpire + ")");
        if (token == null || token.length() < 1) {
            return false;
        }

        long current = System.currentTimeMillis() / 1000;
        TianShuAPI.logd("isTokenAvailable (" + (tokenExpire < current) + ")");

        return tokenExpire >= current;
    }

    /**
     * Asks the server through TianShuAPI.getUserIdByToken. It returns false only for a null or
     * empty token, or for a TianShuException with error code 105; success and every other error
     * code return true.
     */
    public boolean isTokenAvailableByServer() {
        TianShuAPI.logd("isTokenAvailableByServer Token " + (token != null ? "set" : "null") + "(" + tokenExpire + ")");
        if (token == null || token.length() < 1) {
            return false;
        }

        try {
            TianShuAPI.getUserIdByToken(token);
        } catch (TianShuException e) {
            TianShuAPI.loge("isTokenAvailableByServer e=" + e.getErrorCode());
            if (e.getErrorCode() == 105) {
                return false;
            }
        }
        return true;
    }

    public void setDocsAPI(String url) {
        docsUrl = url;
    }

    /**
     * Accepts any int; the getters treat a negative value as index 0 and an out-of-range value as
     * a miss that falls back to the default.
     */
    public void setPreferAAPI(int preferAAPI) {
        this.preferredAIndex = preferAAPI;
    }

    public void setPreferBAPI(int preferBAPI) {
        this.preferredBIndex = preferBAPI;
    }

    public void setPreferMAPI(int preferMAPI) {
        this.preferredMIndex = preferMAPI;
    }

    public void setPreferSAPI(int preferSAPI) {
        this.preferredSIndex = preferSAPI;
    }

    public void setPreferUAPI(int preferUAPI) {
        this.preferredUIndex = preferUAPI;
    }

    public void setProfile(Profile profile) {
        this.mProfile = profile;
    }

    public void setProfileKey(String profileKey) {
        this.mProfileKey = profileKey;
    }

    public void setPromoteEvent(String activeEvent) {
        this.mPromoteEvent = activeEvent;
    }

    public void setPromoteMsgLink(String link) {
        this.mPromotMsgLink = link;
    }

    /**
     * et is the expiry in seconds since the epoch, not a duration; the token checks compare it
     * directly with the current second.
     */
    public void setToken(String token2, long et) {
        token = token2;
        tokenExpire = et;
    }

    public void setUniqueID(String id) {
        mUniqueID = id;
    }

    public void setUserID(String id) {
        userId = id;
    }

    public void setUserStatus(UserStatus status) {
        this.mUserStatus = status;
    }

    /**
     * Returns the token itself, so the result is null when no token is set.
     */
    public String toString() {
        return token;
    }

}
