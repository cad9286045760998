package aiaudio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.pelrofen.camcard.ai.audio.service.AudioRecordingService;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * AudioRecorderManager
 *
 * Handles audio recording operations and provides real-time recording state callbacks.
 * This is a Singleton class that only manages recording operations.
 *
 * Features:
 * - Singleton pattern for app-wide recording management
 * - Real-time audio monitoring and callback notifications
 * - Waveform data generation for UI visualization
 * - Recording state callbacks for UI updates
 *
 * Usage:
 * AudioRecorderManager.getInstance().init(context, outputFile, callback);
 * AudioRecorderManager.getInstance().startRecording();
 */
public class AudioRecorderManager {

    /**
     * Every callback fan-out below skips null entries, because init adds its callback argument
     * unchanged and the HashSet can hold one null. A callback added twice is stored and notified
     * once.
     */
    private static final String TAG = "AudioRecorderManager";

    // Singleton instance and thread safety
    private static volatile AudioRecorderManager instance;

    /**
     * Guards only the first creation in getInstance; the recording methods use the instance
     * monitor through synchronized instead.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    // Collection of all registered callbacks
    private final HashSet<RecordingCallback> callbacks = new HashSet<>();

    // Core recording components
    private MediaRecorder mediaRecorder;
    /**
     * Set by init and may be null; startRecording then throws on getAbsolutePath inside its try
     * and reports through onError.
     */
    private File outputFile;

    /**
     * Optional second capture used only for volume. It is null whenever it could not be created,
     * and every reader then falls back to MediaRecorder amplitude.
     */
    private AudioRecord audioRecord; // For real-time volume detection

    // State management using atomic operations for thread safety
    private final AtomicBoolean recording = new AtomicBoolean(false);
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    // Internal timing for pause/resume duration tracking
    private long startTime = 0;       // When recording started
    private long pauseStartTime = 0;  // When current pause started
    private long totalPausedTime = 0; // Cumulative paused time

    // Recording context and configuration
    private Context context;

    // Wake lock to prevent device from sleeping during recording
    private PowerManager.WakeLock wakeLock;

    // Monitoring thread for continuous volume detection
    private Thread monitorThread;

    /**
     * Private constructor to enforce singleton pattern
     */
    private AudioRecorderManager() {
    }

    /**
     * Public method to get the singleton instance with thread-safe double-checked locking
     *
     * @return The singleton instance of AudioRecorderManager
     */
    public static AudioRecorderManager getInstance() {
        // The volatile field lets this unlocked check see a fully built object. The second check
        // under the lock stops two threads from creating two instances.
        if (instance == null) {
            lock.lock();
            try {
                if (instance == null) {
                    instance = new AudioRecorderManager();
                }
            } finally {
                lock.unlock();
            }
        }
        return instance;
    }

