/*
 * Shows the results for one recorded audio in a bottom sheet: a transcription tab, a summary tab,
 * a playback bar, and actions to rename, delete, copy, share, export and regenerate. onViewCreated
 * reads the Record from the arguments and calls initView to wire the views. It then calls
 * loadData, which takes one of three paths: the local database row, server polling by task id, or
 * the status already on the record. Network and task-queue callbacks post numbered messages to the
 * handler, which sets transcribeState and summaryState and redraws through updateViewVisibility.
 * Playback goes through the shared AudioPlayer, whose listener drives trackState, while EventBus
 * events for templates and task progress are received only between registration in onViewCreated
 * and unregistration in onDestroy.
 */
package com.pelrofen.camcard.ai.audio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.ai.audio.adapter.TranscriptionAdapter;
import com.pelrofen.camcard.ai.audio.view.AiAudioExportDialog;
import com.pelrofen.camcard.ai.audio.view.RenameDialogFragment;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.views.RightContentTextView;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camera.multi.ThreadPoolSingleton;
import com.pelrofen.database.entity.Record;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.ai.AiAudioSummaryData;
import com.pelrofen.tianshu.ai.AiAudioTranscriptionData;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.widget.AlertDialogFragment;
import com.pelrofen.widget.LoadingDialogFragment;

import app.files.DateTimeUtils;
import app.files.ParseUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.timer.CodeCallback;
import app.timer.FailedStringCallback;
import app.timer.SummaryCallback;
import app.timer.TranscriptionCallback;

import kotlin.Unit;

import app.popup.AudioLongClickPopup;

import aiaudio.AiAudioHelper;
import aiaudio.AudioPlayer;
import aiaudio.AudioRecorderManager;
import aiaudio.DownloadManager2;
import aiaudio.WebViewHelper;

import app.audio.task.AudioTaskEvent;
import app.audio.task.AudioTaskQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import app.util.CardEntryLoader;

import app.util2.ToastUtils;

import app.ai.AiTemplateInfo;
import app.ai.AudioStatusInfo;

import app.agreement.AgreementUtils;

import app.resource.EnvironmentUtils;

import g6.RecordRepository;

import n6.AudioLimitProvider;

/**
 * Three fields hold the screen state: transcribeState, summaryState and trackState. The visible
 * panel is worked out from the selected tab plus the matching task state, so code that changes a
 * state must call updateViewVisibility or updatePlayButton afterwards, or send a handler message
 * that does.
 */
public class AiAudioResultDialogFragment extends BottomSheetDialogFragment {
    public static final String TAG = "dialog_fragment_ai_audio_result";
    public static final String TRANSCRIPTION_ENGINE_ELEVEN_LABS = "elevenLabs";

    private TabLayout tabLayout;
    private LinearLayout resultExportLayout;
    private LinearLayout resultShareLayout;
    private LinearLayout playButtonLayout;
    private RelativeLayout transcribeLayout;
    private ImageView loadingImage;
    private TextView timeCurrentText;
    private TextView retryText;
    /**
     * Its text changes with the failure reason. Handler cases 8 and 22 and status 5 in
     * handleTaskStatus set it before the failed layout is shown.
     */
    TextView failedRetryText;
    private TextView noAvailableRetryText;
    private TextView emptyToast;
    private TextView timeTotalText;
    private ImageView playIcon;
    private TextView reUploadText;
    private TextView loadingText;
    private LinearLayout loadingLayout;
    private LinearLayout failedLayout;
    private LinearLayout emptyLayout;
    private LinearLayout oversizeLayout;
    private LinearLayout transcriptionLayout;
    private LinearLayout summaryContentLayout;
    private LinearLayout summaryLayout;
    private LinearLayout reloadLayout;
    private LinearLayout exportLayout;
    private LinearLayout copyLayout;
    private LinearLayout shareLayout;
    private TextView oversizeDurationHint;
    private TextView oversizeSizeHint;
    private LinearLayout noAvailableLayout;
    /**
     * Local file of the audio. It is set from the database record, a finished download event, the
     * cached m4a file or a ResetAudioFile event, and downloadAudioFile uses it as the copy source.
     */
    String audioPath;
    private SeekBar progressSeekBar;

    private ImageView scrollArrow;

    private WebView summaryWebView;

    /**
     * Query is not matched by any branch in updateViewVisibility, so it falls into the loading
     * branch just like Loading.
     */
    private AudioConstant.TaskState transcribeState = AudioConstant.TaskState.Query;
    private AudioConstant.TaskState summaryState = AudioConstant.TaskState.Query;

    /**
     * Refreshed from the summary task's remaining regenerate quota. When it is false the reload
     * button shows a limit toast instead of asking for a new summary.
     */
    private boolean canRegenerate = true;
    /**
     * Raw summary HTML as returned by the server. The copy action strips it to plain text, and the
     * WebView shows the saved file instead.
     */
    private String summaryText = "";
    private String summaryHtmlPath;

    /**
     * Starts as UnAvailable so the play button stays disabled until the player reports onPrepare
     * or loadAudioSource switches it to Pausing.
     */
    private AudioConstant.TrackState trackState = AudioConstant.TrackState.UnAvailable;

    private boolean transcribeRequested = false;
    private boolean summaryRequested = false;

    private RecyclerView transcriptionList;
    private TranscriptionAdapter transcriptionAdapter;
    /**
     * Passed through to TranscriptionAdapter when the list is built. It must be set before
     * setupTranscriptionList runs, as handler case 3 does.
     */
    private String transcriptionEngine;

    private boolean autoScrollPaused = false;
    /**
     * Starts as "basic" and is replaced by each AiTemplateInfo event that has a non-empty id. The
     * current value goes to createTask and to summary regeneration.
     */
    private String templateId = "basic";
    /**
     * Key for the player, the cached files under the user's directory and the matching of download
     * events. When it is empty, rename and server-side updates are refused.
     */
    String audioId = "";
    /**
     * Milliseconds, turned into a Date for the record time label. Zero until it is set from the
     * arguments, the record or a server task.
     */
    private long createTime = 0;
    private ConstraintLayout waitTranscribeLayout;
    private RightContentTextView titleView;
    private TextView recordTimeText;
    private TextView durationText;
    private TextView accountText;

