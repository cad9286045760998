/*
 * Reacts to download broadcasts: when the finished download's id matches the one stored under
 * APK_DOWNLOAD_REFERENCE in default shared preferences, onReceive looks up its local file through
 * DownloadManager, passes it to installApk and then clears the stored id.
 */
package com.pelrofen.camcard.enterprise.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.pelrofen.camcard.enterprise.R;

import java.io.File;

public class DownloadBroadcastRecevier extends BroadcastReceiver {

    /**
     * Turns the file URI from DownloadManager into a content URI from this app's FileProvider
     * (authority is the package name plus ".fileprovider.provider") and grants read access on both
     * the inner intent and the chooser so the installer can open it.
     */
    private void installApk(Context context, String uri) {
        if (!TextUtils.isEmpty(uri)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider.provider", new File(Uri.parse(uri).getPath()));
            // the APK goes on the wrapped view intent so the chosen installer receives it
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            Intent chooser = Intent.createChooser(intent, context.getString(R.string.whichApplication));
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A receiver's context is not an activity, so starting one needs
            // FLAG_ACTIVITY_NEW_TASK.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long downloadedApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        SharedPreferences downloadPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        long downloadApkId = downloadPreferences.getLong("APK_DOWNLOAD_REFERENCE", -1);
        // -1 is the default for both the extra and the preference, so it means no download is
        // awaited.
        if (downloadApkId != -1) {
            if (downloadedApkId == downloadApkId) {
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadedApkId);
                Cursor cursor = manager.query(query);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        if (downloadedApkId != -1) {
                            installApk(context, cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                            // commit writes synchronously; once the key is removed the stored id
                            // reads -1, so a repeat broadcast for this download does nothing.
                            downloadPreferences.edit().remove("APK_DOWNLOAD_REFERENCE").commit();
                        }
                    }
                    cursor.close();
                }
            }
        }
    }
}
