/*
 * Uncaught-exception handler that writes a report of SDK level, Android release, device, model,
 * build, locale, package, app version and user id, then the stack trace, and logs it. In release
 * mode it also sets an auto-upload preference flag and calls ReportLogActivity.checkUploadLog.
 * After that it passes the exception to whichever handler was the default when the first instance
 * was built.
 */
package com.pelrofen.camcard;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.pelrofen.camcard.enterprise.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import com.pelrofen.log4a.Logger;
import com.pelrofen.log4a.Log4A;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    Logger logger = Log4A.getLogger("CustomExceptionHandler");
    private String reportDir;
    private String appTag;

    private Context context;

    /**
     * Static and set only while null, so later instances keep the first captured handler. Once one
     * of these is installed as default, a new instance never records itself and cannot chain back
     * to itself.
     */
    static Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(String appTag, String reportDir, Context context) {
        this.appTag = appTag;
        this.reportDir = reportDir;
        this.context = context;
        if (defaultHandler == null)
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String versionName = context.getString(R.string.versionName);
        BcrApplication application = (BcrApplication) context.getApplicationContext();
        BcrApplication.AccountState account = application.getCurrentAccount();
        // With no current account the report shows "UserId: null".
        String userId = account != null ? account.getUid() : null;
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        printWriter.write("SDK code: " + Build.VERSION.SDK_INT
                + "\nAndroid Version: " + Build.VERSION.RELEASE
                + "\nDevice: " + Build.DEVICE + "\nModel: "
                + Build.MODEL + "\nBuild Id : "
                + Build.DISPLAY + "\nLocal : "
                + Locale.getDefault() + "\nApp : " + context.getPackageName()
                + "\nApp Version: " + versionName + "\nUserId: " + userId + "\n");

        ex.printStackTrace(printWriter);
        printWriter.close();
        final String stacktrace = result.toString();

        logger.error(stacktrace);

        // The flag is written with commit, which saves it synchronously before the exception is
        // handed to the default handler.
        if (((BcrApplication) context.getApplicationContext()).mIsReleased) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                    "key_auto_log_upload_is_need", true).commit();
            ReportLogActivity.checkUploadLog(context);
        }
        result.getBuffer().setLength(0);
        // Delegating keeps the platform's normal crash handling. If no earlier default existed,
        // the method simply returns.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
