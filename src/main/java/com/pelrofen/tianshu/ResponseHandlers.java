/*
 * Implements the request callbacks of TianShuAPI as small subclasses of
 * TianShuAPI.ResponseHandler. Each may override post, which writes any header and body, and
 * onResponseOk, which reads a successful answer. BodyHandler holds the shared stream helpers.
 * ResultHandler stores the answer in a holder picked by its runtime type, optionally through one
 * JSON key, and most classes here are one-line subclasses of it that fix only the holder type, key
 * or body. StreamHandler, JsonHandler and the list and batch handlers replace onResponseOk for
 * copied, object or sync answers, and user XML goes into the static TianShuAPI.userInfo through
 * one shared SAX handler under a lock.
 */
package com.pelrofen.tianshu;

import com.pelrofen.jcard.SharedCardInfo;
import com.pelrofen.jcard.SharedCardUrl;
import com.pelrofen.tianshu.account.EUAuthInfo;
import com.pelrofen.tianshu.captcha.CaptchaResult;
import com.pelrofen.tianshu.captcha.VerifyTokenData;
import com.pelrofen.tianshu.enterpriseinfo.EmployeeListResult;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tianshu.message.LiteLimitInfo;
import com.pelrofen.tianshu.message.Message;
import com.pelrofen.tianshu.message.Notification;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import android.util.Base64;

import app.net.Folder;
import app.net.FileItem;
import app.net.HttpConnection;
import app.net.UpdateInfo;
import app.net.UploadState;

/*
 * The response handlers of TianShuAPI. Each sends what its request carries (a stream, bytes or
 * text as the POST body; a value it is given but the URL lacks, as an X-IS-* request header) and
 * reads the answer into the holder its caller passes: JSON answers by key, one-value answers as
 * the whole body, lists as the XML the app.net parsers read, login answers as the user XML that
 * XmlResponseHandler reads into TianShuAPI.userInfo.
 */

/** The reading and writing every handler shares. */
abstract class BodyHandler extends TianShuAPI.ResponseHandler {
    /**
     * Reads the whole body as text and trims it. The stream is closed on every path, and an
     * IOException becomes a TianShuException with code -100.
     */
    static String text(HttpConnection conn) throws TianShuException {
        try (InputStream in = conn.getInputStream()) {
            return TianShuAPI.readContent(in).trim();
        } catch (IOException e) {
            throw new TianShuException(-100, "read response", e);
        }
    }

    /**
     * Parses the trimmed body as one JSON object. On a parse failure the raw text becomes the
     * exception message, so the server's answer can be seen.
     */
    static JSONObject json(HttpConnection conn) throws TianShuException {
        String text = text(conn);
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new TianShuException(-100, text, e);
        }
    }

    /**
     * Sends a byte array as a fixed-length POST of exactly data.length bytes, with no progress
     * listener.
     */
    static void send(HttpConnection conn, byte[] data) throws IOException {
        send(conn, new ByteArrayInputStream(data), data.length, null);
    }

    /** POSTs a stream; length < 0 sends it chunked. */
    static void send(HttpConnection conn, InputStream in, long length, TianShuAPI.ProgressListener pl)
            throws IOException {
        conn.setDoOutput(true);
        conn.setRequestMethod(TianShuAPI.HTTP_POST);
        // A known length streams in fixed-length mode, cast to int. A length below zero streams in
        // 8192-byte chunks, so nothing has to be buffered to learn the size.
        if (length >= 0) {
            conn.setFixedLengthStreamingMode((int) length);
        } else {
            conn.setChunkedStreamingMode(8192);
        }
        // The body stream is closed right after the copy, and try-with-resources also closes it
        // after a cancel or a read error.
        try (OutputStream out = conn.getOutputStream(false)) {
            copy(in, out, pl, TianShuAPI.ProgressListener.STEP_POST, length);
        }
    }

    /**
     * Copies in reads of up to 8192 bytes and returns the byte count. For example, 20000 bytes
     * arrive as 8192, 8192 and 3616, and the listener hears 8192, 16384 and 20000 against total,
     * which may be -1.
     */
    static long copy(InputStream in, OutputStream out, TianShuAPI.ProgressListener pl, int step, long total)
            throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int n;
        // The loop stops on any read of 0 or less, not only on -1.
        while ((n = in.read(buffer)) > 0) {
            // Cancel is checked before each chunk is written, so a canceled copy throws
            // IOException("canceled") without writing the chunk it just read.
            if (pl != null && pl.onCancel()) {
                throw new IOException("canceled");
            }
            out.write(buffer, 0, n);
            done += n;
            if (pl != null) {
                pl.onProgress(step, done, total);
            }
        }
        return done;
    }

    /**
     * Copies the answer into out with STEP_READ progress, using Content-Length as the total, or -1
     * when it is absent. Only the input is closed; out stays open for the caller.
     */
    static long download(HttpConnection conn, OutputStream out, TianShuAPI.ProgressListener pl)
            throws TianShuException {
        try (InputStream in = conn.getInputStream()) {
            return copy(in, out, pl, TianShuAPI.ProgressListener.STEP_READ,
                    conn.getHeaderFieldInt("Content-Length", -1));
        } catch (IOException e) {
            throw new TianShuException(-100, "read response", e);
        }
    }

    /** Reads a user XML answer (login, token update, user info) into TianShuAPI.userInfo. */
    static void readUser(HttpConnection conn) throws TianShuException {
        // The shared TianShuAPI.xmlHandler keeps per-parse state (text buffer, type, expiry,
        // profile), so parses on it are serialized. Any failure, including a bad number in an
        // attribute, becomes code -100 "user info".
        try (InputStream in = conn.getInputStream()) {
            synchronized (TianShuAPI.xmlHandler) {
                SAXParserFactory.newInstance().newSAXParser().parse(in, TianShuAPI.xmlHandler);
            }
        } catch (Exception e) {
            throw new TianShuException(-100, "user info", e);
        }
    }
}

/** Puts the answer, or one of its JSON values, into the caller's holder; may send a body first. */
class ResultHandler extends BodyHandler {
    /**
     * Where the answer goes. Its runtime type picks how onResponseOk stores it, and null means the
     * body is never read.
     */
    private final Object holder;
    /**
     * JSON key whose string value is stored; null stores the whole body text.
     */
    private final String key;
    /**
     * Request body for post: byte[], String or InputStream. Any other value, including null, sends
     * nothing.
     */
    Object body;
    /**
     * Optional request header, set in post only when both the name and the value are non-null.
     */
    String header;
    String headerValue;

    ResultHandler(Object holder) {
        this(holder, null);
    }

    ResultHandler(Object holder, String key) {
        this.holder = holder;
        this.key = key;
    }

    /**
     * Returns this, so constructors can chain body and header.
     */
    ResultHandler body(Object body) {
        this.body = body;
        return this;
    }

    ResultHandler header(String name, String value) {
        header = name;
        headerValue = value;
        return this;
    }

    @Override
    void post(HttpConnection conn) throws IOException {
        // The header is put on the connection before any body is sent.
        if (header != null && headerValue != null) {
            conn.setRequestProperty(header, headerValue);
        }
        // Byte arrays and UTF-8-encoded Strings go out fixed-length. Streams go out chunked, since
        // their length is not known here. None of them carries a progress listener.
        if (body instanceof byte[]) {
            send(conn, (byte[]) body);
        } else if (body instanceof String) {
            send(conn, ((String) body).getBytes("UTF-8"));
        } else if (body instanceof InputStream) {
            send(conn, (InputStream) body, -1, null);
        }
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        // With no holder the body is left unread, and reaching this method is the whole result.
        if (holder == null) {
            return;
        }
        String text = text(conn);
        try {
            // With a key, the body must be a JSON object and a missing key yields null. For
            // example, key user_id and body {"user_id":"42"} give "42".
            String value = key == null ? text : new JSONObject(text).optString(key, null);
            // JSONObject[] and Boolean[] holders ignore value. The first gets the whole body
            // parsed again, the second gets TRUE for any successful answer.
            if (holder instanceof JSONObject[]) {
                ((JSONObject[]) holder)[0] = new JSONObject(text);
            } else if (holder instanceof Boolean[]) {
                ((Boolean[]) holder)[0] = Boolean.TRUE;
            } else if (value == null) {
                // A null value leaves the remaining holders unchanged. Otherwise String[] is
                // overwritten, StringBuffer and StringBuilder are appended to (keeping their
                // content), and int[] and long[] get the trimmed value parsed. Any other holder
                // type stores nothing.
                return;
            } else if (holder instanceof String[]) {
                ((String[]) holder)[0] = value;
            } else if (holder instanceof StringBuffer) {
                ((StringBuffer) holder).append(value);
            } else if (holder instanceof StringBuilder) {
                ((StringBuilder) holder).append(value);
            } else if (holder instanceof int[]) {
                ((int[]) holder)[0] = Integer.parseInt(value.trim());
            } else if (holder instanceof long[]) {
                ((long[]) holder)[0] = Long.parseLong(value.trim());
            }
        } catch (JSONException | NumberFormatException e) {
            // Bad JSON, or a non-numeric value for int[] or long[], surfaces as code -100 with the
            // raw body as the message.
            throw new TianShuException(-100, text, e);
        }
    }
}

