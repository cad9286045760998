package com.pelrofen.camcard.cardholder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * Uncaught-exception hook. It logs device details, app version, user id and the stack trace,
 * offers them in a mailto intent, then passes the exception to the previous default handler.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler
{
	Logger logger = Log4A.getLogger("CustomExceptionHandler");
    private String email;
    private String subject;
    private Context context;

    // the default exception handler, captured on first construction;
    // exceptions are forwarded to it after the report is sent
    static Thread.UncaughtExceptionHandler defaultUEH;

    /**
     * class constructor. Remembers the current default handler
     * so exceptions are still handled normally after the report.
     * 
     * @param email address the crash report is sent to
     * @param subject subject of the crash report
     * @param context context used to build and send the report
     */
    public CustomExceptionHandler(String email, String subject, Context context)
    {
        this.email = email;
        this.subject = subject;
        this.context = context;
        // Keeping only the first captured handler means a later instance never stores this class
        // as the handler it forwards to.
        if( defaultUEH == null) {
            defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
    	int sdk = Build.VERSION.SDK_INT;
    	String	versionName = context.getString(R.string.app_version);
		// Requires the application context to be a BcrApplication;
		// the user id is reported as null when no account is current.
		BcrApplication.AccountState account = ((BcrApplication)context.getApplicationContext()).getCurrentAccount();
		String userid = account != null ? account.getUid() : null;
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);

        printWriter.write("SDK code: " + Build.VERSION.SDK_INT
        					+ "\nAndroid Version: " + Build.VERSION.RELEASE
        					+ "\nDevice: " + Build.DEVICE
        					+ "\nModel: " + Build.MODEL
        					+ "\nBuild Id : " + Build.DISPLAY
        					+ "\nLocal : " + Locale.getDefault()
        					+ "\nApp : " + context.getPackageName()
			        		+ "\nApp Version: " + versionName
			        		+ "\nUserId: " + userid + "\n" );
        e.printStackTrace(printWriter);
        printWriter.close();   
        String stacktrace = result.toString();
        logger.error(stacktrace);
        
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:" + email));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, stacktrace);
        // Needed because the context may not be an Activity.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Clearing the buffer leaves stacktrace intact, since it is a separate String.
        result.getBuffer().setLength(0);
        // Failures such as no app handling mailto are ignored so the previous handler still runs.
        try {
        	context.startActivity(sendIntent);
        } catch (Exception ex) {
        }

        // call original handler        
        if (defaultUEH != null) {
        	defaultUEH.uncaughtException(t, e);
        }
    }
}
