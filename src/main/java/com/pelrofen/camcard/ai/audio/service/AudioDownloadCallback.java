/*
 * Reports the outcome of one download started by AudioDownloadService. It updates the service's
 * notification, posts an AudioTaskEvent on the EventBus carrying the audio id, and later stops the
 * service for the start id captured when the callback was built. A failure is turned into a
 * user-facing text chosen by exception type. A success copies the downloaded file to the current
 * user's M4a location before the event carries that copy's path, and a failed copy goes through
 * the failure path instead.
 */
package com.pelrofen.camcard.ai.audio.service;

import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.ai.audio.AudioConstant;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.database.entity.Record;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import aiaudio.AiAudioHelper;
import aiaudio.DownloadManager2;

import app.audio.task.AudioTaskEvent;

import com.pelrofen.log4a.Logger;

import org.greenrobot.eventbus.EventBus;

class AudioDownloadCallback implements DownloadManager2.DownloadCallback {

    final AudioDownloadService service;
    final String audioId;
    final int startId;

    AudioDownloadCallback(AudioDownloadService audioDownloadService) {
        this.service = audioDownloadService;
        this.audioId = audioDownloadService.audioId;
        this.startId = audioDownloadService.startId;
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        Logger.LOGE("AudioDownloadService", "Download failed: " + e.getMessage());


        String contentText = "";
        // Picks the text by exception type: EOFException gives the disconnect text,
        // SocketTimeoutException the timeout text, UnknownHostException the server error text, and
        // an IOException whose message is exactly "Canceled" or "Socket closed" gives no text.
        // Every other exception gives the generic failure text.
        if (e instanceof EOFException) {
            contentText = service.getString(R.string.ccb_144_ai_audio_download_disconnect);
        } else if (e instanceof SocketTimeoutException) {
            contentText = service.getString(R.string.ccb_144_ai_audio_download_timeout);
        } else if (e instanceof UnknownHostException) {
            contentText = service.getString(R.string.ccb_144_ai_audio_download_server_error);
        } else if (e instanceof IOException
                && ("Canceled".equals(e.getMessage()) || "Socket closed".equals(e.getMessage()))) {
            // A cancelled or closed connection is reported with an empty text, so the notification
            // and the event carry no error message.
            contentText = "";
        } else {
            contentText = service.getString(R.string.ccb_144_ai_audio_download_failed);
        }
        // Runs for the empty text too, which leaves the notification with a title and no content
        // line.
        service.updateNotification(contentText);
        Record audioRecord = new Record();
        audioRecord.setAudioId(audioId);
        // The failure event carries the text and an empty path; the record holds only the audio
        // id.
        EventBus.getDefault().post(new AudioTaskEvent(AudioConstant.TaskEvent.DownloadStatus, audioRecord, contentText, ""));
        // The 3 s delay keeps the failure text visible, since stopSelf leads to onDestroy, which
        // cancels the notification. A later start's download keeps the service running.
        service.mainHandler.postDelayed(() -> service.stopSelf(startId), 3000);
    }

    @Override
    public void onSuccess(File file) {
        Logger.LOGE("AudioDownloadService", "Download completed: " + file.getAbsolutePath());
        service.updateNotification(service.getString(R.string.ccb_144_audio_download_complete));


        // This 2 s stop is posted before the copy. It is still pending when the copy fails and
        // onFailure posts its own 3 s stop.
        service.mainHandler.postDelayed(() -> {
            service.stopSelf(startId);
        }, 2000);
        Record audioRecord = new Record();
        audioRecord.setAudioId(audioId);
        // The target depends on the application context, the M4a format, the current user id and
        // this callback's captured audio id.
        File aiAudioFileByFormat = AiAudioHelper.getAiAudioFileByType(BcrApplication.getApplication(), AiAudioHelper.FileFormat.M4a, ((BcrApplication) BcrApplication.getApplication()).getCurrentUserId(), audioId);
        try {
            // Runs synchronously on the thread that delivered the callback, so a large file delays
            // the event below.
            FileUtil.copyFile(new File(file.getAbsolutePath()), new File(aiAudioFileByFormat.getAbsolutePath()));
        } catch (Exception exception) {
            exception.printStackTrace();
            // A partly written copy would later be taken for the finished file.
            aiAudioFileByFormat.delete();
            onFailure(exception);
            return;
        }
        // Listeners receive the path of the copy, not of the downloaded file, with an empty status
        // text.
        EventBus.getDefault().post(new AudioTaskEvent(AudioConstant.TaskEvent.DownloadStatus, audioRecord, "", aiAudioFileByFormat.getAbsolutePath()));
    }
}
