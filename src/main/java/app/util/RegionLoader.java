/*
 * Maps numeric region codes to province and city names from a bundled locations JSON array. A
 * separate asset is chosen for the zh-tw, zh-hk and zh-sg locales. The singleton's constructor
 * reads and parses the asset once into the static provinces array. parseCode finds the province
 * code by rounding down to hundreds and then searches that province's cities. Any read or parse
 * failure leaves provinces null, and parseCode then returns null.
 */
package app.util;

import android.content.Context;

import com.pelrofen.tianshu.connection.City;
import com.pelrofen.tianshu.connection.Province;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;

public class RegionLoader {

    private static Province[] provinces;

    private static RegionLoader instance;

    private RegionLoader(Context context) {
        super();
        provinces = loadProvinces(context);
    }

    /**
     * Chooses the asset by the normalized locale from getLang, reads it whole and parses it as an
     * array. Any exception is printed and null is returned.
     */
    private JSONArray readLocationsJson(Context context) {
        InputStream stream = null;
        ByteArrayOutputStream out = null;
        try {
            String fileName = "locations.json";
            String lang = getLang();
            if ("zh-tw".equalsIgnoreCase(lang)
                    || "zh-hk".equalsIgnoreCase(lang)
                    || "zh-sg".equalsIgnoreCase(lang)) {
                fileName = "locations-cht.json";// locations-cht.json
            }
            stream = context.getAssets().open(fileName);
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = stream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            String msg = out.toString();
            return new JSONArray(msg);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Integer division truncates toward zero: 1101 becomes 1100, 99 becomes 0 and -150 becomes
     * -100.
     */
    private int roundToHundred(int i) {
        return i / 100 * 100;
    }

    /**
     * A null array from readLocationsJson throws when its length is read; that is caught here, so
     * provinces ends up null.
     */
    private Province[] loadProvinces(Context context) {
        try {
            JSONArray array = readLocationsJson(context);
            Province[] vals = new Province[array.length()];
            for (int i = 0; i < array.length(); i++) {// json分解
                vals[i] = new Province(array.getJSONObject(i));
            }
            return vals;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static RegionLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (RegionLoader.class) {
                if (instance == null) {
                    instance = new RegionLoader(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Keeps at most the first five characters of the default locale string, then lowercases it and
     * swaps '_' for '-': "zh_TW" gives "zh-tw" and "en_US" gives "en-us".
     */
    public String getLang() {
        String lang = Locale.getDefault().toString();
        if (lang.length() > 5) {
            lang = lang.substring(0, 5);
        }
        return lang.toLowerCase().replace('_', '-');
    }

    public Province[] getProvince() {
        return provinces;
    }

    /**
     * Example: 1101 rounds to province 1100; if that province exists, its cities are searched for
     * 1101. The result is {province, city}, or {province, ""} when no city matches, as when the
     * code is the province code itself. Codes that round to zero or below return null.
     */
    public String[] parseCode(int code) {
        if (provinces == null) {
            return null;
        }
        String provinceString = null;
        String cityString = null;

        int provinceCode = roundToHundred(code);
        City[] cities = null;
        if (provinceCode > 0) {
            for (Province province : provinces) {
                if (province.code == provinceCode) {
                    cities = province.cities;
                    provinceString = province.toString();
                    break;
                }

            }
            if (cities != null) {
                for (City city : cities) {
                    if (city.code == code) {
                        cityString = city.toString();
                        break;
                    }

                }
            }
        }
        if (provinceString != null) {
            return new String[]{provinceString, cityString == null ? "" : cityString};
        } else {
            return null;
        }
    }
}