/** Copies the answer into the caller's stream. */
class StreamHandler extends ResultHandler {
    /**
     * Caller-owned destination; download writes into it but never closes it.
     */
    final OutputStream out;
    final TianShuAPI.ProgressListener pl;
    /**
     * Bytes copied by the last onResponseOk. Subclasses read it after calling super.
     */
    long length;

    StreamHandler(OutputStream out, TianShuAPI.ProgressListener pl) {
        // Passes no holder, as the answer is copied rather than stored. ResultHandler.post still
        // sends any header or body that is set.
        super(null);
        this.out = out;
        this.pl = pl;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        // Replaces the text reading with a byte copy, so the answer is never held in memory whole.
        length = download(conn, out, pl);
    }
}

/** Reads the answer with a JSON object constructor into a one-element holder. */
class JsonHandler<T> extends ResultHandler {
    /**
     * Own one-element holder that receives make's result. It hides ResultHandler's holder, which
     * is null here.
     */
    private final T[] holder;
    private final TianShuAPI.JsonMaker<T> maker;

    /**
     * Leaves maker null, so this constructor fits only subclasses that override make.
     */
    JsonHandler(T[] holder) {
        this(holder, null);
    }

    JsonHandler(T[] holder, TianShuAPI.JsonMaker<T> maker) {
        super(null);
        this.holder = holder;
        this.maker = maker;
    }

    /**
     * Hook for subclasses that fill an object the caller already has instead of building a new
     * one.
     */
    T make(JSONObject json) throws JSONException {
        return maker.make(json);
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        // A body that is not a JSON object fails inside json with the raw text. A JSONException
        // from make fails below with the object's text.
        JSONObject json = json(conn);
        try {
            holder[0] = make(json);
        } catch (JSONException e) {
            throw new TianShuException(-100, json.toString(), e);
        }
    }
}

/** Reads the user XML of a login, a token update or the user info into TianShuAPI.userInfo. */
class XmlResponseHandler extends DefaultHandler {
    /**
     * Character data since the last start or end tag. Because it is cleared at both, at an end tag
     * it holds a leaf element's text, or only the text after a parent's last child.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * Type of the current API element, or ID of the current Feature, read at its start tag and
     * used at its end tag.
     */
    private String type;
    /**
     * Token expiry from the Token start tag, stored together with the token text at the Token end
     * tag.
     */
    private long expire;
    /**
     * Profile filled by child elements and attached to the user info at the Profile end tag. The
     * child cases write into whichever profile was started last.
     */
    private UserInfo.Profile profile;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Resetting at each start tag keeps a parent's leading text out of its first child.
        text.setLength(0);
        // The static user info is read on each call, so the handler fills whatever object
        // TianShuAPI holds while the parse runs.
        UserInfo info = TianShuAPI.userInfo;
        if ("User".equals(qName)) {
            info.setUserID(attributes.getValue("ID"));
        } else if ("Token".equals(qName)) {
            // Long.parseLong throws on a missing or non-numeric Expire, and readUser turns that
            // into code -100.
            expire = Long.parseLong(attributes.getValue("Expire"));
        } else if ("API".equals(qName) || "Feature".equals(qName)) {
            type = attributes.getValue("API".equals(qName) ? "Type" : "ID");
        } else if ("Profile".equals(qName)) {
            profile = new UserInfo.Profile();
        } else if ("AppSetting".equals(qName)) {
            // AppSetting is taken whole from its attributes at the start tag; SyncState must be an
            // integer.
            info.appendAppSetting(new UserInfo.AppSetting(attributes.getValue("Name"),
                    Integer.parseInt(attributes.getValue("SyncState"))));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one text node in several pieces, so the pieces are appended.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        UserInfo info = TianShuAPI.userInfo;
        // Values are trimmed, so whitespace around a token or address is dropped.
        String value = text.toString().trim();
        switch (qName) {
            // For example, <Token Expire="3600">abc</Token> sets token abc with expiry 3600.
            case "Token": info.setToken(value, expire); break;
            case "API":
                // An API element whose Type matches none of the six names is skipped without
                // error.
                if ("UAPI".equals(type)) info.appendUAPI(value);
                else if ("SAPI".equals(type)) info.appendSAPI(value);
                else if ("AAPI".equals(type)) info.appendAAPI(value);
                else if ("BAPI".equals(type)) info.appendBAPI(value);
                else if ("MAPI".equals(type)) info.appendMAPI(value);
                else if ("COAPI".equals(type)) info.appendCOAPI(value);
                break;
            // The Feature's ID, saved at its start tag, is paired with its text.
            case "Feature": info.appendFeature(new UserInfo.Feature(type, value)); break;
            case "UserLang": profile.setLanguage(value); break;
            case "FirstName": profile.setFirstName(value); break;
            case "LastName": profile.setLastName(value); break;
            case "Email": profile.setEmail(value); break;
            case "Mobile": profile.setMobile(value); break;
            case "DisplayName": profile.setDisplayName(value); break;
            // The profile reaches the user info only at its end tag, after its children have
            // filled it.
            case "Profile": info.setProfile(profile); break;
            default: break;
        }
        text.setLength(0);
    }
}

/** A user login on the user API: reads the user XML and tells the token listener. */
class LoginHandler extends BodyHandler {
    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        // The user XML is read first, so the listener receives an already updated
        // TianShuAPI.userInfo. If reading fails, the listener is not called.
        readUser(conn);
        if (TianShuAPI.tokenUpdateListener != null) {
            TianShuAPI.tokenUpdateListener.onTokenUpdate(TianShuAPI.userInfo,
                    TianShuAPI.TokenUpdateListener.TYEP_LOGIN);
        }
    }
}

/**
 * Records the login time once the base login has read the user XML and told the listener.
 */
class Login2Handler extends LoginHandler {
    private final long time;

    Login2Handler(long time) {
        this.time = time;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        super.onResponseOk(conn, code);
        // Stored only after success, so a failed login leaves lastLoginTime as it was.
        TianShuAPI.lastLoginTime = time;
    }
}

/**
 * This class and the two below add nothing to LoginHandler. Each reads the user XML and tells the
 * token listener.
 */
class LoginCorpHandler extends LoginHandler {
}

class LoginOAuthHandler extends LoginHandler {
}

class OauthTransHandler extends LoginHandler {
}

/**
 * Reads the user XML into TianShuAPI.userInfo like a login, but tells no token listener.
 */
class UpdateTokenCallback extends BodyHandler {
    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        readUser(conn);
    }
}

/**
 * Reads the answer the same way as UpdateTokenCallback.
 */
class LoadUserInfoCallback extends UpdateTokenCallback {
}

/** The account API's EU consent state, kept on the account client. */
class EuAuthHandler extends BodyHandler {
    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        JSONObject json = json(conn);
        // Without an account client the answer is still parsed, then dropped.
        if (TianShuAPI.accountApi != null) {
            TianShuAPI.accountApi.euAuthInfo = new EUAuthInfo(json);
        }
    }
}

/** An update query's answer: {"update":{url, importance, note, version, detail_url, popup, force},
 * "notification":{url, num, type}}, either part left out when there is none. */
class AppUpdateHandler extends ResultHandler {
    /**
     * Caller's object that receives the update and notification parts.
     */
    private final UpdateInfo info;

    AppUpdateHandler(UpdateInfo info) {
        // No holder, because the answer is read as JSON here rather than stored as text.
        super(null);
        this.info = info;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        JSONObject json = json(conn);
        JSONObject update = json.optJSONObject("update");
        // Missing numbers default to 0 and missing strings to null. An answer without "update"
        // leaves the update fields of info as they were.
        if (update != null) {
            info.set(update.optString("url", null), update.optInt("importance"), update.optString("note", null),
                    update.optString("version", null), update.optString("detail_url", null),
                    update.optInt("popup"), update.optInt("force"));
        }
        JSONObject notification = json.optJSONObject("notification");
        if (notification != null) {
            // num defaults to -1, so an absent count can be told apart from zero.
            info.setNotification(notification.optString("url", null), notification.optInt("num", -1),
                    notification.optInt("type"));
        }
    }
}

