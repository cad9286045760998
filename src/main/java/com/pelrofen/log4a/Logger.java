/*
 * Sends each message to android.util.Log and, once a file is set, appends it with a timestamp to
 * that file. Both the static and the instance forms go through the one static write. Level, file,
 * size cap and writer are static fields that Log4A sets, and file and writer are touched only
 * under the Logger class lock, so a reconfigure cannot close the writer in the middle of a line.
 */
package com.pelrofen.log4a;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger, in both of its forms: static LOGD/LOGI/LOGE(tag, msg) and an instance got from
 * Log4A.getLogger(tag) with debug/info/error. Each line goes to android.util.Log and, once Log4A.init
 * has named a folder, to the file "log.txt" there (restarted when it passes the size cap).
 */
public class Logger {
    static final int DEBUG = 1, INFO = 2, ERROR = 3;

    static int level = DEBUG;
    static File file;
    /**
     * Long.MAX_VALUE leaves the file uncapped until Log4A sets a size.
     */
    static long maxSize = Long.MAX_VALUE;
    /**
     * Opened lazily by write, and closed by Log4A.close or when the file passes the cap.
     */
    static Writer out;

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public static void LOGD(String tag, String msg) {
        write(DEBUG, tag, msg, null);
    }

    public static void LOGD(String tag, Throwable tr) {
        write(DEBUG, tag, String.valueOf(tr), tr);
    }

    public static void LOGI(String tag, String msg) {
        write(INFO, tag, msg, null);
    }

    public static void LOGE(String tag, String msg) {
        write(ERROR, tag, msg, null);
    }

    public static void LOGE(String tag, String msg, Throwable tr) {
        write(ERROR, tag, msg, tr);
    }

    public static void LOGE(String tag, Throwable tr) {
        write(ERROR, tag, String.valueOf(tr), tr);
    }

    public void debug(String msg) {
        write(DEBUG, tag, msg, null);
    }

    public void debug(String msg, Throwable tr) {
        write(DEBUG, tag, msg, tr);
    }

    public void debug(String subTag, String msg) {
        write(DEBUG, tag, subTag + ": " + msg, null);
    }

    public void debug(String subTag, String msg, Throwable tr) {
        write(DEBUG, tag, subTag + ": " + msg, tr);
    }

    public void info(String msg) {
        write(INFO, tag, msg, null);
    }

    public void info(String msg, Throwable tr) {
        write(INFO, tag, msg, tr);
    }

    public void info(String subTag, String msg) {
        write(INFO, tag, subTag + ": " + msg, null);
    }

    public void info(String subTag, String msg, Throwable tr) {
        write(INFO, tag, subTag + ": " + msg, tr);
    }

    public void error(String msg) {
        write(ERROR, tag, msg, null);
    }

    public void error(String msg, Throwable tr) {
        write(ERROR, tag, msg, tr);
    }

    public void error(String subTag, String msg) {
        write(ERROR, tag, subTag + ": " + msg, null);
    }

    public void error(String subTag, String msg, Throwable tr) {
        write(ERROR, tag, subTag + ": " + msg, tr);
    }

    static void write(int lvl, String tag, String msg, Throwable tr) {
        // With level INFO, a DEBUG call returns here and reaches neither logcat nor the file.
        if (lvl < level) {
            return;
        }
        if (lvl == DEBUG) {
            Log.d(tag, msg, tr);
        } else if (lvl == INFO) {
            Log.i(tag, msg, tr);
        } else {
            Log.e(tag, msg, tr);
        }
        synchronized (Logger.class) {
            if (file == null) {
                return;
            }
            try {
                // The size is checked before each line, so the file can pass the cap by the line
                // that crosses it. The next write then reopens it.
                if (out == null || file.length() > maxSize) {
                    if (out != null) {
                        out.close();
                    }
                    // Appends while the file is within the cap and truncates it once over, so an
                    // oversized log.txt starts again from empty.
                    out = new FileWriter(file, file.length() <= maxSize);
                }
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                // A line reads like "<time> I/Net: connected", followed by the stack trace when
                // one is given.
                out.write(time + " " + "?DIE".charAt(lvl) + "/" + tag + ": " + msg + "\n");
                if (tr != null) {
                    out.write(Log.getStackTraceString(tr) + "\n");
                }
                // Flushed after each line, so the line is in the file when write returns.
                out.flush();
            } catch (IOException e) {
                // File errors go only to logcat; the caller never sees them.
                Log.e("Logger", "log file", e);
            }
        }
    }
}
