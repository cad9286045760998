/*
 * Reads /system/build.prop into a Properties table once per newInstance call and answers lookups
 * from it, with a caller-given default for missing keys.
 */
package app.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The system's build properties (/system/build.prop). */
public class BuildProperties {
    private final Properties properties = new Properties();

    private BuildProperties() throws IOException {
        InputStream in = new FileInputStream(new File("/system/build.prop"));
        // The stream is closed in finally even when load fails, and that IOException then leaves
        // newInstance.
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    public static BuildProperties newInstance() throws IOException {
        return new BuildProperties();
    }

    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }
}
