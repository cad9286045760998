/*
 * Builds the crash description for the analytics ExceptionParser hook. The throwable's stack trace
 * is first written into a StringWriter. Lines about the device, memory and app version are then
 * collected, with the stack trace appended last. The thread name goes in front of the whole text.
 */
package com.pelrofen.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.analytics.tracking.android.ExceptionParser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class GAExceptionParser implements ExceptionParser{

    private Context mContext;

    public GAExceptionParser(Context context) {
        mContext = context;
    }

    @Override
    public String getDescription(String threadName, Throwable throwable) {
        Writer str = new StringWriter();
        PrintWriter pw = new PrintWriter(str);
        throwable.printStackTrace(pw);
        pw.close();
        
        int api = Build.VERSION.SDK_INT;
        // If the package lookup fails, versionCode stays -1 and versionName stays null, which is
        // printed as the text null.
        int versionCode = -1;
        String versionName = null;
        try {
            PackageInfo pm = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            versionName = pm.versionName;
            versionCode = pm.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StringBuilder trackString = new StringBuilder(4096);
        trackString.append("Unfortunately, CamScanner has stopped!\n");
        trackString.append("API Level is " + api + ".\n");
        trackString.append("Android OS Version is " + Build.VERSION.RELEASE + ".\n");
        trackString.append("Device is " + Build.DEVICE + ".\n");
        trackString.append("Model is " + Build.MODEL + ".\n");
        trackString.append("Manufacture is " + Build.MANUFACTURER + " .\n");
        
        Runtime rt = Runtime.getRuntime();
        // Max and total memory are integer-divided to whole megabytes, and free memory to
        // kilobytes; for example, 268435456 bytes gives Max=256M. The three values have no
        // separator between them, only a newline after the last.
        trackString.append("Max="+rt.maxMemory()/1024/1024+"M");
        trackString.append("Total="+rt.totalMemory()/1024/1024+"M");
        trackString.append("Free="+rt.freeMemory()/1024+"K\n");

        trackString.append("Version code is " + versionCode + ".\n");
        trackString.append("Version name is " + versionName + ".\n ");
        trackString.append(str.toString());
        return "ThreadName:" + threadName + "\n" +
        		"printStackTrace = " + trackString;
    }

}
