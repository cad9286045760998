/*
 * Records microphone audio as AAC in an MPEG-4 file through a singleton. startRecord builds,
 * prepares and starts a new recorder for the given path and returns false, releasing it, if
 * prepare or start throws. stopRecord stops and releases the recorder and deletes the output file
 * when stop fails.
 */
package com.pelrofen.camcard.cardinfo;

import android.media.MediaRecorder;

import java.io.File;

public class MyMediaRecorder {
    
    private static volatile MyMediaRecorder myMediaRecorder = null;
    
    private MyMediaRecorder() {}
    
    public static MyMediaRecorder getInstance() {
        synchronized(MyMediaRecorder.class) {
            if(myMediaRecorder == null) {
                myMediaRecorder = new MyMediaRecorder();
            }
        }
        return myMediaRecorder;
    }
    
    private MediaRecorder mediaRecorder = null;
    private String outPath = null;
    
    public boolean startRecord(String outPath) {
        boolean bRet = true;
        this.outPath = outPath;
        // MediaRecorder requires this order: audio source, output format, encoder, output file,
        // then prepare before start.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(outPath);
        
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            bRet = false;
        }
        return bRet;
    }
    
    public void stopRecord() {
        if(mediaRecorder != null) {
            try {
                // stop throws when no valid audio was captured, for example when it comes right
                // after start; the unusable output file is then deleted.
                mediaRecorder.stop();
            } catch (Exception e) {
                File file = new File(outPath);
                if(file.exists()) {
                    file.delete();
                }
            } finally {
                // Released in finally whether or not stop succeeded, so a later stopRecord is a
                // no-op until the next startRecord.
                mediaRecorder.release();
                mediaRecorder = null;
            }
            
            
        }
    }

}