/**
 * Streams the log as a chunked body and reads the same update and notification JSON.
 */
class LogReportCallback extends AppUpdateHandler {
    LogReportCallback(InputStream log, UpdateInfo info) {
        super(info);
        body(log);
    }
}

class UpdateStateQueryHandler extends AppUpdateHandler {
    UpdateStateQueryHandler(String userId, String cardId, String warning1, String warning2, String note1,
                            String note2, String warning3, String error, String error2, String error3,
                            String loglevel, String logtype, int length, String status1, String status2,
                            InputStream is, UpdateInfo info) {
        super(info);
        // names[i] pairs with values[i], so both arrays must keep the same order and length.
        String[] names = {"ID", "D", "P", "PL", "LANG", "PV", "M", "VE", "N", "L", "OP", "IMEI", "LNN", "S1", "S2"};
        String[] values = {userId, cardId, warning1, warning2, note1, note2, warning3, error, error2, error3,
                loglevel, logtype, String.valueOf(length), status1, status2};
        StringBuilder form = new StringBuilder();
        // Only non-null values join the form. For example, userId "u1", length 5 and all else null
        // give "ID=u1&LNN=5"; length always has a value.
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null) {
                form.append(form.length() > 0 ? "&" : "").append(names[i]).append('=')
                        .append(app.net.UrlEncoder.encodeUTF8(values[i]));
            }
        }
        // The form is the String body unless a log stream is given, in which case post moves it
        // into a header.
        body(form.toString());
        log = is;
    }

    InputStream log;

    @Override
    void post(HttpConnection conn) throws IOException {
        if (log != null) {
            // With a log stream, the form travels in X-IS-Log-Form and the log is the chunked
            // body, so both fit in one request.
            conn.setRequestProperty("X-IS-Log-Form", (String) body);
            send(conn, log, -1, null);
        } else {
            // Without a log, ResultHandler.post sends the form as a fixed-length UTF-8 body.
            super.post(conn);
        }
    }
}

// ---- one value, read into the caller's holder ----

class AccountTypeHandler extends ResultHandler {
    /**
     * int[] holder: the whole trimmed body is parsed as an int, so a non-numeric answer fails with
     * code -100.
     */
    AccountTypeHandler(int[] r) { super(r); }
}

class ActivateTokenReader extends ResultHandler {
    ActivateTokenReader(String[] r) { super(r); }
}

class ActivityCollector extends ResultHandler {
    ActivityCollector(String[] r) { super(r); }
}

class AddLimitHandler extends ResultHandler {
    AddLimitHandler(int[] r) { super(r); }
}

/**
 * StringBuffer holders are appended to, so any earlier content stays in front of this answer.
 */
class BatchCommitHandler extends ResultHandler {
    BatchCommitHandler(StringBuffer r) { super(r); }
}

class BindEmailReader extends ResultHandler {
    BindEmailReader(String[] r) { super(r); }
}

class BindEmailsHandler extends ResultHandler {
    BindEmailsHandler(String[] r) { super(r); }
}

class BindProgress2Handler extends ResultHandler {
    BindProgress2Handler(String[] r) { super(r); }
}

class BindProgress3Handler extends ResultHandler {
    BindProgress3Handler(String[] r) { super(r); }
}

class CaptchaVerifyHandler extends ResultHandler {
    CaptchaVerifyHandler(int[] r) { super(r); }
}

class CardRegisterReader extends ResultHandler {
    CardRegisterReader(StringBuffer r) { super(r); }
}

class CardStringHandler extends ResultHandler {
    CardStringHandler(StringBuilder r) { super(r); }
}

class CheckActivityHandler extends ResultHandler {
    CheckActivityHandler(String[] r) { super(r); }
}

class CoLimitHandler extends ResultHandler {
    CoLimitHandler(int[] r) { super(r); }
}

class ConsumeLimitHandler extends ResultHandler {
    ConsumeLimitHandler(int[] r) { super(r); }
}

class CytaTiaReader extends ResultHandler {
    CytaTiaReader(String[] r) { super(r); }
}

class DataCheckHandler extends ResultHandler {
    DataCheckHandler(String[] r) { super(r); }
}

class DeregisterUserHandler extends ResultHandler {
    DeregisterUserHandler(StringBuilder r) { super(r); }
}

class DeviceUserReader extends ResultHandler {
    /**
     * With key user_id the body must be JSON, and only that value is appended; {"user_id":"7"}
     * appends 7.
     */
    DeviceUserReader(StringBuffer r) { super(r, "user_id"); }
}

class DocInfoHandler extends ResultHandler {
    DocInfoHandler(String[] r) { super(r); }
}

class DocsListHandler extends ResultHandler {
    DocsListHandler(String[] r) { super(r); }
}

class EmailVcodeReader extends ResultHandler {
    EmailVcodeReader(String[] r) { super(r); }
}

class ExchangeAckHandler extends ResultHandler {
    /**
     * Boolean[] holder: set to TRUE whenever the answer succeeds, whatever its content.
     */
    ExchangeAckHandler(Boolean[] r) { super(r); }
}

class ExchangeServerHandler extends ResultHandler {
    ExchangeServerHandler(String[] r) { super(r); }
}

class ExchangeUnregisterHandler extends ResultHandler {
    ExchangeUnregisterHandler(String[] r) { super(r); }
}

class ExpandModuleListHandler extends ResultHandler {
    ExpandModuleListHandler(String[] r) { super(r); }
}

class FastBindCardHandler extends ResultHandler {
    FastBindCardHandler(String[] r) { super(r); }
}

class FastBindCard3Handler extends ResultHandler {
    FastBindCard3Handler(String[] r) { super(r); }
}

class FileRevertReader extends ResultHandler {
    FileRevertReader(int[] r) { super(r); }
}

class FolderRevertReader extends ResultHandler {
    FolderRevertReader(int[] r) { super(r); }
}

class JsonMessageHandler extends ResultHandler {
    JsonMessageHandler(String[] r) { super(r); }
}

class ListFileHandler extends ResultHandler {
    ListFileHandler(String[] r) { super(r); }
}

class MakeAwesomeHandler extends ResultHandler {
    MakeAwesomeHandler(int[] r) { super(r); }
}

class NearbyEndHandler extends ResultHandler {
    NearbyEndHandler(Boolean[] r) { super(r); }
}

class NearbyStartHandler extends ResultHandler {
    NearbyStartHandler(String[] r) { super(r); }
}

class PersonProfileReader extends ResultHandler {
    PersonProfileReader(int[] r) { super(r); }
}

class ProfileKeyHandler extends ResultHandler {
    ProfileKeyHandler(String[] r) { super(r); }
}

class QrImageHandler extends ResultHandler {
    QrImageHandler(String[] r) { super(r); }
}

class QueryUserHandler extends ResultHandler {
    QueryUserHandler(StringBuffer r) { super(r, "user_id"); }
}

class ReAckReader extends ResultHandler {
    ReAckReader(Boolean[] r) { super(r); }
}

class RegisterCallback extends ResultHandler {
    RegisterCallback(String[] r) { super(r, "user_id"); }
}

class ResetPasswordCallback extends ResultHandler {
    ResetPasswordCallback(String[] r) { super(r); }
}

class RevertFolderHandler extends ResultHandler {
    RevertFolderHandler(int[] r) { super(r); }
}

class RoomCreateReader extends ResultHandler {
    RoomCreateReader(String[] r) { super(r); }
}

class RoomInReader extends ResultHandler {
    RoomInReader(String[] r) { super(r); }
}

class RoomOutReader extends ResultHandler {
    RoomOutReader(Boolean[] r) { super(r); }
}

class ShareCardHandler extends ResultHandler {
    ShareCardHandler(StringBuffer r) { super(r); }
}

class ShareUrlReader extends ResultHandler {
    /**
     * JSONObject[] holder: the whole body is parsed as one object.
     */
    ShareUrlReader(JSONObject[] r) { super(r); }
}

class SmsNumberReader extends ResultHandler {
    SmsNumberReader(String[] r) { super(r); }
}

class SmsReader extends ResultHandler {
    SmsReader(String[] r) { super(r); }
}