    /**
     * Holds the source path of the last successful copy into the audio cache. onDestroy deletes
     * that file.
     */
    private String tempCopyPath;
    /**
     * setAudioUrl fills this only while it is empty and there is no local row, so the first server
     * URL wins.
     */
    private String audioUrl;
    String taskId;
    private String taskName;
    @Nullable private Record record;
    /**
     * Negative or zero means there is no local database row. Every row-based branch checks
     * recordId > 0, and onViewCreated stores 0 when the record has no id.
     */
    long recordId = -1;
    /**
     * Raw Y of the last ACTION_DOWN on the summary WebView. Moves are measured against it to
     * decide whether the sheet may take over the drag.
     */
    private float touchDownY;
    private int touchSlop;
    /**
     * Created in onViewCreated and reused for rename, share and export waits. The same instance is
     * shown and dismissed with dismissAllowingStateLoss.
     */
    @Nullable LoadingDialogFragment loadingDialog;
    /**
     * Read from the arguments. A value of 1 makes queryPurchaseThenStart start transcription
     * automatically.
     */
    int enterType;

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the fragment. Background callbacks post here so that view work runs on that
     * thread. Codes: 1 and 4 poll summary and transcription, 2 and 3 deliver their results, 5
     * shows a status message, 6 sets the total duration, 7 checks the download, 8 and 9 mark
     * failures, 18 and 19 mark oversize, 20 and 24 mark both tabs empty, 21 shows a toast, 22
     * marks a quota failure, and 33 and 34 set wait or loading.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Delayed polls can fire seconds later, after the activity is gone, so the views are
            // left alone then.
            if (CardUtils.isActivityDestroyed(getActivity())) {
                return;
            }
            // A bad cast or a view error in one message is printed and swallowed, so later
            // messages are still handled.
            try {
                // The re-upload link is hidden on every message and only case 24 shows it again,
                // so any later message hides it.
                reUploadText.setVisibility(View.GONE);
                switch (msg.what) {
                    // 编码提示
                    case 24: {
                        reUploadText.setVisibility(View.VISIBLE);
                        summaryState = AudioConstant.TaskState.Empty;
                        transcribeState = AudioConstant.TaskState.Empty;
                        // arg1 carries a string resource id here, which setText(int) resolves.
                        emptyToast.setText(msg.arg1);
                        updateViewVisibility();
                        break;
                    }
                    case 25:
                        updateViewVisibility();
                        break;
                    // 轮询摘要
                    case 1: {
                        // obj is null when the message comes from loadData, handleTaskStatus or
                        // the RegenerateSummary event. Only the delayed re-polls attach the
                        // previous task.
                        AiAudioSummaryData.Task task = (AiAudioSummaryData.Task) msg.obj;
                        if (task != null) {
                            taskName = task.title;
                            createTime = task.create_time;
                            setAudioUrl(task.audio_url);
                        }
                        // Each poll sends one request. requestSummary's callback decides whether
                        // to schedule the next one.
                        requestSummary();
                        break;
                    }
                    // 摘要完成
                    case 2: {
                        AiAudioSummaryData.Task task = (AiAudioSummaryData.Task) msg.obj;
                        // requestSummary sends code 2 only for status 3 and always attaches the
                        // task, so obj is present here.
                        String summaryContent = task.ai_summary;

                        taskName = task.title;
                        createTime = task.create_time;
                        setAudioUrl(task.audio_url);
                        // A remaining quota of 0 sets this to false, and the next reload tap then
                        // shows the reach-limit toast.
                        canRegenerate = task.regenerate_ai_summary_remain_quota > 0;
                        if (!TextUtils.isEmpty(summaryContent)) {
                            summaryText = summaryContent;
                            File htmlFile = AiAudioHelper.getAiAudioFileByType(getActivity(), AiAudioHelper.FileFormat.Html, (((BcrApplication) getActivity().getApplication()).getCurrentUserId()), audioId);
                            summaryHtmlPath = htmlFile.getAbsolutePath();
                            WebViewHelper.saveHtml(summaryContent, summaryHtmlPath);
                            summaryWebView.loadUrl("file://" + summaryHtmlPath);
                            summaryState = AudioConstant.TaskState.Enable;
                        } else {
                            emptyToast.setText(R.string.ccb_144_ai_audio_task_empty);
                            summaryState = AudioConstant.TaskState.Empty;
                        }
                        updateViewVisibility();
                        break;
                    }
                    // 转写完成
                    case 3: {
                        AiAudioTranscriptionData.Task task = (AiAudioTranscriptionData.Task) msg.obj;
                        AiAudioTranscriptionData.Transcription[] transcription = task
                                .audio_transcription;
                        taskName = task.title;
                        createTime = task.create_time;
                        transcriptionEngine = task.transcription_engine;
                        setAudioUrl(task.audio_url);
                        List<AiAudioTranscriptionData.Transcription> transcriptions = Arrays.asList(transcription);
                        // An empty transcription array gives the Empty state with the generic
                        // task-empty text instead of a blank list.
                        if (transcriptions.size() > 0) {
                            setupTranscriptionList(transcriptions);
                            transcribeState = AudioConstant.TaskState.Enable;
                        } else {
                            emptyToast.setText(R.string.ccb_144_ai_audio_task_empty);
                            transcribeState = AudioConstant.TaskState.Empty;
                        }
                        updateViewVisibility();
                        break;
                    }
                    // 轮询转写
                    case 4: {
                        AiAudioTranscriptionData.Task task = (AiAudioTranscriptionData.Task) msg.obj;
                        if (task != null) {
                            taskName = task.title;
                            createTime = task.create_time;
                            setAudioUrl(task.audio_url);
                        }
                        requestTranscription();
                        break;
                    }
                    case 5:
                        emptyToast.setText(msg.arg1);
                        updateViewVisibility();
                        break;
                    case 6:
                        // arg1 holds whole seconds, worked out in loadAudioSource from the media
                        // duration in milliseconds.
                        setTotalDuration(msg.arg1);
                        break;
                    case 7:
                        // Sent by loadData and the later branches of the load path to reuse the
                        // cached audio or start downloading it.
                        downloadAudioIfNeeded();
                        break;
                    case 8: {
                        LogAgent.trace("CCB_NegotiationRecordCreate", "show_transcription_retry", null);
                        failedRetryText.setText(R.string.ccb_144_ai_audio_task_failed);
                        // Only the summary tab becomes Disable here. Case 9 is the matching
                        // failure for the transcription tab.
                        summaryState = AudioConstant.TaskState.Disable;
                        updateViewVisibility();
                        break;
                    }
                    case 9:
                        transcribeState = AudioConstant.TaskState.Disable;
                        updateViewVisibility();
                        break;
                    case 16:
                        Toast.makeText(getActivity(), R.string.ccb_144_ai_audio_query_share_failed, Toast.LENGTH_LONG).show();
                        break;
                    case 17:
                        Toast.makeText(getActivity(), R.string.ccb_144_ai_audio_query_export_failed, Toast.LENGTH_LONG).show();
                        break;
                    case 18:
                        // Cases 18 and 19 split the oversize result per tab. handleTaskStatus
                        // sends both for status 8, and each request callback sends only its own.
                        summaryState = AudioConstant.TaskState.OverSize;
                        updateViewVisibility();
                        break;
                    case 19:
                        transcribeState = AudioConstant.TaskState.OverSize;
                        updateViewVisibility();
                        break;
                    // Sent by handleTaskStatus for statuses that map to a process message. Unlike
                    // 24, it leaves the re-upload link hidden.
                    case 20:
                        summaryState = AudioConstant.TaskState.Empty;
                        transcribeState = AudioConstant.TaskState.Empty;
                        emptyToast.setText(msg.arg1);
                        updateViewVisibility();
                        break;
                    case 21:
                        Toast.makeText(getActivity(), R.string.ccb_144_audio_cannot_process, Toast.LENGTH_LONG).show();
                        break;
                    case 22:
                        // The quota-retry text is set before both tabs switch to the failed
                        // layout, so both share this wording.
                        failedRetryText.setText(R.string.ccb_144_ai_audio_task_quota_retry);
                        summaryState = AudioConstant.TaskState.Disable;
                        transcribeState = AudioConstant.TaskState.Disable;
                        updateViewVisibility();
                        break;
                    // 状态流转
                    case 32:
                        updateViewVisibility();
                        break;
                    case 33:
                        // Sent for local statuses -1 and -8, which show the wait layout with its
                        // start-transcription button.
                        transcribeState = AudioConstant.TaskState.Wait;
                        summaryState = AudioConstant.TaskState.Wait;
                        updateViewVisibility();
                        break;
                    case 34:
                        // Sent for local status -10, which puts both tabs into the loading layout.
                        transcribeState = AudioConstant.TaskState.Loading;
                        summaryState = AudioConstant.TaskState.Loading;
                        updateViewVisibility();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Registered on the shared player in onViewCreated and removed in onDestroy. Each callback
     * turns player events into trackState and progress-bar updates.
     */
    private final AudioPlayer.PlayerListener playerListener = new AudioPlayer.PlayerListener() {
        @Override
        public void onPrepare() {
            // Idle enables the play button, so playback can start only after the player reports
            // that it is prepared.
            trackState = AudioConstant.TrackState.Idle;
            updatePlayButton();
        }

        @Override
        public void onCompletion(@NonNull String tempAudioId) {
            // At the end of playback the bar and the elapsed-time label go back to zero, ready for
            // replay from the start.
            trackState = AudioConstant.TrackState.Idle;
            updatePlayButton();
            progressSeekBar.setProgress(0);
            timeCurrentText.setText(AiAudioHelper.formatSecondsToHHMMSS(0));
        }

        @Override
        public void onStartPlay() {
        }

        @Override
        public void onProgress(@NonNull String playAudioId, int currentPlayPosition, int totalDuration) {
            // The first progress tick after playback starts switches to Playing, so the pause icon
            // follows the real player even when play was started elsewhere.
            if (trackState != AudioConstant.TrackState.Playing) {
                trackState = AudioConstant.TrackState.Playing;
                updatePlayButton();
            }
            if (totalDuration > 0) {
                // The long literal keeps the product from overflowing int, since 30,000,000 ms ×
                // 100 would exceed it. Example: 30000 ms of 120000 ms gives 3000000 / 120000 = 25
                // percent.
                progressSeekBar.setProgress((int) ((currentPlayPosition * 100L) / totalDuration));
            }

            // Positions arrive in milliseconds and are shown in whole seconds, for example 61500
            // becomes 61.
            timeCurrentText.setText(AiAudioHelper
                    .formatSecondsToHHMMSS(currentPlayPosition / 1000));
        }

        @Override
        public void onPlayerPause(@NonNull String tempAudioId) {
            // Pauses reported for another audio id are ignored, so pausing a different recording
            // leaves this button as it is.
            if (tempAudioId.equals(audioId)) {
                trackState = AudioConstant.TrackState.Pausing;
                updatePlayButton();
            }
        }
    };


    /**
     * The record goes into the arguments as a Serializable and the entry type as an int.
     * onViewCreated reads both back under the same keys.
     */
    public static AiAudioResultDialogFragment newInstance(int enterType, Record record) {
        Bundle args = new Bundle();
        AiAudioResultDialogFragment fragment = new AiAudioResultDialogFragment();
        args.putSerializable("RECORD_DATA", record);
        args.putInt("RECORD_RESULT_ENTER_TYPE", enterType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialog_Material3;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 36 is passed on. Other results get just the superclass handling.
        if (requestCode == 36) {
            onTemplateChosen();
        }
    }

    private void onTemplateChosen() {
    }

    /**
     * Only inflates the layout. The views are found and wired later in initView, called from
     * onViewCreated.
     */
    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ac_ai_audio_result, container, false);
    }


    /**
     * Receives the deleted record, which is null when only a server-side task without a local row
     * was deleted.
     */
    public interface DeleteListener {
        void onDelete(@Nullable Record record);
    }

    /**
     * Called from onDismiss with the final id, audio id and possibly renamed task name.
     */
    public interface DismissListener {
        void onDismiss(Long recordId, String audioId, String taskName);
    }

    public DeleteListener deleteListener;
    public DismissListener dismissListener;

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }


