/*
 * Builds web page addresses from integer placeholder codes. getUrl takes its base host from the
 * CCS API entry at index 7, or, when that is null, from the policy host for codes 107 and 109 and
 * the web host for every other code. It then appends a fixed path with the current language and,
 * for some pages, the user token or the data argument. Codes 118 to 120 ignore the base and use
 * fixed documentation hosts with a normalized language, and unknown codes return null.
 */
package app.util;

import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.CardUtils;

public class UrlUtils {

    /**
     * Passes an empty data string, so codes that append vcf_id get an empty value.
     */
    public static String getUrl(int placeHolder) {
        return getUrl(placeHolder, "");
    }

    public static String getUrl(int placeHolder, String data) {
        String lang = CardUtils.getLang();
        CCSAPI ccsAPI = MainApplication.getCCSApi();
        String token = ccsAPI.getToken();

        // When index 7 is present it becomes the base for every code, including 107 and 109.
        String url = ccsAPI.getAPI(7);
        if (url == null) {
            // privacy and terms pages come from the policy host
            if (placeHolder == 107 || placeHolder == 109) {
                url = ccsAPI.getPolicyAPI();
            } else {
                url = ccsAPI.getWebAPI();
            }
        }
        // Language, token and data are added as plain text without encoding, so callers must pass
        // values that are already fit for a query string.
        switch (placeHolder) {
            case 110:
                return url + "/mobile/cloudcheck_intr?type=vip";
            case 111:
                return url + "/mobile/cloudcheck_intr";
            case 107:
                return url + "/site/privacy?language=" + lang;
            case 108:
                return url + "/tool/export?language=" + lang + "&token=" + token;
            case 103:
                return url + "/mobile/sharelist?language=" + lang + "&token=" + token + "&vcf_id=" + data;
            case 104:
                return url + "/mobile/shareadd?language=" + lang + "&token=" + token + "&vcf_id=" + data;
            case 105:
                return url + "/mobile/superior?language=" + lang + "&token=" + token;
            case 106:
                return url + "/mobile/subordinates?language=" + lang + "&token=" + token;
            case 101:
                return url + "/user/register?language=" + lang;
            case 102:
                return url + "/user/findpwd?language=" + lang;
            case 109:
                return url + "/site/terms?language=" + lang;
            case 113:
                return  url + "/mobile/scanner?language=" + lang;
            case 114:
                return  url + "/mobile/guide?language=" + lang + "&token=" + token;
            case 115:
                return url + "/mobile/applylist?token=" + token + "&language=" + lang;
            case 122:
                return url + "/mobile/price?language=" + lang;
            case 117:
                return url + "/mobile/faqlist?language=" + lang;
            case 116:
                return url + "/tool/googlecontact?language=" + lang + "&token=" + token;
            case 121:
                return url + "/mobile/personalcard?language=" + lang + "&token=" + token;
            case 118:
                return "https://docs.example/business/User_Guide_"
                    + getFormatLang(lang) + ".html";
            case 119:
                return "https://docs.example/business/Administrator_Guide_"
                    + getFormatLang(lang) + ".html";
            case 120:
                // Unlike the other codes, this one sends a normalized language such as en-us under
                // the parameter l instead of the raw language.
                return "https://business.example?from=mo_reg&l=" + getFormatLang(lang);
            case 123:
                // Carries the application's vendor id so the page can identify the build, but no
                // token.
                return url + "/mobile/registerguide?language=" + lang + "&vendor_id="
                    + BcrApplication.Vendor_Id;
            case 124:
                return url + "/tool/outlookcontact?token=" + token;
            default:
                break;
        }
        return null;
    }

    /**
     * Matches by prefix: zh-cn stays zh-cn, any ja value gives ja-jp, any ko value gives ko-kr,
     * and null, empty or any other value gives en-us; e.g. zh-tw gives en-us because only the
     * zh-cn prefix matches.
     */
    public static String getFormatLang(String lang) {
        if (!TextUtils.isEmpty(lang)) {
            if (lang.startsWith("zh-cn")) {
                return "zh-cn";
            } else if (lang.startsWith("ja")) {
                return "ja-jp";
            } else if (lang.startsWith("ko")) {
                return "ko-kr";
            }
        }
        return "en-us";
    }
}