class SmsVCodeReader extends ResultHandler {
    /**
     * Key expire is read from a JSON body and parsed as an int; {"expire":300} stores 300.
     */
    SmsVCodeReader(int[] r) { super(r, "expire"); }
}

class StartPicHandler extends ResultHandler {
    StartPicHandler(String[] r) { super(r); }
}

class StorageReader extends JsonHandler<long[]> {
    private final long[] storage;

    StorageReader(long[] storage) {
        super(new long[1][]);
        this.storage = storage;
    }

    @Override
    long[] make(JSONObject json) {
        storage[0] = json.optLong("used");
        storage[1] = json.optLong("total");
        return storage;
    }
}

class TaskProgressReader extends ResultHandler {
    TaskProgressReader(String[] r) { super(r); }
}

class TempCodeHandler extends ResultHandler {
    TempCodeHandler(StringBuilder r) { super(r); }
}

class TemplateTimestampHandler extends ResultHandler {
    /**
     * long[] holder: the trimmed body is parsed as a long.
     */
    TemplateTimestampHandler(long[] r) { super(r); }
}

class TemporaryTokenHandler extends ResultHandler {
    TemporaryTokenHandler(String[] r) { super(r); }
}

class UserIdHandler extends ResultHandler {
    UserIdHandler(String[] r) { super(r, "user_id"); }
}

class UserIdReader extends ResultHandler {
    UserIdReader(String[] r) { super(r); }
}

class UserReader extends ResultHandler {
    UserReader(StringBuffer r) { super(r, "user_id"); }
}

class VerifyEmailVcodeHandler extends ResultHandler {
    VerifyEmailVcodeHandler(String[] r) { super(r); }
}

class VerifySmsVcodeHandler extends ResultHandler {
    /**
     * Stores the sms_token value. A body without that key leaves the holder unchanged.
     */
    VerifySmsVcodeHandler(String[] r) { super(r, "sms_token"); }
}

class CreateFileHandler extends ResultHandler {
    CreateFileHandler(TianShuAPI.ProgressListener pl, StringBuffer r) { super(r); }
}

class ModifyFileHandler extends ResultHandler {
    ModifyFileHandler(TianShuAPI.ProgressListener pl, StringBuffer r) { super(r); }
}

class MsgNumReader extends ResultHandler {
    MsgNumReader(long time, StringBuffer r) { super(r); }
}

class SingleValueHandler extends ResultHandler {
    /**
     * The caller chooses the JSON key, so one class serves any single-value answer.
     */
    SingleValueHandler(String name, String[] r) { super(r, name); }
}

class QueryProductsHandler extends ResultHandler {
    /**
     * Plain form: the body text goes into the String[] through ResultHandler.
     */
    QueryProductsHandler(String[] r) { super(r); }

    /**
     * Set only by the second constructor; null selects the plain form in onResponseOk.
     */
    private ProductList[] lists;

    QueryProductsHandler(TianShuAPI api, ProductList[] lists) {
        super(null);
        this.lists = lists;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        if (lists == null) {
            super.onResponseOk(conn, code);
            return;
        }
        try (InputStream in = conn.getInputStream()) {
            // Parsed from the raw stream. Any failure, including the parser's own, becomes code
            // -100 "products".
            lists[0] = ProductList.parse(in);
        } catch (Exception e) {
            throw new TianShuException(-100, "products", e);
        }
    }
}

class UserInfoHandler extends ResultHandler {
    private final boolean base64;
    private final String[] out;

    UserInfoHandler(String decodeBase64, String[] r) {
        super(r);
        // Only the exact strings "1" and "true" turn decoding on; "TRUE" or null leave the body as
        // text.
        base64 = "1".equals(decodeBase64) || "true".equals(decodeBase64);
        out = r;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        super.onResponseOk(conn, code);
        // Decodes after ResultHandler has stored the text, replacing it in place with the decoded
        // string.
        if (base64 && out[0] != null) {
            out[0] = new String(Base64.decode(out[0], Base64.DEFAULT));
        }
    }
}

class BcrTaskResultHandler extends ResultHandler {
    private final int[] count;
    private final String[] vcf;

    BcrTaskResultHandler(int[] count, String[] vcf) {
        super(vcf);
        this.count = count;
        this.vcf = vcf;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        super.onResponseOk(conn, code);
        // Counts the BEGIN:VCARD markers: two cards split the text into three parts, giving 2. The
        // -1 limit keeps a trailing empty part, so a marker at the very end still counts.
        count[0] = vcf[0] == null ? 0 : vcf[0].split("BEGIN:VCARD", -1).length - 1;
    }
}

// ---- nothing to read ----

class AttachImageHandler extends ResultHandler {
    /**
     * The handlers from here to VerifyVcodeHandler pass a null holder. The answer body is not
     * read, and success means only that onResponseOk was reached.
     */
    AttachImageHandler() { super(null); }
}

class BatchPreserveHandler extends ResultHandler {
    BatchPreserveHandler() { super(null); }
}

class BindEmailHandler extends ResultHandler {
    BindEmailHandler() { super(null); }
}

class BindMobileHandler extends ResultHandler {
    BindMobileHandler() { super(null); }
}

class CardListHandler extends ResultHandler {
    CardListHandler() { super(null); }
}

class DeclareDocUpdateHandler extends ResultHandler {
    DeclareDocUpdateHandler() { super(null); }
}

class EduMailHandler extends ResultHandler {
    EduMailHandler() { super(null); }
}

class LatinPromotionHandler extends ResultHandler {
    LatinPromotionHandler() { super(null); }
}

class PromotionHandler extends ResultHandler {
    PromotionHandler() { super(null); }
}

class QrLoginPushHandler extends ResultHandler {
    QrLoginPushHandler() { super(null); }
}

class TokenCheckHandler extends ResultHandler {
    TokenCheckHandler() { super(null); }
}

class UnbindAccountHandler extends ResultHandler {
    UnbindAccountHandler() { super(null); }
}

class UpdateUserProfileHandler extends ResultHandler {
    UpdateUserProfileHandler() { super(null); }
}

class VcodeResender extends ResultHandler {
    VcodeResender() { super(null); }
}

class VerifyBindCardDigitalHandler extends ResultHandler {
    VerifyBindCardDigitalHandler() { super(null); }
}

class VerifyBindCardImageHandler extends ResultHandler {
    VerifyBindCardImageHandler() { super(null); }
}

class VerifyVcodeHandler extends ResultHandler {
    VerifyVcodeHandler() { super(null); }
}

// ---- a body to send ----

class BugReportHandler extends ResultHandler {
    BugReportHandler() { super(null); }
    /**
     * The no-argument form sends no body. With a log, the stream goes out chunked.
     */
    BugReportHandler(InputStream log) { super(null); body(log); }
}

class CardSaver extends ResultHandler {
    CardSaver(InputStream in) { super(null); body(in); }
}

class ContactUploadHandler extends ResultHandler {
    ContactUploadHandler(byte[] data) { super(null); body(data); }
}

class FeedbackCallback extends ResultHandler {
    FeedbackCallback(InputStream in) { super(null); body(in); }
}

class GcmIdHandler extends ResultHandler {
    /**
     * A null id is sent as an empty String body rather than no body.
     */
    GcmIdHandler(String id) { super(null); body(id == null ? "" : id); }
}

class ReadMessageHandler extends ResultHandler {
    ReadMessageHandler(String ids) { super(null); body(ids); }
}

class RegFailedLogHandler extends ResultHandler {
    RegFailedLogHandler(InputStream in) { super(null); body(in); }
}

class RestorePointHandler extends ResultHandler {
    RestorePointHandler(String id) { super(null); body(id); }
}

class UnregisteredVcfHandler extends ResultHandler {
    UnregisteredVcfHandler(String vcf) { super(null); body(vcf); }
}

class UpdatePropertyHandler extends ResultHandler {
    UpdatePropertyHandler(String info) { super(null); body(info); }
}

class UpdateSimpleDbPropertyHandler extends ResultHandler {
    UpdateSimpleDbPropertyHandler(String info) { super(null); body(info); }
}

class UpdateUserInfoHandler extends ResultHandler {
    UpdateUserInfoHandler(String info) { super(null); body(info); }
}

class ReportStatusHandler extends ResultHandler {
    /**
     * The toBytes output goes out as a fixed-length byte array.
     */
    ReportStatusHandler(UserInfo.Profile profile) { super(null); body(profile.toBytes()); }
}