    /**
     * Adds a callback to the collection of registered callbacks
     *
     * @param callback The callback to add
     */
    public void addCallback(RecordingCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    /**
     * Returns the elapsed duration in milliseconds
     *
     * @return Elapsed duration in milliseconds
     */
    public long getDuration() {
        long currentTime = SystemClock.elapsedRealtime();
        return currentTime - startTime - totalPausedTime;
    }

    /**
     * Gets the current output file
     *
     * @return The current output file, or null if not set
     */
    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Initializes the recording manager with context, output file, and optional callback
     *
     * @param context Application context
     * @param outputFile File to save the recording
     * @param callback Optional callback for state changes (can be null)
     */
    public synchronized void init(Context context, File outputFile, RecordingCallback callback) {
        // Stop current recording if active
        if (recording.get()) {
            // Finished first so the running recorder stops writing before the output path is
            // replaced and its file deleted below.
            stopRecording();
        }

        // Store context and output file
        this.context = context.getApplicationContext();
        // The application context stored above keeps the singleton from holding on to an Activity;
        // a null context throws there.
        this.outputFile = outputFile;

        // Add callback to the collection
        synchronized (callbacks) {
            callbacks.add(callback);
        }

        // Clean up any existing output file
        if (outputFile != null && outputFile.exists()) {
            // A leftover file is removed so the existence check in stopRecording reflects this
            // session. A failed delete is only logged and init carries on.
            if (!outputFile.delete()) {
                Log.w(TAG, "Failed to delete existing file: " + outputFile.getAbsolutePath());
            }
        }

        // Ensure output directory exists
        if (outputFile != null && outputFile.getParentFile() != null) {
            // The mkdirs result is ignored; a missing directory shows up later, when
            // startRecording opens the file, and is reported through onError.
            outputFile.getParentFile().mkdirs();
        }

        // Initialize wake lock for background recording
        initWakeLock();

        // Set even when outputFile is null; this flag only gates startRecording.
        initialized.set(true);
        Log.d(TAG, "AudioRecorderManager initialized with output: " +
                (outputFile != null ? outputFile.getAbsolutePath() : "null"));
    }

    /**
     * Checks if the recorder has been initialized
     */
    public boolean isInitialized() {
        return initialized.get();
    }

    /**
     * Checks if recording is currently paused
     */
    public boolean isPaused() {
        return paused.get();
    }

    /**
     * Checks if recording is currently active
     */
    public boolean isRecording() {
        return recording.get();
    }

    /**
     * Pauses the current recording session
     */
    public synchronized void pauseRecording() {
        // Validate pause conditions
        if (!recording.get() || paused.get()) {
            return;
        }

        // paused is set only after both recorders have paused. If pause() throws, the state stays
        // recording and the error is only logged, with no onError.
        try {
            // Pause both media recorder and audio record
            if (mediaRecorder != null) {
                // MediaRecorder.pause needs API level 24 or higher.
                mediaRecorder.pause();
            }
            if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                // Stopped so the monitor thread has nothing to read during the pause;
                // resumeRecording restarts it.
                audioRecord.stop();
            }

            // Update state and record pause time
            paused.set(true);
            // Consumed by resumeRecording to extend totalPausedTime.
            pauseStartTime = SystemClock.elapsedRealtime();

            // Notify callbacks
            callbacks.forEach(callback -> {
                if (callback != null) {
                    callback.onPause();
                }
            });
            notifyStateChanged();

            Log.d(TAG, "Recording paused");

        } catch (Exception e) {
            Log.e(TAG, "Error pausing recording", e);
        }
    }

    /**
     * Removes a callback from the collection of registered callbacks
     *
     * @param callback The callback to remove
     */
    public void removeCallback(RecordingCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /**
     * Resumes a paused recording session
     */
    public synchronized void resumeRecording() {
        // Validate resume conditions
        if (!recording.get() || !paused.get()) {
            return;
        }

        // mediaRecorder is not null-checked: recording is true only after startRecording has
        // created and started it.
        try {
            // Resume both media recorder and audio record
            mediaRecorder.resume();
            if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.startRecording();
            }

            // Update total paused time and state
            totalPausedTime += SystemClock.elapsedRealtime() - pauseStartTime;

            Log.d(TAG, "Recording resumed");

            // Cleared only after totalPausedTime is updated, so the first duration the monitor
            // computes after resume already excludes the pause. For example, a pause from 10 000
            // to 13 500 ms adds 3 500.
            paused.set(false);
            callbacks.forEach(callback -> {
                if (callback != null) {
                    callback.onResume();
                }
            });
            notifyStateChanged();

        } catch (Exception e) {
            Log.e(TAG, "Error resuming recording", e);
            callbacks.forEach(callback -> {
                if (callback != null) {
                    callback.onError("Failed to resume recording: " + e.getMessage());
                }
            });
        }
    }

