/*
 * Turns industry codes into display strings using an industry tree taken from a cached industry
 * list, and separately parses bundled JSON assets into industry-list and industry-name objects.
 * getInstance creates the loader once, and its constructor fills the static industries array from
 * the cache. parseCode then searches that array at the top level and one level of children. The
 * two asset readers are static and do not depend on the singleton: each reads a whole asset into
 * memory, parses it as one JSON object and returns null if reading or parsing fails.
 */
package app.util;

import com.pelrofen.camcard.enterprise.util.CCEUtils;

import android.content.Context;
import android.text.TextUtils;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.tianshu.connection.IndustryList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class IndustryLoader {

    /**
     * Top-level industry entries, each of which may hold children. This is null when no cached
     * list existed when the loader was built, and parseCode then always returns null.
     */
    private static IndustryList.IndustryInfo[] industries;

    private static IndustryLoader instance;

    private IndustryLoader(Context context) {
        super();
        industries = loadIndustries(context);
    }

    /**
     * Returns null when the cache yields no list; otherwise it returns the list's entries cast to
     * the info array.
     */
    private IndustryList.IndustryInfo[] loadIndustries(Context context) {
        IndustryList industryList = CCEUtils.getCacheIndustryList(context);
        CardUtils.debug("ParseRegionCode", "loadIndustry list = " + industryList);
        if (industryList == null) {
            return null;
        }
        return (IndustryList.IndustryInfo[]) industryList.getIndustryList();
    }

    /**
     * Lazy creation with a check before and inside the class lock. The application context is
     * passed on so the loader keeps no short-lived context. The cache is read only when the loader
     * is first created, and later calls return that same loader without reloading.
     */
    public static IndustryLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (IndustryLoader.class) {
                if (instance == null) {
                    instance = new IndustryLoader(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Reads the asset in 1 KB chunks into a byte buffer and turns the bytes into a string with the
     * platform default charset before parsing. IO and JSON errors are printed and give null, and
     * both streams are closed in finally either way.
     */
    public static IndustryList loadIndustryFromLocal(Context context) {
        IndustryList ret = null;
        InputStream stream = null;
        ByteArrayOutputStream out = null;
        try {
            stream = context.getAssets().open("industry.json");
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = stream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            String msg = out.toString();
            JSONObject jsonObField = new JSONObject(msg);
            ret = new IndustryList(jsonObField);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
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
        return ret;
    }

    /**
     * Follows the same read, parse and close sequence as loadIndustryFromLocal on the name asset,
     * building a name object instead; returns null on failure.
     */
    public static IndustryList.IndustryName loadIndustryNameFromLocal(Context context) {
        InputStream stream = null;
        ByteArrayOutputStream out = null;
        IndustryList.IndustryName ret = null;
        try {
            stream = context.getAssets().open("industryname.json");
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = stream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            String msg = out.toString();
            JSONObject jsonObField = new JSONObject(msg);
            ret = new IndustryList.IndustryName(jsonObField);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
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
        return ret;
    }

    /**
     * Two-level lookup. Example: with parents "A1" and "B2" and input "B203", A1 neither equals
     * nor prefixes the input, B2 is a prefix, so only B2's children are searched for "B203". The
     * scan stops at the first parent whose code prefixes the input. The result is null if nothing
     * at either level matches exactly.
     */
    public String parseCode(String industryCode) {
        if (industries == null || industryCode == null) {
            return null;
        }
        IndustryList.IndustryInfo[] children = null;
        for (IndustryList.IndustryInfo parent : industries) {
            // The exact test must come before the prefix test, because an equal code is also a
            // prefix; reversed, a top-level code would descend into its children and never match
            // there.
            if (TextUtils.equals(industryCode, parent.getCode())) {
                return parent.getIndustryString();
            }
            if (industryCode.startsWith(parent.getCode())) {
                children = parent.children;
                break;
            }

        }
        if (children != null) {
            for (IndustryList.IndustryInfo child : children) {
                if (TextUtils.equals(industryCode, child.getCode())) {
                    return child.getIndustryString();
                }

            }
        }
        return null;
    }
}
