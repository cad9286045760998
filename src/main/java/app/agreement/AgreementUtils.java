/*
 * Static helpers for the user-agreement and privacy-policy flow. They read and write version
 * strings in the default shared preferences, check the system locale, open agreement pages in a
 * web view and report acceptance to a server. privacyNotAccept stays true until
 * uploadUserAgreement receives a reply with ret 0, because only then are both stored versions
 * written. needUpdate and saveUpdate work as a pair on a separate stored timestamp string.
 */
package app.agreement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.enterprise.ShowWebDataActivity;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.imhttp.Stoken;
import com.pelrofen.webview.WebViewActivity;

import java.util.Locale;

import org.json.JSONObject;

import app.util.UrlUtils;

public class AgreementUtils {

    private static final String TAG = AgreementUtils.class.getSimpleName();
    /**
     * Computed once when the class loads, from the device model; uploadUserAgreement builds the
     * same string again itself.
     */
    public static String client = "Android-" + android.os.Build.MODEL;

    /**
     * Returns true when nothing is stored yet or the stored value differs from updateTime;
     * updateTime must not be null because equals is called on it.
     */
    public static boolean needUpdate(String updateTime, Context c) {
        String date = PreferenceManager.getDefaultSharedPreferences(c).getString("cc_ap_version_update_date", "");
        if (TextUtils.isEmpty(date)) {
            return true;
        }
        return !updateTime.equals(date);
    }

    public static void saveUpdate(String updateTime, Context c) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("cc_ap_version_update_date", updateTime).apply();
    }

    public static Locale getSysLocale() {

        // Reads the system-wide configuration rather than the app's resources, so an in-app
        // language setting does not change these results; LocaleList needs API 24.
        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
        return locales.get(0);

    }

    public static String getSetCountry() {

        // toLowerCase uses the default locale, so a country such as "CN" becomes "cn".
        return getSysLocale().getCountry().toLowerCase();

    }

    public static String getSetLanguage() {

        return getSysLocale().getLanguage();
    }

    public static boolean isChineseUser() {

        try {
            Locale locale = getSysLocale();
            // Requires the language to be exactly "zh" and the country to be "cn" in any case, so
            // zh_TW and en_CN both give false; an exception during the lookup also gives false.
            if (locale.getLanguage().equals("zh") && locale.getCountry().equalsIgnoreCase("cn"))
                return true;

        } catch (Exception e) {

        }


        return false;
    }


    public static void startPage(final int type, Activity context) {
        try {

            Intent intent = new Intent(context, ShowWebDataActivity.class);

            // Type 0 opens the page for UrlUtils id 109 and type 1 the page for id 107; other
            // values open nothing.
            if (type == 0) {

                WebViewActivity.startActivity(context, UrlUtils.getUrl(109));

            } else if (type == 1) {

                WebViewActivity.startActivity(context, UrlUtils.getUrl(107));

            }
        } catch (Exception e) {
            // If opening the page throws, the calling activity is finished instead of staying
            // open.
            context.finish();

        }
    }


    public static String getLocalAgreementVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("cc_agreement_version", "");
    }


    public static String getLocalPrivacyVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("cc_privacy_version", "");
    }

    public static boolean privacyNotAccept(Context context) {


        // True if either stored version is empty, which includes a first run where neither has
        // been saved.
        return (TextUtils.isEmpty(getLocalAgreementVersion(context)) || TextUtils.isEmpty(getLocalPrivacyVersion(context)));
    }

    public static void uploadUserAgreement(final Context context, final String agreementVersion, final String privacyVersion) {

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // The request runs on a new background thread, so this method returns at once; callers
        // learn the outcome only by reading the stored versions later.
        new Thread() {
            @Override
            public void run() {
                try {

                    JSONObject request = new JSONObject();
                    try {
                        request.put("device_id", BcrApplication.IMEI);
                        request.put("token", TianShuAPI.getToken());
                        request.put("auth_type", 1);
                        request.put("argeement_ver", agreementVersion);
                        request.put("privacy_ver", privacyVersion);
                        request.put("client", "Android-" + Build.MODEL);
                        request.put("client_app", BcrApplication.CLIENT_APP);
                        request.put("client_id", BcrApplication.TS_CLIENT_ID);


                        Stoken stoken = TianShuAPI.uploadPrivacyVersion(request);
                        // The stored versions change only on a non-null reply with ret 0; any
                        // other reply or exception keeps the previous values.
                        if (stoken != null && stoken.ret == 0) {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("cc_agreement_version", agreementVersion);
                            editor.putString("cc_privacy_version", privacyVersion);
                            editor.apply();
                        }


                    } catch (Exception e1) {

                        // Exceptions are printed and dropped, so a failed upload shows only in the
                        // log.
                        e1.printStackTrace();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }.start();
    }

}
