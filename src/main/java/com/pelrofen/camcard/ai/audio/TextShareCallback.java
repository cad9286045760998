/*
 * Second step of a text share: the URL returned by the export request is downloaded into the file
 * given at construction and shared as text/plain through the fragment. A failed request or
 * download dismisses the loading dialog when one exists and posts message 16 to the fragment's
 * handler.
 */
package com.pelrofen.camcard.ai.audio;

import java.io.File;

import app.timer.StringCallback;

import aiaudio.DownloadManager2;

/**
 * Downloads the exported text file and shares it
 */
class TextShareCallback implements StringCallback {

    final AiAudioResultDialogFragment fragment;
    /**
     * Download destination and shared file, fixed when the callback is built.
     */
    final File file;
    TextShareCallback(AiAudioResultDialogFragment fragment, File file) {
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
    public void onSuccess(String url) {
        // The download goes from the returned URL into file; only after it succeeds is the file
        // shared.
        fragment.downloadFile(url, file, new DownloadManager2.DownloadCallback() {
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
