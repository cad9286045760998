/*
 * A foreground service that downloads one audio file per start command. startDownloadService packs
 * the URL, the save path and the audio id into an intent. onStartCommand reads them into fields,
 * enters the foreground with a "downloading" notification, and hands the transfer to
 * DownloadManager2 with a new AudioDownloadCallback. That callback rewrites the same notification
 * and stops the service by start id. onCreate must register the channel before any notification is
 * built, and onDestroy removes the notification.
 */
package com.pelrofen.camcard.ai.audio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.pelrofen.camcard.enterprise.R;

import java.io.File;

import aiaudio.DownloadManager2;

/**
 * 音频文件下载的前台Service
 */
public class AudioDownloadService extends Service {
    private static final String NOTIFICATION_CHANNEL_ID = "audio_download_channel";
    /**
     * The same id is used by startForeground, updateNotification and onDestroy, so each status
     * update replaces the foreground notification rather than adding another one.
     */
    public static final int NOTIFICATION_ID = 1001;

    private String downloadUrl;
    private File savedFile;
    /**
     * Delayed stopSelf calls posted by the callback run on the main thread through this handler.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Each AudioDownloadCallback keeps the value it was made with, to tag its events and to pick
     * the copy target. It is overwritten on every start command.
     */
    String audioId;
    /**
     * Kept by each AudioDownloadCallback like audioId, so its stop ends the service only when no
     * later start command came in.
     */
    int startId;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 取消通知
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            // Removes the last status text, such as "complete" or a failure message, once the
            // service ends.
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing. The startId field is then left unchanged.
        if (intent != null) {
            downloadUrl = intent.getStringExtra("download_url");
            String savedFilePath = intent.getStringExtra("saved_file_path");
            audioId = intent.getStringExtra("audio_id");
            // Updated before the extras are checked, so even a start command that launches no
            // download makes earlier callbacks' stopSelf(startId) calls no longer end the service.
            this.startId = startId;
            // When the path extra is missing, savedFile keeps the file from an earlier start
            // command.
            if (savedFilePath != null) {
                savedFile = new File(savedFilePath);
            }
            
            // Foreground mode and the download start only when both a URL and a target file are
            // known.
            if (downloadUrl != null && savedFile != null) {
                // 启动前台通知
                startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.ccb_144_ai_audio_downloading)));
                // 开始下载
                startDownload();
            }
        }
        // After the process is killed, the service is not recreated to resume a download.
        return START_NOT_STICKY;
    }

    private void startDownload() {
        // A fresh callback per download captures the current audioId and startId, so overlapping
        // downloads report under their own ids.
        DownloadManager2.getInstance().startDownload(downloadUrl, new AudioDownloadCallback(this), savedFile, this);
    }
    
    void updateNotification(String contentText) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            // Posting with the same id replaces the content of the existing notification.
            notificationManager.notify(NOTIFICATION_ID, buildNotification(contentText));
        }
    }
    
    private Notification buildNotification(String contentText) {
        // Tapping the notification opens the app's launcher activity. When the package has none,
        // an empty intent is used.
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (notificationIntent == null) {
            notificationIntent = new Intent();
        }
        // The PendingIntent must declare mutability on newer Android versions. FLAG_IMMUTABLE
        // fixes the wrapped intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, 
            notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getString(R.string.ccb_144_ai_audio_download_title))
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_ai_audio_file)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .build();
    }
    
    private void createNotificationChannel() {
        // IMPORTANCE_LOW posts silently. Creating a channel whose id already exists only updates
        // its name and description.
        NotificationChannel channel = new NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.ccb_144_ai_audio_downloading),
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(getString(R.string.ccb_144_ai_audio_download_title));
        channel.setShowBadge(false);
        
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * 启动下载Service
     */
    public static void startDownloadService(Context context, String downloadUrl, String audioId, File savedFile) {
        Intent intent = new Intent(context, AudioDownloadService.class);
        intent.putExtra("download_url", downloadUrl);
        // savedFile must not be null here. A null URL is allowed but leads to no download in
        // onStartCommand.
        intent.putExtra("saved_file_path", savedFile.getAbsolutePath());
        intent.putExtra("audio_id", audioId);
        // Because the start uses startForegroundService, the service is expected to call
        // startForeground soon after it starts, which onStartCommand does only when a URL and a
        // target file are known.
        context.startForegroundService(intent);
    }
}
