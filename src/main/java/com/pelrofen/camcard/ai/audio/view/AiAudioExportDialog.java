/*
 * A bottom sheet offering export as Word, PDF or audio. Each option tap first dismisses the sheet.
 * Then it calls the matching ExportListener method when that option is enabled, or shows a toast
 * when it is not. Views are bound in onCreate, which runs when the dialog is first created or
 * shown. The set*Enable methods touch those views, so they must be called after that point or they
 * throw a NullPointerException.
 */
package com.pelrofen.camcard.ai.audio.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.CardUtils;

public class AiAudioExportDialog extends BottomSheetDialog {
    private static final String TAG = AiAudioExportDialog.class.getSimpleName();
    private Activity activity;
    private LinearLayout wordOption;
    private LinearLayout pdfOption;
    private LinearLayout audioOption;
    private boolean wordEnabled;
    private boolean pdfEnabled;
    /**
     * All three flags start false, so until a setter enables an option, tapping it only shows a
     * toast.
     */
    private boolean audioEnabled;

    /**
     * Passed unchanged to the Word and PDF callbacks. The audio export receives no path.
     */
    private String exportPath;

    private ExportListener exportListener;

    public void setWordEnable(boolean enabled) {
        this.wordEnabled = enabled;
        // Dimming to half opacity is only visual. A disabled option still takes taps and answers
        // with the toast.
        wordOption.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public void setAudioEnable(boolean enabled) {
        this.audioEnabled = enabled;
        audioOption.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public void setPdfEnable(boolean enabled) {
        this.pdfEnabled = enabled;
        pdfOption.setAlpha(enabled ? 1.0f : 0.5f);
    }


    public AiAudioExportDialog(@NonNull Activity activity, ExportListener exportListener,String exportPath) {
        super(activity, R.style.AppBottomSheetDialogThemeWhite);
        this.activity = activity;
        this.exportPath=exportPath;
        this.exportListener = exportListener;

    }

    private void bindViews() {
        wordOption = findViewById(R.id.ll_export_word);
        pdfOption = findViewById(R.id.ll_export_pdf);
        audioOption = findViewById(R.id.ll_export_audio);

        wordOption.setOnClickListener(v -> {
            // Dismissed before the listener runs, so any UI the listener opens appears over the
            // host activity rather than this sheet.
            dismiss();
            if (wordEnabled) {
                if (exportListener != null) {
                    exportListener.exportWord(exportPath);
                }
            } else {
                Toast.makeText(activity, R.string.ccb_144_ai_audio_cannot_process, Toast.LENGTH_LONG).show();
            }
        });
        pdfOption.setOnClickListener(view -> {
            dismiss();
            if (pdfEnabled) {
                if (exportListener != null) {
                    exportListener.exportPdf(exportPath);
                }
            } else {
                Toast.makeText(activity, R.string.ccb_144_ai_audio_cannot_process, Toast.LENGTH_LONG).show();
            }
        });
        audioOption.setOnClickListener(view -> {
            dismiss();
            if (audioEnabled) {
                if (exportListener != null) {
                    exportListener.exportAudio();
                }
            } else {
                // The audio option uses its own hint text instead of the generic "cannot process"
                // message.
                Toast.makeText(activity, R.string.ccb_146_ai_audio_export_audio_hint, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ai_audio_export);
        // The window fills the screen so the sheet can open to full height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        try {
            // The id is the Material bottom-sheet container, referenced through another module's R
            // class. Making it transparent lets the layout's own background and shape show.
            FrameLayout mContentView = findViewById(com.pelrofen.camera.R.id.design_bottom_sheet);
            if (null != mContentView) {
                mContentView.setBackgroundResource(com.pelrofen.camera.R.color.color_transparent);
            }
            // The null check guards only the background. BottomSheetBehavior.from on a null view
            // throws, and the catch then skips bindViews, leaving the options without listeners.
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(mContentView);
            // Opens fully expanded instead of at the default peek height.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            bindViews();
        } catch (Exception exception) {
            exception.printStackTrace();
            CardUtils.error(TAG, exception.toString());
        }
    }

    /**
     * Each callback runs after the sheet has already been dismissed.
     */
    public interface ExportListener {
        void exportWord(String exportPath);

        void exportPdf(String exportPath);

        void exportAudio();
    }
}