class StatusReporter extends ResultHandler {
    StatusReporter(UserInfo.UserStatus status) { super(null); body(status.toBytes()); }
}

class CommitHandler extends ResultHandler {
    /**
     * Handlers with both a holder and a body send their text and store the whole answer text.
     */
    CommitHandler(String content, String[] r) { super(r); body(content); }
}

class DeleteFileHandler extends ResultHandler {
    /**
     * Two forms: a revision read as an int with no body, or a content body with a String answer.
     */
    DeleteFileHandler(int[] revision) { super(revision); }
    DeleteFileHandler(String content, String[] r) { super(r); body(content); }
}

class DeliverCardHandler extends ResultHandler {
    DeliverCardHandler(String[] r, String id) { super(r); body(id); }
}

class FilePermissionHandler extends ResultHandler {
    FilePermissionHandler(String p, String[] r) { super(r); body(p); }
}

class FileRenamer extends ResultHandler {
    FileRenamer(String content, String[] r) { super(r); body(content); }
}

class MakeCommentHandler extends ResultHandler {
    MakeCommentHandler(String c, int[] r) { super(r); body(c); }
}

class MoveFileHandler extends ResultHandler {
    MoveFileHandler(String content, String[] r) { super(r); body(content); }
}

class VisitLogUploadHandler extends ResultHandler {
    VisitLogUploadHandler(String log, int[] r) { super(r); body(log); }
}

class MessageSender extends ResultHandler {
    MessageSender(StringBuffer r, Message message) { super(r); body(message.format()); }
}

class CardUploadHandler extends ResultHandler {
    /**
     * The parts are joined with CRLF, so "a", "b" and "c" become "a\r\nb\r\nc".
     */
    CardUploadHandler(String a, String b, String c) { super(null); body(a + "\r\n" + b + "\r\n" + c); }
}

class CardsSender extends ResultHandler {
    CardsSender(String content, String[] ids) {
        super(null);
        // Content, then CRLF, then the ids joined by commas: "X" with ids 1 and 2 gives
        // "X\r\n1,2".
        body(content + "\r\n" + String.join(",", ids));
    }
}

class BatchQueryHandler extends ResultHandler {
    BatchQueryHandler(String[] r, String[] fields, String[] values) {
        super(r);
        StringBuilder form = new StringBuilder();
        // fields and values pair by index, and values must be at least as long as fields. Only the
        // values are URL-encoded; fields a,b with values 1,2 give "a=1&b=2".
        for (int i = 0; i < fields.length; i++) {
            form.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(app.net.UrlEncoder.encodeUTF8(values[i]));
        }
        body(form.toString());
    }
}

class BatchRevertHandler extends ResultHandler {
    BatchRevertHandler(Vector files) {
        super(null);
        StringBuilder names = new StringBuilder();
        for (Object file : files) {
            // Each entry's toString ends with CRLF, the last one included.
            names.append(file).append("\r\n");
        }
        body(names.toString());
    }
}

class BindCardDigital3Handler extends ResultHandler {
    BindCardDigital3Handler(String[] r, String vcard) { super(r); body(vcard); }
}

class BindCardImageHandler extends ResultHandler {
    /**
     * post skips the language header when lang is null, since it sets a header only when both
     * parts are present.
     */
    BindCardImageHandler(String[] r, InputStream image, String lang) { super(r); body(image); header("X-IS-Language", lang); }
}

class BindCardImage2Handler extends ResultHandler {
    BindCardImage2Handler(String[] r, InputStream image, String taskToken) {
        super(r);
        body(image);
        // The task token rides in X-IS-Task-Token beside the chunked image body. The two
        // subclasses below send the same request.
        header("X-IS-Task-Token", taskToken);
    }
}

class BindCardImage3Handler extends BindCardImage2Handler {
    BindCardImage3Handler(String[] r, InputStream image, String taskToken) { super(r, image, taskToken); }
}

class VerifyBcrCardHandler extends BindCardImage2Handler {
    VerifyBcrCardHandler(String[] r, InputStream image, String taskToken) { super(r, image, taskToken); }
}

class BatchConvertHandler extends ResultHandler {
    private final InputStream in;
    private final long length;

    BatchConvertHandler(String[] r, InputStream in, String ext, long length) {
        super(r);
        this.in = in;
        this.length = length;
        header("X-IS-Ext", ext);
    }

    @Override
    void post(HttpConnection conn) throws IOException {
        // Overrides post entirely, so the body field is ignored. It sets X-IS-Ext and sends the
        // stream with its length: fixed-length if known, chunked if negative.
        conn.setRequestProperty(header, headerValue);
        send(conn, in, length, null);
    }
}

class PdfUploadHandler extends ResultHandler {
    private final int size;
    private final InputStream in;
    private final TianShuAPI.ProgressListener pl;

    PdfUploadHandler(int size, InputStream in, TianShuAPI.ProgressListener pl) {
        super(null);
        this.size = size;
        this.in = in;
        this.pl = pl;
    }

    @Override
    void post(HttpConnection conn) throws IOException {
        // Sends exactly size bytes in fixed-length mode with progress, without using the body
        // field.
        send(conn, in, size, pl);
    }
}

class UploadFileCallback extends ResultHandler {
    private final boolean gzip;
    private final InputStream in;
    private final TianShuAPI.ProgressListener pl;
    private final long length;

    UploadFileCallback(boolean gzip, InputStream in, TianShuAPI.ProgressListener pl, long length, String[] r) {
        super(r);
        this.gzip = gzip;
        this.in = in;
        this.pl = pl;
        this.length = length;
    }

    @Override
    void post(HttpConnection conn) throws IOException {
        // Without gzip, the stream is sent as given, with its length and progress.
        if (!gzip) {
            send(conn, in, length, pl);
            return;
        }
        java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
        // The whole stream is compressed into memory first, because fixed-length mode needs the
        // compressed size. Closing the GZIP stream writes its trailer, which is why toByteArray
        // comes after the try block.
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            copy(in, out, null, 0, length);
        }
        // Progress then counts compressed bytes against the compressed size, not against the
        // original length.
        conn.setRequestProperty(HttpConnection.HEADER_CONTENT_ENCODING, "gzip");
        send(conn, new ByteArrayInputStream(zipped.toByteArray()), zipped.size(), pl);
    }
}

class ShareCardsHandler extends ResultHandler {
    private final String[] out;

    ShareCardsHandler(String[] ids, String[] out) {
        super(null);
        this.out = out;
        // One id per line, joined with CRLF.
        body(String.join("\r\n", ids));
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        // The answer is split on LF or CRLF, and split drops trailing empty lines.
        String[] lines = text(conn).split("\r?\n");
        // Copies at most out.length lines. With 3 slots and answer "a\nb", out becomes {a, b,
        // third slot unchanged}; extra lines are dropped.
        System.arraycopy(lines, 0, out, 0, Math.min(lines.length, out.length));
    }
}

class ShareFileHandler extends ResultHandler {
    ShareFileHandler(StringBuffer r) { super(r); }
    ShareFileHandler(String[] r) { super(r); }
}

class GuidReader extends ShareCardsHandler {
    /**
     * super sets a body joined from no ids. Clearing it makes post send nothing, and only the
     * line-splitting read of the answer is kept.
     */
    GuidReader(String[] guids) { super(new String[0], guids); body = null; }
}

// ---- streams ----

class CardImageStreamHandler extends StreamHandler {
    /**
     * This and the stream handlers up to ThumbStreamHandler copy the answer into the caller's
     * stream without progress.
     */
    CardImageStreamHandler(OutputStream o) { super(o, null); }
}

class DownloadAttachmentHandler extends StreamHandler {
    DownloadAttachmentHandler(OutputStream o) { super(o, null); }
}

class DownloadCamCardHandler extends StreamHandler {
    DownloadCamCardHandler(OutputStream o) { super(o, null); }
}

class MultimediaStreamHandler extends StreamHandler {
    MultimediaStreamHandler(OutputStream o) { super(o, null); }
}

class PersonFieldStreamHandler extends StreamHandler {
    PersonFieldStreamHandler(OutputStream o) { super(o, null); }
}

class ThumbStreamHandler extends StreamHandler {
    ThumbStreamHandler(OutputStream o) { super(o, null); }
}

class DownloadFileHandler extends StreamHandler {
    DownloadFileHandler(TianShuAPI.ProgressListener pl, OutputStream o, long lastAccessTime) {
        super(o, pl);
        // The time is sent as its decimal text in X-IS-Last-Access.
        header("X-IS-Last-Access", String.valueOf(lastAccessTime));
    }
}

