/*
 * Decides whether to show the GDPR country confirmation and records the outcome.
 * tryShowEUAuthWindow shows it only when the shown flag in default SharedPreferences is unset, the
 * local ISO code is in euCountryCodes and TianShuAPI.isNeedShowGDPR() returns true.
 * showEUAuthWindow opens GDPRConfirmFragmentDialog. A confirmed non-EU country is uploaded on the
 * network executor and the dialog closes. An EU country opens a web page whose agree and refuse
 * handlers receive the ISO code and the dialog. uploadUserSelectedCountry reports the result and,
 * for action type 1, stores the shown flag.
 */
package com.pelrofen.camcard.enterprise.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.entity.CountryCode;
import com.pelrofen.tianshu.TianShuAPI;
import android.text.TextUtils;
import com.pelrofen.webview.WebViewActivity;

import executor.AppExecutors;
import gdpr.GdprConsentDialogHelper;

public class GdprManager {
    public static final String GDPRConfirmFragmentDialogTAG = "GDPRConfirmFragmentDialogTAG";
    public static final String KEY_EU_AUTH_WINDOW_SHOWN = "KEY_EU_AUTH_WINDOW_SHOWN";
    public static final String EU_PRIVACY_POLICY_URL = "https://policy.example/eu-privacy";

    /**
     * Created by the first get() and reused after that.
     */
    private static GdprManager instance;
    /**
     * Twenty-eight two-letter ISO codes, matched by exact, case-sensitive equals in isEuCountry.
     */
    String[] euCountryCodes = {"AT", "BE", "BG", "CY", "CZ", "DE",
            "DK", "EE", "ES", "FI", "FR", "GB",
            "GR", "HR", "HU", "IE", "IT", "LT",
            "LU", "LV", "MT", "NL", "PL", "PT",
            "RO", "SE", "SI", "SK"};

    private GdprManager() {

    }

    public static GdprManager get() {
        if (instance == null) {
            instance = new GdprManager();
        }
        return instance;
    }

    /**
     * 获取欧盟国家授权提示状态
     * @return true 已显示
     */
    public boolean getEUShowFromSP(Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // False until saveEuAuthShown runs, and again after removeEUShowFromSP.
        return settings.getBoolean(KEY_EU_AUTH_WINDOW_SHOWN, false);
    }

    public boolean isUserInEUArea(@Nullable Context context) {
        //国家代码
        String localISOCode = gdpr.CountryCodeManager.get().getLocalISOCode(context);
        return isEuCountry(localISOCode);
    }

    private boolean isEuCountry(String counryCode) {
        for (String code : euCountryCodes) {
            // equals is called on the argument, so the caller must pass a non-null code.
            if (counryCode.equals(code)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 弹出国家确认框，欧盟国家再打开隐私政策页让用户同意或拒绝
     *
     * @param activity 当前activity
     */
    public void showEUAuthWindow(final FragmentActivity activity) {
        final GDPRConfirmFragmentDialog dialog = new GDPRConfirmFragmentDialog();
        dialog.setOnCountrySelect(new GDPRConfirmFragmentDialog.CountrySelectListener() {
            @Override
            public void onItemSelected(CountryCode code) {
                // Fills a missing ISO code by country name before the EU check, as the dialog
                // does.
                if (TextUtils.isEmpty(code.getCcIso())) {
                    code.setCcIso(gdpr.CountryCodeManager.get().getCountryISOCodeByName(code.getCountry()));
                }

                // 点了后，判断国家在不在欧盟国家列表中，如果在欧盟国家列表中，弹出同意 不同意 提示
                if (!isEuCountry(code.getCcIso())) {
                    // The upload runs off the main thread; action type 1 also saves the shown
                    // flag, so tryShowEUAuthWindow won't offer the window again.
                    AppExecutors.get().networkIO().execute(new Runnable() {
                        @Override
                        public void run() {
                            get().uploadUserSelectedCountry(activity, code.getCcIso(), 1);                }
                    });
                    dialog.dismiss();
                } else {
                    // For an EU country the dialog stays open here; both handlers get it along
                    // with the ISO code.
                    WebViewActivity.startActivity(activity,
                            EU_PRIVACY_POLICY_URL,
                            R.string.button_agree,
                            new GdprConsentDialogHelper(true, code.getCcIso(), dialog),
                            R.string.button_refuse,
                            new GdprConsentDialogHelper(false, code.getCcIso(), dialog));
                }
            }
        });

        // Shows only on a live activity; otherwise nothing appears and the flag stays unset.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show(activity.getSupportFragmentManager(), GDPRConfirmFragmentDialogTAG);
        }
    }

    /**
     * 保存标记
     *
     * @param context
     */
    private void saveEuAuthShown(Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously; its success result is not checked.
        settings.edit().putBoolean(KEY_EU_AUTH_WINDOW_SHOWN, true).commit();
    }

    /**
     * 移除保存的标记
     * @param context
     */
    public void removeEUShowFromSP(Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().remove(KEY_EU_AUTH_WINDOW_SHOWN).commit();
    }

    public void tryShowEUAuthWindow(FragmentActivity activity) {
        if (shouldShowEuAuth(activity)) {
            showEUAuthWindow(activity);
        }
    }

    private boolean shouldShowEuAuth(FragmentActivity activity) {
        boolean shown = getEUShowFromSP(activity);
        boolean inUserEuArea = isUserInEUArea(activity);
        boolean euShow = false;
        // TianShuAPI is asked only when the flag is unset and the local code is in the EU list;
        // otherwise the result is false.
        if (!shown && inUserEuArea) {
            euShow = TianShuAPI.isNeedShowGDPR();
        }
        return euShow;
    }

    public void uploadUserSelectedCountry(Context context, String ccIso, int actionType) {
        TianShuAPI.uploadUserEUVerifiedResult(isEuCountry(ccIso), actionType, ccIso, null);
        // Other action types report the result without saving the shown flag.
        if (actionType == 1) {
            saveEuAuthShown(context);
        }
    }
}
