/*
 * Handles the export dialog's three choices for an AI audio result by sharing files through the
 * owning AiAudioResultDialogFragment, whose audioPath, audioId, taskId, loadingDialog and handler
 * it reads when each choice is made. Audio shares the stored recording directly. PDF and Word
 * first resolve a per-user local file from the format, output type and audioId. If that file
 * exists it is shared at once; otherwise a loading dialog is shown, the server is asked for an
 * export, the returned string is downloaded into that file and then shared. A failed request or
 * download dismisses the dialog and posts message 17 to the fragment's handler.
 */
package com.pelrofen.camcard.ai.audio;

import android.text.TextUtils;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.ai.audio.view.AiAudioExportDialog;
import com.pelrofen.logagent.LogAgent;

import java.io.File;

import aiaudio.AiAudioHelper;
import aiaudio.DownloadManager2;
import app.timer.StringCallback;

/**
 * Export listener for export action
 */
class ExportOptionListener implements AiAudioExportDialog.ExportListener {
    /**
     * The owning fragment; its fields are read when each export runs, not copied here, so they
     * reflect its state at that moment.
     */
    final AiAudioResultDialogFragment fragment;

    ExportOptionListener(AiAudioResultDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void exportAudio() {
        LogAgent.action("CCB_NegotiationRecordCreate", "click_export_to_audio", null);
        // A null or empty audio path means nothing is shared.
        if (!TextUtils.isEmpty(fragment.audioPath)) {
            fragment.shareFile(fragment.getActivity(), new File(fragment.audioPath), "audio/m4a");
        }
    }

    @Override
    public void exportPdf(String type) {
        // export_type is logged as 0 for Transcription and 1 for any other output type.
        LogAgent.action("CCB_NegotiationRecordCreate", "click_export_to_pdf",
                LogAgent.json().add("export_type", type.equals(AiAudioHelper.AudioOutputType.Transcription) ? 0 : 1).get());
        // The resolved path works as a cache: an export downloaded earlier is shared again without
        // a network call. Needs an attached fragment and an Application that is a BcrApplication.
        File outputFile = AiAudioHelper.getAiAudioFileByType(
                fragment.getActivity(), AiAudioHelper.FileFormat.Pdf, type,
                ((BcrApplication) fragment.getActivity().getApplication()).getCurrentUserId(), fragment.audioId);
        if (outputFile.exists()) {
            fragment.shareFile(fragment.getActivity(), outputFile, "application/pdf");
        } else {
            // loadingDialog may be null, so every show and dismiss is guarded.
            if (fragment.loadingDialog != null) {
                fragment.loadingDialog.show(fragment.getChildFragmentManager(), "dialog_fragment_loading");
            }
            // The export request is tied to the fragment's current taskId.
            AiAudioHelper.queryAiAudioExport(fragment.getActivity(), fragment.taskId, type,
                    AiAudioHelper.FileFormat.Pdf, new StringCallback() {
                        @Override
                        public void onFailure() {
                            if (fragment.loadingDialog != null) {
                                fragment.loadingDialog.dismissAllowingStateLoss();
                            }
                            fragment.handler.sendMessage(fragment.handler.obtainMessage(17));
                        }

                        @Override
                        public void onSuccess(String s) {
                            // The server's reply string is the download source and outputFile the
                            // destination, so the next export of the same type finds the file
                            // already present.
                            fragment.downloadFile(s, outputFile, new DownloadManager2.DownloadCallback() {
                                @Override
                                public void onFailure(Exception e) {
                                    if (fragment.loadingDialog != null) {
                                        fragment.loadingDialog.dismissAllowingStateLoss();
                                    }
                                    fragment.handler.sendMessage(fragment.handler.obtainMessage(17));
                                }

                                @Override
                                public void onSuccess(File destFile) {
                                    // Shares the file at the precomputed path.
                                    fragment.shareFile(fragment.getActivity(), outputFile, "application/pdf");
                                }
                            });
                        }
                    });
        }
    }

    @Override
    public void exportWord(String type) {
        LogAgent.action("CCB_NegotiationRecordCreate", "click_export_to_word",
                LogAgent.json().add("export_type", type.equals(AiAudioHelper.AudioOutputType.Transcription) ? 0 : 1).get());
        File outputFile = AiAudioHelper.getAiAudioFileByType(
                fragment.getActivity(), AiAudioHelper.FileFormat.Word, type,
                ((BcrApplication)fragment.getActivity().getApplication()).getCurrentUserId(), fragment.audioId);
        if (outputFile.exists()) {
            fragment.shareFile(fragment.getActivity(), outputFile,
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        } else {
            if (fragment.loadingDialog != null) {
                fragment.loadingDialog.show(fragment.getChildFragmentManager(), "dialog_fragment_loading");
            }
            AiAudioHelper.queryAiAudioExport(fragment.getActivity(), fragment.taskId, type,
                    AiAudioHelper.FileFormat.Word, new StringCallback() {
                        @Override
                        public void onFailure() {
                            if (fragment.loadingDialog != null) {
                                fragment.loadingDialog.dismissAllowingStateLoss();
                            }
                            fragment.handler.sendMessage(fragment.handler.obtainMessage(17));
                        }

                        @Override
                        public void onSuccess(String s) {
                            fragment.downloadFile(s, outputFile, new DownloadManager2.DownloadCallback() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Failure handling matches the other paths: message 17 is
                                    // posted and the dialog dismissed.
                                    fragment.handler.sendMessage(fragment.handler.obtainMessage(17));
                                    if (fragment.loadingDialog != null) {
                                        fragment.loadingDialog.dismissAllowingStateLoss();
                                    }
                                }

                                @Override
                                public void onSuccess(File destFile) {
                                    fragment.shareFile(fragment.getActivity(), outputFile,
                                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document");

                                }
                            });
                        }
                    });
        }
    }
}