/** A stream whose answer also names its revision (X-IS-Revision) or counts its bytes. */
class RevisionStreamHandler extends StreamHandler {
    /**
     * Receives either the byte count or the X-IS-Revision value.
     */
    private final int[] revision;
    private final boolean bytes;

    RevisionStreamHandler(OutputStream o, TianShuAPI.ProgressListener pl, int[] revision, boolean bytes) {
        super(o, pl);
        this.revision = revision;
        this.bytes = bytes;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        super.onResponseOk(conn, code);
        // Runs after the copy, so length is set. The count is cast to int, and a missing header
        // gives -1.
        revision[0] = bytes ? (int) length : conn.getHeaderFieldInt("X-IS-Revision", -1);
    }
}

class DownloadCallback extends RevisionStreamHandler {
    /**
     * Takes the revision from the header, not the byte count.
     */
    DownloadCallback(TianShuAPI.ProgressListener pl, int[] rev, OutputStream o) { super(o, pl, rev, false); }
}

/** For file name "all" (vCard, front, back back to back) the holder gets the three lengths of X-IS-Data-Length. */
class DownloadPersonCallback extends StreamHandler {
    private final String fileName;
    private final int[] rev;

    DownloadPersonCallback(String fileName, int[] rev, OutputStream o) {
        super(o, null);
        this.fileName = fileName;
        this.rev = rev;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        super.onResponseOk(conn, code);
        // For "all", the header lengths fill rev; otherwise rev[0] gets the revision, or -1. A
        // null rev skips both.
        if (rev != null && "all".equals(fileName)) {
            dataLengths(conn, rev);
        } else if (rev != null) {
            rev[0] = conn.getHeaderFieldInt("X-IS-Revision", -1);
        }
    }

    /** The lengths of the parts sent back to back, as X-IS-Data-Length lists them, into holder. */
    static void dataLengths(HttpConnection conn, int[] holder) {
        // A header of "1200, 34000,0" with a 3-slot holder gives {1200, 34000, 0}. Parts are
        // trimmed, and extra parts or slots are left alone.
        String[] lengths = String.valueOf(conn.getHeaderField("X-IS-Data-Length")).split(",");
        for (int i = 0; i < holder.length && i < lengths.length; i++) {
            holder[i] = Integer.parseInt(lengths[i].trim());
        }
    }
}

class HyperCardCallback extends RevisionStreamHandler {
    /**
     * Takes the revision from X-IS-Revision.
     */
    HyperCardCallback(int ymy5d, int[] rev, OutputStream o) { super(o, null, rev, false); }
}

class DownloadProgressHandler extends RevisionStreamHandler {
    /**
     * This handler and the next three store the byte count in the holder's first slot.
     */
    DownloadProgressHandler(TianShuAPI.ProgressListener pl, OutputStream o, int[] length) { super(o, pl, length, true); }
}

class ResizeJpgHandler extends RevisionStreamHandler {
    ResizeJpgHandler(TianShuAPI.ProgressListener pl, int[] r, OutputStream o) { super(o, pl, r, true); }
}

class UserCardHandler extends RevisionStreamHandler {
    UserCardHandler(OutputStream o, int[] r) { super(o, null, r, true); }
}

class SharedVcfHandler extends RevisionStreamHandler {
    SharedVcfHandler(int[] dpsLimitInfo, OutputStream o, int[] count) { super(o, null, count, true); }
}

/** For file name "all" the holder gets the three lengths of X-IS-Data-Length, as DownloadPersonCallback. */
class CardProfileHandler extends RevisionStreamHandler {
    private final String fileName;
    private final int[] r;

    CardProfileHandler(TianShuAPI.ProgressListener pl, int[] r, String fileName, OutputStream o) {
        super(o, pl, r, true);
        this.fileName = fileName;
        this.r = r;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        // super stores the byte count in r[0]; for "all", the header lengths then overwrite it.
        super.onResponseOk(conn, code);
        if ("all".equals(fileName)) {
            DownloadPersonCallback.dataLengths(conn, r);
        }
    }
}

class Download5dHandler extends StreamHandler {
    private final Boolean[] result;

    Download5dHandler(boolean ymy5d, OutputStream o, Boolean[] result) {
        super(o, null);
        this.result = result;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        super.onResponseOk(conn, code);
        // True when at least one byte arrived, false for an empty answer.
        result[0] = length > 0;
    }
}

class DocFileHandler extends StreamHandler {
    private final String[] msg;

    DocFileHandler(String[] msg, OutputStream o, TianShuAPI.ProgressListener pl, int pixel) {
        super(o, pl);
        this.msg = msg;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        // msg needs two slots: [0] for the Content-Type, read before the body, and [1] for the
        // byte count as decimal text.
        msg[0] = conn.getHeaderField("Content-Type");
        super.onResponseOk(conn, code);
        msg[1] = String.valueOf(length);
    }
}

class PropertyReader extends StreamHandler {
    private final String[] res;

    PropertyReader(String[] res, OutputStream o) {
        super(o, null);
        this.res = res;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        // Content-Type is stored before the copy, so it is set even if the copy then fails.
        res[0] = conn.getHeaderField("Content-Type");
        super.onResponseOk(conn, code);
    }
}

class RecognizeCallback extends StreamHandler {
    private final long size;
    private final InputStream in;

    RecognizeCallback(TianShuAPI.ProgressListener pl, long size, InputStream in, OutputStream out) {
        super(out, pl);
        this.size = size;
        this.in = in;
    }

    @Override
    void post(HttpConnection conn) throws IOException {
        // Sends the input with its size and progress; StreamHandler then copies the answer to out.
        send(conn, in, size, pl);
    }
}

class Template5dHandler extends ResultHandler {
    private final String path;
    private final int[] status;

    Template5dHandler(String path, int[] status) {
        super(null);
        this.path = path;
        this.status = status;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        // FileOutputStream creates or replaces the file at path and is closed after the copy.
        // Errors opening or closing it become code -100 with the path.
        try (OutputStream out = new FileOutputStream(path)) {
            download(conn, out, null);
            // status[0] becomes 0 only after the whole download; on failure it keeps its old
            // value.
            status[0] = 0;
        } catch (IOException e) {
            throw new TianShuException(-100, path, e);
        }
    }
}

// ---- sync streams and lists ----

class BatchDownloadHandler extends BodyHandler {
    private final TianShuAPI.ProgressListener pl;
    private final TianShuAPI.UpdateListener update;
    /**
     * Value returned by parseDownloadStream; -1 until a response has been parsed.
     */
    int last = -1;

    BatchDownloadHandler(TianShuAPI.ProgressListener pl, TianShuAPI.UpdateListener update) {
        this.pl = pl;
        this.update = update;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        try {
            // Each parsed item goes to update.onUpdate as it is read, with Content-Length, or -1,
            // as the size for progress.
            last = TianShuAPI.parseDownloadStream(conn.getInputStream(), conn.getHeaderFieldInt("Content-Length", -1),
                    update::onUpdate, pl);
        } catch (IOException e) {
            throw new TianShuException(-100, "batch stream", e);
        }
    }
}

class BatchUpdateHandler extends BatchDownloadHandler {
    private final int[] revision;

    BatchUpdateHandler(TianShuAPI.ProgressListener pl, TianShuAPI.UpdateListener update, int[] revision) {
        super(pl, update);
        this.revision = revision;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        super.onResponseOk(conn, code);
        // A negative result leaves the caller's revision unchanged.
        if (last >= 0) {
            revision[0] = last;
        }
    }
}

/** Sends upload records ("id ACTION", time=, name=, size= and the bytes), ending "id Null";
 * the answer names the revision reached and how many records it took. */
class BatchUploadHandler extends BodyHandler {
    private final int from;
    private final Vector actions;
    private final UploadState state;
    private final TianShuAPI.ProgressListener pl;

    BatchUploadHandler(int from, Vector actions, UploadState state, TianShuAPI.ProgressListener pl) {
        this.from = from;
        this.actions = actions;
        this.state = state;
        this.pl = pl;
    }

