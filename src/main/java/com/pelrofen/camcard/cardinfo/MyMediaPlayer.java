/*
 * Plays one audio file at a time through a process-wide singleton, holding transient audio focus
 * and reporting start and end through a callback. playSound first stops and releases any current
 * player and focus. Both stopSound and natural completion release the player and focus, call
 * onOver and then drop the callback. Any audio focus change stops playback.
 */
package com.pelrofen.camcard.cardinfo;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

public class MyMediaPlayer {
    public interface PlaySoundCallback {
        public void onPlay();
        public void onOver();
    };
    
    /**
     * The single instance, created lazily under the class lock in getInstance.
     */
    private static volatile MyMediaPlayer myMediaPlayer = null;
    
    private AudioManager audioManager = null;
    private PlaySoundCallback mPlaySoundCallback = null;
    private MediaPlayer mediaPlayer = null;
    
    private MyMediaPlayer() {}
    
    public static MyMediaPlayer getInstance() {
        synchronized(MyMediaPlayer.class) {
            if(myMediaPlayer == null) {
                myMediaPlayer = new MyMediaPlayer();
            }
        }
        return myMediaPlayer;
    }
    
    /**
     * Every focus change, including a regain, calls stopSound, which acts only while something is
     * playing.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            stopSound();
        }
    };

    public void playSound(Context context, String noteSoundPath, final PlaySoundCallback playSoundCallback) {
        File file = new File(noteSoundPath);
        // A missing file does nothing: no callback runs and any current playback continues.
        if(file.exists()) {
            // Stopping first sends onOver to the previous callback before it is replaced. The
            // release below also covers a player that exists but was not playing, which stopSound
            // leaves alone.
            stopSound();
            if(mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if(audioManager != null) {
                audioManager.abandonAudioFocus(audioFocusChangeListener);
            }
            mPlaySoundCallback = playSoundCallback;
            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            Uri soundUri = Uri.fromFile(file);
            // MediaPlayer.create returns an already prepared player, or null when the file can't
            // be opened; on null no callback is called.
            mediaPlayer = MediaPlayer.create(context, soundUri);
            if(mediaPlayer != null) {
                mediaPlayer.setLooping(false);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer arg0) {
                        arg0.start();
                        playSoundCallback.onPlay();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completion releases focus and the player before calling onOver, so
                        // isPlaying already reads false inside the callback.
                        audioManager.abandonAudioFocus(audioFocusChangeListener);
                        audioManager = null;
                        mediaPlayer.release();
                        mediaPlayer = null;
                        playSoundCallback.onOver();
                        mPlaySoundCallback = null;
                    }
                });
                mediaPlayer.start();
                playSoundCallback.onPlay();
            }
        }
    }

    public void stopSound() {
        if(isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            audioManager.abandonAudioFocus(audioFocusChangeListener);
            audioManager = null;
            mPlaySoundCallback.onOver();
            mPlaySoundCallback = null;
        }
    }

    public boolean isPlaying() {
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            return true;
        }
        return false;
    }

}
