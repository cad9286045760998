/*
 * Creates Loggers and copies settings from a Properties object into Logger's static fields, which
 * Logger.write reads on every line.
 */
package com.pelrofen.log4a;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Hands out Loggers and takes their settings: log4a.level (debug, info or error),
 * log4a.appender.file.dir (a folder for log.txt) and log4a.appender.file.maxsize ("10M", "512K" or bytes).
 */
public class Log4A {

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public static void init(Properties p) {
        String lvl = p.getProperty("log4a.level", "debug");
        // An unknown or missing level name falls back to DEBUG.
        Logger.level = "error".equalsIgnoreCase(lvl) ? Logger.ERROR : "info".equalsIgnoreCase(lvl) ? Logger.INFO : Logger.DEBUG;
        String size = p.getProperty("log4a.appender.file.maxsize");
        if (size != null) {
            size = size.trim().toUpperCase();
            // "10M" gives 10 × 1048576 = 10485760 bytes, "512K" gives 524288, and "2048" is taken
            // as bytes. Other text, such as "10MB", makes parseLong throw.
            long unit = size.endsWith("M") ? 1024 * 1024 : size.endsWith("K") ? 1024 : 1;
            Logger.maxSize = Long.parseLong(unit == 1 ? size : size.substring(0, size.length() - 1)) * unit;
        }
        String dir = p.getProperty("log4a.appender.file.dir");
        // Any open log file is closed first, so the next write opens the new one. Without a dir
        // setting, file logging stays off.
        close();
        if (dir != null) {
            File folder = new File(dir);
            folder.mkdirs();
            // The assignment is made under Logger's class lock, which write holds while it uses
            // file and out.
            synchronized (Logger.class) {
                Logger.file = new File(folder, "log.txt");
            }
        }
    }

    public static void close() {
        synchronized (Logger.class) {
            if (Logger.out != null) {
                try {
                    Logger.out.close();
                } catch (IOException e) {
                    // the file is dropped either way
                }
            }
            Logger.out = null;
            Logger.file = null;
        }
    }
}
