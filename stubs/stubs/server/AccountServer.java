/*
 * Stand-in for the company's account and user servers: the corp account API that RalreZa calls
 * (query, login, complex/login with its second-step code, token_check, logout, admin/* (the login
 * info allows Caller ID, call_notification_info, to an account in a company), agreement/*), the
 * user API that TianShuAPI calls (login2, update_token, user_info, registration
 * and verification codes, password reset, the EU consent), the update query (query_updates2) and
 * the release files it points at (/download/), the message API (/jmsg), the socket host table
 * (/api/domain), the link that shares the user's card (/share_myclient), and the profile key of an
 * account (/profile/query_profile_key_by_token) with the own card it stored on the team server
 * stand-in, fetched by that key (/download_person_data) or by user id (/query_card_profile), the card
 * exchange between accounts (/exchange_start, /exchange_ack), the industry list (/industry/getall). The corp server's
 * login and token_check answer 262 for an account without a company. It keeps accounts, tokens, codes and
 * messages in memory; codes it "sends" are kept in an outbox and printed. Every path is served bare
 * and under the /corp, /user and /app prefixes that the app's default hosts keep.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountServer {
    /** The salts the clients hash passwords with (RalreZa's login, TianShuAPI's login2). */
    static final String CORP_SALT = "_ExampleCorp";
    static final String USER_SALT = "_PelroFen";
    static final long TOKEN_LIFE = 3 * 3600;
    static final long CODE_LIFE = 600;

    public static class Account {
        public final int uid;
        public String email;
        public String mobile;
        String password;
        public int corpId;
        public int role;
        public String firstName = "";
        public String lastName = "";
        public String language = "";
        /** The uid of the colleague this one reports to (0: none), as the company's admin sets it. */
        public int superior;
        /** The department the admin put this one in (null: none). */
        public String department;
        final Set<String> verifiedDevices = new HashSet<>();
        /** A new company member the admin has not approved yet: login answers 287. */
        public boolean awaitingApproval;
        /** Devices that may be logged in at once (0: any number); client id -> its token. */
        public int maxDevices;
        final Map<String, String> devices = new LinkedHashMap<>();
        final List<String> events = new ArrayList<>();
        final JSONObject agreement = new JSONObject();
        public final List<JSONObject> messages = new ArrayList<>();
        /** The EU consent: eu_auth 1 in the EU, 2 outside (0 none recorded); privacy_policy 1 agreed, 2 refused. */
        public int euAuth;
        public int privacyPolicy;
        public String country;

        Account(int uid) {
            this.uid = uid;
        }
    }

    static class Session {
        final Account account;
        long expires;

        Session(Account account, long expires) {
            this.account = account;
            this.expires = expires;
        }
    }

    static class Code {
        final String account;
        final String code;
        final long expires;

        Code(String account, String code, long expires) {
            this.account = account;
            this.code = code;
            this.expires = expires;
        }
    }

    private static AccountServer instance;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** code token -> code; sms tokens -> the mobile they proved. */
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> smsTokens = new HashMap<>();
    private final Map<String, String> outbox = new LinkedHashMap<>();
    private final Map<String, String> hosts = new LinkedHashMap<>();
    private final Map<String, JSONObject> releases = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> reports = new ArrayList<>();
    /** Tokens whose device was pushed out by a forced login elsewhere: they answer 911. */
    private final Set<String> kicked = new HashSet<>();
    /** user id -> the code of its card's share link. */
    private final Map<Integer, String> shareCodes = new HashMap<>();
    /** profile key -> its account. */
    private final Map<String, Account> profileKeys = new HashMap<>();
    /** exchange token -> the account that asked for the exchange. */
    private final Map<String, Account> exchanges = new HashMap<>();
    /** The industry list, as the app's industry.json holds it (IndustryList.IndustryInfo objects). */
    private final JSONArray industries = new JSONArray();
    private int nextUid = 10001;
    private String agreementVersion = "1";
    private String privacyVersion = "1";

    public static synchronized AccountServer get() {
        if (instance == null) {
            instance = new AccountServer();
            StubServer server = StubServer.get();
            for (String prefix : new String[]{"", "/corp", "/user", "/app"}) {
                for (String path : new String[]{"/query", "/login", "/complex/login", "/login2", "/token_check",
                        "/update_token", "/logout", "/admin/login_info", "/admin/report_user_event",
                        "/agreement/query_version", "/agreement/upload_version", "/reg_email", "/reg_mobile",
                        "/send_sms_vcode", "/verify_sms_vcode", "/send_emailsms_with_verify",
                        "/verify_emailsms_vcode", "/reset_password", "/set_password", "/get_uid_by_token",
                        "/user_info", "/query_updates2", "/jmsg", "/api/domain", "/share_myclient",
                        "/query_eu_auth", "/upload_eu_auth", "/download/", "/download_person_data",
                        "/query_card_profile", "/exchange_start", "/exchange_ack", "/industry/getall"}) {
                    server.route(prefix + path, instance::handle);
                }
            }
            server.route("/profile/query_profile_key_by_token", instance::handle);
        }
        return instance;
    }

    // ---- what the other stand-ins and a person running the app use ----

    /** Creates an account (type "email" or "mobile") with its password; returns the user id. */
    public synchronized int addAccount(String type, String name, String password) {
        Account account = new Account(nextUid++);
        if ("email".equals(type)) {
            account.email = name;
        } else {
            account.mobile = name;
        }
        account.password = password;
        accounts.put(type + ":" + name, account);
        return account.uid;
    }

    public synchronized Account account(String type, String name) {
        return accounts.get(type + ":" + name);
    }

    /** The account a live token belongs to, or null. */
    public synchronized Account accountOf(String token) {
        Session session = token == null ? null : sessions.get(token);
        return session == null || session.expires < now() ? null : session.account;
    }

    /** Ends a token's life at once, as its time running out would. */
    public synchronized void expire(String token) {
        Session session = sessions.get(token);
        if (session != null) {
            session.expires = now() - 1;
        }
    }

    /** The last code sent to an e-mail address or mobile number. */
    public synchronized String lastCode(String to) {
        return outbox.get(to);
    }

    /** Queues a push message (a JSON object with its "Type") for an account's /jmsg channel. */
    public synchronized void post(Account account, JSONObject msg) {
        account.messages.add(msg);
    }

    /** Adds a host name to the socket host table. */
    public synchronized void addHost(String name, String ipv4) {
        hosts.put(name, ipv4);
    }

    /**
     * Adds an industry to the list /industry/getall serves (in the app's industry.json form: code, id,
     * display_name in zh_cn, zh_tw and en_us, children), under the one whose code is parent (null: at the top).
     */
    public synchronized void addIndustry(String parent, String code, String enUs, String zhCn, String zhTw) throws JSONException {
        JSONObject industry = new JSONObject().put("industry_code", code).put("id", code).put("children", new JSONArray())
                .put("display_name", new JSONObject().put("en_us", enUs).put("zh_cn", zhCn).put("zh_tw", zhTw));
        JSONArray under = industries;
        for (int i = 0; parent != null && i < industries.length(); i++) {
            if (parent.equals(industries.getJSONObject(i).getString("industry_code"))) {
                under = industries.getJSONObject(i).getJSONArray("children");
            }
        }
        under.put(industry);
    }

    /** Puts a release file on the download host; returns its URL, for a release's "url". */
    public synchronized String publishFile(String name, byte[] data) {
        files.put("/download/" + name, data);
        return StubServer.get().url() + "/download/" + name;
    }

    /** Publishes a release that query_updates2 offers to clients of the product. */
    public synchronized void release(String product, JSONObject update) {
        releases.put(product, update);
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean corpApi = path.startsWith("/corp/");
        for (String prefix : new String[]{"/corp/", "/user/", "/app/", "/profile/"}) {
            if (path.startsWith(prefix)) {
                path = path.substring(prefix.length() - 1);
            }
        }
        Map<String, String> q = StubServer.query(ex);
        String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
        try {
            switch (path) {
                case "/query": query(ex, q); break;
                case "/login":
                case "/complex/login": login(ex, q, path.equals("/complex/login"), body); break;
                case "/login2": login2(ex, q); break;
                case "/token_check":
                    if (corpApi && accountOf(q.get("token")) != null && accountOf(q.get("token")).corpId == 0) {
                        StubServer.error(ex, 262, "not a company account");
                        break;
                    }
                    tokenCheck(ex, q);
                    break;
                case "/update_token": updateToken(ex, q); break;
                case "/logout": logout(q.get("token")); StubServer.json(ex, "{}"); break;
                case "/get_uid_by_token": uidByToken(ex, q); break;
                case "/user_info": userInfo(ex, q); break;
                case "/admin/login_info": loginInfo(ex, q); break;
                case "/admin/report_user_event": reportEvent(ex, q); break;
                case "/agreement/query_version": agreement(ex, q, null); break;
                case "/agreement/upload_version": agreement(ex, q, new JSONObject(body)); break;
                case "/reg_email": regEmail(ex, q); break;
                case "/reg_mobile": regMobile(ex, q); break;
                case "/send_sms_vcode": sendSmsCode(ex, q); break;
                case "/verify_sms_vcode": verifySmsCode(ex, q); break;
                case "/send_emailsms_with_verify": sendCode(ex, q); break;
                case "/verify_emailsms_vcode": verifyCode(ex, q); break;
                case "/reset_password": resetPassword(ex, q); break;
                case "/set_password": setPassword(ex, q); break;
                case "/query_updates2": queryUpdates(ex, q, body); break;
                case "/jmsg": jmsg(ex, new JSONObject(body)); break;
                case "/industry/getall":
                    StubServer.json(ex, new JSONObject().put("code", 0).put("data", new JSONObject().put("industry", industries)).toString());
                    break;
                case "/api/domain": domains(ex); break;
                case "/share_myclient": shareMyClient(ex, q); break;
                case "/query_eu_auth":
                case "/upload_eu_auth": euAuth(ex, q, path.equals("/upload_eu_auth")); break;
                case "/query_profile_key_by_token": profileKey(ex, q); break;
                case "/download_person_data": personData(ex, q); break;
                case "/query_card_profile": cardData(ex, q, accountOf(q.get("token")) == null ? null : byUid(q.get("user_id"))); break;
                case "/exchange_start": exchange(ex, q, true); break;
                case "/exchange_ack": exchange(ex, q, false); break;
                default:
                    if (files.containsKey(path)) {
                        StubServer.reply(ex, 200, "application/vnd.android.package-archive", files.get(path));
                        break;
                    }
                    StubServer.reply(ex, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            StubServer.error(ex, 101, "bad parameter");
        }
    }

    private void query(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        Account account = null;
        for (String type : new String[]{"email", "mobile"}) {
            if (q.containsKey(type)) {
                account = account(type, q.get(type));
            }
        }
        if (account == null) {
            StubServer.error(ex, 201, "account not registered");
            return;
        }
        StubServer.json(ex, new JSONObject().put("user_id", String.valueOf(account.uid)).toString());
    }

    /** Checks the user and the hashed password; answers the error itself and returns null. */
    private Account checkLogin(HttpExchange ex, String type, String user, String password, String salt,
                               String suffix) throws IOException {
        Account account = accounts.get((type != null ? type : (user != null && user.contains("@") ? "email" : "mobile")) + ":" + user);
        if (account == null) {
            StubServer.error(ex, 201, "account not registered");
            return null;
        }
        String expected = md5_16(md5_16(account.password + salt) + "_" + (suffix != null ? suffix : account.uid));
        if (!expected.equals(password)) {
            StubServer.error(ex, 206, "wrong account or password");
            return null;
        }
        return account;
    }

    private void login(HttpExchange ex, Map<String, String> q, boolean complex, String body) throws IOException, JSONException {
        Account account = checkLogin(ex, q.get("type"), q.get("user"), q.get("password"), CORP_SALT, null);
        if (account == null) {
            return;
        }
        if (account.corpId == 0) {
            StubServer.error(ex, 262, "not a company account");
            return;
        }
        String device = q.get("client_id");
        if (complex && !account.verifiedDevices.contains(device)) {
            JSONObject verify = body.trim().isEmpty() ? null : new JSONObject(body);
            if (verify == null || !verify.has("vcode")) {
                String to = account.mobile != null ? account.mobile : account.email;
                String token = send(to);
                StubServer.json(ex, "{\"errno\":901,\"data\":{\"token\":\"" + token + "\"}}");
                return;
            }
            Code code = codes.get(verify.optString("vcode_token"));
            if (code == null || code.expires < now() || !code.code.equals(verify.optString("vcode"))) {
                StubServer.json(ex, "{\"errno\":902}");
                return;
            }
            codes.remove(verify.optString("vcode_token"));
            account.verifiedDevices.add(device);
        }
        if (account.awaitingApproval) {
            StubServer.error(ex, 287, "awaiting the administrator's approval");
            return;
        }
        if (account.maxDevices > 0 && !account.devices.containsKey(device) && account.devices.size() >= account.maxDevices) {
            if (!"1".equals(q.get("login_flag"))) {
                ex.getResponseHeaders().set("X-IS-Device-Max-Online-Count", String.valueOf(account.maxDevices));
                StubServer.error(ex, 290, "too many devices");
                return;
            }
            String oldest = account.devices.keySet().iterator().next();
            String old = account.devices.remove(oldest);
            sessions.remove(old);
            kicked.add(old);
        }
        long life = q.containsKey("token_life") ? Long.parseLong(q.get("token_life")) : TOKEN_LIFE;
        String token = issue(account, life);
        account.devices.put(device, token);
        String base = StubServer.get().url();
        JSONObject apis = new JSONObject();
        for (String name : new String[]{"UAPI", "SyncAPI", "TagAPI", "NoteAPI", "FSAPI", "SearchAPI", "SiteAPI",
                "TaskAPI", "ScanMsgAPI", "WebAPI", "MAPI"}) {
            apis.put(name, base);
        }
        // The scanner hub is no HTTP server: its address is "host:port".
        apis.put("ScanMsgAPI", stubs.scanner.ScannerHub.get().address());
        JSONObject info = new JSONObject().put("token", token).put("exptime", sessions.get(token).expires)
                .put("APIList", apis).put("user_id", account.uid).put("corp_id", account.corpId)
                .put("group_id", 0).put("district", "").put("corp_gid", account.corpId).put("role", account.role);
        StubServer.json(ex, info.toString());
    }

    private void login2(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String user = q.get("user");
        String type = q.get("type");
        Account known = accounts.get(type + ":" + user);
        Account account = checkLogin(ex, type, user, q.get("password"), USER_SALT,
                known != null ? String.valueOf(known.uid) : null);
        if (account != null) {
            StubServer.reply(ex, 200, "text/xml; charset=utf-8", userXml(account, issue(account, TOKEN_LIFE)));
        }
    }

    private void tokenCheck(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        Account account = accountOf(q.get("token"));
        if (kicked.contains(q.get("token"))) {
            StubServer.error(ex, 911, "logged in on another device");
        } else if (account == null) {
            StubServer.error(ex, 105, "token not accepted");
        } else {
            StubServer.json(ex, new JSONObject().put("user_id", String.valueOf(account.uid)).toString());
        }
    }

    /** A known token, even a timed-out one, is traded for a new one; a logged-out one is not. */
    private void updateToken(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        Session session = sessions.remove(q.get("token"));
        if (session == null) {
            StubServer.error(ex, 105, "token not accepted");
            return;
        }
        long life = q.containsKey("life_time") ? Long.parseLong(q.get("life_time")) : TOKEN_LIFE;
        StubServer.reply(ex, 200, "text/xml; charset=utf-8", userXml(session.account, issue(session.account, life)));
    }

    private void logout(String token) {
        Session session = sessions.remove(token);
        if (session != null) {
            session.account.devices.values().remove(token);
        }
    }

    private void uidByToken(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        tokenCheck(ex, q);
    }

    private void userInfo(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String token = q.get("token");
        Account account = accountOf(token);
        if (account == null) {
            StubServer.error(ex, 105, "token not accepted");
        } else {
            StubServer.reply(ex, 200, "text/xml; charset=utf-8", userXml(account, token));
        }
    }

    private void loginInfo(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        Account account = accountOf(q.get("token"));
        if (account == null) {
            StubServer.error(ex, 105, "token not accepted");
            return;
        }
        // the fields of the app's WebLoginInfo
        JSONObject data = new JSONObject()
                .put("call_notification_info", new JSONObject().put("is_allowed", account.corpId == 0 ? 0 : 1));
        StubServer.json(ex, new JSONObject().put("errno", 0).put("data", data).toString());
    }

    private void reportEvent(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        Account account = accountOf(q.get("token"));
        if (account == null) {
            StubServer.error(ex, 105, "token not accepted");
            return;
        }
        account.events.add(q.get("event"));
        StubServer.json(ex, "{\"errno\":0}");
    }

    /** The versions a user (or device) has agreed to; upload records them. */
    private void agreement(HttpExchange ex, Map<String, String> q, JSONObject upload) throws IOException, JSONException {
        String userId = upload != null ? upload.optString("user_id", null) : q.get("user_id");
        Account account = null;
        for (Account a : accounts.values()) {
            if (String.valueOf(a.uid).equals(userId)) {
                account = a;
            }
        }
        JSONObject data = new JSONObject().put("argeement_ver", agreementVersion).put("privacy_ver", privacyVersion);
        if (account != null) {
            if (upload != null) {
                account.agreement.put("argeement_ver", upload.optString("argeement_ver", agreementVersion))
                        .put("privacy_ver", upload.optString("privacy_ver", privacyVersion));
            }
            data.put("user_argeement_ver", account.agreement.optString("argeement_ver", ""))
                    .put("user_privacy_ver", account.agreement.optString("privacy_ver", ""));
        }
        StubServer.json(ex, new JSONObject().put("ret", 0).put("data", data).toString());
    }

    /** The account's EU consent; upload records the user's region, answer and country. */
    private void euAuth(HttpExchange ex, Map<String, String> q, boolean upload) throws IOException, JSONException {
        Account account = accountOf(q.get("token"));
        if (account == null) {
            StubServer.error(ex, 105, "token not accepted");
            return;
        }
        if (upload) {
            account.euAuth = Integer.parseInt(q.get("eu_auth"));
            account.privacyPolicy = Integer.parseInt(q.get("privacy_policy"));
            account.country = q.get("country");
        }
        StubServer.json(ex, new JSONObject().put("eu_auth", account.euAuth)
                .put("privacy_policy", account.privacyPolicy).toString());
    }

    private void regEmail(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String email = q.get("email");
        if (accounts.containsKey("email:" + email)) {
            ex.getResponseHeaders().set("X-IS-Email-State", "0");
            StubServer.error(ex, 202, "account already registered");
            return;
        }
        int uid = addAccount("email", email, q.get("password"));
        Account account = accounts.get("email:" + email);
        account.firstName = q.getOrDefault("first_name", "");
        account.lastName = q.getOrDefault("last_name", "");
        account.mobile = q.get("mobile");
        StubServer.json(ex, new JSONObject().put("user_id", String.valueOf(uid)).toString());
    }

    private void regMobile(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String mobile = smsTokens.remove(q.get("sms_token"));
        if (mobile == null) {
            StubServer.error(ex, 107, "sms token not accepted");
            return;
        }
        if (accounts.containsKey("mobile:" + mobile)) {
            StubServer.error(ex, 202, "account already registered");
            return;
        }
        int uid = addAccount("mobile", mobile, q.get("password"));
        StubServer.json(ex, new JSONObject().put("user_id", String.valueOf(uid)).toString());
    }

    private void sendSmsCode(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String mobile = q.get("mobile");
        send(mobile);
        StubServer.json(ex, new JSONObject().put("expire", CODE_LIFE).toString());
    }

    private void verifySmsCode(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String mobile = q.get("mobile");
        if (!takeCode(mobile, null, q.get("vcode"))) {
            StubServer.error(ex, 107, "invalid code");
            return;
        }
        String smsToken = newToken();
        smsTokens.put(smsToken, mobile);
        StubServer.json(ex, new JSONObject().put("sms_token", smsToken).toString());
    }

    private void sendCode(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String to = q.get("account");
        String token = send(to);
        boolean registered = accounts.containsKey(q.get("account_type") + ":" + to);
        StubServer.json(ex, new JSONObject().put("vcode_token", token).put("account_flag", registered ? "1" : "0").toString());
    }

    private void verifyCode(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String to = q.get("account");
        if (!takeCode(to, q.get("vcode_token"), q.get("vcode"))) {
            StubServer.error(ex, 107, "invalid code");
            return;
        }
        Account account = accounts.get((to.contains("@") ? "email:" : "mobile:") + to);
        JSONObject result = new JSONObject().put("reg_state", account != null ? "1" : "0");
        if (account != null && "1".equals(q.get("fast_login"))) {
            String token = issue(account, TOKEN_LIFE);
            result.put("token", token).put("token_expire", sessions.get(token).expires);
        }
        StubServer.json(ex, result.toString());
    }

    private void resetPassword(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String email = q.get("email");
        if (!accounts.containsKey("email:" + email)) {
            StubServer.error(ex, 201, "account not registered");
            return;
        }
        String token = send(email);
        StubServer.json(ex, new JSONObject().put("vcode_token", token).toString());
    }

    private void setPassword(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String mobile = smsTokens.remove(q.get("sms_token"));
        Account account = mobile == null ? null : accounts.get("mobile:" + mobile);
        if (account == null) {
            StubServer.error(ex, 107, "sms token not accepted");
            return;
        }
        account.password = q.get("new_pass");
        StubServer.json(ex, "{}");
    }

    /** Records the client's report and offers the latest release of its product, if newer. */
    private void queryUpdates(HttpExchange ex, Map<String, String> q, String body) throws IOException, JSONException {
        reports.add(q.get("ID") + " " + q.get("P") + " " + q.get("PV") + " " + body.length());
        JSONObject release = releases.get(q.get("P"));
        JSONObject answer = new JSONObject();
        if (release != null && !release.optString("version").equals(q.get("PV"))) {
            answer.put("update", release);
        }
        StubServer.json(ex, answer.toString());
    }

    /** The message channel: counts and pages of the account's messages, numbered from 1. */
    private void jmsg(HttpExchange ex, JSONObject req) throws IOException, JSONException {
        Account account = accountOf(req.optString("token"));
        if (account == null) {
            StubServer.error(ex, 105, "token not accepted");
            return;
        }
        String type = req.optString("msgtypename");
        int count = account.messages.size();
        JSONObject ack = new JSONObject().put("retstatus", "ok").put("msgtypename", type.replace("Req", "Ack"));
        if (type.equals("MsgClientQueryRecvMsgNumReq")) {
            // The last message sent before the client's start time: the client reads from there on.
            long since = req.optLong("time");
            int byTime = 0;
            for (int i = 0; i < count; i++) {
                if (account.messages.get(i).optLong("time") < since) {
                    byTime = i + 1;
                }
            }
            ack.put("max_seq_num", count).put("max_seq_num_by_time", byTime).put("max_seq_num_by_read", 0);
        } else if (type.equals("MsgClientGetRecvMsgReq")) {
            JSONArray list = new JSONArray();
            int to = Math.min(count, req.optInt("max_msg_num"));
            for (int seq = req.optInt("client_msg_num") + 1; seq <= to; seq++) {
                JSONObject stored = account.messages.get(seq - 1);
                list.put(new JSONObject().put("msg", stored).put("msgid", account.uid + "-" + seq)
                        .put("seq_num", seq).put("time", stored.optLong("time")).put("user_read_time", 0));
            }
            ack.put("MsgChannelMsg", list);
        } else {
            StubServer.error(ex, 401, "message type not served");
            return;
        }
        StubServer.json(ex, ack.toString());
    }

    /** Lines "name=v4" + the address's four bytes in hex, last byte first. */
    private void domains(HttpExchange ex) throws IOException, JSONException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> host : hosts.entrySet()) {
            String[] parts = host.getValue().split("\\.");
            sb.append(host.getKey()).append("=v4");
            for (int i = 3; i >= 0; i--) {
                sb.append(String.format("%02x", Integer.parseInt(parts[i])));
            }
            sb.append('\n');
        }
        StubServer.reply(ex, 200, "text/plain", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The link to the caller's card (one short code per account, kept for later calls) and the full
     * address it stands for; ret 1599 while the profile has no name, 105 for a token not accepted.
     */
    private void shareMyClient(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        Account account = accountOf(q.get("token"));
        if (account == null) {
            StubServer.error(ex, 105, "token not accepted");
        } else if ((account.firstName + account.lastName).trim().isEmpty()) {
            StubServer.json(ex, new JSONObject().put("ret", "1599").toString());
        } else {
            String code = shareCodes.computeIfAbsent(account.uid, uid -> newToken().substring(0, 8));
            String base = StubServer.get().url();
            StubServer.json(ex, new JSONObject().put("share_url", base + "/s/" + code)
                    .put("origin_url", base + "/card/share?user_id=" + account.uid).toString());
        }
    }

    /** The caller's profile key (one per account, kept), as plain text; 105 for a token not accepted. */
    private void profileKey(HttpExchange ex, Map<String, String> q) throws IOException {
        Account account = accountOf(q.get("token"));
        if (account == null) {
            StubServer.error(ex, 105, "token not accepted");
            return;
        }
        String key = null;
        for (Map.Entry<String, Account> e : profileKeys.entrySet()) {
            if (e.getValue() == account) {
                key = e.getKey();
            }
        }
        if (key == null) {
            key = newToken().substring(0, 12);
            profileKeys.put(key, account);
        }
        StubServer.reply(ex, 200, "text/plain", key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The own card that the account of a profile key (person_id) stored on the team server: its vCard
     * for file_name mycard.vcf; for "all" the vCard, front and back image back to back, their lengths
     * in X-IS-Data-Length. 201 for an unknown key, 404 while the account has stored no card.
     */
    private void personData(HttpExchange ex, Map<String, String> q) throws IOException {
        cardData(ex, q, profileKeys.get(q.get("person_id")));
    }

    private Account byUid(String uid) {
        for (Account account : accounts.values()) {
            if (String.valueOf(account.uid).equals(uid)) {
                return account;
            }
        }
        return null;
    }

    /**
     * An exchange request (start: a token, and a request of Msg_type 1 to to_userid) or its acceptance
     * (ack: the requester gets a request of Msg_type 2 with the acceptor's card id, for its reack).
     */
    private void exchange(HttpExchange ex, Map<String, String> q, boolean start) throws IOException, JSONException {
        Account from = accountOf(q.get("token"));
        Account to = start ? byUid(q.get("to_userid")) : exchanges.get(q.get("exchange_token"));
        if (from == null || to == null) {
            StubServer.error(ex, from == null ? 105 : 201, "no such account or exchange");
            return;
        }
        String token = start ? newToken() : q.get("exchange_token");
        exchanges.putIfAbsent(token, from);
        if (start || "1".equals(q.get("exchange"))) {
            String key = null;
            for (Map.Entry<String, Account> e : profileKeys.entrySet()) {
                key = e.getValue() == from ? e.getKey() : key;
            }
            post(to, new JSONObject().put("Type", 18).put("Exchange_token", token).put("From_userid", String.valueOf(from.uid))
                    .put("Msg_type", start ? 1 : 2).put("From_profile_key", key)
                    .put("Vcf_id", q.get(start ? "to_vcfid" : "from_vcfid")).put("time", now()));
        }
        StubServer.reply(ex, 200, "text/plain", (start ? token : "{}").getBytes(StandardCharsets.UTF_8));
    }

    private void cardData(HttpExchange ex, Map<String, String> q, Account account) throws IOException {
        if (account == null) {
            StubServer.error(ex, 201, "profile not found");
            return;
        }
        TeamServerStub.Corp corp = TeamServerStub.get().corps.get(account.corpId);
        TeamServerStub.Card card = corp == null ? null : corp.cards.get("u" + account.uid);
        if (card == null || card.vcf == null) {
            StubServer.error(ex, 404, "no card stored");
            return;
        }
        byte[][] parts = "all".equals(q.get("file_name")) ? new byte[][]{card.vcf, card.front, card.back}
                : new byte[][]{card.vcf};
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        StringBuilder lengths = new StringBuilder();
        for (byte[] part : parts) {
            lengths.append(lengths.length() > 0 ? "," : "").append(part == null ? 0 : part.length);
            out.write(part == null ? new byte[0] : part);
        }
        ex.getResponseHeaders().set("X-IS-Data-Length", lengths.toString());
        StubServer.reply(ex, 200, "application/octet-stream", out.toByteArray());
    }

    // ---- helpers ----

    private byte[] userXml(Account account, String token) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<User ID=\"").append(account.uid).append("\">");
        sb.append("<Token Expire=\"").append(sessions.get(token).expires).append("\">").append(token).append("</Token>");
        String base = StubServer.get().url();
        for (String[] api : new String[][]{{"UAPI", ""}, {"SAPI", ""}, {"AAPI", "/app"}, {"MAPI", ""}}) {
            sb.append("<API Type=\"").append(api[0]).append("\">").append(base).append(api[1]).append("</API>");
        }
        sb.append("<Profile><UserLang>").append(xml(account.language)).append("</UserLang><FirstName>")
                .append(xml(account.firstName)).append("</FirstName><LastName>").append(xml(account.lastName))
                .append("</LastName><Email>").append(xml(account.email)).append("</Email><Mobile>")
                .append(xml(account.mobile)).append("</Mobile></Profile>");
        sb.append("</User>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String issue(Account account, long life) {
        String token = newToken();
        sessions.put(token, new Session(account, now() + life));
        return token;
    }

    /** Makes a 6-digit code for an address, "sends" it; returns the code's token. */
    private String send(String to) {
        String code = String.format("%06d", random.nextInt(1000000));
        String token = newToken();
        codes.put(token, new Code(to, code, now() + CODE_LIFE));
        outbox.put(to, code);
        System.out.println("[AccountServer] code for " + to + ": " + code);
        return token;
    }

    /** Uses up a live code sent to an address (under its token, or any token when none is given). */
    private boolean takeCode(String to, String token, String value) {
        for (Map.Entry<String, Code> e : codes.entrySet()) {
            Code code = e.getValue();
            if ((token == null || token.equals(e.getKey())) && code.account.equals(to)
                    && code.code.equals(value) && code.expires >= now()) {
                codes.remove(e.getKey());
                return true;
            }
        }
        return false;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String md5_16(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
