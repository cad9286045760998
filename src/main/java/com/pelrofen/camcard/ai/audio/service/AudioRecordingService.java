/*
 * Keeps the app process running while audio is recorded. A start command holds a partial wake lock
 * and shows a foreground notification. onDestroy and onTaskRemoved both stop recording through
 * AudioRecorderManager and release the lock. onCreate prepares the lock and the channel before any
 * start command uses them. Static helpers build the intents to start and stop the service, and
 * clients in the same process can bind to get the instance through RecordingBinder.
 */
package com.pelrofen.camcard.ai.audio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.pelrofen.camcard.enterprise.R;

import aiaudio.AudioRecorderManager;

/**
 * 前台服务，负责维持应用在录音时的进程存活。
 */
public class AudioRecordingService extends Service {
    private static final String TAG = "AudioRecordingService";
    private static final String CHANNEL_ID = "audio_recording_service_channel";

    /**
     * Differs from AudioDownloadService's 1001, so the recording and download notifications do not
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 1002;

    private final IBinder binder = new RecordingBinder();
    private PowerManager.WakeLock wakeLock;

    public class RecordingBinder extends Binder {
        /**
         * Binder is local, so this gives the running instance directly to callers in the same
         * process.
         */
        public AudioRecordingService getService() {
            return AudioRecordingService.this;
        }
    }

    /**
     * 启动录音前台服务
     */
    public static void startService(Context context) {
        Intent serviceIntent = new Intent(context, AudioRecordingService.class);
        // May throw when the system refuses a foreground service start. The ResultReceiver
        // overload catches that.
        context.startForegroundService(serviceIntent);
        Log.d(TAG, "AudioRecordingService start requested");
    }

    /**
     * 停止录音前台服务
     */
    public static void stopService(Context context) {
        Intent serviceIntent = new Intent(context, AudioRecordingService.class);
        // Leads to onDestroy, which stops recording and releases the wake lock.
        context.stopService(serviceIntent);
        Log.d(TAG, "AudioRecordingService stop requested");
    }

    /**
     * 初始化 WakeLock，防止在后台时 CPU 进入休眠
     */
    private void initWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // A partial lock keeps the CPU running while the screen may turn off. It is created
            // here but not acquired until a start command arrives.
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "AudioRecordingService::WakeLock"
            );
            // 不使用引用计数
            wakeLock.setReferenceCounted(false);
            Log.d(TAG, "WakeLock initialized");
        }
    }

    /**
     * 获取 WakeLock
     */
    private void acquireWakeLock() {
        // The isHeld check makes repeated start commands a no-op for the lock.
        if (wakeLock != null && !wakeLock.isHeld()) {
            // No timeout is given, so the lock stays held until releaseWakeLock runs in onDestroy
            // or onTaskRemoved.
            wakeLock.acquire();
            Log.d(TAG, "WakeLock acquired");
        }
    }

    /**
     * 释放 WakeLock
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "WakeLock released");
        }
    }

    /**
     * 创建通知渠道
     */
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Record Service",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("");
        // A null sound and no vibration keep the channel silent.
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(channel);
            Log.d(TAG, "Notification channel created");
        }
    }

    /**
     * 启动前台通知，保持进程活跃
     */
    private void startForegroundNotification() {
        // A failed foreground start is only logged. The service keeps running with the wake lock
        // held but no notification.
        try {
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_ai_audio_live)
                .setContentTitle("Recording")
                .setPriority(NotificationCompat.PRIORITY_LOW)  // 降低优先级
                .setOngoing(true)
                .setAutoCancel(false)
                .build();

            startForeground(NOTIFICATION_ID, notification);
            Log.d(TAG, "Foreground service started with notification");
        } catch (Exception e) {
            Log.e(TAG, "Error showing notification", e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "AudioRecordingService created");
        initWakeLock();
        createChannel();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "AudioRecordingService destroyed");
        // Recording is stopped even when the service is destroyed without a preceding stop from
        // the recorder.
        AudioRecorderManager.getInstance().stopRecording();
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "AudioRecordingService started");
        // Acquired before the notification, so the CPU stays awake even if startForeground fails.
        acquireWakeLock();
        startForegroundNotification();
        // After a kill, the system recreates the service and calls this again with a null intent.
        // The intent is not read, so the lock and the notification come back, while the recording
        // itself was already stopped in onDestroy.
        return START_STICKY; // 系统重启 Service 时继续执行
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 用户滑动关闭应用时的回调
        // 这里选择停止录音
        AudioRecorderManager.getInstance().stopRecording();
        releaseWakeLock();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Starts the service as startService(Context) does and then sends 1 to the receiver. Returns
     * false, sending nothing, when the system refuses the start (for example a foreground service
     * started from the background).
     */
    public static boolean startService(Context context, android.os.ResultReceiver receiver) {
        try {
            startService(context);
        } catch (RuntimeException e) {
            Log.e(TAG, "AudioRecordingService start refused", e);
            return false;
        }
        // Result code 1 with no data signals an accepted start. The receiver must not be null, or
        // this throws after the service was already started.
        receiver.send(1, null);
        return true;
    }
}
