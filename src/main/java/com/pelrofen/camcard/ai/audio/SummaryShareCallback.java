/*
 * Handles the reply to a summary export request: the returned string is downloaded into the file
 * given at construction and then shared as text/plain through the fragment. If either the request
 * or the download fails, the loading dialog is dismissed when present and message 16 is posted to
 * the fragment's handler.
 */
package com.pelrofen.camcard.ai.audio;

import java.io.File;

import app.timer.StringCallback;

import aiaudio.DownloadManager2;

class SummaryShareCallback implements StringCallback {
    final AiAudioResultDialogFragment fragment;
    /**
     * Destination fixed at construction; the file shared on success is this one.
     */
    final File file;
    SummaryShareCallback(AiAudioResultDialogFragment fragment,
                         File file) {
        this.fragment = fragment;
        this.file = file;
    }

    @Override
    public void onFailure() {
        if (fragment.loadingDialog != null) {
            fragment.loadingDialog.dismissAllowingStateLoss();
        }
        fragment.handler.sendMessage(fragment.handler.obtainMessage(16));
    }

    @Override
    public void onSuccess(String s) {
        // The reply string is the download source.
        fragment.downloadFile(s, file, new DownloadManager2.DownloadCallback() {
            @Override
            public void onFailure(Exception e) {
                if (fragment.loadingDialog != null) {
                    fragment.loadingDialog.dismissAllowingStateLoss();
                }
                fragment.handler.sendMessage(fragment.handler.obtainMessage(16));
            }

            @Override
            public void onSuccess(File destFile) {
                fragment.shareFile(fragment.getActivity(), file, "text/plain");
            }
        });
    }
}