    /**
     * Starts audio recording with the configured settings
     */
    public synchronized void startRecording() {
        // Validate initialization
        if (!initialized.get()) {
            callbacks.forEach(callback -> {
                if (callback != null) {
                    callback.onError("AudioRecorderManager not initialized. Call init() first.");
                }
            });
            return;
        }

        // Check if already recording
        if (recording.get()) {
            Log.w(TAG, "Recording already in progress");
            return;
        }

        // The service starts before the recorders and is stopped again in the catch, so a failed
        // start leaves no service running.
        try {
            // Start background recording service
            AudioRecordingService.startService(context);
            Log.d(TAG, "AudioRecordingService started");

            // Acquire wake lock to prevent device sleep
            acquireWakeLock();

            // Initialize and configure MediaRecorder for actual audio recording
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: source, output format, encoder, then settings,
            // output file, prepare and start. Calling these out of order throws
            // IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // Configure audio quality settings for speech
            mediaRecorder.setAudioSamplingRate(32000);
            // 16 000 bit/s is 2 000 bytes per second, about 120 KB per minute, sampled at 32 kHz
            // mono.
            mediaRecorder.setAudioEncodingBitRate(16000);
            mediaRecorder.setAudioChannels(1); // Mono for speech

            // Set output file and start recording
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();

            // Initialize AudioRecord for real-time audio level detection
            int bufferSize = AudioRecord.getMinBufferSize(32000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for unsupported parameters. In that
            // case no AudioRecord is made and volume comes from MediaRecorder alone.
            if (bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize != AudioRecord.ERROR) {
                // This capture uses MIC while MediaRecorder uses VOICE_RECOGNITION. A device that
                // refuses the second concurrent capture leaves it uninitialized, which is checked
                // next.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 32000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.startRecording();
                    Log.d(TAG, "AudioRecord initialized for volume detection");
                } else {
                    Log.w(TAG, "AudioRecord failed to initialize");
                    // Nulled so later checks treat volume detection as unavailable.
                    audioRecord = null;
                }
            } else {
                Log.w(TAG, "AudioRecord buffer size error");
            }

            // Update state
            recording.set(true);
            paused.set(false);
            startTime = SystemClock.elapsedRealtime();
            totalPausedTime = 0;
            // All state is in place before startMonitoring below: the loop runs only while
            // recording is true and measures from startTime.
            pauseStartTime = 0;

            // Small delay to ensure recorders are fully initialized
            try {
                // This runs while holding this object's lock, so pause, resume and stop wait at
                // least 100 ms for start to finish.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.w(TAG, "Sleep interrupted", e);
            }

            // Start continuous monitoring for volume levels and callbacks
            startMonitoring();
            callbacks.forEach(callback -> {
                if (callback != null) {
                    callback.onStart();
                }
            });

            notifyStateChanged();
            Log.d(TAG, "Recording started");

        } catch (Exception e) {
            // recording is still false here, so releaseRecorders only releases MediaRecorder and
            // does not call stop on it.
            Log.e(TAG, "Failed to start recording", e);
            // Clean up on failure
            releaseRecorders();
            releaseWakeLock();
            AudioRecordingService.stopService(context);
            callbacks.forEach(callback -> {
                if (callback != null) {
                    callback.onError("Failed to start recording: " + e.getMessage());
                }
            });
        }
    }

