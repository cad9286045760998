/*
 * Parses country entries from two comma-separated string resources and tags each one with an ISO
 * code. It finds that code by matching the name against the display names of the available
 * locales. The shared instance holds the parsed list and the locale array behind weak references,
 * so either is rebuilt after garbage collection. The local code comes from the SIM country and
 * falls back to the default locale.
 */
package gdpr;

import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.entity.CountryCode;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryCodeManager {

    private static CountryCodeManager _manager;
    private WeakReference countryCodesRef;
    private WeakReference localesRef;

    private CountryCodeManager() {

    }

    /**
     * Lazily creates the shared instance on the first call.
     */
    public static CountryCodeManager get() {
        if (_manager == null) {
            _manager = new CountryCodeManager();
        }

        return _manager;
    }

    /**
     * 获取国家代码类
     */
    public CountryCode getCountryCodeByName(Context context, String name){
        // A null or empty name returns null before the list is loaded.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (CountryCode countryCode : getCountryCodes(context)) {
            if (name.equals(countryCode.getCountry())) {
                return countryCode;
            }

        }
        return null;
    }

    /**
     * 获取国家代码集合
     */
    public List<CountryCode> getCountryCodes(Context context) {
        // Reuses the earlier list while the weak reference still holds it; otherwise the resources
        // are parsed again.
        if(countryCodesRef != null && countryCodesRef.get() != null) {
            return (List<CountryCode>) countryCodesRef.get();
        }

        List<CountryCode> countrycodes = new ArrayList<CountryCode>();
        String countryNameStr = context.getString(R.string.c_country_name);
        String countryCodeStr = context.getString(R.string.c_country_code);
        String[] countryNames = countryNameStr.split(",");
        String[] countryCodes = countryCodeStr.split(",");
        // Names drive the loop, so with fewer codes the trailing entries get no code, and extra
        // codes are dropped. For names "A,B,C" and codes "1,2", C has no code.
        for (int i = 0; i < countryNames.length; i++) {
            CountryCode countrycode = new CountryCode();
            if (countryCodes.length > i) {
                countrycode.setCode(countryCodes[i]);
            }
            countrycode.setCountry(countryNames[i]);
            countrycode.setCcIso(getCountryISOCodeByName(countrycode.getCountry()));
            countrycodes.add(countrycode);
        }
        countryCodesRef = new WeakReference(countrycodes);
        return countrycodes;
    }

    /**
     * 获取国家的 ISO 代码
     * @param name 国家名称
     */
    public String getCountryISOCodeByName(String name) {
        Locale[] locales;
        if(localesRef != null && localesRef.get() != null) {
            locales = (Locale[]) localesRef.get();
        } else {
            locales = Locale.getAvailableLocales();
            localesRef = new WeakReference(locales);
        }

        for (Locale locale : locales) {
            // getDisplayCountry uses the default locale's language, so a match needs resource
            // names in that same language.
            if (locale != null && locale.getDisplayCountry() != null && locale.getDisplayCountry().equals(name)) {
                return locale.getCountry();
            }
        }
        // "UNKNOW" marks an unmatched name instead of null.
        return "UNKNOW";
    }

    /**
     * 获取本地的ISO的代码
     *
     * @param context 上下文
     * @return ISO的代码
     */
    public String getLocalISOCode(@Nullable Context context) {
        String country = null;
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            country = tm.getSimCountryIso();
        }

        // A null context or an empty SIM result falls back to the default locale's country.
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }

        // Upper-cases the code, so "de" becomes "DE".
        if (country != null) {
            country = country.toUpperCase();
        } else {
            country = "UNKNOW";
        }

        return country;
    }

}
