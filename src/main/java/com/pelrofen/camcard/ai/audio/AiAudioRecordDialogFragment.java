/*
 * Shows a bottom-sheet dialog that records audio through the shared AudioRecorderManager instance,
 * a shared RecordingDurationController and a waveform ruler that only the code can scroll.
 * onViewCreated attaches the ticker and builds the views. It then either starts a new recording
 * into a temp file or, when the recorder is already running, reattaches to it; the permission
 * result makes the same choice once the microphone is granted. Amplitude samples arrive through
 * RecordingCallback and ticks arrive through onTick, and both update elapsedMillis and the ruler
 * on the main thread. Finishing stops the recorder, reads the file's duration and hands off to
 * SaveRecordTask on a thread pool; deleting removes the row and the file instead, and onDismiss
 * detaches from both shared objects.
 */
package com.pelrofen.camcard.ai.audio;

import com.pelrofen.camcard.CardUtils;
import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.ai.audio.adapter.CombinedWaveformRulerAdapter;
import com.pelrofen.camcard.ai.audio.view.RenameDialogFragment;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.views.RightContentTextView;
import com.pelrofen.camera.multi.ThreadPoolSingleton;
import com.pelrofen.database.entity.Record;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.widget.AlertDialogFragment;

import g6.RecordRepository;

import app.files.PermissionUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.timer.TickListener;

import kotlin.Unit;

import app.popup.AudioLongClickPopup;

import aiaudio.AiAudioHelper;
import aiaudio.AudioRecorderManager;
import aiaudio.RecordingDurationController;

import app.util2.ToastUtils;

public class AiAudioRecordDialogFragment extends BottomSheetDialogFragment implements TickListener {

    public static final String TAG = "dialog_fragment_ai_audio_record";

    private LinearLayout doneLayout;
    private TextView statusText;
    private ImageView statusIcon;
    private ImageView actionIcon;
    private LinearLayout actionLayout;
    private RecyclerView rulerWaveView;
    CombinedWaveformRulerAdapter rulerAdapter;
    private RecordingDurationController ticker;
    private TextView durationText;
    /**
     * Main-thread handler that RecordingCallback posts to, so amplitude samples touch
     * elapsedMillis and the adapter on the UI thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by startNewRecording or restoreRecordingState; read when stopping, deleting and in
     * SaveRecordTask, so it stays null until recording starts.
     */
    File outputFile;
    /**
     * Updated by both onTick and RecordingCallback.onRecording; the finish button ignores taps
     * until it reaches 2000.
     */
    long elapsedMillis = 0;
    RightContentTextView titleText;
    /**
     * Starts as an empty Record but is replaced by the repository lookup in initView, which can
     * leave it null, so every use here checks for null.
     */
    Record record = new Record();
    public CompleteListener completeListener;
    public DeleteListener deleteListener;
    private AudioRecorderManager.RecordingCallback recordCallback = new RecordingCallback(this);
    /**
     * Wall-clock start, replaced by the stored creation time when an existing record is loaded;
     * saved as the record's create time.
     */
    long startTime;
    public DismissListener dismissListener;

    public interface CompleteListener {
        void onComplete(Record dbRecord);
    }

    public interface DeleteListener {
        void onDelete(Record dbRecord);
    }

