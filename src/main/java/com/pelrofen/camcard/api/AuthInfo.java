/*
 * Holds the authorization values the server sends as JSON and can write them back to JSON through
 * toString. The String constructor reads each key through lenient helpers, so a missing, mistyped
 * or unparsable entry falls back to a per-field default instead of throwing.
 * makeClientFromServerAndIntent is called on an instance built from server data. It narrows that
 * instance with a calling app's Bundle parameters and returns a new instance, and clone copies
 * every field.
 */
package com.pelrofen.camcard.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelrofen.camcard.Const;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回的认证信息，由json字符串构建，可通过toString转回json。
 * <p> <strong>开发者永远不需要主动构造对象，使用常量从Intent里获取对象即可。</strong> </p>
 *
 */
public class AuthInfo implements Serializable {
    /**
     * Fixed version id for Java serialization; a stream written with a different value fails to
     * deserialize into this class.
     */
    private static final long serialVersionUID = -8677463043341132462L;
    public static final String KEY_CREDIT = "credit";                      //剩余的点数
    public static final String KEY_LANGUAGE = "language";                  //语言
    /**
     * Intent中携带AuthInfo的Key
     */
    public static final String EXTRA_AUTHINFO = "com.pelrofen.camcard.openapi.AuthInfo";

    public static final String KEY_VCF = "vcf";
    public static final String KEY_SIGNATURE = "secret";
    public static final String KEY_DEADLINE = "deadLine";
    public static final String KEY_SHOWLOGO = "showLogo";

    public static final String KEY_RETURNCROPIMAGE = "returnCropImage";

    public static final String KEY_ERROR = "error";
    public static final String KEY_TRIME_ENHANCE = "trim_enhance";
    public static final String KEY_MUSTLOGIN = "mustLogin";
    public static final String KEY_SAVECARD = "saveCard";

    /**
     * Defaults differ by path: the JSON constructor uses 1 for saveCard and trim_enhance, while
     * the private no-arg constructor leaves them at 0 until they are overwritten.
     */
    public int saveCard;
    public int error;
    public int credit = 0;                                        //剩余的点数
    public long deadLine = 0;
    public String language = "";                                 //如：111111
    public String vcf = "";
    public String signature = "";
    public int returnCorpImage = 0;
    public int trim_enhance;
    public int mustLogin;

    /**
     * Used only by clone and makeClientFromServerAndIntent, and each of them assigns all ten
     * fields itself.
     */
    private AuthInfo() {
        //DO nothing
    }

