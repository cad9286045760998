/*
 * Maps an integer language choice kept in the default shared preferences to a Locale and applies
 * it. updateLocaleLanguageSetting updates the given context's resources in place, while
 * attachBaseContext builds a new configuration context. Every method goes through getSetLocale,
 * where the default value and any unknown value fall back to the first system locale.
 */
package com.pelrofen.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.Locale;

public class MultiLanguageUtil {

    /**
     * 语种设置的字段
     */
    public static final String KEY_MULTI_LANGUAGE_SETTING = "KEY_MULTI_LANGUAGE_SETTING";

    /**
     * 值
     */
    public static final int LOCALE_LANGUAGE_DEFAULT = 0; // 默认设置
    public static final int LOCALE_LANGUAGE_SIMPLE_CHINESE = 1; // 简体中文
    public static final int LOCALE_LANGUAGE_TRADITIONAL_CHINESE = 2; // 繁体中文
    public static final int LOCALE_LANGUAGE_ENGLISH = 3; // 英文


    public static Locale getSysLocale() {
        // Reads the system-wide resources, so any locale set on the app's own configuration is
        // ignored; getLocales needs API level 24.
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /**
     * True when the chosen locale equals the system one, which always holds for the default
     * setting.
     */
    public static boolean isSetValue(Context context) {
        Locale systemLocale = getSysLocale();
        if (systemLocale != null)
            return systemLocale.equals(getSetLocale(context));
        return false;
    }

    /**
     * 获取设置的语种
     *
     * @param context 上下文
     * @return {@link Locale}
     */
    public static Locale getSetLocale(Context context) {
        int value = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_MULTI_LANGUAGE_SETTING, LOCALE_LANGUAGE_DEFAULT);
        switch (value) {
            case LOCALE_LANGUAGE_DEFAULT:
                return getSysLocale();
            case LOCALE_LANGUAGE_SIMPLE_CHINESE:
                return Locale.SIMPLIFIED_CHINESE;
            case LOCALE_LANGUAGE_TRADITIONAL_CHINESE:
                return Locale.TRADITIONAL_CHINESE;
            case LOCALE_LANGUAGE_ENGLISH:
                return Locale.ENGLISH;
            default:
                return getSysLocale();
        }
    }

    public static void updateLocaleLanguageSetting(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(getSetLocale(context));
        // Changes the existing Resources, so strings loaded through this context afterwards use
        // the chosen locale.
        resources.updateConfiguration(configuration, metrics);
    }

    public static Context attachBaseContext(Context context) {
        return updateResources(context);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context) {

        Resources resources = context.getResources();
        Locale locale = getSetLocale(context);

        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));

        // Returns a new context; the locale applies only to resources loaded through the returned
        // context, so the caller has to use it as the base context.
        return context.createConfigurationContext(configuration);
    }

    /**
     * 获取lang
     */
    public static String getLangForApp(Context context) {
        // Locale.SIMPLIFIED_CHINESE gives zh_CN, returned as zh-cn; longer forms such as one with
        // a script suffix are cut to their first five characters before lowercasing.
        String lang = getSetLocale(context).toString();
        if (lang.length() > 5) {
            lang = lang.substring(0, 5);
        }

        return lang.toLowerCase().replace('_', '-');
    }
}
