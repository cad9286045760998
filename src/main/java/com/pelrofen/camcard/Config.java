/*
 * Loads key/value settings from a properties stream. init must run before the getters, or they see
 * empty properties and return their defaults.
 */
package com.pelrofen.camcard;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {

	Properties prop = new Properties();

	public boolean init(InputStream is) {
		try {
			prop.load(is);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * The api setting "sandbox" gives 1 and "prerelease" gives 2; any other value, or a missing
	 * key, gives 0.
	 */
	public int getApiType() {
        String a = prop.getProperty("api");
        if (a != null) {
            if ("sandbox".equals(a)) {
                return 1;
            }
            if ("prerelease".equals(a)) {
                return 2;
            }
            return 0;
        }
        return 0;
    }

	@Deprecated
	public boolean isSandBox() {
		String a = prop.getProperty("api");
		if (a != null) {
			return "sandbox".equals(a);
		}
		return false;
	}

	public String getVenderID() {
		return prop.getProperty("vender");
	}

	/**
	 * Only the exact lowercase string "true" enables the cloud; "TRUE" or a missing key gives
	 * false.
	 */
	public boolean isCloudAvailable() {
		String tmp = prop.getProperty("cloud");
		if (tmp != null) {
			return "true".equals(tmp);
		}
		return false;
	}
}