    /**
     * 新建认证对象
     *
     * @param detailedInfo 服务器返回的json字符串，可能包含认证信息
     */
    public AuthInfo(final String detailedInfo) {
        // Starts as an empty object so that, when detailedInfo is not valid JSON, the parse falls
        // into the catch and every opt call below returns its default.
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(detailedInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.credit = optInt(json, KEY_CREDIT, 0);
        this.language = optString(json, KEY_LANGUAGE, "");
        if (TextUtils.isEmpty(language)) {
            // 未指定时默认启用全部识别语言
            int nSettingLanguageSize = Const.SETTING_REG_LANGS.length;
            // Example: with three entries in Const.SETTING_REG_LANGS, the loop yields "111".
            StringBuilder strBuffer = new StringBuilder();
            for (int i = 0; i < nSettingLanguageSize; i++) {
                strBuffer.append("1");
            }
            this.language = strBuffer.toString();
        }

        this.vcf = optString(json, KEY_VCF, "");
        this.signature = optString(json, KEY_SIGNATURE, "");
        this.deadLine = optLong(json, KEY_DEADLINE, 0);
        this.saveCard = optInt(json, KEY_SAVECARD, 1);
        this.returnCorpImage = optInt(json, KEY_RETURNCROPIMAGE, 0);
        this.trim_enhance = optInt(json, KEY_TRIME_ENHANCE, 1);
        this.error = optInt(json, KEY_ERROR, 0);
        this.mustLogin = optInt(json, KEY_MUSTLOGIN, 0);
    }

    /**
     * Returns defaultValue whenever getInt throws, which covers an absent key and a value that
     * cannot be read as an int; the exception is only printed. optLong and optString follow the
     * same pattern.
     */
    private int optInt(JSONObject json, String name, int defaultValue) {
        int result = defaultValue;
        try {
            result = json.getInt(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private long optLong(JSONObject json, String name, long defaultValue) {
        long result = defaultValue;
        try {
            result = json.getLong(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String optString(JSONObject json, String name, String defaultValue) {
        String result = defaultValue;
        try {
            result = json.getString(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String toString() {
        // Writes under the same keys the constructor reads, so the output can be passed back to
        // new AuthInfo(String), though an empty language would come back filled with '1's.
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_CREDIT, credit);
            json.put(KEY_LANGUAGE, language);
            json.put(KEY_VCF, vcf);
            json.put(KEY_SIGNATURE, signature);
            json.put(KEY_DEADLINE, deadLine);
            json.put(KEY_SAVECARD, saveCard);
            json.put(KEY_RETURNCROPIMAGE, returnCorpImage);
            json.put(KEY_TRIME_ENHANCE, trim_enhance);
            json.put(KEY_ERROR, error);
            json.put(KEY_MUSTLOGIN, mustLogin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 复制
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Builds the copy field by field through the private constructor rather than super.clone,
        // and the String fields refer to the same objects as the original.
        AuthInfo clone = new AuthInfo();
        clone.credit = credit;
        clone.deadLine = deadLine;
        clone.error = error;
        clone.language = language;
        clone.returnCorpImage = returnCorpImage;
        clone.saveCard = saveCard;
        clone.signature = signature;
        clone.trim_enhance = trim_enhance;
        clone.vcf = vcf;
        clone.mustLogin = mustLogin;
        return clone;
    }

    /**
     * 使用服务器传过来的信息和第三方传过来的参数，构建AuthInfo
     *
     * @param authParams 添加第三方参数数据
     * @return 客户端构造的某个AuthInfo
     */
    public AuthInfo makeClientFromServerAndIntent(Bundle authParams) {
        AuthInfo client = new AuthInfo();
        client.credit = this.credit;
        client.deadLine = this.deadLine;
        client.error = this.error;

        // Expects authParams to hold a language string. The requested flags are cut to the
        // server's length, then each '1' the server does not grant becomes '0'. Example: server
        // "1101" and request "11111" give "1111" after truncation, then "1101". A shorter request
        // stays shorter.
        StringBuilder newLanguage = new StringBuilder(authParams.getString(KEY_LANGUAGE));
        if (newLanguage.length() > this.language.length()) {
            newLanguage.setLength(this.language.length());
        }
        for (int i = 0; i < newLanguage.length(); i++) {
            if (newLanguage.charAt(i) == '1' && this.language.charAt(i) != '1') {
                newLanguage.setCharAt(i, '0');
            }
        }
        client.language = newLanguage.toString();

        // Taking the min means crop image return is on only if both server and caller allow it,
        // and a missing caller value counts as 0.
        client.returnCorpImage = Math.min(this.returnCorpImage, authParams.getInt(KEY_RETURNCROPIMAGE, 0));
        // Taking the max keeps saving on if either side asks for it, and a missing caller value
        // counts as 1.
        client.saveCard = Math.max(this.saveCard, (authParams.getInt(KEY_SAVECARD, 1)));
        client.signature = this.signature;
        // As with returnCorpImage, both sides must allow it, but an absent caller value defaults
        // to 1, so the server value decides.
        client.trim_enhance = Math.min(this.trim_enhance, authParams.getInt(KEY_TRIME_ENHANCE, 1));
        client.vcf = this.vcf;
        client.mustLogin = this.mustLogin;
        return client;
    }
}
