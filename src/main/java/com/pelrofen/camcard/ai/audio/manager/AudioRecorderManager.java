/*
 * Singleton that records mono AAC audio into an MPEG-4 file under a foreground service and streams
 * live volume to callbacks. Callers must call init before startRecording. startRecording asks the
 * service to start, and the MediaRecorder and a parallel AudioRecord are built only when the
 * service replies through a main-thread ResultReceiver. The atomic flags starting, recording and
 * paused gate each transition, so stopRecording can cancel a pending start or finish a running
 * one. While recording, a background thread samples volume about every 100 ms, maps it to a height
 * from 28 to 230, and passes it with the elapsed time to the callbacks.
 */
package com.pelrofen.camcard.ai.audio.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.pelrofen.camcard.ai.audio.service.AudioRecordingService;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class AudioRecorderManager {

    /**
     * Volatile, so the unlocked read in getInstance sees a fully constructed instance published by
     * another thread.
     */
    private static volatile AudioRecorderManager sInstance;

    /**
     * Double-checked locking. The unlocked null check skips the lock once the instance exists, and
     * the second check under instanceLock stops two racing first callers from each creating one.
     */
    public static AudioRecorderManager getInstance() {
        if (sInstance == null) {
            instanceLock.lock();
            try {
                if (sInstance == null) {
                    sInstance = new AudioRecorderManager();
                }
            } finally {
                instanceLock.unlock();
            }
        }
        return sInstance;
    }

    /**
     * Static final, so it is set during class initialization and exists before any getInstance
     * call, even though it is declared below that method.
     */
    private static final ReentrantLock instanceLock = new ReentrantLock();

    // ==================== 状态管理 ====================

    private final AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * paused only matters while recording is true, and stopRecording clears both.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);

    /**
     * Set to true by init and never cleared in this class. startRecording refuses to run until it
     * is true.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * True from a successful startRecording request until the service answers. Whichever of
     * startRecordingInternal, handleServiceStartFailure or stopRecording clears it first with
     * compareAndSet owns that start, and the others back off.
     */
    private final AtomicBoolean starting = new AtomicBoolean(false);

    // ==================== 时间管理 ====================

    private long startTime = 0;
    /**
     * pauseTime marks when the current pause began, and pausedDuration sums completed pauses, both
     * in elapsedRealtime milliseconds. The pause in progress is added only on resume.
     */
    private long pauseTime = 0;
    private long pausedDuration = 0;

    // ==================== 资源管理 ====================

    private MediaRecorder mediaRecorder;
    private AudioRecord audioRecord;
    private Context appContext;
    private File outputFile;
    /**
     * Partial wake lock created in init. It is held from the start of recording until stop, a
     * cancelled start or a failed setup.
     */
    private PowerManager.WakeLock wakeLock;

    // ==================== 回调管理 ====================

    private final HashSet<RecordingCallback> callbacks = new HashSet<>();
    /**
     * Set by startMonitoring and joined by stopRecording. The thread exits on its own once
     * recording turns false.
     */
    private Thread monitorThread;

    // ==================== 构造函数 ====================

    private AudioRecorderManager() {
        // 私有构造函数（单例）
    }

    // ==================== 核心录音方法 ====================

    /**
     * 初始化录音管理器
     * @param context 上下文
     * @param outputFile 输出文件
     * @param callback 回调接口
     */
    public synchronized void init(Context context, File outputFile, RecordingCallback callback) {
        // Stops or cancels any active session before the output file and context fields are
        // replaced.
        if (recording.get() || starting.get()) {
            stopRecording();
        }

        // 保存参数
        this.appContext = context.getApplicationContext();
        this.outputFile = outputFile;
        synchronized (callbacks) {
            // The set is a HashSet, so adding the same callback twice keeps one entry. init adds
            // rather than replaces, so callbacks from earlier init calls keep receiving events.
            this.callbacks.add(callback);
        }

        // 清理旧文件
        if (outputFile != null && outputFile.exists()) {
            // A failed delete is only logged, and init carries on.
            if (!outputFile.delete()) {
                Log.w("AudioRecorderManager", "Failed to delete existing file: " + outputFile.getAbsolutePath());
            }
        }

        // 确保输出目录存在
        if (outputFile != null && outputFile.getParentFile() != null) {
            // Creates any missing parent directories. The mkdirs result is not checked.
            outputFile.getParentFile().mkdirs();
        }

        // 初始化WakeLock
        initWakeLock();

        initialized.set(true);
        Log.d("AudioRecorderManager", "AudioRecorderManager initialized with output: " + (outputFile != null ? outputFile.getAbsolutePath() : "null"));
    }



    /**
     * 开始录音
     */
    public synchronized void startRecording() {
        if (!initialized.get()) {
            notifyError("AudioRecorderManager not initialized. Call init() first.");
            return;
        }

        if (recording.get() || starting.get()) {
            Log.w("AudioRecorderManager", "Recording already in progress");
            return;
        }

        // Checked up front, so a missing RECORD_AUDIO grant is reported through onError and no
        // service is started.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            notifyError("Microphone permission is required to start recording.");
            return;
        }

        // Set before the service request, so a second startRecording, or a stopRecording, made
        // during the wait sees a start in progress.
        starting.set(true);
        // The receiver posts to the main looper, so startRecordingInternal and
        // handleServiceStartFailure run on the main thread and take this object's lock there.
        ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // 前台服务启动成功时返回 1
                if (resultCode == 1) {
                    startRecordingInternal();
                } else {
                    handleServiceStartFailure();
                }
            }
        };

        boolean started = AudioRecordingService.startService(appContext, resultReceiver);
        // A false return resets starting here, so later startRecording calls are not blocked by a
        // start that never got going.
        if (!started) {
            starting.set(false);
            notifyError("Unable to start the recording foreground service.");
        }
    }

    private synchronized void startRecordingInternal() {
        // compareAndSet makes this run at most once per request. It turns into a no-op if
        // stopRecording cancelled the start while the service was coming up.
        if (!starting.compareAndSet(true, false)) {
            // 可能已经取消启动
            return;
        }
        if (recording.get()) {
            return;
        }
        try {
            acquireWakeLock();

            // 初始化MediaRecorder
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then output format, then encoder and its
            // parameters, then output path, and finally prepare and start. Here that gives 32 kHz
            // mono AAC at 16 kbps.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioSamplingRate(32000);
            mediaRecorder.setAudioEncodingBitRate(16000);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());

            // 准备和启动MediaRecorder
            mediaRecorder.prepare();
            mediaRecorder.start();

            // 初始化AudioRecord用于音量检测
            int bufferSize = AudioRecord.getMinBufferSize(
                    32000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            );

            // getMinBufferSize returns ERROR_BAD_VALUE or ERROR when this format cannot be
            // captured. Volume detection is then skipped, but file recording continues.
            if (bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize != AudioRecord.ERROR) {
                // A second capture at the same 32 kHz mono 16-bit format feeds only the volume
                // meter. The file itself comes from MediaRecorder.
                audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        32000,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize
                );

                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.startRecording();
                    Log.d("AudioRecorderManager", "AudioRecord initialized for volume detection");
                } else {
                    Log.w("AudioRecorderManager", "AudioRecord failed to initialize");
                    // Left null, so the monitor falls back to MediaRecorder amplitude for volume.
                    audioRecord = null;
                }
            } else {
                Log.w("AudioRecorderManager", "AudioRecord buffer size error");
            }

            // 更新状态
            recording.set(true);
            paused.set(false);
            // Timing is reset only after both recorders have started, so duration counts from when
            // capture actually began.
            startTime = SystemClock.elapsedRealtime();
            pausedDuration = 0;
            pauseTime = 0;

            // 短暂等待
            try {
                // This method runs on the main thread via the ResultReceiver, so the sleep blocks
                // that thread for 100 ms. An interrupt is only logged.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.w("AudioRecorderManager", "Sleep interrupted", e);
            }

            // 启动监控线程
            startMonitoring();
            // Null entries in the set are skipped here and in every other notification loop.
            callbacks.forEach(callback -> {
                if (callback != null) {
                    callback.onStart();
                }
            });

            notifyStateChanged();

            Log.d("AudioRecorderManager", "Recording started");

        } catch (Exception e) {
            // Any setup failure releases whatever recorders were created, drops the wake lock,
            // stops the service and reports the message through onError.
            Log.e("AudioRecorderManager", "Failed to start recording", e);
            releaseRecorders();
            releaseWakeLock();
            AudioRecordingService.stopService(appContext);
            notifyError("Failed to start recording: " + e.getMessage());
        }
    }

    private synchronized void handleServiceStartFailure() {
        // Ignores a failure result if stopRecording already cancelled this start. The wake lock is
        // normally not held yet, because startRecordingInternal is what acquires it.
        if (!starting.compareAndSet(true, false)) {
            return;
        }
        releaseWakeLock();
        notifyError("Unable to start the recording foreground service.");
    }

    /**
     * 暂停录音
     */
    public synchronized void pauseRecording() {
        // No-op unless actively recording and not already paused, so repeated pause calls fire
        // onPause only once.
        if (!recording.get() || paused.get()) {
            return;
        }

        try {
            if (mediaRecorder != null) {
                mediaRecorder.pause();
            }
            if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                // The meter capture is stopped too, and the monitor thread skips reading while
                // paused.
                audioRecord.stop();
            }

            paused.set(true);
            pauseTime = SystemClock.elapsedRealtime();

            callbacks.forEach(callback -> {
                if (callback != null) {
                    callback.onPause();
                }
            });
            notifyStateChanged();

            Log.d("AudioRecorderManager", "Recording paused");

        } catch (Exception e) {
            Log.e("AudioRecorderManager", "Error pausing recording", e);
        }
    }

    /**
     * 继续录音
     */
    public synchronized void resumeRecording() {
        if (!recording.get() || !paused.get()) {
            return;
        }

        try {
            mediaRecorder.resume();
            if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.startRecording();
            }

            // 更新暂停时长
            long now = SystemClock.elapsedRealtime();
            // Example: paused at 10,000 ms and resumed at 13,000 ms adds 3,000. getDuration at
            // 20,000 with startTime 1,000 then reports 16,000.
            pausedDuration += (now - pauseTime);

            paused.set(false);

            Log.d("AudioRecorderManager", "Recording resumed");

            callbacks.forEach(callback -> {
                if (callback != null) {
                    callback.onResume();
                }
            });
            notifyStateChanged();

        } catch (Exception e) {
            // If this fails, paused stays true, so resume can be called again. The caller is told
            // through onError.
            Log.e("AudioRecorderManager", "Error resuming recording", e);
            callbacks.forEach(callback -> {
                if (callback != null) {
                    callback.onError("Failed to resume recording: " + e.getMessage());
                }
            });
        }
    }

    /**
     * 停止录音
     */
    public synchronized void stopRecording() {
        // Cancels a pending start. Clearing starting here makes the service's later answer a no-op
        // in startRecordingInternal or handleServiceStartFailure.
        if (starting.compareAndSet(true, false)) {
            releaseWakeLock();
            AudioRecordingService.stopService(appContext);
            return;
        }

        if (!recording.get()) {
            return;
        }

        Log.d("AudioRecorderManager", "Stopping recording...");

        // 更新状态
        recording.set(false);
        paused.set(false);

        // 等待监控线程结束
        if (monitorThread != null) {
            try {
                monitorThread.join(2000);
            } catch (InterruptedException e) {
                Log.w("AudioRecorderManager", "Recording thread join interrupted", e);
            }
        }

        // 释放资源
        // A paused recorder is stopped too; stop() finalizes the MPEG-4 file in either state.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                Log.d("AudioRecorderManager", "MediaRecorder stopped");
            } catch (RuntimeException e) {
                Log.e("AudioRecorderManager", "Error stopping MediaRecorder", e);
            }
        }
        // recording is already false at this point, so releaseRecorders only releases and does not
        // call stop a second time.
        releaseRecorders();
        releaseWakeLock();
        AudioRecordingService.stopService(appContext);

        notifyStateChanged();

        // onRecordingComplete is sent only if the file exists on disk. A missing file produces
        // neither a completion nor an error callback.
        callbacks.forEach(callback -> {
            if (callback != null) {
                if (outputFile != null && outputFile.exists()) {
                    callback.onRecordingComplete(outputFile);
                }
            }
        });

        Log.d("AudioRecorderManager", "Recording stopped");
    }

    /**
     * 添加回调
     */
    public void addCallback(RecordingCallback callback) {
        // Locks the set so that registering a callback does not overlap the monitor thread's
        // locked iteration.
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    /**
     * 移除回调
     */
    public void removeCallback(RecordingCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    // ==================== 状态查询 ====================

    public boolean isPaused() {
        return paused.get();
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    public boolean isRecording() {
        return recording.get();
    }

    /**
     * Elapsed recording time in ms, excluding completed pauses. See the example in
     * resumeRecording.
     */
    public long getDuration() {
        return SystemClock.elapsedRealtime() - startTime - pausedDuration;
    }

    public File getOutputFile() {
        return outputFile;
    }


    // ==================== 私有方法 ====================

    private void initWakeLock() {
        if (appContext != null) {
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "AudioRecorderManager::WakeLock"
                );
                // Not reference-counted, so one release frees the lock no matter how many times
                // acquire ran.
                wakeLock.setReferenceCounted(false);
                Log.d("AudioRecorderManager", "WakeLock initialized");
            }
        }
    }

    private void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            // Acquired without a timeout, so it stays held until releaseWakeLock runs.
            wakeLock.acquire();
            Log.d("AudioRecorderManager", "WakeLock acquired");
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d("AudioRecorderManager", "WakeLock released");
        }
    }

    private void releaseRecorders() {
        try {
            if (mediaRecorder != null) {
                // stop is called only while the session is flagged as recording and not paused.
                // stopRecording clears recording before calling this and stops the recorder
                // itself.
                if (recording.get() && !paused.get()) {
                    mediaRecorder.stop();
                    Log.d("AudioRecorderManager", "MediaRecorder stopped");
                }
                mediaRecorder.release();
                mediaRecorder = null;
                Log.d("AudioRecorderManager", "MediaRecorder released");
            }

            if (audioRecord != null) {
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.stop();
                    Log.d("AudioRecorderManager", "AudioRecord stopped");
                }
                audioRecord.release();
                audioRecord = null;
                Log.d("AudioRecorderManager", "AudioRecord released");
            }
        } catch (Exception e) {
            Log.e("AudioRecorderManager", "Error during cleanup", e);
        }
    }

    private void startMonitoring() {
        monitorThread = new Thread(() -> {
            final long UPDATE_INTERVAL = 100;
            long lastUpdateTime = SystemClock.elapsedRealtime();

            // Re-checked on each pass, so the loop ends about one pass after stopRecording clears
            // the flag.
            while (recording.get()) {
                if (paused.get()) {
                    SystemClock.sleep(100);
                    continue;
                }

                try {
                    long now = SystemClock.elapsedRealtime();
                    // Computed before the volume read, so the reported duration reflects the start
                    // of this pass.
                    long duration = now - startTime - pausedDuration;

                    // Updates are throttled to one per 100 ms, while the loop itself wakes about
                    // every 50 ms.
                    if (now - lastUpdateTime >= UPDATE_INTERVAL) {
                        // 获取音量高度
                        int volumeHeight = getAudioRecordVolumeHeight();
                        // 28 is both the no-reading result and the quietest height, so a quiet but
                        // valid reading also falls through. The order is AudioRecord RMS, then
                        // MediaRecorder amplitude on a log scale, then MediaRecorder amplitude in
                        // decibels.
                        if (volumeHeight == 28) {
                            volumeHeight = getMediaRecorderVolumeHeight();
                        }
                        if (volumeHeight == 28) {
                            volumeHeight = getAlternativeVolumeHeight();
                        }

                        if (volumeHeight > 28) {
                            Log.d("AudioRecorderManager", "Final waveform height: " + volumeHeight);
                        }

                        final int finalHeight = volumeHeight;
                        // Callbacks run on this background thread while holding the set's lock, so
                        // addCallback and removeCallback wait until the round finishes.
                        synchronized (callbacks) {
                            callbacks.forEach(callback -> {
                                if (callback != null) {
                                    callback.onRecording(finalHeight, duration);
                                }
                            });
                        }

                        lastUpdateTime = now;
                    }

                    SystemClock.sleep(50);

                } catch (Exception e) {
                    Log.e("AudioRecorderManager", "Error in monitoring thread", e);
                    // Any exception ends monitoring for the rest of the session, while recording
                    // itself continues.
                    break;
                }
            }
        }, "AudioMonitoringThread");

        monitorThread.start();
    }

    private int getAudioRecordVolumeHeight() {
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            return 28;
        }

        try {
            final int BUFFER_SIZE = 1024;
            short[] audioBuffer = new short[BUFFER_SIZE];

            // read fills up to 1024 samples and, in its default blocking mode, waits until data is
            // available.
            int readSize = audioRecord.read(audioBuffer, 0, BUFFER_SIZE);
            if (readSize > 0) {
                // 计算音频样本均方根（RMS）值
                long sum = 0;
                for (int i = 0; i < readSize; i++) {
                    // Each square is at most 32768 squared, about 1.07e9, which fits in an int
                    // before it is added to the long sum.
                    sum += audioBuffer[i] * audioBuffer[i];
                }

                // sum / readSize is long division, so the mean square is truncated before the
                // square root is taken.
                double rms = Math.sqrt(sum / readSize);

                // 转换为分贝（dB）
                double db = 20.0 * Math.log10(rms / 32767.0);

                // 将分贝转换为0-100的音量百分比
                int volume = (int) Math.max(0, Math.min(100, (db + 60) * 1.67));

                // Example: rms 327.67 gives -40 dB, volume 33 (20 × 1.67, truncated) and height 28
                // + 8 × 4 = 60. rms 3,276.7 gives -20 dB, volume 66 and height 162. Anything at or
                // below -60 dB maps to volume 0.
                int height = amplitudeToHeight(volume);
                Log.v("AudioRecorderManager", "AudioRecord volume: " + volume +
                        " -> height: " + height + " (rms: " + rms + ", db: " + db + ")");
                return height;
            }
        } catch (Exception e) {
            Log.e("AudioRecorderManager", "Error reading from AudioRecord", e);
        }

        return 28;
    }

    private int getMediaRecorderVolumeHeight() {
        if (mediaRecorder == null) {
            Log.w("AudioRecorderManager", "MediaRecorder is null");
            return 28;
        }

        try {
            int amplitude = mediaRecorder.getMaxAmplitude();
            Log.v("AudioRecorderManager", "Raw amplitude: " + amplitude);

            if (amplitude <= 0) {
                return 28;
            }

            int better;

            // Integer division, so amplitudes below 1,200 give a ratio of 0 or 1 and a volume of
            // 0. Example: amplitude 6,000 gives ratio 10 and 25 × log10(10) = 25. Amplitude 30,000
            // gives ratio 50 and volume 42.
            int ratio = amplitude / 600;
            if (ratio > 1) {
                better = (int) (25.0d * Math.log10(ratio));
            } else {
                better = 0;
            }

            if (better > 100) {
                better = 100;
            }

            if (better < 5 && amplitude > 100) {
                better = 5;
            }

            int height = amplitudeToHeight(better);

            Log.v("AudioRecorderManager", "MediaRecorder volume: " + better +
                    " -> height: " + height + " (ratio: " + ratio + ")");

            return height;

        } catch (IllegalStateException e) {
            Log.w("AudioRecorderManager", "Failed to get amplitude - MediaRecorder not in recording state", e);
            return 28;
        } catch (Exception e) {
            Log.e("AudioRecorderManager", "Unexpected error getting amplitude", e);
            return 28;
        }
    }

    private int getAlternativeVolumeHeight() {
        if (mediaRecorder == null) {
            return 28;
        }

        try {
            int amplitude = mediaRecorder.getMaxAmplitude();
            // Example: amplitude 3,277 is about -20 dB, giving volume 66 and height 162. Amplitude
            // 33 is about -60 dB, giving volume 0 and height 28.
            if (amplitude <= 0) return 28;

            // 转换为分贝（dB）
            double db = 20.0 * Math.log10(amplitude / 32767.0);

            // 将分贝转换为0-100的音量
            int volume = (int) Math.max(0, Math.min(100, (db + 60) * 1.67));

            int height = amplitudeToHeight(volume);
            Log.v("AudioRecorderManager", "Alternative volume: " + volume +
                    " -> height: " + height + " (amplitude: " + amplitude + ", db: " + db + ")");

            return height;

        } catch (Exception e) {
            Log.e("AudioRecorderManager", "Error in alternative volume calculation", e);
            return 28;
        }
    }

    /**
     * Piecewise-linear map from volume to height. Volumes up to 25 give 28, and 26–35 rise by 4
     * per step to 68. Volumes 36–60 run from 54 to 150, and above 60 rise by 2 per step to 230 at
     * volume 100. Examples: 30 gives 48, 50 gives 110, and 80 gives 190.
     */
    private int amplitudeToHeight(int volume) {
        // 将音量转换为波形高度
        // 音量范围: 0-100 -> 高度范围: 28-250

        if (volume <= 35) {
            // 低音量: 28-68
            int height = 28 + Math.max(0, (volume - 25)) * 4;
            return Math.max(28, Math.min(250, height));
        } else if (volume <= 60) {
            // 中等音量: 54-150
            int height = 50 + (volume - 35) * 4;
            return Math.max(28, Math.min(250, height));
        } else {
            // 高音量: 150-230
            int height = 150 + Math.min(100, (volume - 60) * 2);
            return Math.max(28, Math.min(250, height));
        }
    }


    private void notifyError(String message) {
        // Runs on the caller's thread and iterates the set without taking its lock.
        callbacks.forEach(callback -> {
            if (callback != null) {
                callback.onError(message);
            }
        });
    }

    private void notifyStateChanged() {
    }

    // ==================== 回调接口 ====================

    public interface RecordingCallback {
        /**
         * Delivered on the main thread from the service result handler, once the monitor thread is
         * running.
         */
        void onStart();
        /**
         * Called on the monitoring thread about every 100 ms, with a height from 28 to 230 and the
         * milliseconds recorded excluding completed pauses.
         */
        void onRecording(int volumeHeight, long duration);
        void onPause();
        void onResume();
        /**
         * Sent only from stopRecording, and only when the output file exists.
         */
        void onRecordingComplete(File file);
        /**
         * Used for init, permission, service, setup and resume failures. Pause failures are only
         * logged.
         */
        void onError(String error);
    }

}