    @Override
    void post(HttpConnection conn) throws IOException {
        // Chunked, because the total length of the headers and file bytes is never computed.
        conn.setDoOutput(true);
        conn.setRequestMethod(TianShuAPI.HTTP_POST);
        conn.setChunkedStreamingMode(8192);
        try (OutputStream out = conn.getOutputStream(false)) {
            int id = from;
            // Record ids start at from and rise with i, so each id equals the action's index in
            // the vector.
            for (int i = from; i < actions.size(); i++, id++) {
                UploadAction action = (UploadAction) actions.get(i);
                out.write((id + " " + app.net.ActionType.getAction(action.getAction()) + "\r\ntime="
                        + action.getTime() + "\r\nname=" + action.getName() + "\r\n").getBytes("UTF-8"));
                // Only add and modify carry size= and the bytes, followed by an extra crlf. Every
                // record ends with crlf.
                if (action.getAction() == SyncAction.ACTION_ADD || action.getAction() == SyncAction.ACTION_MODIFY) {
                    out.write(("size=" + action.getSize() + "\r\n").getBytes("UTF-8"));
                    // Each action's stream is closed right after its bytes are copied.
                    try (InputStream in = action.getInputStream()) {
                        copy(in, out, pl, TianShuAPI.ProgressListener.STEP_POST, action.getSize());
                    }
                    out.write(TianShuAPI.crlf);
                }
                out.write(TianShuAPI.crlf);
            }
            // The closing record takes the next id: from 3 with two actions ends with "5 Null".
            out.write((id + " Null\r\n").getBytes("UTF-8"));
        }
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        JSONObject json = json(conn);
        // A missing revision gives -1. The last uploaded index is from plus the count taken, so
        // from 3 and count 2 give 5; a missing count leaves it at from.
        state.setRevision(json.optInt("revision", -1));
        state.setLastUploadedIndex(from + json.optInt("count", 0));
    }
}

class BatchUploadProfileHandler extends BatchUploadHandler {
    BatchUploadProfileHandler(boolean z, Vector actions, UploadState state, TianShuAPI.ProgressListener pl) {
        // Always starts at record 0.
        super(0, actions, state, pl);
    }
}

class CoBatchUploadHandler extends BatchUploadHandler {
    private final int[] result;
    private final UploadState state;

    CoBatchUploadHandler(Vector files, TianShuAPI.ProgressListener pl, String folder, int[] result) {
        // The state is built before the private constructor runs, so the same object goes to super
        // and into this.state, which onResponseOk reads.
        this(files, pl, result, new UploadState(folder));
    }

    private CoBatchUploadHandler(Vector files, TianShuAPI.ProgressListener pl, int[] result, UploadState state) {
        super(0, files, state, pl);
        this.result = result;
        this.state = state;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        super.onResponseOk(conn, code);
        // result needs two slots: the revision, then the last uploaded index.
        result[0] = state.getRevision();
        result[1] = state.getLastUploadedIndex();
    }
}

/** One file piece: the answer names the bytes taken and, once whole, the revision. */
class FileUploadHandler extends BodyHandler {
    private final long length;
    private final InputStream in;
    private final TianShuAPI.ProgressListener pl;
    private final UploadState state;

    FileUploadHandler(long length, InputStream in, TianShuAPI.ProgressListener pl, UploadState state) {
        this.length = length;
        this.in = in;
        this.pl = pl;
        this.state = state;
    }

    @Override
    void post(HttpConnection conn) throws IOException {
        // Sends the piece with its length (fixed-length if known) and progress.
        send(conn, in, length, pl);
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        JSONObject json = json(conn);
        // uploaded defaults to 0 and revision to -1 when the answer leaves them out.
        state.setUploadedLength(json.optLong("uploaded"));
        state.setRevision(json.optInt("revision", -1));
    }
}

class FileListHandler extends BodyHandler {
    final Vector out;

    FileListHandler(Vector out) {
        this.out = out;
    }

    /**
     * Hook that subclasses replace with the folder or history parser.
     */
    Vector parse(InputStream in) {
        return FileItem.parseFiles(in);
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        try (InputStream in = conn.getInputStream()) {
            Vector items = parse(in);
            // A null parse result adds nothing. Items are appended to whatever out already holds.
            if (items != null) {
                out.addAll(items);
            }
        } catch (IOException e) {
            throw new TianShuException(-100, "list", e);
        }
    }
}

class FolderListHandler extends FileListHandler {
    FolderListHandler(Vector out) { super(out); }

    @Override
    Vector parse(InputStream in) { return Folder.parseFolders(in); }
}

class FolderCollector extends FolderListHandler {
    FolderCollector(Vector out) { super(out); }
}

class FolderUpdateCollector extends FolderListHandler {
    FolderUpdateCollector(Vector out) { super(out); }
}

class FileQueryHandler extends FolderListHandler {
    FileQueryHandler(Vector out) { super(out); }
}

class FileHistoryCollector extends FileListHandler {
    FileHistoryCollector(Vector out) { super(out); }

    @Override
    Vector parse(InputStream in) {
        // The revision parsers fill a vector they are given, so a new one is passed in and
        // returned.
        Vector v = new Vector();
        FileItem.parseFileRev(in, v);
        return v;
    }
}

class FolderHistoryCollector extends FileListHandler {
    FolderHistoryCollector(Vector out) { super(out); }

    @Override
    Vector parse(InputStream in) {
        Vector v = new Vector();
        Folder.parseFolderRev(in, v);
        return v;
    }
}

/** A JSON array answer, its items added to the caller's list. */
class JsonListHandler extends BodyHandler {
    private final Vector out;
    private final TianShuAPI.ProgressListener pl;

    JsonListHandler(Vector out, TianShuAPI.ProgressListener pl) {
        this.out = out;
        this.pl = pl;
    }

    /**
     * Hook for converting each element; the base class keeps the JSONObject.
     */
    Object item(JSONObject json) throws JSONException {
        return json;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        String text = text(conn);
        try {
            JSONArray array = new JSONArray(text);
            // Progress is reported per item, so 3 items give 1/3, 2/3 and 3/3. Items added before
            // a failure stay in out.
            for (int i = 0; i < array.length(); i++) {
                out.add(item(array.getJSONObject(i)));
                if (pl != null) {
                    pl.onProgress(TianShuAPI.ProgressListener.STEP_READ, i + 1, array.length());
                }
            }
        } catch (JSONException e) {
            throw new TianShuException(-100, text, e);
        }
    }
}

class FriendListCollector extends JsonListHandler {
    FriendListCollector(Vector out) { super(out, null); }
}

class MessageListHandler extends JsonListHandler {
    MessageListHandler(TianShuAPI.ProgressListener pl, Vector out) { super(out, pl); }
}

class NearbyUsersHandler extends JsonListHandler {
    NearbyUsersHandler(Vector out, UserInfo.UserStatus status) {
        super(out, null);
        this.status = status;
    }

    private final UserInfo.UserStatus status;

    @Override
    void post(HttpConnection conn) throws IOException {
        // Posts the status bytes only when a status is given; otherwise no body is written here.
        if (status != null) {
            send(conn, status.toBytes());
        }
    }

    @Override
    Object item(JSONObject json) throws JSONException {
        // user_id is required: getString throws and fails the read. A missing distance becomes
        // NaN.
        return new NearbyUser(json.getString("user_id"), json.optDouble("distance"));
    }
}

class TemplateList2Handler extends BodyHandler {
    private final TianShuAPI.TemplateList list;

    TemplateList2Handler(TianShuAPI.TemplateList list) {
        this.list = list;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        try (InputStream in = conn.getInputStream()) {
            // The list parses the raw stream itself; read errors become code -100.
            list.parse(in);
        } catch (IOException e) {
            throw new TianShuException(-100, "template list", e);
        }
    }
}

/** Reads <templates timestamp=".."><template id name size version/></templates>. */
class TemplateListHandler extends DefaultHandler {
    private final ArrayList<TianShuAPI.Template> templates;
    private final TianShuAPI.TemplateList list;
    private final TianShuAPI.TemplateListParser parser;

    TemplateListHandler(TianShuAPI.TemplateList list) {
        this.list = list;
        this.parser = null;
        // Templates go into the target's own collection, so parsed entries are added to what it
        // already holds.
        this.templates = list.templates;
    }

    TemplateListHandler(TianShuAPI.TemplateListParser parser) {
        this.list = null;
        this.parser = parser;
        this.templates = parser.templates;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // A templates tag without a timestamp leaves the old timestamp.
        if ("templates".equals(qName) && attributes.getValue("timestamp") != null) {
            int timestamp = Integer.parseInt(attributes.getValue("timestamp"));
            if (list != null) {
                list.timestamp = timestamp;
            } else {
                parser.timestamp = timestamp;
            }
        } else if ("template".equals(qName)) {
            TianShuAPI.Template t = new TianShuAPI.Template();
            t.id = attributes.getValue("id");
            t.name = attributes.getValue("name");
            // size must be an integer. <template id="a" name="b" size="120" version="3"/> gives
            // size 120, and a missing size throws NumberFormatException.
            t.size = Integer.parseInt(attributes.getValue("size"));
            t.version = attributes.getValue("version");
            templates.add(t);
        }
    }
}