    public interface DismissListener {
        void onDismiss(String audioId);
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialog_Material3;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ac_ai_audio_record, container, false);
    }

    private void initView(View view) {
        doneLayout = view.findViewById(R.id.ll_record_action_done);
        statusText = view.findViewById(R.id.tv_record_status);
        statusIcon = view.findViewById(R.id.iv_record_status);
        actionIcon = view.findViewById(R.id.iv_record_action);
        actionLayout = view.findViewById(R.id.ll_record_action);
        rulerWaveView = view.findViewById(R.id.ruler_wave_view);
        rulerWaveView.setItemViewCacheSize(0);
        rulerWaveView.setClipToPadding(false);
        // Horizontal scrolling must stay enabled so smoothScrollToPosition in onTick works, even
        // though touches on the ruler are swallowed below.
        LinearLayoutManager rulerLayoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return true;
            }
        };
        rulerWaveView.setLayoutManager(rulerLayoutManager);
        rulerAdapter = new CombinedWaveformRulerAdapter();
        rulerWaveView.setAdapter(rulerAdapter);

        rulerWaveView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        durationText = view.findViewById(R.id.tv_record_duration);
        // Swallow touches so the ruler can't be scrolled by hand
        rulerWaveView.setOnTouchListener((v, event) -> true);
        actionLayout.setOnClickListener(v -> {
            // Checked again on each tap because permission may have been refused at open; request
            // code 2 is the one onRequestPermissionsResult handles.
            if (PermissionChecker.checkSelfPermission(view.getContext(), Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                PermissionUtils.checkPermission(this, Manifest.permission.RECORD_AUDIO,
                        2, true,
                        getString(com.pelrofen.camera.R.string.cc659_open_microphone_permission_warning));
                return;
            }
            // Not recording starts, recording and paused resumes, and recording and running
            // pauses; the ticker is always moved in step with the recorder so the shown time
            // matches the audio.
            boolean isRecording = AudioRecorderManager.getInstance().isRecording();
            if (isRecording) {
                if (AudioRecorderManager.getInstance().isPaused()) {
                    ticker.resume();
                    AudioRecorderManager.getInstance().resumeRecording();
                } else {
                    LogAgent.action("CCB_NegotiationRecordCreate", "click_pause_recording", null);
                    ticker.pause();
                    AudioRecorderManager.getInstance().pauseRecording();
                }
            } else {
                ticker.start();
                AudioRecorderManager.getInstance().startRecording();
            }
            updateRecordingUi();
        });
        doneLayout.setOnClickListener(v -> {
            LogAgent.action("CCB_NegotiationRecordCreate", "click_finish_recording", LogAgent.json()
                    .add("record_duration", elapsedMillis / 1000)
                    .get());
            // Taps before 2000 ms are ignored, e.g. at 1500 ms nothing happens. The recorder is
            // paused and the UI refreshed before stopAndSaveRecording stops it for good.
            if (elapsedMillis >= 2000) {
                if (AudioRecorderManager.getInstance().isRecording()) {
                    ticker.pause();
                    AudioRecorderManager.getInstance().pauseRecording();
                    updateRecordingUi();
                    stopAndSaveRecording();
                }
            }
        });
        startTime = System.currentTimeMillis();
        // Default title is the current time in the default locale plus a suffix string, e.g.
        // pattern "MMMM dd, HH:mm" gives a month name, day and time.
        String defaultTitle = new SimpleDateFormat("MMMM dd, HH:mm", Locale.getDefault())
                .format(new Date(startTime)) + getString(R.string.ccb_146_audio_record_title_suffix);
        // newInstance always sets arguments, so a loaded record normally replaces the empty one. A
        // missing id reads as -1, and if the lookup returns null the record stays null and the
        // default title is kept.
        if (getArguments() != null) {
            long recordId = getArguments().getLong("RECORD_OBJECT_ID", -1);
            record = RecordRepository.getRecordById(getActivity(), recordId);
            if (record != null) {
                if (record.getCreateTime() != null) {
                    startTime = record.getCreateTime();
                }
                defaultTitle = record.getTaskName();
            }
        }
        TextView recordTimeText = view.findViewById(R.id.tv_audio_record_time);
        // This label uses a fixed numeric pattern, unlike the title, and shows the loaded record's
        // creation time when there is one.
        recordTimeText.setText((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(startTime)));
        titleText = view.findViewById(R.id.rct_audio_title);
        titleText.setTextContent(defaultTitle, "");
        titleText.setOnClickListener(v -> {
            LogAgent.action("CCB_NegotiationRecordCreate", "click_rename_recording", null);
            showRenameDialog();
        });
        ImageView closeBtn = view.findViewById(R.id.iv_close);
        closeBtn.setOnClickListener(v -> {
            dismiss();
        });
        ImageView moreBtn = view.findViewById(R.id.iv_more);
        moreBtn.setOnClickListener(v -> {
            showMoreMenu(moreBtn);
        });
    }

    /**
     * Stores the id under the key that initView reads back to load the record.
     */
    public static AiAudioRecordDialogFragment newInstance(long recordId) {
        Bundle bundle = new Bundle();
        AiAudioRecordDialogFragment fragment = new AiAudioRecordDialogFragment();
        bundle.putLong("RECORD_OBJECT_ID", recordId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Pads the ruler on the left so its items stay right-aligned until they fill the view
     * @return true if padding is not 0
     */
    private boolean updateRulerPadding() {
        int count = rulerAdapter.getItemCount();
        if (count == 0) {
            rulerWaveView.setPadding(0, 0, 0, 0);
            return false;
        }
        // Each ruler item counts as 10 dp. For example, 20 items at 3 px per dp make 600 px; in a
        // 1080 px view the left padding is 480 and this returns true. With 120 items (3600 px) the
        // padding is 0 and onTick scrolls to the end instead.
        int rulerWidth = count * ToastUtils.dp2px(10.0f);
        int rv_width = rulerWaveView.getWidth();
        int rightOffset = Math.max(rv_width - rulerWidth, 0);
        rulerWaveView.setPadding(rightOffset, 0, 0, 0);
        return rightOffset > 0;
    }

    private void finishRecordingAsync(long audioDuration) {
        // The save touches the database, so it runs on the shared pool rather than the UI thread.
        ThreadPoolSingleton.getInstance().executeTask(new SaveRecordTask(this, audioDuration));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogAgent.trace("CCB_NegotiationRecordCreate", "show_new_recording_modal", null);
        // The controller is shared, so it can keep counting across dialog instances; this dialog
        // becomes its only tick listener until onDismiss clears it.
        ticker = RecordingDurationController.getInstance(100L);
        ticker.setTickListener(this);
        // Views must exist before starting or restoring, because both write to durationText and
        // rulerAdapter.
        initView(view);
        // check permission
        if (PermissionChecker.checkSelfPermission(view.getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Without permission nothing starts here; recording begins from
            // onRequestPermissionsResult once the user grants it.
            PermissionUtils.checkPermission(this, Manifest.permission.RECORD_AUDIO, 2, true,
                    getString(com.pelrofen.camera.R.string.cc659_open_microphone_permission_warning));
            return;
        }
        // A recorder that is still running means an earlier sheet was closed mid-recording, so
        // this one reattaches instead of starting a second recording.
        if (!AudioRecorderManager.getInstance().isRecording()) {
            startNewRecording();
        } else {
            restoreRecordingState();
        }
        updateRecordingUi();
    }

    private void restoreRecordingState() {
        // Re-registers this fragment's callback, because onDismiss of the earlier instance removed
        // its own.
        AudioRecorderManager.getInstance().addCallback(recordCallback);
        outputFile = AudioRecorderManager.getInstance().getOutputFile();
        if (AudioRecorderManager.getInstance().isPaused()) {
            ticker.pause();
        }
        // Shows the elapsed time and offsets the ruler by it, e.g. 65400 ms shows 65 seconds and
        // starts the ruler at 65.4 s.
        durationText.setText(AiAudioHelper.formatSecondsToHHMMSS((int) (ticker.getElapsed() / 1000)));
        elapsedMillis = ticker.getElapsed();
        // restore ruler data
        rulerAdapter.setInitialTimeOffsetSeconds(ticker.getElapsed() / 1000f);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null && record != null) {
            LogAgent.action("CCB_NegotiationRecordCreate", "swipe_down_close_modal", null);
            dismissListener.onDismiss(record.getAudioId());
        }
        AudioRecorderManager.getInstance().removeCallback(recordCallback);
        ticker.setTickListener(null);
    }

    /**
     * The saved duration comes from the file's metadata in milliseconds, not from the ticker. If
     * the metadata is missing, Long.parseLong throws, the error is printed and no save happens, so
     * the dialog stays open.
     */
    private void stopAndSaveRecording() {
        try {
            ticker.stop();
            AudioRecorderManager.getInstance().stopRecording();
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            long duration;
            try {
                metadataRetriever.setDataSource(outputFile.getPath());
                duration = Long.parseLong(metadataRetriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION));
            } finally {
                // Released in finally so the retriever is freed even when reading the duration
                // fails.
                metadataRetriever.release();
            }
            finishRecordingAsync(duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the paused flag is checked, so the not-yet-started state also shows the recording look
     * with a pause icon.
     */
    private void updateRecordingUi() {
        if (!AudioRecorderManager.getInstance().isPaused()) {
            actionIcon.setImageResource(R.drawable.svg_pause);
            statusIcon.setBackgroundResource(R.drawable.bg_circle_red);
            statusText.setText(R.string.ccb_146_ai_audio_status_recording);
        } else {
            actionIcon.setImageResource(R.drawable.svg_play);
            statusIcon.setBackgroundResource(R.drawable.bg_circle_999999);
            statusText.setText(R.string.ccb_146_ai_audio_status_pausing);
        }
    }

    public void setCompleteListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    private void showDeleteConfirm() {
        // The same string serves as the dialog title and the confirm button text.
        String title = getString(R.string.ccb_142_search_history_delete_positive);
        AlertDialogFragment deleteConfirmDialog = AlertDialogFragment.newInstance(
                title,
                getString(R.string.ccb_146_record_add_dialog_delete_description)
        );
        deleteConfirmDialog.setPositiveText(title);
        deleteConfirmDialog.setPositiveColor(R.color.color_005fd0);
        deleteConfirmDialog.setDescriptionColor(R.color.color_5F5F5F);
        deleteConfirmDialog.setDescriptionGravity(Gravity.START);
        // Order is stopping the recording, then database row, then temp file, then the listener,
        // then dismiss. An exception skips the remaining steps and leaves the dialog open.
        deleteConfirmDialog.setOnPositiveClickListener(dialog -> {
            try {
                // The confirm dialog is closed first so it is gone even if a later step throws.
                dialog.dismiss();
                ticker.stop();
                AudioRecorderManager.getInstance().stopRecording();
                if (record != null) {
                    RecordRepository.deleteRecordById(BcrApplication.getApplication(), record.getId());
                }
                if (outputFile != null) {
                    CardUtils.deleteFile(outputFile.getAbsolutePath());
                }
                if (deleteListener != null) {
                    // The listener can receive null when the record lookup failed.
                    deleteListener.onDelete(record);
                }
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        deleteConfirmDialog.show(getChildFragmentManager(), "dialog_alert_fragment");
    }

    private void showMoreMenu(View anchorView) {
        if (getActivity() == null) {
            return;
        }
        AudioLongClickPopup popup = new AudioLongClickPopup(getActivity(), 0);
        popup.setOnEditNameClick(() -> {
            showRenameDialog();
            return Unit.INSTANCE;
        });
        popup.setOnDeleteClick(() -> {
            LogAgent.action("CCB_NegotiationRecordCreate", "click_delete_recording", LogAgent.json()
                    .add("record_duration", elapsedMillis / 1000)
                    .get());
            // Recording and ticker are paused before asking, so no time is added while the user
            // decides; cancelling leaves it paused until the action button is tapped.
            ticker.pause();
            AudioRecorderManager.getInstance().pauseRecording();
            updateRecordingUi();
            showDeleteConfirm();
            return Unit.INSTANCE;
        });
        popup.show(anchorView);
    }

    private void showRenameDialog() {
        // Choosing a new name updates the title and immediately persists it when a record exists,
        // so the name is kept even if recording is later deleted from elsewhere.
        DialogFragment renameDialog = new RenameDialogFragment(
                titleText.getTextContent(),
                newName -> {
                    titleText.updateTextContent(newName);
                    if (record != null) {
                        record.setTaskName(newName);
                        RecordRepository.updateRecord(getActivity(), record);
                    }
                    return Unit.INSTANCE;
                }
        );
        try {
            // A failure to show the rename dialog is only printed.
            renameDialog.show(getChildFragmentManager(), "RenameDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startNewRecording() {
        // Order matters: the file and callback are passed to init before startRecording, and the
        // ticker starts last.
        outputFile = AiAudioHelper.getAiAudioTempRecordFile(getActivity());
        AudioRecorderManager.getInstance().init(getActivity(), outputFile, recordCallback);
        AudioRecorderManager.getInstance().startRecording();
        ticker.start();
    }

    @Override
    public void onTick(int currentTimeSeconds, long elapsedTime) {
        // For example, 125000 ms shows as 125 seconds via formatSecondsToHHMMSS.
        this.elapsedMillis = elapsedTime;
        durationText.setText(AiAudioHelper.formatSecondsToHHMMSS((int) (elapsedTime / 1000)));
        // No padding means the ruler fills the view, so it follows the newest sample.
        if (!updateRulerPadding()) {
            // No padding means the ruler fills the view, so scroll to the last item
            int count = rulerAdapter.getItemCount();
            if (count - 1 >= 0) {
                rulerWaveView.smoothScrollToPosition(count - 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 2 matches both permission requests in this class. A grant runs the same
        // start-or-restore branch as onViewCreated.
        if (requestCode == 2) {
            if (PermissionChecker.checkSelfPermission(
                    getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                if (!AudioRecorderManager.getInstance().isRecording()) {
                    startNewRecording();
                } else {
                    restoreRecordingState();
                }
                updateRecordingUi();
            } else {
                // A refusal with no rationale to show means the system will not ask again, so a
                // dialog pointing to settings is shown instead.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    PermissionUtils.showDialogWhenChooseNeverRemind(getActivity(),
                            getString(com.pelrofen.camera.R.string.cc659_open_microphone_permission_warning),
                            false, true);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getView() != null && getActivity() != null) {
            BottomSheetBehavior<?> behavior =
                    BottomSheetBehavior.from((View) getView().getParent());
            // Expanding and skipping the collapsed state means a swipe down closes the sheet
            // directly, which onDismiss logs.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
        }
    }
}
