/*
 * Reads the running Java major version once, at class load, and exposes it along with a check for
 * version 9 or later.
 */
package app.javaversion;

public class JavaVersion {

    private static final int MAJOR_VERSION = parseMajorVersion();

    // Handles both legacy "1.x" and modern "x" version strings.
    private static int parseMajorVersion() {
        String version = System.getProperty("java.version");
        String[] parts = version.split("[._]");
        // For example, parts starting 1, 8 yield 8, while parts starting 17 yield 17; a
        // non-numeric first part makes parseInt throw during class initialisation.
        int major = Integer.parseInt(parts[0]);
        if (major == 1 && parts.length > 1) {
            return Integer.parseInt(parts[1]);
        }
        return major;
    }

    public static int getMajorJavaVersion() {
        return MAJOR_VERSION;
    }

    public static boolean isJava9OrLater() {
        return MAJOR_VERSION >= 9;
    }
}