class TemplateHandler extends TemplateListHandler {
    /**
     * Parses the same way as TemplateListHandler, with a list as the target.
     */
    TemplateHandler(TianShuAPI.TemplateList list) { super(list); }
}

// ---- JSON objects ----

class BindProgressHandler extends JsonHandler<TianShuAPI.EmailQueryResult> {
    private final TianShuAPI.EmailQueryResult result;

    BindProgressHandler(TianShuAPI.EmailQueryResult result) {
        // The one-slot array is internal. Results land in the caller's object, which make fills
        // and returns.
        super(new TianShuAPI.EmailQueryResult[1]);
        this.result = result;
    }

    @Override
    TianShuAPI.EmailQueryResult make(JSONObject json) throws JSONException {
        result.result = json.optInt("result");
        JSONArray emails = json.optJSONArray("emails");
        if (emails != null) {
            // emails is replaced only when the array is present; otherwise the old value stays.
            result.emails = new String[emails.length()];
            for (int i = 0; i < emails.length(); i++) {
                result.emails[i] = emails.getString(i);
            }
        }
        return result;
    }
}

class UserInfoReader extends JsonHandler<TianShuAPI.AccountInfo> {
    private final TianShuAPI.AccountInfo info;

    UserInfoReader(TianShuAPI.AccountInfo info) {
        super(new TianShuAPI.AccountInfo[1]);
        this.info = info;
    }

    @Override
    TianShuAPI.AccountInfo make(JSONObject json) {
        info.setUserId(json.optString("user_id", null));
        // Missing numbers default to 0 and missing strings to null.
        info.setEmailState(json.optInt("email_state"));
        info.setMobileState(json.optInt("mobile_state"));
        info.setProducts(json.optString("products", null));
        info.setBoundAccount(json.optString("bound_account", null));
        return info;
    }
}

class SendEmailSmsHandler extends JsonHandler<TianShuAPI.VerifyCodeResult> {
    private final TianShuAPI.VerifyCodeResult result;

    SendEmailSmsHandler(TianShuAPI.VerifyCodeResult result) {
        super(new TianShuAPI.VerifyCodeResult[1]);
        this.result = result;
    }

    @Override
    TianShuAPI.VerifyCodeResult make(JSONObject json) {
        result.setVCode(json.optString("vcode_token", null));
        result.setAccountFlag(json.optString("account_flag", null));
        return result;
    }
}

class VerifyEmailSmsHandler extends JsonHandler<TianShuAPI.TokenResult> {
    private final TianShuAPI.TokenResult result;

    VerifyEmailSmsHandler(TianShuAPI.TokenResult result) {
        super(new TianShuAPI.TokenResult[1]);
        this.result = result;
    }

    @Override
    TianShuAPI.TokenResult make(JSONObject json) {
        result.setToken(json.optString("token", null));
        // token_expire defaults to 0 when absent.
        result.setTokenExpire(json.optInt("token_expire"));
        result.setTokenPwd(json.optString("token_pwd", null));
        result.setRegState(json.optString("reg_state", null));
        return result;
    }
}

class CaptchaHandler extends JsonHandler<CaptchaResult> {
    private final CaptchaResult result;

    CaptchaHandler(CaptchaResult result) {
        super(new CaptchaResult[1]);
        this.result = result;
    }

    @Override
    CaptchaResult make(JSONObject json) {
        result.captcha_token = json.optString("captcha_token", null);
        result.image = json.optString("image", null);
        return result;
    }
}

class LiteLimitInfoHandler extends JsonHandler<LiteLimitInfo> {
    private final LiteLimitInfo info;

    LiteLimitInfoHandler(LiteLimitInfo info) {
        super(new LiteLimitInfo[1]);
        this.info = info;
    }

    @Override
    LiteLimitInfo make(JSONObject json) {
        info.limit = json.optInt("limit");
        info.remain = json.optInt("remain");
        return info;
    }
}

class FeatureCallback extends JsonHandler<TianShuAPI.FeatureResult> {
    private final TianShuAPI.FeatureResult result;
    private final int[] state;

    FeatureCallback(TianShuAPI.FeatureResult result, int[] state, String tmpPath, byte[] data) {
        super(new TianShuAPI.FeatureResult[1]);
        this.result = result;
        this.state = state;
        // The data is posted as a fixed-length byte array.
        body(data);
    }

    @Override
    TianShuAPI.FeatureResult make(JSONObject json) {
        result.vcf = json.optString("vcf", null);
        result.hcid = json.optString("hcid", null);
        result.hcUserId = json.optString("hc_user_id", null);
        result.themeId = json.optString("theme_id", null);
        result.template = json.optString("template", null);
        result.hcData = json.optString("hc_data", null);
        // state[0] becomes 1 only once the answer has parsed as JSON and make has run.
        state[0] = 1;
        return result;
    }
}

class EmployeeListCallback extends JsonHandler<EmployeeListResult> {
    /**
     * Here maker is the class's JSONObject constructor, so the whole answer object goes to it.
     */
    EmployeeListCallback(EmployeeListResult[] r) { super(r, EmployeeListResult::new); }
}

class UserInfoCallback extends JsonHandler<TianShuAPI.QueriedUserInfo> {
    UserInfoCallback(TianShuAPI.QueriedUserInfo[] r) { super(r, TianShuAPI.QueriedUserInfo::new); }
}

class VerifyTokenCallback extends JsonHandler<VerifyTokenData> {
    VerifyTokenCallback(VerifyTokenData[] r) { super(r, VerifyTokenData::new); }
}

class UpdateTokenByTokenPwdHandler extends JsonHandler<ResponseFromUpdateTokenPwd> {
    UpdateTokenByTokenPwdHandler(ResponseFromUpdateTokenPwd[] r) { super(r, ResponseFromUpdateTokenPwd::new); }
}

class SharedCardInfoArrayHandler extends JsonHandler<SharedCardInfo> {
    SharedCardInfoArrayHandler(SharedCardInfo[] r) { super(r, SharedCardInfo::new); }
}

class ExternalSharedCardsHandler extends SharedCardInfoArrayHandler {
    ExternalSharedCardsHandler(SharedCardInfo[] r) { super(r); }
}

class SharedCardsUploadHandler extends JsonHandler<SharedCardUrl> {
    SharedCardsUploadHandler(SharedCardUrl[] r, String json, ArrayList<String> files) {
        super(r, SharedCardUrl::new);
        // The JSON text is the POST body.
        body(json);
    }
}

class NotificationHandler extends BodyHandler {
    private final Notification[] out;

    NotificationHandler(Notification[] out) {
        this.out = out;
    }

    @Override
    void onResponseOk(HttpConnection conn, int code) throws TianShuException {
        // A fresh object is parsed and handed out only after the parse succeeds, so out[0] never
        // holds a partial result.
        Notification notification = new Notification();
        try (InputStream in = conn.getInputStream()) {
            notification.parse(in);
        } catch (Exception e) {
            throw new TianShuException(-100, "notification", e);
        }
        out[0] = notification;
    }
}

/** Passes the account API's logins to TianShuAPI: its user info gets the token and URLs, and the
 * login listener hears of it. */
class ApiCallback implements app.ralreza.RalreZa.LoginCallback {
    @Override
    public void onLogin(com.pelrofen.tianshu.account.LoginInfo info) {
        // A null login is ignored without touching the user info.
        if (info == null) {
            return;
        }
        UserInfo user = TianShuAPI.userInfo;
        user.setToken(info.getToken(), info.getExptime());
        // The numeric id is stored as its decimal text.
        user.setUserID(String.valueOf(info.user_id));
        // Each API address is added only when present, so a missing one leaves its list as it was.
        if (info.getUAPI() != null) user.appendUAPI(info.getUAPI());
        if (info.getSyncAPI() != null) user.appendSAPI(info.getSyncAPI());
        if (info.getMAPI() != null) user.appendMAPI(info.getMAPI());
        // The listener is fetched through its reference on each login. A cleared or missing one is
        // skipped, by which point the user info is already updated.
        TianShuAPI.LoginListener listener = TianShuAPI.listenerRef == null ? null : TianShuAPI.listenerRef.get();
        if (listener != null) {
            listener.onLogin(info);
        }
    }
}