    /**
     * Stops the current recording session
     */
    public synchronized void stopRecording() {
        // No-op when not recording, which also makes the call from init harmless.
        if (!recording.get()) {
            return;
        }

        Log.d(TAG, "Stopping recording...");

        // Update state
        recording.set(false);
        // recording is cleared first (above) so the monitor loop ends before the recorders it
        // reads are released.
        paused.set(false);

        // Wait for monitoring thread to finish
        if (monitorThread != null) {
            try {
                // Waits up to 2 s. One loop pass sleeps at most 100 ms plus one 1024-sample read
                // of about 32 ms, so it normally ends well within that.
                monitorThread.join(2000);
            } catch (InterruptedException e) {
                Log.w(TAG, "Recording thread join interrupted", e);
            }
        }

        // Finalize the output file before the recorders are released
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                Log.d(TAG, "MediaRecorder stopped");
            } catch (Exception e) {
                Log.e(TAG, "Error stopping MediaRecorder", e);
            }
        }

        // Clean up resources
        releaseRecorders();
        // Runs on every stop path, just as the failed-start path in startRecording does.
        releaseWakeLock();

        // Stop background service
        AudioRecordingService.stopService(context);

        notifyStateChanged();
        callbacks.forEach(callback -> {
            if (callback != null) {
                // onRecordingComplete fires only when the file exists; otherwise callers get no
                // completion event.
                if(outputFile != null && outputFile.exists()) {
                    callback.onRecordingComplete(outputFile);
                }
            }
        });
        Log.d(TAG, "Recording stopped");
    }

    /**
     * Acquire wake lock to prevent device from sleeping during recording
     */
    private void acquireWakeLock() {
        // No timeout is given: the lock is held until releaseWakeLock runs on stop or on a failed
        // start.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
            Log.d(TAG, "WakeLock acquired");
        }
    }

    /**
     * Clean up MediaRecorder and AudioRecord instances
     */
    private void releaseRecorders() {
        try {
            // Stop and release MediaRecorder
            if (mediaRecorder != null) {
                // stop is called only while recording is flagged and not paused. release follows
                // either way and nulls the field.
                if (recording.get() && !paused.get()) {
                    mediaRecorder.stop();
                    Log.d(TAG, "MediaRecorder stopped");
                }
                mediaRecorder.release();
                mediaRecorder = null;
                Log.d(TAG, "MediaRecorder released");
            }

            // Stop and release AudioRecord
            if (audioRecord != null) {
                // release runs whatever the state.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.stop();
                    Log.d(TAG, "AudioRecord stopped");
                }
                audioRecord.release();
                audioRecord = null;
                Log.d(TAG, "AudioRecord released");
            }
        } catch (Exception e) {
            // One try covers both recorders: if MediaRecorder throws, AudioRecord is not released
            // in this call.
            Log.e(TAG, "Error during cleanup", e);
        }
    }

    /**
     * Get alternative volume reading from MediaRecorder when AudioRecord fails
     *
     * @return Calculated waveform height (28-250 range)
     */
    private int getAlternativeVolume() {
        if (mediaRecorder != null) {
            try {
                // getMaxAmplitude reports the peak since its previous call, so this call and the
                // one in getMediaRecorderVolume share that peak.
                int amplitude = mediaRecorder.getMaxAmplitude();
                // Example: amplitude 328 is about -40 dBFS, (-40+60)×1.67 = 33 percent, height
                // 28+8×4 = 60. Full scale 32 767 gives 0 dBFS, 100 percent and height 230. At or
                // below -60 dBFS the result is 0 percent and height 28.
                if (amplitude > 0) {
                    // Use different scaling algorithm
                    // Convert amplitude to decibels for more accurate volume representation
                    double dbFS = 20 * Math.log10(amplitude / 32767.0); // Convert to dBFS

                    // Map dB range (-60dB to 0dB) to percentage (0% to 100%)
                    int volumePercent = (int)Math.max(0, Math.min(100, (dbFS + 60) * 1.67));

                    // Convert to waveform height range
                    int waveformHeight = toWaveformHeight(volumePercent);

                    Log.v(TAG, "Alternative volume: " + volumePercent + " -> height: " + waveformHeight +
                            " (amplitude: " + amplitude + ", db: " + dbFS + ")");

                    return waveformHeight;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in alternative volume calculation", e);
            }
        }
        // 28 doubles as "no reading" for the fallback chain in startMonitoring.
        return 28; // Minimum value
    }

    /**
     * Calculate current volume level from AudioRecord
     * This provides real-time volume detection separate from MediaRecorder amplitude
     *
     * @return Waveform height (28-250) for UI visualization
     */
    private int getAudioRecordVolume() {
        // Returns the same 28 when AudioRecord is missing or uninitialized, which sends the
        // monitor on to the MediaRecorder readings.
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            return 28; // Return minimum waveform height
        }

        try {
            // Read audio data from microphone
            short[] buffer = new short[1024];
            // In blocking mode this waits for 1024 samples, about 32 ms at 32 kHz. Negative
            // results are error codes and fall through to 28.
            int bytesRead = audioRecord.read(buffer, 0, buffer.length);

            if (bytesRead > 0) {
                // Calculate RMS (Root Mean Square) amplitude
                long sum = 0;
                for (int i = 0; i < bytesRead; i++) {
                    // Each square is at most 32768² = 1 073 741 824, which fits in an int; the
                    // long sum holds 1024 of them.
                    sum += buffer[i] * buffer[i];
                }
                // Example: RMS 3277 is -20 dBFS, (-20+60)×1.67 = 66 percent, height 150+12 = 162.
                // Silence gives RMS 0, log10(0) is negative infinity, and the clamps turn that
                // into 0 percent and height 28.
                double rmsAmplitude = Math.sqrt(sum / bytesRead);

                // Convert to dB (Decibel) scale
                double dbFS = 20 * Math.log10(rmsAmplitude / 32767.0);

                // Map dB range (-60dB to 0dB) to percentage (0% to 100%)
                int volumePercent = (int)Math.max(0, Math.min(100, (dbFS + 60) * 1.67));

                // Convert to waveform height range
                int height = toWaveformHeight(volumePercent);

                Log.v(TAG, "AudioRecord volume: " + volumePercent + " -> height: " + height +
                        " (rms: " + rmsAmplitude + ", db: " + dbFS + ")");

                return height;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading from AudioRecord", e);
        }
        return 28; // Default minimum value
    }

    /**
     * Get current volume level from MediaRecorder amplitude
     * This is used as fallback when AudioRecord volume detection fails
     *
     * @return Waveform height (28-250) for UI visualization
     */
    private int getMediaRecorderVolume() {
        // Used when the AudioRecord reading comes back as 28.
        if (mediaRecorder != null) {
            try {
                // Get current audio amplitude from MediaRecorder
                int amplitude = mediaRecorder.getMaxAmplitude();
                Log.v(TAG, "Raw amplitude: " + amplitude);

                if (amplitude > 0) {
                    int volumePercent;

                    // Apply logarithmic scaling for better perception
                    // Human ears perceive sound logarithmically
                    int ratio = amplitude / 600;
                    // ratio uses integer division. Amplitudes below 1 200 give ratio 0 or 1 and 0
                    // percent, 6 000 gives 10 and 25 percent, and the 16-bit peak 32 767 gives 54
                    // and 43 percent.
                    if (ratio > 1) {
                        volumePercent = (int) (25 * Math.log10(ratio));
                    } else {
                        volumePercent = 0;
                    }

                    // Ensure volume does not exceed 100
                    volumePercent = Math.min(100, volumePercent);

                    // Boost quiet sounds slightly for better visibility
                    if (volumePercent < 5 && amplitude > 100) {
                        // Amplitudes from 101 to 1 199 arrive here at 0 percent and are lifted to
                        // 5.
                        volumePercent = 5;
                    }

                    // Convert to waveform height
                    int height = toWaveformHeight(volumePercent);

                    Log.v(TAG, "MediaRecorder volume: " + volumePercent + " -> height: " + height +
                            " (ratio: " + ratio + ")");
                    return height;
                }
            } catch (IllegalStateException e) {
                // getMaxAmplitude throws IllegalStateException when the recorder is not in the
                // recording state.
                Log.w(TAG, "Failed to get amplitude - MediaRecorder not in recording state", e);
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error getting amplitude", e);
            }
        } else {
            Log.w(TAG, "MediaRecorder is null");
        }
        return 28; // Return minimum waveform height when amplitude is 0 or unavailable
    }

    /**
     * Initialize wake lock for background recording operations
     */
    private void initWakeLock() {
        // Without a context or a PowerManager the wake lock stays null, and acquire and release do
        // nothing.
        if (context != null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + "::WakeLock");
                // Not reference counted: a single release frees it however many times it was
                // acquired.
                wakeLock.setReferenceCounted(false);
                Log.d(TAG, "WakeLock initialized");
            }
        }
    }

    /**
     * Convert volume percentage to waveform height for UI visualization
     *
     * @param volumePercent Volume percentage (0-100)
     * @return Waveform height (28-250 range) for UI rendering
     */
    private int toWaveformHeight(int volumePercent) {
        // Piecewise map of 0–100 percent: up to 25 gives 28, 30 gives 48, 50 gives 110, 60 gives
        // 150, 80 gives 190 and 100 gives 230. The 250 ceiling only binds for input above 100.
        int height;
        if (volumePercent <= 35) {
            height = 28 + Math.max(0, (volumePercent - 25)) * 4;
        } else if (volumePercent <= 60) {
            height = 50 + (volumePercent - 35) * 4;
        } else {
            height = 150 + Math.min(100, (volumePercent - 60) * 2);
        }

        // Ensure height is within valid range
        return Math.max(28, Math.min(250, height));
    }

    /**
     * Release wake lock when recording stops
     */
    private void releaseWakeLock() {
        // The isHeld check lets this run on stop and on a failed start without knowing whether
        // acquire ran.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "WakeLock released");
        }
    }

    /**
     * Start background monitoring thread for volume levels and callbacks
     * This runs in a separate thread to avoid blocking the main thread
     */
    private void startMonitoring() {
        // Runs on its own thread, so onRecording arrives off the main thread and UI work must be
        // posted by the callback.
        monitorThread = new Thread(() -> {
            long lastCallbackTime = SystemClock.elapsedRealtime();
            final int CALLBACK_INTERVAL = 100; // 100ms callback interval

            // Exits once recording is cleared; stopRecording waits for it with join.
            while (recording.get()) {
                if (paused.get()) {
                    // Don't send volume updates when paused, just wait
                    SystemClock.sleep(CALLBACK_INTERVAL);
                    continue; // Important: continue to next iteration, don't fall through
                }

                try {
                    long currentTime = SystemClock.elapsedRealtime();
                    long duration = currentTime - startTime - totalPausedTime;

                    // Send volume updates at regular intervals
                    if (currentTime - lastCallbackTime >= CALLBACK_INTERVAL) {
                        // Get volume from multiple sources for redundancy
                        int volumeLevel = getAudioRecordVolume();
                        // 28 means both "silent" and "unavailable", so a quiet reading also falls
                        // through to the next source.
                        if (volumeLevel == 28) {
                            volumeLevel = getMediaRecorderVolume();
                            if (volumeLevel == 28) {
                                volumeLevel = getAlternativeVolume();
                            }
                        }

                        // Debug logging for non-minimum values
                        if (volumeLevel > 28) {
                            Log.d(TAG, "Final waveform height: " + volumeLevel);
                        }

                        int finalVolumeLevel = volumeLevel; // Make effectively final for lambda
                        HashSet<RecordingCallback> snapshot;
                        synchronized (callbacks) {
                            snapshot = new HashSet<>(callbacks);
                        }
                        snapshot.forEach(callback -> {
                            if (callback != null) {
                                callback.onRecording(finalVolumeLevel, duration);
                            }
                        });

                        // Set to this pass's time rather than advanced by the interval, so updates
                        // land at least 100 ms apart and usually somewhat more.
                        lastCallbackTime = currentTime;
                    }

                    SystemClock.sleep(50); // Check every 50ms

                } catch (Exception e) {
                    Log.e(TAG, "Error in monitoring thread", e);
                    // Any exception ends monitoring for the rest of the session, while the
                    // recorders keep running.
                    break;
                }
            }
        }, "AudioMonitoringThread");

        monitorThread.start();
    }

    /**
     * State change hook; currently does nothing
     */
    private void notifyStateChanged() {
    }

    /**
     * Callback interface for recording events and state changes
     */
    public interface RecordingCallback {
        /**
         * Called when recording starts successfully
         */
        void onStart();

        /**
         * Called when recording is paused
         */
        void onPause();

        /**
         * Called when recording is resumed from pause
         */
        void onResume();

        /**
         * Called continuously during recording with current state
         *
         * @param volumeLevel Current volume level (28-250 for waveform height)
         * @param elapsedTime Elapsed recording time in milliseconds
         */
        void onRecording(int volumeLevel, long elapsedTime);

        /**
         * Called when an error occurs during recording
         *
         * @param errorMessage Description of the error
         */
        void onError(String errorMessage);

        /**
         * Called when recording is completed and stopped
         */
        void onRecordingComplete(File outputFile);
    }
}
