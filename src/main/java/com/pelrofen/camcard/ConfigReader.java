/*
 * Loads key/value pairs from a stream into a Properties object, then answers config queries by
 * trimming a named property and comparing it with fixed strings. init must be called before the
 * getters, or they read an empty set.
 */
package com.pelrofen.camcard;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Here to support key/values of config file.
 *
 */
public class ConfigReader {
    Properties properties = new Properties();

    /**
     * A missing key defaults to "", so it falls to 0, like any value other than "sandbox" (1) or
     * "prerelease" (2).
     */
    public int getApiType() {
        String value = properties.getProperty("api", "").trim();
        if (value != null) {
            if ("sandbox".equals(value))
                return 1;
            else if ("prerelease".equals(value))
                return 2;
        }
        return 0;
    }

    /**
     * Returns false and prints the stack trace when reading the stream throws IOException.
     */
    public boolean init(InputStream file) {
        try {
            properties.load(file);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Deprecated
    public boolean isSandBox() {
        String value = properties.getProperty("api", "").trim();
        if (value != null && "sandbox".equals(value))
            return true;
        return false;
    }

    /**
     * Only the exact trimmed text "true" counts, so "TRUE" or "yes" give false.
     */
    public boolean isCloudAvailable() {
        String value = properties.getProperty("cloud", "").trim();
        if (value != null && "true".equals(value))
            return true;
        return false;
    }

    public String getVenderID() {
        String value = properties.getProperty("vender").trim();
        return value;
    }

    public boolean hasNewFeatureInThisFeature() {
        String value = properties.getProperty("has_new_feature_in_this_version", "").trim();
        if (value != null && "true".equals(value))
            return true;
        return false;
    }

    public boolean needCheckSoRecognizeFeature() {
        String value = properties.getProperty("need_check_so_recognize", "").trim();
        if (value != null && "true".equals(value)) {
            return true;
        }
        return false;
    }

}
