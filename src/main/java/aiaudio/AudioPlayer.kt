/*
 * Keeps one shared MediaPlayer that loads a single audio source at a time, keyed by an id, and
 * reports preparation, start, pause, progress and completion to registered listeners. init sets
 * the data source and calls prepareAsync; the prepared callback sets the prepared flag, and play
 * and seekTo do nothing until that flag is set. play starts a main-thread coroutine that polls the
 * position every 100 ms until playback stops or pause or release cancels it. release drops the
 * MediaPlayer, so the next init builds a new one.
 */
package aiaudio

import android.media.MediaPlayer
import android.text.TextUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AudioPlayer {

    var mediaPlayer: MediaPlayer? = null
        private set

    /**
     * Empty after release, after a playback error, or while a different source is being loaded.
     */
    var playingAudioId: String = ""
        private set

    private var playingAudioPath: String = ""

    /**
     * Set only by the prepared callback, and cleared by errors, by loading a new id and by
     * release; it gates play and seekTo.
     */
    private var prepared = false

    /**
     * Duplicates are allowed, so a listener added twice gets every event twice, and removeListener
     * drops only one copy.
     */
    val listenerList: MutableList<PlayerListener> = mutableListOf()

    val currentPosition: Int get() = mediaPlayer?.currentPosition ?: 0

    val duration: Int get() = mediaPlayer?.duration ?: 0

    private var progressJob: Job? = null

    companion object {
        @Volatile
        private var instance: AudioPlayer? = null

        /**
         * The volatile field and the second null check inside the lock keep concurrent first calls
         * from creating two players.
         */
        fun getInstance(): AudioPlayer = instance ?: synchronized(this) {
            instance ?: AudioPlayer().also { instance = it }
        }
    }

    fun addListener(listener: PlayerListener?) {
        listener?.let { listenerList.add(it) }
    }

    fun removeListener(listener: PlayerListener?) {
        listener?.let { listenerList.remove(it) }
    }

    /**
     * An empty path leaves the player untouched. If the id is already loaded, the player is not
     * prepared again: autoplay toggles pause and play, otherwise listeners get onPrepare again
     * once it is prepared.
     */
    fun init(audioId: String, audioPath: String, isAutoPlay: Boolean) {
        if (TextUtils.isEmpty(audioPath)) return
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
        }
        // For example, calling init("a", p, true) twice toggles pause and play on the second call,
        // while init("b", q, true) resets the player and loads q.
        if (playingAudioId != audioId) {
            playingAudioId = ""
            playingAudioPath = audioPath
            prepared = false
            mediaPlayer?.apply {
                if (isPlaying) stop()
                reset()
                setDataSource(audioPath)
                playingAudioId = audioId
                // The flag is set before play() because play checks it, so with autoplay the sound
                // starts before listeners get onPrepare.
                setOnPreparedListener { _ ->
                    prepared = true
                    if (isAutoPlay) play()
                    listenerList.forEach { it.onPrepare() }
                }
                // rewinds the player this listener was registered on
                setOnCompletionListener { _ ->
                    this.seekTo(0)
                    // Reports the id captured by this init call, not the current playingAudioId.
                    listenerList.forEach { it.onCompletion(audioId) }
                }
                setOnErrorListener { _, _, _ ->
                    prepared = false
                    playingAudioId = ""
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                // Returns at once; any play() call before the prepared callback is ignored, not
                // queued.
                prepareAsync()
            }
        } else {
            // If the same id is still preparing, play() here does nothing because prepared is
            // false.
            if (isAutoPlay) {
                mediaPlayer?.let {
                    if (it.isPlaying) pause() else play()
                }
            } else {
                if (prepared) listenerList.forEach { it.onPrepare() }
            }
        }
    }

    fun isPlaying(): Boolean = mediaPlayer?.isPlaying == true

    /**
     * True when paused mid-track; false before start and after completion, which rewinds the
     * position to 0.
     */
    fun isStopPlaying(): Boolean = currentPosition != 0 && !isPlaying()

    fun pause() {
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.pause()
            listenerList.forEach { it.onPlayerPause(playingAudioId) }
            progressJob?.cancel()
        }
    }

    fun play() {
        if (prepared && mediaPlayer != null) {
            mediaPlayer?.start()
            listenerList.forEach { it.onStartPlay() }
            // Cancelling the old job first keeps only one progress poller running.
            progressJob?.cancel()
            // reports progress every 100 ms while playing
            progressJob = CoroutineScope(Dispatchers.Main).launch {
                // The loop ends by itself when playback stops, so no final progress report is sent
                // at completion.
                while (isActive && mediaPlayer?.isPlaying == true) {
                    val position = mediaPlayer?.currentPosition ?: 0
                    val duration = mediaPlayer?.duration ?: 0
                    listenerList.forEach { it.onProgress(playingAudioId, position, duration) }
                    delay(100)
                }
            }
        }
    }

    fun release() {
        prepared = false
        progressJob?.cancel()
        progressJob = null
        mediaPlayer?.apply {
            stop()
            release()
        }
        mediaPlayer = null
        playingAudioId = ""
        playingAudioPath = ""
    }

    fun seekTo(position: Int) {
        // Seeks requested before preparation is done are dropped.
        if (prepared) mediaPlayer?.seekTo(position)
    }


    /**
     * onPrepare and onStartPlay carry no id, so listeners read playingAudioId to tell which source
     * it is.
     */
    interface PlayerListener {
        fun onPrepare()
        fun onStartPlay()
        fun onCompletion(audioId: String)
        fun onProgress(audioId: String, position: Int, duration: Int)
        fun onPlayerPause(audioId: String)
    }


}