    /**
     * Refreshes the purchase state first, then compares the remaining quota with the record's
     * duration on the UI thread. If the quota is 600 and the duration is 900, the quota dialog is
     * shown and no retry is sent.
     */
    private void retryTask() {
        AiAudioHelper.queryPurchaseProduct(response1 -> {
            // The purchase callback can arrive after the fragment is detached, so nothing runs
            // without an activity.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    long dValue;
                    if (record.getDuration() != null) {
                        dValue = record.getDuration();
                    } else {
                        dValue = 0;
                    }
                    if (AiAudioHelper.ai_audio_quota_left < dValue) {
                        showInsufficientQuotaDialog();
                        return;
                    }
                    // Both tabs show loading before the retry request, and the callback object
                    // then reports the outcome.
                    setLoadingState();
                    AiAudioHelper.retryTask(taskId, new TaskStatusCallback(this));
                });
            }
        });
    }

    private void regenerateSummary() {
        // The callback ignores the result code and always posts RegenerateSummary. onTaskEvent
        // turns that into a loading summary and a fresh poll.
        AiAudioHelper.reGenerateAiAudioSummary(getActivity(), templateId, taskId, new CodeCallback() {
            @Override
            public void onCallBack(int code) {
                EventBus.getDefault().post(new AudioTaskEvent(AudioConstant.TaskEvent.RegenerateSummary, null));
            }
        });
    }

    /**
     * Asks for confirmation before deleting. A local row is removed together with its audio file,
     * while a server-only task is deleted through updateRecordTitle with delete set to true. The
     * listener is told and the sheet is dismissed either way.
     */
    private void showDeleteDialog() {
        String title = getString(R.string.ccb_142_search_history_delete_positive);
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(title, getString(R.string.ccb_146_record_add_dialog_delete_description));
        alertDialogFragment.setPositiveText(title);
        alertDialogFragment.setPositiveColor(R.color.color_005fd0);
        alertDialogFragment.setDescriptionColor(R.color.color_5F5F5F);
        alertDialogFragment.setDescriptionGravity(Gravity.START);
        alertDialogFragment.setOnPositiveClickListener(dialog -> {
            try {
                dialog.dismiss();
                // Both a positive id and a loaded record are needed for a local delete. Otherwise
                // the request goes to the server by audioId.
                if (recordId > 0 && record != null) {
                    RecordRepository.deleteRecordById(BcrApplication.getApplication(), recordId);
                    CardUtils.deleteFile(record.getPath());
                } else {
                    updateRecordTitle("", true);
                }
                if (deleteListener != null) {
                    deleteListener.onDelete(record);
                }
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        alertDialogFragment.show(getChildFragmentManager(), "dialog_alert_fragment");
    }

    /**
     * Finds the views, fills the limit hints, and attaches all click, seek, tab and touch
     * listeners. It must run before any call to updateViewVisibility or updatePlayButton, because
     * those read the fields assigned here.
     */
    private void initView(View view) {
        tabLayout = view.findViewById(R.id.tabLayout);
        resultExportLayout = view.findViewById(R.id.ll_result_action_export);
        resultShareLayout = view.findViewById(R.id.ll_result_action_share);
        playButtonLayout = view.findViewById(R.id.ll_result_action);
        summaryContentLayout = view.findViewById(R.id.rl_summary);
        transcribeLayout = view.findViewById(R.id.rl_transcribe);
        loadingImage = view.findViewById(R.id.iv_loading);
        playIcon = view.findViewById(R.id.iv_result_action);
        reUploadText = view.findViewById(R.id.tv_re_upload);
        loadingText = view.findViewById(R.id.tv_loading_upload);
        transcriptionList = view.findViewById(R.id.recycler_transcription);
        // Tab position 0 is transcription and 1 is summary. Every tab check in this class relies
        // on that order.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.ccb_144_ai_audio_title_transcribe)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.ccb_144_ai_audio_title_summary)));
        timeCurrentText = view.findViewById(R.id.tv_result_time_current);
        timeTotalText = view.findViewById(R.id.tv_result_time_total);
        loadingLayout = view.findViewById(R.id.ll_loading);
        retryText = view.findViewById(R.id.tv_retry);
        failedRetryText = view.findViewById(R.id.tv_failed_retry);
        emptyToast = view.findViewById(R.id.tv_empty_toast);
        failedLayout = view.findViewById(R.id.ll_failed);
        emptyLayout = view.findViewById(R.id.ll_empty);
        oversizeLayout = view.findViewById(R.id.ll_oversize);
        summaryLayout = view.findViewById(R.id.ll_summary);
        reloadLayout = view.findViewById(R.id.ll_reload);
        exportLayout = view.findViewById(R.id.ll_export);
        shareLayout = view.findViewById(R.id.ll_share);
        copyLayout = view.findViewById(R.id.ll_copy);
        transcriptionLayout = view.findViewById(R.id.ll_transcription);
        int maxTime = AudioLimitProvider.INSTANCE.getAudioDurationLimit(getActivity());
        int audioSizeLimit = AudioLimitProvider.INSTANCE.getAudioSizeLimit(getActivity());
        oversizeDurationHint = view.findViewById(R.id.tv_oversize_hint_duration);
        // The duration limit is divided by 3600 with integer truncation, so 7200 shows 2 and 5400
        // shows 1.
        oversizeDurationHint.setText(getString(R.string.ccb_146_ai_result_duration_max_size, maxTime / 60 / 60));
        oversizeSizeHint = view.findViewById(R.id.tv_oversize_hint_size);
        oversizeSizeHint.setText(getString(R.string.ccb_146_ai_result_file_max_size, audioSizeLimit));

        progressSeekBar = view.findViewById(R.id.seekBar);
        // A maximum of 100 makes progress a percentage. Every conversion back to a playback
        // position divides by getMax.
        progressSeekBar.setMax(100);
        scrollArrow = view.findViewById(R.id.iv_scroll_arrow);
        noAvailableLayout = view.findViewById(R.id.ll_no_available);
        noAvailableRetryText = view.findViewById(R.id.tv_no_available_retry);
        waitTranscribeLayout = view.findViewById(R.id.cl_wait_transcribe);
        summaryWebView = view.findViewById(R.id.wb_result_summary);
        // Used by the WebView touch listener to tell a real downward swipe from finger jitter.
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        // The summary WebView is already assigned above. setupTouchListener returns without doing
        // anything if it is null.
        setupTouchListener();
        titleView = view.findViewById(R.id.rct_audio_title);
        recordTimeText = view.findViewById(R.id.tv_audio_record_time);
        titleView.setOnClickListener(v -> {
            // Without an audioId there is no server task to rename, so a toast is shown instead of
            // the dialog.
            if (TextUtils.isEmpty(audioId)) {
                Toast.makeText(getActivity(), R.string.ccb_144_ai_audio_cannot_process, Toast.LENGTH_LONG).show();
            } else {
                // With a local row the new name is saved to the database at once. Without one the
                // rename goes to the server, and updateRecordTitle dismisses the loading dialog
                // when it is done.
                DialogFragment dialog = new RenameDialogFragment(taskName, name -> {
                    if (loadingDialog != null) {
                        loadingDialog.show(getChildFragmentManager(), "dialog_fragment_loading");
                    }
                    taskName = name;
                    if (recordId > 0 && record != null) {
                        record.setTaskName(name);
                        record.setTask_id(taskId);
                        RecordRepository.updateRecord(BcrApplication.getApplication(), record);
                        if (loadingDialog != null) {
                            loadingDialog.dismissAllowingStateLoss();
                        }
                        updateTitle();
                    } else {
                        updateRecordTitle(name, false);
                    }
                    return Unit.INSTANCE;
                });
                try {
                    // Any exception thrown while showing the rename dialog is ignored, so the
                    // sheet stays open.
                    dialog.show(getChildFragmentManager(), "RenameDialog");
                } catch (Exception ignored) {
                }
            }
        });
        // Uses the creation time from the arguments. updateInfo sets the label again once loadData
        // has run.
        recordTimeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(createTime)));
        durationText = view.findViewById(R.id.tv_audio_record_duration);
        accountText = view.findViewById(R.id.tv_audio_record_account);
        noAvailableRetryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryTask();
            }
        });
        exportLayout.setOnClickListener(v -> {
            // Opens the export dialog with the Summary output type whichever tab is selected. PDF
            // and Word are enabled only when the summary is ready, and audio only when the track
            // is neither UnAvailable nor Downloading.
            LogAgent.action("CCB_NegotiationRecordCreate", tabLayout.getSelectedTabPosition() == 0 ? "click_transcription_export" : "click_export_summary", null);
            AiAudioExportDialog exportDialog = new AiAudioExportDialog(getActivity(), new ExportOptionListener(this), AiAudioHelper.AudioOutputType.Summary);
            exportDialog.show();
            exportDialog.setAudioEnable(trackState != AudioConstant.TrackState.UnAvailable && trackState != AudioConstant.TrackState.Downloading);
            exportDialog.setPdfEnable(summaryState == AudioConstant.TaskState.Enable);
            exportDialog.setWordEnable(summaryState == AudioConstant.TaskState.Enable);
        });
        reUploadText.setOnClickListener(view1 -> {
            // Status -3 is one of the two statuses that loadRecordFromDb shows as uploading.
            // Saving it and starting the queue sends the recording back for processing.
            record.setStatus(-3);
            RecordRepository.updateRecord(getActivity(), record);
            setLoadingState();
            AudioTaskQueue.getInstance(getActivity().getApplicationContext()).startQueueIfNotRunning();
        });
        WebViewHelper.initCardStyleWebView(summaryWebView);
        RequestOptions options = new RequestOptions().skipMemoryCache(false);
        Glide.with(this)
                .asGif()
                .load(Integer.valueOf(R.drawable.ai_audio_loading))
                .apply(options)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (resource != null) {
                            // A loop count of -1 makes the GIF loop forever. Returning false lets
                            // Glide still put the drawable into the target.
                            resource.setLoopCount(-1);
                        }
                        return false;
                    }
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<GifDrawable> target, boolean b) {
                        return false;
                    }
                })
                .into(loadingImage);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs only redraws from the stored states. No request is sent.
                updateViewVisibility();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        playButtonLayout.setOnClickListener(v -> {
            LogAgent.action("CCB_NegotiationRecordCreate", "click_play_pause", null);
            // Playback is refused while a recording is in progress.
            if (AudioRecorderManager.getInstance().isRecording()) {
                ToastUtils.showToast(R.string.ccb_146_record_add_audio_has_recroding_toast, false);
                return;
            }
            // Lets seekbar touches through again. The UnAvailable and Downloading branch below
            // swaps in a listener that consumes touches, so dragging is blocked until a later tap
            // finds the audio ready.
            progressSeekBar.setOnTouchListener((v1, event) -> false);
            switch (trackState) {
                case Playing: {
                    AudioPlayer.Companion.getInstance().pause();
                    trackState = AudioConstant.TrackState.Pausing;
                    updatePlayButton();
                    break;
                }
                case Idle:
                case Pausing: {
                    AudioPlayer.Companion.getInstance().play();
                    trackState = AudioConstant.TrackState.Playing;
                    updatePlayButton();
                    break;
                }
                case UnAvailable:
                case Downloading: {
                    progressSeekBar.setOnTouchListener((v1, event) -> true);
                    break;
                }
            }
        });
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user preview the time label. The actual seek waits for
                // onStopTrackingTouch, so dragging does not jump the audio on every step. Example:
                // a 120000 ms track at progress 25 shows 30 seconds.
                if (fromUser) {
                    if (AudioPlayer.Companion.getInstance().getMediaPlayer() != null) {
                        int currentPosition = (int) (AudioPlayer.Companion.getInstance().getDuration() *
                                ((float) progress / seekBar.getMax()));
                        timeCurrentText.setText(AiAudioHelper.formatSecondsToHHMMSS(currentPosition /
                                1000));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks once when the finger lifts, turning the percentage back into milliseconds
                // with the same ratio as the preview.
                int duration = AudioPlayer.Companion.getInstance().getDuration();
                int newPosition =
                        (int) (duration *
                                ((float) seekBar.getProgress() /
                                seekBar.getMax()));
                AudioPlayer.Companion.getInstance().seekTo(newPosition);
            }
        });
        resultShareLayout.setOnClickListener(v -> {
            LogAgent.action("CCB_NegotiationRecordCreate", tabLayout.getSelectedTabPosition() == 0 ? "click_transcription_share" : "click_share_summary", null);
            // The required state depends on the tab. A cached text file is shared directly, and
            // otherwise an export is requested and TextShareCallback receives the result.
            if (tabLayout.getSelectedTabPosition() == 0 ? transcribeState == AudioConstant.TaskState.Enable : summaryState == AudioConstant.TaskState.Enable) {
                String type = AiAudioHelper.AudioOutputType.Summary;
                if (tabLayout.getSelectedTabPosition() == 0) {
                    type = AiAudioHelper.AudioOutputType.Transcription;
                }
                File file = AiAudioHelper.getAiAudioFileByType(getActivity(), AiAudioHelper.FileFormat.Txt, type, (((BcrApplication) getActivity().getApplication()).getCurrentUserId()), audioId);
                if (file.exists()) {
                    shareFile(getActivity(), file, "text/plain");
                } else {
                    if (loadingDialog != null) {
                        loadingDialog.show(getChildFragmentManager(), "dialog_fragment_loading");
                    }
                    AiAudioHelper.queryAiAudioExport(getActivity(), taskId, type, AiAudioHelper.FileFormat.Txt, new TextShareCallback(this, file));
                }
            } else {
                // Code 21 shows the cannot-process toast.
                handler.sendMessage(handler.obtainMessage(21));
            }
        });


        reloadLayout.setOnClickListener(v -> {
            LogAgent.action("CCB_NegotiationRecordCreate", "click_regenerate_summary", null);
            // The quota check comes first, so a used-up regenerate quota blocks the request even
            // when the summary is ready.
            if (!canRegenerate) {
                Toast.makeText(getActivity(), R.string.ccb_144_ai_audio_reload_reach_limit, Toast.LENGTH_LONG).show();
                return;
            }
            if (summaryState == AudioConstant.TaskState.Enable) {
                // Posts a type 1 template event. This fragment receives it in
                // onRefreshSummaryTemplateIdEvent and calls regenerateSummary with the current
                // template.
                EventBus.getDefault().post(new AiTemplateInfo(1, templateId));
            } else {
                handler.sendMessage(handler.obtainMessage(21));
            }
        });
        copyLayout.setOnClickListener(v -> {
            LogAgent.action("CCB_NegotiationRecordCreate", "click_copy_summary", null);
            if (summaryState == AudioConstant.TaskState.Enable) {
                // The case-insensitive, dotall pattern drops a whole head block even across lines.
                // For "<head><style>p{}</style></head><p>Hi</p>", Html.fromHtml then leaves just
                // the text Hi plus paragraph breaks.
                String html = summaryText.replaceAll("(?is)<head.*?>.*?</head>", "");
                String displayText = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
                EnvironmentUtils.copyStringToClipBoard(getActivity(), displayText);
                Toast.makeText(getActivity(), R.string.web_a_msg_copy_link_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.ccb_144_ai_audio_cannot_process, Toast.LENGTH_LONG).show();
            }
        });
        shareLayout.setOnClickListener(v -> {
            // The log event name follows the tab, but this button always shares the summary text
            // and only checks summaryState.
            LogAgent.action("CCB_NegotiationRecordCreate", tabLayout.getSelectedTabPosition() == 0 ? "click_transcription_share" : "click_share_summary", null);
            if (summaryState == AudioConstant.TaskState.Enable) {
                String type = AiAudioHelper.AudioOutputType.Summary;
                File file = AiAudioHelper.getAiAudioFileByType(getActivity(), AiAudioHelper.FileFormat.Txt, type, (((BcrApplication) getActivity().getApplication()).getCurrentUserId()), audioId);
                if (file.exists()) {
                    shareFile(getActivity(), file, "text/plain");
                } else {
                    if (loadingDialog != null) {
                        loadingDialog.show(getChildFragmentManager(), "dialog_fragment_loading");
                    }
                    AiAudioHelper.queryAiAudioExport(getActivity(), taskId, type, AiAudioHelper.FileFormat.Txt, new SummaryShareCallback(this, file));
                }
            } else {
                handler.sendMessage(handler.obtainMessage(21));
            }
        });
        resultExportLayout.setOnClickListener(v -> {
            LogAgent.action("CCB_NegotiationRecordCreate", tabLayout.getSelectedTabPosition() == 0 ? "click_transcription_export" : "click_export_summary", null);
            // Unlike the other export button, the output type and the PDF and Word switches follow
            // the selected tab.
            AiAudioExportDialog exportDialog = new AiAudioExportDialog(getActivity(),
                    new ShareExportListener(this), tabLayout.getSelectedTabPosition() == 0 ?
                    AiAudioHelper.AudioOutputType.Transcription :
                    AiAudioHelper.AudioOutputType.Summary);
            exportDialog.show();
            exportDialog.setAudioEnable(trackState != AudioConstant.TrackState.UnAvailable && trackState != AudioConstant.TrackState.Downloading);
            exportDialog.setPdfEnable(tabLayout.getSelectedTabPosition() == 0 ? transcribeState == AudioConstant.TaskState.Enable : summaryState == AudioConstant.TaskState.Enable);
            exportDialog.setWordEnable(tabLayout.getSelectedTabPosition() == 0 ? transcribeState == AudioConstant.TaskState.Enable : summaryState == AudioConstant.TaskState.Enable);
        });
        retryText.setOnClickListener(v -> {
            LogAgent.action("CCB_NegotiationRecordCreate", "click_retry_transcription", null);
            retryTask();
        });
        scrollArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoScrollPaused = false;
                // Turns auto-scroll back on and jumps to the adapter's current playing row. The
                // adapter exists only after setupTranscriptionList has run.
                int currentPlayingIndex = transcriptionAdapter.getCurrentPlayingIndex();
                transcriptionList.smoothScrollToPosition(currentPlayingIndex);
            }
        });
        ((ImageView) view.findViewById(R.id.iv_close)).setOnClickListener(v -> {
            this.dismiss();
        });

        // More 菜单按钮
        ImageView moreButton = view.findViewById(R.id.iv_more);
        moreButton.setOnClickListener(v -> {
            showMoreMenu(moreButton);
        });

        LinearLayout chooseTemplate = view.findViewById(R.id.ll_choose_template);
        chooseTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogAgent.action("CCB_NegotiationRecordCreate", "click_ai_summary_template", null);
                // Type 0 goes to the chooser as an extra. onRefreshSummaryTemplateIdEvent maps
                // type 0 to starting transcription and type 1 to regenerating the summary.
                openTemplateChooser(0);
            }
        });
        TextView fl_wait_transcribe = view.findViewById(R.id.tv_wait_transcribe);
        fl_wait_transcribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogAgent.action("CCB_NegotiationRecordCreate", "click_start_transcription", LogAgent.json().add("audio_id", audioId).add("templateid", templateId).get());
                // Starts transcription with the current templateId, after the same quota check
                // that startTranscription always makes.
                startTranscription();
            }
        });
    }


    /**
     * The popup is told whether a summary exists (1) or not (0). Edit reuses the title's click
     * handler, and delete pauses playback before asking for confirmation.
     */
    private void showMoreMenu(View anchor) {
        if (getActivity() == null) return;
        int voiceSummary = summaryState == AudioConstant.TaskState.Enable ? 1 : 0;
        AudioLongClickPopup popup = new AudioLongClickPopup(getActivity(), voiceSummary);

        popup.setOnChangeTemplateClick(() -> {
            LogAgent.action("CCB_NegotiationRecordCreate", "click_change_summary_template", null);
            openTemplateChooser(1);
            LogAgent.action("CCB_NegotiationRecordCreate", "click_ai_summary_template", null);
            return Unit.INSTANCE;
        });
        popup.setOnEditNameClick(() -> {
            titleView.callOnClick();
            return Unit.INSTANCE;
        });
        popup.setOnDeleteClick(() -> {
            AudioPlayer.Companion.getInstance().pause();
            showDeleteDialog();
            return Unit.INSTANCE;
        });
        popup.show(anchor);
    }

    private void openTemplateChooser(int type) {
        Intent templateIntent = new Intent(getActivity(), AiAudioTemplateChooseActivity.class);
        templateIntent.putExtra("EXTRA_CHOOSE_TEMPLATE_ENTER_TYPE", type);
        startActivity(templateIntent);
    }

    /**
     * Sends the rename or delete to the server on a pool thread. A result code of 0 broadcasts an
     * AudioStatusInfo. Back on the UI thread the title is refreshed unless this was a delete, and
     * the loading dialog is closed.
     */
    private void updateRecordTitle(String title, boolean delete) {
        if (TextUtils.isEmpty(audioId)) {
            return;
        }
        ThreadPoolSingleton.getInstance().executeTask(() -> {
            // The empty string and 0L are passed as fixed values. Only audioId, the delete flag
            // and the title vary between calls.
            int code = AiAudioHelper.updateAudioTask(audioId, delete, title, "", 0L);
            if (code == 0) {
                EventBus.getDefault().post(new AudioStatusInfo("", null));
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (!delete) {
                        updateTitle();
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismissAllowingStateLoss();
                    }
                });
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before initView so the rename and share handlers always find a dialog instance.
        loadingDialog = new LoadingDialogFragment();
        long duration = 0;
        // Registers before any loading starts, so task and download events posted during the first
        // load reach this fragment.
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            record = (Record) getArguments().getSerializable("RECORD_DATA");
            if (record != null) {
                // Boxed fields that are null fall back to 0. A null id therefore gives recordId 0,
                // which every check treats as having no local row.
                createTime = record.getCreateTime() != null ? record.getCreateTime() : 0;
                taskName = record.getTaskName();
                taskId = record.getTask_id();
                audioUrl = record.getUrl();
                duration = record.getDuration() != null ? record.getDuration() : 0;
                recordId = record.getId() != null ? record.getId() : 0;
                taskId = record.getTask_id();
                audioId = record.getAudioId();
            }
            this.enterType = getArguments().getInt("RECORD_RESULT_ENTER_TYPE", 0);
        } else {
            // Missing arguments show an error and dismiss, but setup below still runs, so the
            // views are bound either way.
            Toast.makeText(getContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            dismissAllowingStateLoss();
        }
        initView(view);
        setLoadingState();
        // Shows the stored duration at once. A later metadata read or database load can replace
        // it.
        if (duration > 0) {
            setTotalDuration(duration);
        }
        // Added before loadData, so player callbacks from loading this audio are not missed.
        AudioPlayer.Companion.getInstance().addListener(playerListener);
        loadData();
        queryPurchaseThenStart();
        // Stops another recording that is still playing, so only this sheet's audio plays.
        pausePlayerIfOther();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getView() != null && getActivity() != null) {
            // Opens the sheet fully. Skipping the collapsed state means a downward drag hides the
            // sheet instead of stopping half open.
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from((View) getView().getParent());
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the purchase state each time the sheet resumes, with no callback, so later
        // quota checks see current data.
        AiAudioHelper.queryPurchaseProduct(null);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports the final ids and name, including any rename made while the sheet was open.
        if (dismissListener != null) {
            dismissListener.onDismiss(recordId, audioId, taskName);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches from the shared player, deletes the source of the last cache copy, and stops
        // receiving events.
        AudioPlayer.Companion.getInstance().removeListener(playerListener);
        if (!TextUtils.isEmpty(tempCopyPath)) {
            CardUtils.deleteFile(tempCopyPath);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Ignores events without a template id or after detach. Otherwise it stores the template and
     * then starts transcription (type 0) or regenerates the summary (type 1). Other types only
     * change the stored id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshSummaryTemplateIdEvent(AiTemplateInfo info) {
        if (getActivity() == null || TextUtils.isEmpty(info.getTemplateId())) {
            return;
        }
        templateId = info.getTemplateId();
        int type = info.getType();
        if (type == 0) {
            startTranscription();
        } else if (type == 1) {
            regenerateSummary();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskEvent(AudioTaskEvent event) {
        switch (event.getEvent()) {
            case DownloadStatus:
                // Download events for other recordings, or events arriving after the activity is
                // gone, are ignored.
                if (event.getRecord().getAudioId().equals(audioId) && !CardUtils.isActivityDestroyed(getActivity())) {
                    if (!TextUtils.isEmpty(event.getFileName())) {
                        // A file name means the download finished. The file is loaded with fromUrl
                        // true so its duration is read from the media metadata.
                        audioPath = event.getFileName();
                        loadAudioSource(event.getFileName(), true);
                        updatePlayButton();
                        return;
                    }
                    // A message means the download failed. The track becomes UnAvailable and the
                    // message is shown as a toast.
                    if (!TextUtils.isEmpty(event.getMessage())) {
                        trackState = AudioConstant.TrackState.UnAvailable;
                        Toast.makeText(getActivity(), event.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case RegenerateSummary:
                // Shows loading for the summary tab only, then polls once with no previous task
                // attached.
                summaryState = AudioConstant.TaskState.Loading;
                updateViewVisibility();
                handler.sendMessage(handler.obtainMessage(1));
                break;
            case CreateEvent:
                // A newly created task for this row brings its task id. The local audio is copied
                // into the cache and the new status decides which panels to show.
                if (event.getRecord().getId().longValue() == recordId) {
                    taskId = event.getRecord().getTask_id();
                    downloadAudioFile();
                    handleTaskStatus(event.getRecord().getStatus());
                }
                break;
            case ResetAudioFile:
                if (event.getRecord().getId().longValue() == recordId) {
                    // The row's file was replaced. It is reloaded without a metadata read, since
                    // the duration is already known.
                    audioPath = event.getRecord().getPath();
                    loadAudioSource(audioPath, false);
                    updatePlayButton();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs only for entry type 1, and waits for the purchase refresh so the quota check in
     * startTranscription uses fresh data.
     */
    private void queryPurchaseThenStart() {
        if (enterType == 1) {
            AiAudioHelper.queryPurchaseProduct(response -> {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        startTranscription();
                    });
                }
            });
        }
    }

    private void startTranscription() {
        // Example: with 300 left and a 450 duration, the quota dialog is shown and no task is
        // queued. A null duration counts as 0 and always passes.
        long recordDuration = record.getDuration() != null ? record.getDuration() : 0;
        if (AiAudioHelper.ai_audio_quota_left < recordDuration) {
            showInsufficientQuotaDialog();
            return;
        }
        // Both tabs show loading before the task is queued. Later status comes back through
        // CreateEvent.
        transcribeState = AudioConstant.TaskState.Loading;
        summaryState = AudioConstant.TaskState.Loading;
        updateViewVisibility();
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                // 开始处理
                AudioTaskQueue.getInstance(BcrApplication.getApplication()).createTask(record, templateId);
            }
        });
    }

    private void pausePlayerIfOther() {
        // Pauses only when something is playing and its id differs from this sheet's audio.
        String playAudioId = AudioPlayer.Companion.getInstance().getPlayingAudioId();
        if (AudioPlayer.Companion.getInstance().isPlaying() && !playAudioId.equals(audioId)) {
            AudioPlayer.Companion.getInstance().pause();
        }
    }

    private void preparePlayer(String path) {
        loadAudioSource(path, false);
    }

    /**
     * When fromUrl is true, reads the duration from the file and posts code 6 with whole seconds,
     * for example 95400 ms becomes 95. A missing or non-numeric value throws
     * NumberFormatException, which is caught, and the retriever is released in the finally block.
     * The player is then initialised with this audioId.
     */
    private void loadAudioSource(String audioPath, boolean fromUrl) {
        try {
            if (fromUrl) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(audioPath);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long durationMS = Long.parseLong(duration);
                    Message msg = handler.obtainMessage(6);
                    msg.arg1 = (int) (durationMS / 1000);
                    handler.sendMessage(msg);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } finally {
                    retriever.release();
                }
            }
            AudioPlayer.Companion.getInstance().init(audioId, audioPath, false);
            // If the player reports it is stopped, the button becomes Pausing and the bar shows
            // the player's current position.
            if (AudioPlayer.Companion.getInstance().isStopPlaying()) {
                trackState = AudioConstant.TrackState.Pausing;
                // 更新UI
                updatePlayButton();
                updatePlayProgress();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadData() {
        setLoadingState();
        // A positive id loads the database row. Otherwise a task id drives server polling, and
        // with neither the status already on the record is used.
        if (recordId > 0) {
            loadRecordFromDb();
        } else if (!TextUtils.isEmpty(taskId)) {
            // 首先查询下载任务，获取到音频之后，获取音频时长
            handler.sendMessage(handler.obtainMessage(7));
            // 请求摘要
            handler.sendMessage(handler.obtainMessage(1));
            // 请求转写
            handler.sendMessage(handler.obtainMessage(4));
        } else {
            // With no row and no task id, only the record's status and URL are available.
            if (record != null && record.getStatus() != null) {
                handleTaskStatus(record.getStatus());
                if (!TextUtils.isEmpty(record.getUrl())) {
                    handler.sendMessage(handler.obtainMessage(7));
                }
            }
        }
        // The play button and the info line show immediately. Later async paths update them again
        // when they finish.
        updatePlayButton();
        updateInfo();
    }

    private void loadRecordFromDb() {
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                // Read on the pool thread. The null check for a destroyed activity comes only
                // after the query, so a slow read can still finish after the sheet has closed.
                record = RecordRepository.getRecordById(getActivity(), recordId);
                if (CardUtils.isActivityDestroyed(getActivity())) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (record != null) {
                                audioPath = record.getPath();
                                createTime = record.getCreateTime();
                                taskName = record.getTaskName();
                                // Turns a null duration into 0 instead of failing.
                                setTotalDuration(ParseUtils.INSTANCE.toInt(record.getDuration(), 0));
                                // Files whose path ends in "_temp_need_encode" are not handed to
                                // the player unless the status is -8.
                                if (!audioPath.endsWith("_temp_need_encode") || record.getStatus() == -8) {
                                    preparePlayer(audioPath);
                                    updatePlayButton();
                                }
                                // With a task id, the audio is copied into the cache by audioId so
                                // later download checks find it.
                                if (!TextUtils.isEmpty(record.getTask_id())) {
                                    taskId = record.getTask_id();
                                    downloadAudioFile();
                                }
                                // Statuses -5 and -3 keep the loading layout set by
                                // setLoadingState and only swap in the uploading text.
                                // handleTaskStatus is skipped for them.
                                if (record.getStatus() == -5 || record.getStatus() == -3) {
                                    loadingText.setText(R.string.ccb_144_ai_audio_uploading_hint);
                                    return;
                                }
                                handleTaskStatus(record.getStatus());
                            } else {
                                Toast.makeText(getActivity(), R.string.ccb_144_ai_audio_load_record_failed, Toast.LENGTH_LONG).show();
                                dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }


    /**
     * Handles one summary status per response. Status 3 sends the result, 4 a quota failure, 8
     * oversize and 5 a plain failure, while 7 sets QuotaLimit and redraws. Statuses 1 and 2 poll
     * again after 5000 ms. Any other status shows a message when one exists for it, and polling
     * stops there either way.
     */
    private void requestSummary() {
        AiAudioHelper.generateAiAudioSummary(getActivity(), taskId, AgreementUtils.getSetLanguage(), new SummaryCallback() {
            @Override
            public void onSuccess(AiAudioSummaryData data) {
                if (recordId > 0 && record != null) {
                    // A local row gets the server status too, so reopening the record goes back to
                    // the same branch of handleTaskStatus.
                    record.setStatus(data.data.task.status);
                    RecordRepository.updateRecord(BcrApplication.getApplication(), record);
                }
                switch (data.data.task.status) {
                    // 成功
                    case 3: {
                        Message message = handler.obtainMessage(2);
                        message.obj = data.data.task;
                        handler.sendMessage(message);
                        return;
                    }
                    case 4: {
                        handler.sendMessage(handler.obtainMessage(22));
                        return;
                    }
                    case 8: {
                        handler.sendMessage(handler.obtainMessage(18));
                        return;
                    }
                    // 任务失败时
                    case 5: {
                        handler.sendMessage(handler.obtainMessage(8));
                        return;
                    }

                    case 7: {
                        // The state is set in the callback itself and code 25 only redraws, since
                        // the handler has no case that sets QuotaLimit.
                        summaryState = AudioConstant.TaskState.QuotaLimit;
                        handler.sendMessage(handler.obtainMessage(25));
                        return;
                    }

                    // 准备中或渲染中
                    case 1:
                        break;
                    case 2: {
                        // 开始渲染
                        if (!summaryRequested) {
                            summaryRequested = true;
                        }
                        break;
                    }
                    default: {
                        int msgId = AiAudioHelper.getAiAudioProcessMessage(data.data.task.status);
                        if (msgId > 0) {
                            summaryState = AudioConstant.TaskState.Empty;
                            Message message = handler.obtainMessage(5);
                            message.arg1 = msgId;
                            handler.sendMessage(message);
                        }
                        return;
                    }
                }
                // Example: status 1 at time 0 leads to the next request after about 5 seconds,
                // carrying this task so its title and URL are refreshed.
                Message message = handler.obtainMessage(1);
                message.obj = data.data.task;
                handler.sendMessageDelayed(message, 5000);
            }

            @Override
            public void onFail() {
                // A failed request shows the summary as failed, with the retry text that was last
                // set.
                handler.sendMessage(handler.obtainMessage(8));
            }
        }, CardUtils.isAccountLogOut(getActivity()));
    }

    private void requestTranscription() {
        // Same status table as requestSummary but for transcription. The status is saved by row id
        // without needing the loaded record, and codes 3, 19 and 9 are the transcription
        // counterparts.
        AiAudioHelper.generateAiAudioTranscription(getActivity(), taskId, AgreementUtils.getSetLanguage(), new TranscriptionCallback() {
            @Override
            public void onSuccess(AiAudioTranscriptionData data) {
                if (recordId > 0) {
                    RecordRepository.updateRecordStatusById(BcrApplication.getApplication(), recordId, data.data.task.status);
                }
                switch (data.data.task.status) {
                    // 成功, 缓存并渲染转写内容
                    case 3: {
                        Message message = handler.obtainMessage(3);
                        message.obj = data.data.task;
                        handler.sendMessage(message);
                        return;
                    }
                    case 4: {
                        handler.sendMessage(handler.obtainMessage(22));
                        return;
                    }
                    case 8: {
                        handler.sendMessage(handler.obtainMessage(19));
                        return;
                    }
                    // 任务失败时
                    case 5: {
                        handler.sendMessage(handler.obtainMessage(9));
                        return;
                    }

                    case 7: {
                        transcribeState = AudioConstant.TaskState.QuotaLimit;
                        handler.sendMessage(handler.obtainMessage(25));
                        return;
                    }

                    // 准备中或渲染中
                    case 1:
                        break;
                    case 2: {
                        // 开始渲染
                        if (!transcribeRequested) {
                            transcribeRequested = true;
                        }
                        break;
                    }

                    default: {
                        int msgId = AiAudioHelper.getAiAudioProcessMessage(data.data.task.status);
                        if (msgId > 0) {
                            transcribeState = AudioConstant.TaskState.Empty;
                            Message message = handler.obtainMessage(5);
                            message.arg1 = msgId;
                            handler.sendMessage(message);
                        }
                        return;
                    }
                }
                Message message = handler.obtainMessage(4);
                message.obj = data.data.task;
                handler.sendMessageDelayed(message, 5000);
            }

            @Override
            public void onFail() {
                // A failed request marks only the transcription tab as failed.
                handler.sendMessage(handler.obtainMessage(9));
            }
        });
    }

    /**
     * Copies the current local audio into the per-user m4a cache for this audioId, where
     * downloadAudioIfNeeded looks first. Errors are printed and the copy is skipped.
     */
    private void downloadAudioFile() {
        try {
            File audioFile = AiAudioHelper.getAiAudioFileByType(getActivity(), AiAudioHelper.FileFormat.M4a, (((BcrApplication) getActivity().getApplication()).getCurrentUserId()), audioId);
            copyAudioFile(audioPath, audioFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies on a pool thread. Only after a successful copy is the source remembered, and
     * onDestroy deletes that file.
     */
    private void copyAudioFile(String source, String target) {
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    File sourceFile = new File(source);
                    File targetFile = new File(target);
                    FileUtil.copyFile(sourceFile, targetFile);
                    tempCopyPath = source;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The callback runs on the pool thread, so callers must switch to the UI thread before
     * touching views, as shareFile does.
     */
    private void copyFileWithCallback(String source, String target, FailedStringCallback callback) {
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtil.copyFile(new File(source), new File(target));
                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onFailed(e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes any leftover partial download first. A cached file is loaded with its metadata;
     * otherwise the track is marked Downloading and a service download starts. Its result comes
     * back as a DownloadStatus event.
     */
    private void downloadAudioIfNeeded() {
        File audioFile = AiAudioHelper.getAiAudioFileByType(getActivity(), AiAudioHelper.FileFormat.M4a, (((BcrApplication) getActivity().getApplication()).getCurrentUserId()), audioId);
        File downloadingFile = AiAudioHelper.getAiAudioDownloadTempRecordFile(getActivity(), audioId);
        if (downloadingFile.exists()) {
            downloadingFile.delete();
        }
        if (audioFile.exists()) {
            audioPath = audioFile.getAbsolutePath();
            loadAudioSource(audioFile.getAbsolutePath(), true);
            updatePlayButton();
        } else {
            trackState = AudioConstant.TrackState.Downloading;
            DownloadManager2.getInstance().startDownloadWithService(getActivity(), audioUrl,
                    audioId, downloadingFile
            );
        }
    }

    /**
     * Downloads synchronously on a pool thread. onSuccess or onFailure is called there, with null
     * when the download reports false and with the exception when one is thrown.
     */
    final void downloadFile(String downloadUrl, File targetFile, DownloadManager2.DownloadCallback
            callback) {
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DownloadManager2.syncDownload(downloadUrl, targetFile)) {
                        callback.onSuccess(null);
                    } else {
                        callback.onFailure(null);
                    }
                } catch (Exception e) {
                    callback.onFailure(e);
                    e.printStackTrace();
                }
            }
        });
    }


    private void setupTouchListener() {
        if (summaryWebView == null) {
            return;
        }
        // Lets the WebView and the bottom sheet share vertical drags. On down, every ancestor is
        // asked not to intercept, so the page scrolls. On a move, once the page is at its top and
        // the finger has gone down by more than touchSlop, ancestors may intercept again so the
        // sheet can be dragged. Example: slop 24 and down at y 500; at y 530 the distance is 30,
        // which is past the slop.
        summaryWebView.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownY = event.getRawY();
                    setParentTouchIntercept(view, true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float distance = event.getRawY() - touchDownY;
                    boolean canScrollUp = summaryWebView.canScrollVertically(-1);
                    boolean isSwipeDown = distance > touchSlop;
                    if (!canScrollUp && isSwipeDown) {
                        setParentTouchIntercept(view, false);
                    } else {
                        setParentTouchIntercept(view, true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting or cancelling always gives ancestors back the right to intercept, so
                    // the next gesture starts in its normal state.
                    setParentTouchIntercept(view, false);
                    break;
            }
            // Returns false, so the WebView still gets every event for its own scrolling and
            // clicks.
            return false;
        });
    }

    private void updatePlayProgress() {
        int currentTotal = AudioPlayer.Companion.getInstance().getCurrentPosition();
        int duration = AudioPlayer.Companion.getInstance().getDuration();
        // Same percent formula as onProgress: 45000 of 90000 ms gives 50.
        progressSeekBar.setProgress((int) (currentTotal * 100L / duration));
        timeCurrentText.setText(AiAudioHelper.formatSecondsToHHMMSS(currentTotal / 1000));
    }

    /**
     * Walks up to the root, so every scrolling container, the sheet included, gets the same
     * intercept setting.
     */
    private void setParentTouchIntercept(View view, boolean value) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(value);
            parent = parent.getParent();
        }
    }

    private void setupTranscriptionList(List<AiAudioTranscriptionData.Transcription>
            transcriptions) {
        // A null or empty list clears the adapter instead of showing an empty one.
        if (transcriptions == null || transcriptions.isEmpty()) {
            transcriptionList.setAdapter(null);
            return;
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        transcriptionList.setLayoutManager(linearLayoutManager);

        transcriptionAdapter = new TranscriptionAdapter(transcriptions, transcriptionEngine, getActivity());
        transcriptionList.setAdapter(transcriptionAdapter);

        // Converts 24dp to pixels and rounds to nearest. At density 2.75 that is 66 + 0.5 = 66.5,
        // which truncates to 66.
        int bottomPaddingPx = (int) (24 * getResources().getDisplayMetrics().density + 0.5f); // 24dp
        transcriptionList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.bottom = bottomPaddingPx;
            }
        });
    }


    /**
     * Both tabs move to loading together, and the shown panel changes at once.
     */
    private void setLoadingState() {
        transcribeState = AudioConstant.TaskState.Loading;
        summaryState = AudioConstant.TaskState.Loading;
        updateViewVisibility();
    }

    private void setAudioUrl(String url) {
        // Applies only while no URL is known and there is no local row. With recordId 12, for
        // example, server URLs are ignored, because the local file is used.
        if (TextUtils.isEmpty(this.audioUrl) && recordId <= 0) {
            audioUrl = url;
            downloadAudioIfNeeded();
        }
    }

    private boolean isEnterpriseAdmin() {
        // Each call in the chain is null-checked. Only a login role of 1 counts as an admin here.
        return TianShuAPI.getAccountAPI() != null
                && TianShuAPI.getAccountAPI().getLoginInfo() != null
                && TianShuAPI.getAccountAPI().getLoginInfo().role == 1;
    }

    private void showInsufficientQuotaDialog() {
        // The trace is logged before the activity check, with role 1 for admins and 0 for everyone
        // else.
        LogAgent.trace("CCB_BusinessRecordListPage", "show_ai_transcription_insufficient", LogAgent.json().
                add("role", isEnterpriseAdmin() ? 1 : 0).
                get());
        if (getActivity() == null) {
            return;
        }
        // Admins and other users see different explanation texts in the same single-button dialog.
        int content = isEnterpriseAdmin() ? R.string.ccb_146_ai_audio_quota_not_enough_description_2
                : R.string.ccb_146_ai_audio_quota_not_enough_description_1;
        AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(getActivity().getString(R.string.ccb_146_ai_audio_quota_not_enough_title), getActivity().getString(content));
        alertDialog.setDescriptionColor(R.color.color_5F5F5F);
        alertDialog.setDescriptionSize(16.0f);
        alertDialog.setDescriptionGravity(Gravity.START);
        alertDialog.setSingle(true);
        alertDialog.setPositiveText(getActivity().getString(R.string.multi_once_know));
        alertDialog.setOnPositiveClickListener(DialogFragment::dismiss);
        // Shown on the activity's fragment manager with a state-loss-tolerant commit, so it can
        // appear from async callbacks.
        alertDialog.showCommitAllowingStateLoss(getActivity().getSupportFragmentManager());
    }

    /**
     * Only reload, copy and share are affected. When disabled they are also dimmed to half alpha.
     */
    private void setActionsEnabled(boolean enabled) {
        if (getActivity() == null) {
            return;
        }
        reloadLayout.setEnabled(enabled);
        reloadLayout.setAlpha(enabled ? 1.0f : 0.5f);
        copyLayout.setEnabled(enabled);
        copyLayout.setAlpha(enabled ? 1.0f : 0.5f);
        shareLayout.setEnabled(enabled);
        shareLayout.setAlpha(enabled ? 1.0f : 0.5f);
    }

    private void updatePlayButton() {
        // Enabled is reset first, so only the UnAvailable and Downloading branch leaves the button
        // disabled.
        playButtonLayout.setEnabled(true);
        switch (trackState) {
            case UnAvailable:
            case Downloading: {
                playIcon.setImageResource(R.drawable.svg_play);
                playButtonLayout.setBackgroundResource(R.drawable.shape_rect_bg_e5e5e5_24);
                playButtonLayout.setEnabled(false);
                break;
            }
            case Playing: {
                playIcon.setImageResource(R.drawable.svg_pause);
                playButtonLayout.setBackgroundResource(R.drawable.shape_rect_e7e7e7_border_2_24);
                break;
            }
            case Idle:
            case Pausing: {
                playIcon.setImageResource(R.drawable.svg_play);
                playButtonLayout.setBackgroundResource(R.drawable.shape_bg_212121_32);
                break;
            }
        }
    }

    /**
     * Expects seconds. The total comes from DateTimeUtils and the elapsed label is reset to zero.
     */
    private void setTotalDuration(long duration) {
        try {
            timeTotalText.setText(DateTimeUtils.INSTANCE.formatSecondsToHHMMSS(duration));
            timeCurrentText.setText(AiAudioHelper.formatSecondsToHHMMSS(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateInfo() {
        recordTimeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(createTime)));
        updateTitle();
        if (record != null) {
            // The duration is formatted with the pattern "%dm%ds", giving minutes and seconds.
            durationText.setText(DateTimeUtils.INSTANCE.formatSecondsToMMSS(record.getDuration(), "%dm%ds"));
        }
        // The account line shows the display name from the user's own card file, when it can be
        // loaded.
        VCardEntry card = CardEntryLoader.loadCardEntry(Const.DIR_PRIVATE + "mycard.vcf");
        if (card != null) {
            accountText.setText(card.getDisplayName());
        }
    }

    /**
     * With a local row, the record's name replaces taskName. Nothing is redrawn when the name is
     * empty or already shown.
     */
    private void updateTitle() {
        if (recordId > 0) {
            if (record != null) {
                taskName = record.getTaskName();
            }
        }
        if (TextUtils.isEmpty(taskName) || taskName.equals(titleView.getTextContent())) {
            return;
        }
        titleView.setTextContent(taskName, "");
    }


    /**
     * Turns a stored status into handler messages. -11 means encode failed, -10 loading, -1 and -8
     * wait, 1 to 3 poll both tabs, 4 failed, 5 failed with quota text and 8 oversize. Other
     * statuses go to the per-status message lookup. Status 7 sends nothing.
     */
    private void handleTaskStatus(int state) {
        if (state == -11) {
            Message mg = handler.obtainMessage(24);
            mg.arg1 = R.string.ccb_144_ai_audio_encode_failed;
            handler.sendMessage(mg);
        } else if (state == -10) {
            handler.sendMessage(handler.obtainMessage(34));
        } else if (state == -1 || state == -8) {
            handler.sendMessage(handler.obtainMessage(33));
        } else if (state == 1 || state == 2 || state == 3) {
            handler.sendMessage(handler.obtainMessage(1));
            handler.sendMessage(handler.obtainMessage(4));
        } else if (state == 4) {
            handler.sendMessage(handler.obtainMessage(8));
            handler.sendMessage(handler.obtainMessage(9));
        } else if (state == 7) {
        } else if (state == 5) {
            failedRetryText.setText(R.string.ccb_144_ai_audio_task_quota_retry);
            handler.sendMessage(handler.obtainMessage(8));
            handler.sendMessage(handler.obtainMessage(9));
        } else if (state == 8) {
            handler.sendMessage(handler.obtainMessage(18));
            handler.sendMessage(handler.obtainMessage(19));
        } else {
            // Statuses with no mapped message (an id of 0 or less) send nothing, leaving the
            // current panels as they are.
            int msgId = AiAudioHelper.getAiAudioProcessMessage(state);
            if (msgId > 0) {
                Message mg = handler.obtainMessage(20);
                mg.arg1 = msgId;
                handler.sendMessage(mg);
            }
        }
    }

    /**
     * Hides every overlay, then shows one panel for the selected tab based on its state. OverSize
     * and QuotaLimit share the oversize layout but log different reasons, and Query or Loading
     * fall through to the loading layout.
     */
    private void updateViewVisibility() {
        noAvailableLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        oversizeLayout.setVisibility(View.GONE);
        failedLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        waitTranscribeLayout.setVisibility(View.GONE);
        // While the summary is waiting to start, reload, copy and share are dimmed and disabled,
        // whichever tab is selected.
        setActionsEnabled(summaryState != AudioConstant.TaskState.Wait);
        if (tabLayout.getSelectedTabPosition() == 0) {
            summaryLayout.setVisibility(View.GONE);
            summaryContentLayout.setVisibility(View.GONE);
            transcriptionLayout.setVisibility(View.VISIBLE);
            transcribeLayout.setVisibility(View.GONE);
            if (transcribeState == AudioConstant.TaskState.Enable) {
                transcribeLayout.setVisibility(View.VISIBLE);
            } else if (transcribeState == AudioConstant.TaskState.Disable) {
                failedLayout.setVisibility(View.VISIBLE);
            } else if (transcribeState == AudioConstant.TaskState.Empty) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else if (transcribeState == AudioConstant.TaskState.OverSize) {
                LogAgent.trace("CCB_NegotiationRecordCreate", "show_transcription_fail", LogAgent.json().add("fail_reason", 1).get());
                oversizeLayout.setVisibility(View.VISIBLE);
            } else if (transcribeState == AudioConstant.TaskState.QuotaLimit) {
                LogAgent.trace("CCB_NegotiationRecordCreate", "show_transcription_fail", LogAgent.json().add("fail_reason", 0).get());
                oversizeLayout.setVisibility(View.VISIBLE);
            } else if (transcribeState == AudioConstant.TaskState.NoAvailable) {
                noAvailableLayout.setVisibility(View.VISIBLE);
            } else if (transcribeState == AudioConstant.TaskState.Wait) {
                waitTranscribeLayout.setVisibility(View.VISIBLE);
            } else {
                // The loading text is replaced only when a task id exists. Without one, the
                // uploading hint set in loadRecordFromDb stays.
                if (!TextUtils.isEmpty(taskId)) {
                    loadingText.setText(R.string.ccb_146_ai_audio_loading);
                }
                loadingLayout.setVisibility(View.VISIBLE);
            }
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            summaryLayout.setVisibility(View.VISIBLE);
            summaryContentLayout.setVisibility(View.GONE);
            transcriptionLayout.setVisibility(View.GONE);
            transcribeLayout.setVisibility(View.GONE);
            if (summaryState == AudioConstant.TaskState.Enable) {
                summaryContentLayout.setVisibility(View.VISIBLE);
            } else if (summaryState == AudioConstant.TaskState.Disable) {
                failedLayout.setVisibility(View.VISIBLE);
            } else if (summaryState == AudioConstant.TaskState.Empty) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else if (summaryState == AudioConstant.TaskState.OverSize) {
                LogAgent.trace("CCB_NegotiationRecordCreate", "show_transcription_fail", LogAgent.json().add("fail_reason", 1).get());
                oversizeLayout.setVisibility(View.VISIBLE);
            } else if (summaryState == AudioConstant.TaskState.QuotaLimit) {
                LogAgent.trace("CCB_NegotiationRecordCreate", "show_transcription_fail", LogAgent.json().add("fail_reason", 0).get());
                oversizeLayout.setVisibility(View.VISIBLE);
            } else if (summaryState == AudioConstant.TaskState.NoAvailable) {
                noAvailableLayout.setVisibility(View.VISIBLE);
            } else if (summaryState == AudioConstant.TaskState.Wait) {
                waitTranscribeLayout.setVisibility(View.VISIBLE);
            } else {
                if (!TextUtils.isEmpty(taskId)) {
                    loadingText.setText(R.string.ccb_144_ai_audio_loading_summary_hint);
                }
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Copies the file on a pool thread to a temporary file named from the title, then shares it
     * through FileProvider with the package name plus ".fileprovider.provider" as the authority.
     * The read grant lets the receiving app open the URI. A failed copy shows a share-failed
     * toast.
     */
    public void shareFile(Context context, File file, String mimeType) {
        if (CardUtils.isActivityDestroyed(getActivity())) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                File shareTempFile = AiAudioHelper.getAiAudioTempShareFile(context, file, titleView.getTextContent());
                if (loadingDialog != null) {
                    loadingDialog.show(getChildFragmentManager(), "dialog_fragment_loading");
                }
                copyFileWithCallback(file.getAbsolutePath(), shareTempFile.getAbsolutePath(), new FailedStringCallback() {
                    @Override
                    public void onFailed(String message) {
                        if (CardUtils.isActivityDestroyed(getActivity())) {
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            if (loadingDialog != null) {
                                loadingDialog.dismissAllowingStateLoss();
                            }
                            Toast.makeText(getActivity(), R.string.web_a_msg_share_fail, Toast.LENGTH_LONG).show();
                        });
                    }

                    @Override
                    public void onSuccess() {
                        if (CardUtils.isActivityDestroyed(getActivity())) {
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            if (loadingDialog != null) {
                                loadingDialog.dismissAllowingStateLoss();
                            }
                            Uri uri = FileProvider.getUriForFile(context,
                                    context.getPackageName() + ".fileprovider.provider", shareTempFile);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType(mimeType);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(Intent.createChooser(intent, "Share Word File"));
                        });
                    }
                });
            }
        });
    }
}
