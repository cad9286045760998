/*
 * Screen for creating or editing a business record linked to a card, with its type, time,
 * location, text, images and audio recordings. onCreate reads the intent extras, builds the views
 * in initView, then loadDraft lays a cached draft and the passed NoteInfo over the fields. Audio
 * changes reach the list through the EventBus subscribers, the player listener and
 * RecordingListener. Saving depends on syncMode: sync mode stores the note locally with
 * SaveNoteTask, otherwise UploadNoteTask or UpdateNoteTask call the CCS API and bindAudioToNote
 * links the local recordings by localNoteId before finishing. The back button checks recording
 * state and unsaved edits before it discards anything.
 */
package com.pelrofen.camcard.enterprise.fragments.record;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.ai.audio.AiAudioRecordDialogFragment;
import com.pelrofen.camcard.ai.audio.AiAudioResultDialogFragment;
import com.pelrofen.camcard.ai.audio.AudioConstant;
import com.pelrofen.camcard.ai.audio.dialog.AiAudioImportDialogFragment;
import com.pelrofen.camcard.ai.audio.dialog.RecordingCancelDialogFragment;
import com.pelrofen.camcard.ai.audio.view.RenameDialogFragment;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.SelectCardActivity;
import com.pelrofen.camcard.enterprise.adapter.RecordAudioAdapter;
import com.pelrofen.camcard.enterprise.dialog.SelectRecordTypeDialogFragment;
import com.pelrofen.camcard.enterprise.fragments.adapter.RecordAddImageAdapter;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.NoteInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camera.multi.ThreadPoolSingleton;
import com.pelrofen.database.entity.Record;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.message.data.AIRecognizeResultMessage;
import com.pelrofen.view.DateTimePickerDialog;
import com.pelrofen.widget.AlertDialogFragment;
import com.pelrofen.widget.DividerItemDecoration;

import app.ai.AiRecognizeResultHolder;
import app.ai.AiTemplateInfo;
import app.ai.AudioStatusInfo;
import app.ai.RefreshAiAudioBackgroundEvent;
import app.addcard.ResourceValueItem;
import app.audio.importer.AiAudioImporter;
import app.audio.task.AudioTaskEvent;
import app.files.AndroidVersion;
import app.files.ClickThrottle;
import app.files.FileTypeChecker;
import app.files.PermissionUtils;
import app.files.PhotoIntents;
import app.net.ShortUuid;
import app.popup.RecordTip3Popup;
import app.res.DialogHelper;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.NoteShareUtils;
import app.util2.ToastUtils;

import aiaudio.AiAudioHelper;
import aiaudio.AudioPlayer;
import aiaudio.AudioRecorderManager;
import aiaudio.RecordingDurationController;
import aiaudio.TempRecordEntity;
import aiaudio.TempRecordManager;

import g6.RecordRepository;
import com.pelrofen.camcard.sales.api.FileItem;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 新建/编辑 商务详情
 */
public class AddRecordActivity extends ActionBarActivity implements OnClickListener,
        DateTimePickerDialog.OnDateTimeSetListener {

    /**
     * Extra key read by handleAudioIntent; an audio Uri passed under it is imported as soon as the
     * screen opens and its result dialog is shown.
     */
    public static final String INTENT_OUT_AUDIO_URI = "intent_out_audio_uri";
    /**
     * Boolean extra copied into syncMode. It decides whether saving stays local (SaveNoteTask) or
     * goes to the server, and whether the delete button can appear.
     */
    public static final String KEY_ADD_RECORD_SYNC = "KEY_ADD_RECORD_SYNC";

    /**
     * Request codes matched in onActivityResult. REQUEST_CARD is also handed to the photo picker
     * and the gallery intent, so a picked image comes back under this code.
     */
    private static final int REQUEST_CARD = 10;
    private static final int REQUEST_CAPTURE = 11;
    private static final int REQUEST_SHOW_IMAGE = 12;
    private static final int REQUEST_LOCATION = 13;

    /**
     * Set once in onCreate. It also decides what discardRecording deletes and how
     * hasUnsavedChanges judges the audio list.
     */
    private boolean syncMode = false; //同步模式
    private TextView locationView = null;
    private TextView timeView = null;
    private EditText contentEditText = null;
    private ImageView clearAddressView = null;
    /**
     * Built once in initView. Each show call passes the current createTime, so the dialog opens on
     * the latest chosen time.
     */
    private DateTimePickerDialog dateTimeDialog = null;
    private Button deleteButton = null;
    /**
     * Target file for a camera capture. onSaveInstanceState keeps it across recreation, and it is
     * cleared when the capture result arrives or on any non-OK result.
     */
    private String tempImagePath = null;
    private NoteInfo noteInfo = null;
    /**
     * Stays -1 only until initView sets it to the current time. loadDraft replaces it with the
     * note's time, and onDateTimeSet replaces it with the picked time.
     */
    private long createTime = -1;
    /**
     * Coordinate string returned by the location picker together with the address. It is cleared
     * together with the address when the clear icon is tapped.
     */
    private String lnglat = "";
    private TextView relatedCardView;
    private String address = "";
    /**
     * The default "visit_to" is also the value that hasUnsavedChanges treats as untouched for a
     * new record.
     */
    private String recordType = "visit_to";
    private String vcfId = null;
    private String vcfName = null;
    /**
     * Screen width minus seven common margins. For example, 1080 px with a 16 px margin gives 1080
     * - 112 = 968.
     */
    private int contentWidth = 0;
    private CCSAPI ccsApi = null;
    /**
     * True when the note already exists, either in sync mode or with a positive note_id. It
     * selects update instead of upload in saveRecord and sets the baseline used by
     * hasUnsavedChanges.
     */
    private boolean hasSavedNote = false;
    private RecyclerView audioRecyclerView;
    private RecyclerView imageRecyclerView;
    RecordAudioAdapter audioAdapter;
    private RecordAddImageAdapter imageAdapter;
    /**
     * List handed to imageAdapter. ImageImportTask appends to it, and it is replaced by the
     * preview result, by restored state or after SaveNoteTask.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Imports audio from a Uri, creates recognize tasks and marks recordings complete. Each of
     * these works on records tagged with localNoteId.
     */
    private final AiAudioImporter recordManager = new AiAudioImporter();
    /**
     * Summary template. It starts as "basic", is replaced by every AiTemplateInfo event that
     * carries a non-empty id, and is then used for recognition and regeneration.
     */
    private String templateId = "basic";
    /**
     * Generated in onCreate and replaced by the draft's id when a draft exists. Local recordings
     * are stored and queried under it and later bound to the server note.
     */
    private String localNoteId; //记录当前本地生成的商务ID
    /**
     * Set only when the draft has a recording in progress. When it is null, startRecording inserts
     * a new record instead of resuming one.
     */
    private Long localRecordId; //当前正在录音的本地录音ID
    /**
     * A value of 1 makes loadDraft also list the note's server audio. The value is saved into
     * drafts.
     */
    private int enterPageType = 0; //进入当前页的类型
    private ImageView addImageButton;// 添加图片

    /**
     * Handles the SelectCardActivity result. When data comes back, both name and id are
     * overwritten even if empty, and a blank or whitespace-only name shows the no-name label.
     */
    private final ActivityResultLauncher<Intent> cardPickerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        Intent data = result.getData();
                        if (data != null) {
                            vcfName = data.getStringExtra("EXTRA_NAME");
                            vcfId = data.getStringExtra("EXTRA_VCF_ID");
                            if (TextUtils.isEmpty(vcfName) || TextUtils.isEmpty(vcfName.trim())) {
                                relatedCardView.setText(R.string.no_name_label);
                            } else {
                                relatedCardView.setText(vcfName);
                            }
                        }
                    }
            );

    /**
     * Passes the chosen audio Uri to recordManager with localNoteId, so the imported record joins
     * this note. RecordResultCallback then adds it to the list and opens its result dialog.
     */
    private final ActivityResultLauncher<Intent> audioImportLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        Intent data = result.getData();
                        if (data != null) {
                            Uri uri = data.getData();
                            if (uri != null) {
                                recordManager.dealActivityResult(
                                        this,
                                        uri,
                                        localNoteId,
                                        new RecordResultCallback(this)
                                );
                            }
                        }
                    }
            );

    @Override
    protected boolean useNewToolBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for the three @Subscribe handlers below, which run on the main thread.
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
        // Restores the images and any pending camera path after recreation. loadDraft fills images
        // from the note only while this list is empty, so restored images take precedence.
        if (savedInstanceState != null) {
            imagePaths = savedInstanceState.getStringArrayList("mImagePaths");
            tempImagePath = savedInstanceState.getString("mImagePathTemp");
        }
        Intent intent = getIntent();
        syncMode = intent.getBooleanExtra(KEY_ADD_RECORD_SYNC, false);
        enterPageType = intent.getIntExtra("EXTRA_ADD_RECORD_PAGE_ENTER_TYPE", 0);
        LogAgent.pageView("CCB_NegotiationRecordCreate");
        setContentView(R.layout.add_record);
        setupCancelButton();
        // A fresh local id for every screen. It must be set before loadDraft, which may replace it
        // with the draft's id.
        localNoteId = ShortUuid.gen();
        ccsApi = MainApplication.getCCSApi();
        Resources resource = getResources();
        contentWidth = resource.getDisplayMetrics().widthPixels
                - resource.getDimensionPixelSize(R.dimen.common_margin) * 7;
        // When this is empty, initView shows the card chooser row. loadDraft may still fill it
        // from the draft or the note.
        vcfId = getIntent().getStringExtra("EXTRA_VCF_ID");
        // A passed note means editing, and the title is chosen to match.
        noteInfo = (NoteInfo) getIntent().getSerializableExtra("EXTRA_NOTE_INFO");
        if (noteInfo == null) {
            setTitle(R.string.c_record_add_business_activity_title);
        } else {
            setTitle(R.string.c_record_edit_business_activity_title);
        }
        // initView must run before loadDraft, because loadDraft writes into the views and adapters
        // created there.
        initView();
        loadDraft();
        // With key_auto_audio set, recording starts at once. localRecordId is the draft's
        // in-progress recording or null, and null makes startRecording insert a new record.
        Boolean autoRecord = getIntent().getBooleanExtra("key_auto_audio", false);
        if (autoRecord) {
            startRecording(localRecordId);
        }
        // Registering the callback with this activity ties it to the activity's lifecycle. Every
        // back press then goes through the recording and unsaved-change checks.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        // Runs after loadDraft so that localNoteId is final before an imported recording is tagged
        // with it.
        handleAudioIntent();
        // The player and recorder are shared singletons. Both listeners are removed again in
        // onDestroy.
        AudioPlayer.Companion.getInstance().addListener(audioPlayerListener);
        AudioRecorderManager.getInstance().addCallback(recordingListener);
        AiAudioHelper.queryPurchaseProduct(null);
    }

    /**
     * Replaces the toolbar's navigation icon with a text cancel button. The button sends its click
     * through the back dispatcher, so cancelling runs the same checks as a back press. The padding
     * is 16 raw pixels.
     */
    private void setupCancelButton() {
        if (getToolbar() != null) {
            getToolbar().setNavigationIcon(null);
            TextView btnCancel = new TextView(this);
            btnCancel.setText(R.string.cancle_button);
            btnCancel.setTextSize(16f);
            btnCancel.setTextColor(ContextCompat.getColor(this, R.color.color_212121));
            btnCancel.setPadding(16, 0, 0, 0);
            btnCancel.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

            Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL | Gravity.START
            );
            getToolbar().addView(btnCancel, params);
        }
    }

    private void initView() {
        LinearLayout llAboutCard = findViewById(R.id.ll_record_about_card);
        relatedCardView = findViewById(R.id.tv_record_related_card);
        // The card row is shown only when no vcfId came with the intent; otherwise the linked card
        // is fixed.
        llAboutCard.setVisibility(TextUtils.isEmpty(vcfId) ? View.VISIBLE : View.GONE);
        llAboutCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddRecordActivity.this, SelectCardActivity.class);
                cardPickerLauncher.launch(intent);
            }
        });
        LinearLayout llRecordType = findViewById(R.id.ll_record_type);
        recordTypeView = findViewById(R.id.tv_record_type);
        llRecordType.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogAgent.action("CCB_NegotiationRecordCreate", "click_record_type",
                        LogAgent.json().add("record_type", recordType).get());
                showRecordTypeDialog();
            }
        });
        audioRecyclerView = findViewById(R.id.rv_record_audio);
        audioRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL,
                ContextCompat.getColor(this, R.color.color_transparent), 8.0F, 0, 0, false);
        audioRecyclerView.addItemDecoration(itemDecoration);
        audioAdapter = new RecordAudioAdapter(0);
        audioAdapter.setUsePopupWindow(true);
        audioRecyclerView.setAdapter(audioAdapter);
        // The audio adapter exposes each row action as a Kotlin lambda, and each lambda returns
        // Unit after delegating to a method of this activity.
        audioAdapter.setOnRecordCompleteClick(record -> {
            completeRecording(record);
            return Unit.INSTANCE;
        });
        audioAdapter.setOnRecordingClick(record -> {
            startRecording(record.getId());
            return Unit.INSTANCE;
        });
        audioAdapter.setOnRecordResultClick(record -> {
            showRecordResult(0, record);
            return Unit.INSTANCE;
        });
        audioAdapter.setOnAIRecognizeClick(record -> {
            requestSummaryTemplate(record, REQ_TYPE_RECOGNIZE);
            return Unit.INSTANCE;
        });
        audioAdapter.setOnEditTitleClick(record -> {
            showRenameDialog(record);
            return Unit.INSTANCE;
        });
        audioAdapter.setOnDeleteClick(record -> {
            // Pauses the timer, the recorder and the player before the confirm dialog opens, so
            // nothing keeps advancing while the user decides. deleteAudioRecord later stops them.
            RecordingDurationController.getInstance(100L).pause();
            AudioRecorderManager.getInstance().pauseRecording();
            AudioPlayer.Companion.getInstance().pause();
            confirmDeleteRecord(record);
            return Unit.INSTANCE;
        });
        audioAdapter.setOnChangeTemplateClick(record -> {
            // Asks for a template with the change-template type, which leads to
            // regenerateAiSummary for this record's task.
            requestSummaryTemplate(record, REQUEST_CHANGE_TYPE_TEMPLATE);
            return null;
        });
        contentEditText = findViewById(R.id.edt_record_content);
        addImageButton = findViewById(R.id.iv_add_img);
        // The image row scrolls horizontally, and tapping an image opens the full preview at that
        // position.
        addImageButton.setOnClickListener(v -> showAddImageOptions());

        imageRecyclerView = findViewById(R.id.rv_record_image);
        imageRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        imageAdapter = new RecordAddImageAdapter();
        imageRecyclerView.setAdapter(imageAdapter);
        imageAdapter.setOnItemClick(position -> {
            openImagePreview(position);
            return Unit.INSTANCE;
        });
        audioButton = findViewById(R.id.iv_add_audio);
        audioButton.setOnClickListener(v -> {
            startAudioRecording();
        });
        // True only when login info exists and reports a CN account. For such accounts the audio
        // entry is hidden and no bubble is shown.
        boolean isCn = TianShuAPI.getAccountAPI().getLoginInfo() != null && TianShuAPI.getAccountAPI().getLoginInfo().isCNAccount();
        audioButton.setVisibility(isCn ? View.GONE : View.VISIBLE);
        // Posted so that the popup is anchored to the button after it has been laid out.
        audioButton.post(() -> {
            showAiTranscriptionBubble(isCn);
        });

        locationView = findViewById(R.id.tv_record_location);
        locationView.setOnClickListener(this);
        clearAddressView = findViewById(R.id.img_clear_address);
        clearAddressView.setOnClickListener(this);
        locationArrowView = findViewById(R.id.iv_location_arrow);
        timeView = findViewById(R.id.tv_record_time);
        timeView.setOnClickListener(this);
        // The creation time defaults to now and is shown as yyyy-MM-dd HH:mm.
        createTime = System.currentTimeMillis();
        dateTimeDialog = new DateTimePickerDialog(this, createTime,
                true, this, false);
        timeView.setText(CCEUtils.getFormatTime(createTime, "yyyy-MM-dd HH:mm"));
        deleteButton = findViewById(R.id.btn_delete_note);
        deleteButton.setOnClickListener(this);
        // The delete button shows only in sync mode when an existing note was passed.
        if (!syncMode) {
            deleteButton.setVisibility(View.GONE);
        } else {
            if (noteInfo != null) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
        }
    }

    //非国内账号时展示AI转写提示气泡
    private void showAiTranscriptionBubble(boolean isCn) {
        // Besides showing the popup under the audio button, the bubble's display is traced once
        // per screen creation.
        if (!isCn) {
            new RecordTip3Popup(this).show(audioButton);
            LogAgent.trace("CCB_NegotiationRecordCreate", "ai_transcription_bubble", null);
        }
    }

    /**
     * Builds the form from, in order, a cached draft, the note and the restored images. A draft in
     * TempRecordManager wins over the intent: it supplies noteInfo, the card, localNoteId and the
     * local recordings. The note's fields then fill the text, location, time and type views.
     */
    private void loadDraft() {
        boolean recordsEmpty = true;
        TempRecordEntity tempRecordEntity = TempRecordManager.INSTANCE.getTempRecordEntity(this);
        if (tempRecordEntity != null) {
            //优先取缓存里面的草稿
            enterPageType = tempRecordEntity.getEnterPageType();
            noteInfo = TempRecordManager.INSTANCE.formatToNoteInfo(this);
            vcfId = tempRecordEntity.getVcfId();
            vcfName = tempRecordEntity.getVcfName();
            localNoteId = tempRecordEntity.getLocalRecordNoteId();
            if (!TextUtils.isEmpty(localNoteId)) {
                // recordsEmpty records whether the draft had local recordings and is passed to
                // setDataFormat when the note's server audio is listed.
                ArrayList<Record> mRecords = RecordRepository.queryRecordsByLocalNoteId(this, localNoteId);
                recordsEmpty = mRecords.isEmpty();
                audioAdapter.setData(mRecords);
                // A recording still in progress under this note supplies localRecordId, so
                // auto-record resumes it instead of creating another.
                Record queryRecording = RecordRepository.queryLocalRecording(this, localNoteId);
                if (queryRecording != null) {
                    localRecordId = queryRecording.getId();
                }
            }
        }
        // Entry type 1 also lists the audio attached to the server note.
        if (enterPageType == 1) {
            if (noteInfo != null && noteInfo.audio != null) {
                List<NoteInfo.AudioBean> audioList = Arrays.asList(noteInfo.audio);
                audioAdapter.setDataFormat(noteInfo.note_id, audioList, recordsEmpty);
            }
        }
        if (noteInfo != null) {
            // The card id falls back to the note's file_name when neither the intent nor the draft
            // supplied one.
            if (TextUtils.isEmpty(vcfId)) {
                vcfId = noteInfo.file_name;
            }
            relatedCardView.setText(noteInfo.name);
            // An existing note is either sync mode or one with a positive server id.
            hasSavedNote = syncMode || noteInfo.note_id > 0;
            createTime = noteInfo.create_time;
            lnglat = noteInfo.lnglat;
            address = noteInfo.position;
            recordType = noteInfo.type;
            String info = noteInfo.getInfo();
            contentEditText.setText(info);
            if (!TextUtils.isEmpty(info)) {
                contentEditText.setSelection(info.length());
            }
            if (!TextUtils.isEmpty(address)) {
                locationView.setText(address);
                clearAddressView.setVisibility(View.VISIBLE);
                locationArrowView.setVisibility(View.GONE);
            } else {
                clearAddressView.setVisibility(View.GONE);
                locationArrowView.setVisibility(View.VISIBLE);
            }
            // Images come from the note only when none were restored. Outside sync mode each
            // server url ending in ".jpg" becomes DIR_NOTE_IMAGE_THUMB plus the url, for example
            // "a.jpg" gives the thumbnail path ending in "a.jpg", and other urls are skipped.
            // Without urls, and in sync mode, the note's local image paths are used.
            if (imagePaths.isEmpty()) {
                if (!syncMode) {
                    String urls[] = noteInfo.url;
                    if (urls != null) {
                        for (String url : urls) {
                            if (url.endsWith(".jpg")) {
                                imagePaths.add(Const.DIR_NOTE_IMAGE_THUMB + url);
                            }
                        }
                    } else if (noteInfo.getImages() != null) {
                        imagePaths.addAll(Arrays.asList(noteInfo.getImages()));
                    }
                } else {
                    String[] images = noteInfo.getImages();
                    if (images != null) {
                        imagePaths.addAll(Arrays.asList(images));
                    }
                }
            }
        }
        imageAdapter.setData(imagePaths);
        // Finds the entry whose value key matches recordType. If none matches, the type view keeps
        // its layout text while recordType keeps its value.
        for (ResourceValueItem itemType : SelectRecordTypeDialogFragment.Companion.getTypeArray()) {
            if (TextUtils.equals(itemType.getValueType(), recordType)) {
                applyRecordType(itemType);
                break;
            }
        }
    }

    /**
     * Shown when there is no address, in place of the clear icon; the two are always swapped
     * together.
     */
    private ImageView locationArrowView;
    private TextView recordTypeView;

    /**
     * Applies a type entry to the view's text and right drawable, and stores its value key as
     * recordType for saving and logging.
     */
    private void applyRecordType(ResourceValueItem itemType) {
        Drawable drawableTypeRight = ContextCompat.getDrawable(AddRecordActivity.this, itemType.getRes());
        recordTypeView.setText(itemType.getType());
        recordTypeView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableTypeRight, null);
        recordType = itemType.getValueType();
    }

    /**
     * Decides whether leaving needs a confirm prompt. For an existing note, a type or trimmed text
     * that differs from the note counts as a change. For a new record, a type other than
     * "visit_to" or any text counts. Otherwise hasChanged is checked, and then the audio list: in
     * sync mode any recording not yet click-saved counts, and outside it any recording not yet
     * bound counts.
     */
    private boolean hasUnsavedChanges() {
        if (hasSavedNote) {
            if (!TextUtils.equals(recordType, noteInfo.type)) {
                return true;
            }
            String text = contentEditText.getText().toString().trim();
            if (!TextUtils.equals(text, noteInfo.getInfo())) {
                return true;
            }
        } else {
            if (!TextUtils.equals(recordType, "visit_to")) {
                return true;
            }
            String text = contentEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                return true;
            }
        }
        if (hasChanged) {
            return true;
        }
        if (syncMode) {
            return !audioAdapter.checkAsyncClickAllSave();
        }
        return audioAdapter.isHasNotBindAudio();
    }

    /**
     * A recording in progress gets the minimize/discard prompt. Otherwise unsaved edits get the
     * exit confirm, and a clean form simply closes.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            LogAgent.action("CCB_NegotiationRecordCreate", "click_cancel_add_record", null);
            if (AudioRecorderManager.getInstance().isRecording()) {
                showRecordingCancelPrompt();
            } else {
                if (hasUnsavedChanges()) {
                    showExitConfirm();
                } else {
                    CCEUtils.hideSoftKeyBoard(AddRecordActivity.this, contentEditText);
                    finish();
                }
            }
        }
    };

    /**
     * Start types sent inside AiTemplateInfo and read back in onRefreshSummaryTemplateIdEvent to
     * choose between transcription and summary regeneration.
     */
    private static final int REQ_TYPE_RECOGNIZE = 2;
    private static final int REQUEST_CHANGE_TYPE_TEMPLATE = 1;
    private ImageView audioButton;

    /**
     * startType is 0 when opened from a list row and 1 right after recording or import. On
     * dismiss, a positive recordId means a local row that is refreshed from storage; otherwise
     * only the title shown for that audio id is updated.
     */
    final void showRecordResult(int startType, Record record) {
        if (record != null) {
            AiAudioResultDialogFragment dialog = AiAudioResultDialogFragment.newInstance(startType, record);
            dialog.setDismissListener((recordId, audioId, title) -> {
                if (audioAdapter != null) {
                    if (recordId > 0) {
                        audioAdapter.notifyRecordByAudioId(audioId);
                    } else {
                        audioAdapter.notifyTitleByAudioId(audioId, title);
                    }
                }
            });
            dialog.setDeleteListener(record1 -> deleteAudioRecord(record1));
            dialog.show(getSupportFragmentManager(), "dialog_fragment_ai_audio_result");
        }
    }

    /**
     * The click throttle drops rapid repeat taps. While a recording runs, only a toast appears.
     * Otherwise the user chooses between recording live, which creates a new local record, and
     * importing a file through audioImportLauncher.
     */
    private void startAudioRecording() {
        LogAgent.action("CCB_NegotiationRecordCreate", "click_record_button", null);
        if (ClickThrottle.getInstance().isClick()) {
            if (AudioRecorderManager.getInstance().isRecording()) {
                ToastUtils.showToast(R.string.ccb_146_record_add_recording_toast, false);
            } else {
                AiAudioImportDialogFragment dialog = AiAudioImportDialogFragment.Companion.newInstance();
                dialog.setOnRealTimeRecordingClick(() -> {
                    LogAgent.action("CCB_NegotiationRecordCreate", "click_realtime_record", null);
                    startRecording(null);
                    return Unit.INSTANCE;
                });
                dialog.setOnImportLocalClick(() -> {
                    LogAgent.action("CCB_NegotiationRecordCreate", "click_import_local_audio", null);
                    Intent intent = recordManager.createImportLocalAudioIntent();
                    audioImportLauncher.launch(intent);
                    return Unit.INSTANCE;
                });
                dialog.show(getSupportFragmentManager(), "dialog_ai_audio_import");
            }
        }
    }

    /**
     * Keeps the audio rows in step with the shared player. Start and pause redraw the whole list,
     * progress updates one row's position, and completion resets that row to 0.
     */
    private final AudioPlayer.PlayerListener audioPlayerListener = new AudioPlayer.PlayerListener() {
        @Override
        public void onPlayerPause(@NonNull String audioId) {
            if (audioAdapter != null) {
                audioAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onProgress(@NonNull String audioId, int playerIndex, int totalDuration) {
            if (audioAdapter != null) {
                audioAdapter.updateAudioPlayingDuration(audioId, playerIndex);
            }
        }

        @Override
        public void onPrepare() {

        }

        @Override
        public void onStartPlay() {
            if (audioAdapter != null) {
                audioAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCompletion(@NonNull String audioId) {
            if (audioAdapter != null) {
                audioAdapter.updateAudioPlayingDuration(audioId, 0);
            }
        }

    };

    /**
     * Held in a field so that onDestroy can remove the same instance from the recorder.
     */
    private final RecordingListener recordingListener = new RecordingListener(this);

    /**
     * Handles an audio Uri passed in the launching intent. It does the same as
     * audioImportLauncher: add the record, then show its result with start type 1.
     */
    private void handleAudioIntent() {
        if (getIntent() != null) {
            Uri uri = getIntent().getParcelableExtra(INTENT_OUT_AUDIO_URI);
            if (uri != null) {
                recordManager.dealActivityResult(
                        this,
                        uri,
                        localNoteId,
                        record -> {
                            addAudioRecord(record, true);
                            showRecordResult(1, record);
                            return Unit.INSTANCE;
                        }
                );
            }
        }
    }

    /**
     * Caps the list at three recordings. At three or more the record is not added, and the toast
     * appears only when showWarning is set. createLocalRecord passes false, so its new row is
     * dropped silently when the list is full.
     */
    final void addAudioRecord(Record record, boolean showWarning) {
        if (audioAdapter.getItemCount() >= 3) {
            if (showWarning) {
                ToastUtils.showToast(R.string.ccb_146_record_add_audio_num_limit, false);
            }
            return;
        }
        audioAdapter.addData(record);
        updateAudioLimitState();
    }

    /**
     * Greys out and disables the audio button at three recordings, and restores it below that. It
     * must run after every add or delete.
     */
    private void updateAudioLimitState() {
        boolean isFull = audioAdapter.getItemCount() >= 3;
        audioButton.setColorFilter(
                ContextCompat.getColor(
                        this,
                        isFull ? R.color.color_999999 : R.color.color_212121
                )
        );
        audioButton.setEnabled(!isFull);
    }

    /**
     * Stores the record and then posts the current template id. This activity subscribes to the
     * same event type, so the post reaches onRefreshSummaryTemplateIdEvent, and so can posts from
     * a template chooser elsewhere.
     */
    private void requestSummaryTemplate(Record record, int startType) {
        currentRecord = record;
        EventBus.getDefault().post(new AiTemplateInfo(startType, templateId));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshSummaryTemplateIdEvent(AiTemplateInfo event) {
        // Events can still arrive while the activity is being torn down, and the handler must not
        // touch its views then.
        if (isDestroyed()) {
            return;
        }
        // Nothing happens without a non-empty template id and a pending record, which
        // requestSummaryTemplate sets.
        if (!TextUtils.isEmpty(event.getTemplateId()) && currentRecord != null) {
            templateId = event.getTemplateId();
            int startType = event.getType();
            if (startType == REQ_TYPE_RECOGNIZE) {
                //转写任务
                if (audioAdapter != null) {
                    // Status -10 is stored and the row replaced before the task is requested, so
                    // the list shows the new state at once.
                    currentRecord.setStatus(-10);
                    RecordRepository.updateRecord(BcrApplication.getApplication(), currentRecord);
                    audioAdapter.notifyAndReplaceRecord(currentRecord);
                }
                recordManager.createRecognizeTask(
                        this,
                        currentRecord,
                        templateId,
                        statusCode -> {
                            // The status callback may run off the main thread, so the toast and
                            // row refresh are posted to the UI thread through
                            // TranscriptionResultTask.
                            runOnUiThread(new TranscriptionResultTask(this, statusCode));
                            return Unit.INSTANCE;
                        }
                );
            } else if (startType == REQUEST_CHANGE_TYPE_TEMPLATE) {
                //总结重新生成任务
                regenerateAiSummary(currentRecord.getTask_id());
            }

        }
    }

    /**
     * The last record a template action was requested for. TranscriptionResultTask reads it when
     * the task result arrives.
     */
    Record currentRecord;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshAiRecognizeResultEvent(AiRecognizeResultHolder holder) {
        AIRecognizeResultMessage message = holder.getMessage();
        if (audioAdapter != null) {
            audioAdapter.notifySummaryInfo(message.audio_id, message.summary_info);
        }
    }

    /*
    * 确认删除提示框
     * */
    private void confirmDeleteRecord(Record record) {
        String positiveText = getString(R.string.ccb_142_search_history_delete_positive);
        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(
                positiveText,
                getString(R.string.ccb_146_record_add_dialog_delete_description)
        );
        dialogFragment.setPositiveText(positiveText);
        dialogFragment.setPositiveColor(R.color.color_005fd0);
        dialogFragment.setDescriptionColor(R.color.color_5F5F5F);
        dialogFragment.setDescriptionGravity(Gravity.START);
        dialogFragment.setOnPositiveClickListener(dialog -> {
            dialog.dismiss();
            deleteAudioRecord(record);
        });
        dialogFragment.show(getSupportFragmentManager(), "dialog_alert_fragment");
    }

    /**
     * A chosen type is applied at once through applyRecordType; it is saved only with the record.
     */
    private void showRecordTypeDialog() {
        SelectRecordTypeDialogFragment dialog = SelectRecordTypeDialogFragment.Companion.newInstance();
        dialog.setOnTypeChangeListener(itemType -> {
            applyRecordType(itemType);
            return Unit.INSTANCE;
        });
        dialog.show(getSupportFragmentManager(), "dialog_select_record_type");
    }

    /**
     * The add option refuses once four images are listed. Capture asks for the camera permission
     * with code 123, which onRequestPermissionsResult turns into openCamera. Picking uses the
     * system photo picker from Tiramisu on with REQUEST_CARD, and on older versions asks for
     * storage with code 1324, which leads to openImagePicker.
     */
    private void showAddImageOptions() {
        if (imagePaths.size() >= 4) {
            ToastUtils.showToast(R.string.ccb_146_record_add_image_limit_toast, false);
        } else {
            LogAgent.action("CCB_NegotiationRecordCreate", "click_camera_button", null);
            String[] items = new String[2];
            items[0] = (getString(R.string.label_capture_photo));
            items[1] = (getString(R.string.label_pick_photo));
            new DialogHelper.AlertDialogBuilder(this)
                    .setTitle(R.string.c_note_title_add_image)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    PermissionUtils.checkPermission(AddRecordActivity.this, Manifest.permission.CAMERA, 123, true, getString(R.string.cc659_open_camera_permission_warning));
                                    break;
                                case 1:
                                    if (AndroidVersion.isGteAndroidTiramisu()) {
                                        PhotoIntents.goPhotoPicker(AddRecordActivity.this, REQUEST_CARD);
                                    } else {
                                        PermissionUtils.checkPermission(AddRecordActivity.this, AndroidVersion.getReadStoragePermission(), 1324);
                                    }
                                    break;
                            }
                        }
                    }).create().show();
        }
    }

    //点击返回键的退出确认
    private void showExitConfirm() {
        LogAgent.trace("CCB_NegotiationRecordCreate", "show_exit_confirm_prompt", null);
        String positiveText = getString(R.string.ccb_146_record_add_dialog_cancel_title);
        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(
                positiveText,
                getString(R.string.ccb_146_record_add_dialog_cancel_description)
        );
        dialogFragment.setPositiveText(positiveText);
        dialogFragment.setPositiveColor(R.color.color_005fd0);
        dialogFragment.setDescriptionColor(R.color.color_5F5F5F);
        dialogFragment.setDescriptionGravity(Gravity.START);
        dialogFragment.setOnPositiveClickListener(dialog -> {
            discardRecording();
            LogAgent.action("CCB_NegotiationRecordCreate", "click_confirm_exit", null);
        });
        dialogFragment.show(getSupportFragmentManager(), "dialog_alert_fragment");
    }

    /*
    * 丢弃录音
     *
     * */
    private void discardRecording() {
        try {
            RecordingDurationController.getInstance(100L).stop();
            AudioRecorderManager.getInstance().stopRecording();
            if (syncMode) {
                RecordRepository.deleteAsyncRecordByLocalNoteId(this, localNoteId);
            } else {
                TempRecordManager.INSTANCE.cleanByLocalNoteId(this, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CCEUtils.hideSoftKeyBoard(AddRecordActivity.this, contentEditText);
        CCEUtils.deleteFiles(new File(Const.DIR_TMP));
        setResult(RESULT_CANCELED);
        finish();
    }


    /**
     * Asks for a new summary of an existing task using the current templateId.
     */
    private void regenerateAiSummary(String taskId) {
        AiAudioHelper.reGenerateAiAudioSummary(this, templateId, taskId, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskEvent(AudioTaskEvent event) {
        if (event.getEvent() == AudioConstant.TaskEvent.CreateEvent && audioAdapter != null) {
            if (event.getRecord() != null) {
                audioAdapter.notifyAndReplaceRecord(event.getRecord());
            }
        }
    }

    /*
    * 获取照片
     * */
    void openImagePicker() {
        Intent photoIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        photoIntent.setType("image/*");
        CCEUtils.startActivityIntentForResult(this, photoIntent, REQUEST_CARD);
    }

    /**
     * Names the file in DIR_TMP by the current milliseconds and sets tempImagePath before
     * launching, so onActivityResult knows where the photo was written. The FileProvider authority
     * is the package name plus ".fileprovider.provider"; getUriForFile throws when the path or
     * authority is not configured, and that exception is caught here.
     */
    void openCamera() {
        // capture new image
        try {
            tempImagePath = Const.DIR_TMP + System.currentTimeMillis() + ".jpg";
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new java.io.File(tempImagePath);
            Uri photoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider.provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * 查看大图
     * */
    private void openImagePreview(int position) {
        Intent intent = new Intent(this, RecordImageShowActivity.class);
        intent.putStringArrayListExtra("EXTRA_ARRAY_DATA", imagePaths);
        intent.putExtra("EXTRA_POSITION", position);
        intent.putExtra("EXTRA_SHOW_TYPE", true);
        startActivityForResult(intent, REQUEST_SHOW_IMAGE);
        CCEUtils.hideSoftKeyBoard(this, contentEditText);
    }

    /**
     * The picked address and coordinates come back under REQUEST_LOCATION.
     */
    private void openLocationPicker() {
        startActivityForResult(new Intent(this, GetLocationActivity.class), REQUEST_LOCATION);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_record_location) {
            if (clearAddressView.getVisibility() == View.GONE) {
                openLocationPicker();
            } else {
                CCEUtils.showAddressView(this, address, CCEUtils.getLatLng(lnglat), address);
            }
        } else if (v.getId() == R.id.tv_record_time) {
            dateTimeDialog.show(createTime);
        } else if (v.getId() == R.id.img_clear_address) {
            locationView.setText(R.string.c_get_location_hint);
            clearAddressView.setVisibility(View.GONE);
            locationArrowView.setVisibility(View.VISIBLE);
            address = "";
            lnglat = "";
        } else if (v.getId() == R.id.btn_delete_note) {
            deleteNoteAndFinish();
        }
        CCEUtils.hideSoftKeyBoard(AddRecordActivity.this, contentEditText);
    }

    /**
     * Clears the temp directory and the note's local image and thumbnail files, then finishes with
     * RESULT_OK and EXTRA_NOTE_INFO explicitly null. The Serializable cast selects the putExtra
     * overload that can carry a null value.
     */
    private void deleteNoteAndFinish() {
        Intent data = new Intent();
        CCEUtils.deleteFiles(new File(Const.DIR_TMP));
        if (noteInfo != null) {
            String[] images = noteInfo.getImages();
            String[] thumbs = noteInfo.getThumbs();
            if (images != null) {
                for (String s : images) {
                    CardUtils.deleteFile(s);
                }
            }
            if (thumbs != null) {
                for (String s : thumbs) {
                    CardUtils.deleteFile(s);
                }
            }
        }
        noteInfo = null;
        data.putExtra("EXTRA_NOTE_INFO", (Serializable) null);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            hasChanged = true;
            if (requestCode == REQUEST_CARD) {
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                // A file Uri is checked by its path. Other schemes are checked through the
                // resolver, where 0 shows the JPEG error, -1 shows the picture error and any other
                // value proceeds.
                if (uri.getScheme().equals("file")) {
                    if (!FileTypeChecker.isSupportedFile(uri.getPath())) {
                        Toast.makeText(this, R.string.CC61_jpeg_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    int result = FileTypeChecker.isSupportedFile(this, uri);
                    if (result == 0) {
                        Toast.makeText(this, R.string.CC61_jpeg_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (result == -1) {
                        Toast.makeText(this, R.string.CC61_pic_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The Uri must resolve to a file path before import; an empty path ends with a
                // load error toast.
                String filePath = CardUtils.getImageFilenameFromURI(this, uri);
                if (TextUtils.isEmpty(filePath)) {
                    Toast.makeText(this, R.string.c_msg_file_load_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                new ImageImportTask(this, filePath).execute();
            } else if (requestCode == REQUEST_CAPTURE) {
                // The path is taken and cleared before the import starts, so a later result cannot
                // reuse it.
                String path = tempImagePath;
                tempImagePath = null;
                new ImageImportTask(this, path).execute();
            } else if (requestCode == REQUEST_SHOW_IMAGE) {
                // The preview returns the possibly edited list, which replaces the current one.
                imagePaths = data.getStringArrayListExtra("EXTRA_ARRAY_DATA");
                if (imageAdapter != null) {
                    imageAdapter.setData(imagePaths);
                }
            } else if (requestCode == REQUEST_LOCATION) {
                // Shows the returned address, swaps the arrow for the clear icon and logs the
                // address.
                if (data != null) {
                    address = data.getStringExtra("EXTRA_ADDRESS");
                    lnglat = data.getStringExtra("EXTRA_LOCATION");
                    locationView.setText(address);
                    clearAddressView.setVisibility(View.VISIBLE);
                    locationArrowView.setVisibility(View.GONE);
                    LogAgent.action("CCB_NegotiationRecordCreate", "click_get_location", LogAgent.json().add("location", address).get());
                }
            }
        } else {
            tempImagePath = null;
        }

    }

    @Override
    public void onDateTimeSet(DatePicker view, int year, int month,
                              int day, TimePicker timePicker, int hour, int min) {
        hasChanged = true;
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, hour, min);
        createTime = cal.getTimeInMillis();
        timeView.setText(CCEUtils.getFormatTime(createTime, "yyyy-MM-dd HH:mm"));
    }

    @Override
    public void onCalcel() {

    }

    /**
     * Set by any OK activity result and by a date change. It is read by hasUnsavedChanges.
     */
    private boolean hasChanged = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_note_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save) {
            if (AudioRecorderManager.getInstance().isRecording()) {
                showSaveRecordingWarning();
            } else {
                onSaveClick();
                LogAgent.action("CCB_NegotiationRecordCreate", "click_save_add_record",
                        LogAgent.json().add("record_type", recordType).get());
            }

        }
        return true;
    }

    /**
     * Confirming completes the recording found in storage under localNoteId. The note itself is
     * saved only on a later save tap.
     */
    private void showSaveRecordingWarning() {
        LogAgent.trace("CCB_NegotiationRecordCreate", "show_save_stop_recording_warning", null);
        String positiveText = getString(R.string.button_save);
        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(
                positiveText,
                getString(R.string.ccb_146_recording_save_description)
        );
        dialogFragment.setDescriptionSize(16f);
        dialogFragment.setTitleTypefaceStyle(Typeface.BOLD);
        dialogFragment.setDescriptionColor(R.color.color_5F5F5F);
        dialogFragment.setDescriptionGravity(Gravity.START);
        dialogFragment.setPositiveText(getString(R.string.ccb_146_recording_save_positive));
        dialogFragment.setOnPositiveClickListener(dialog -> {
            dialog.dismiss();
            LogAgent.action("CCB_NegotiationRecordCreate", "click_confirm_save", LogAgent.json().add("record_type", recordType).get());
            Record record = RecordRepository.queryLocalRecording(this, localNoteId);
            completeRecording(record);
        });
        dialogFragment.show(getSupportFragmentManager(), "dialog_alert_fragment");
    }

    /*
    * 点击保存按钮
     * */
    private void onSaveClick() {
        if (syncMode) {
            saveLocalNote();
        } else {
            saveRecord();
        }
    }

    private void saveLocalNote() {
        new SaveNoteTask(this).execute();
    }

    /**
     * A missing id counts as 0. A local record with a positive id is renamed in storage and its
     * row refreshed. Any other record is renamed on the server through updateAudioRecord by audio
     * id.
     */
    private void showRenameDialog(@Nullable Record record) {
        if (record != null) {
            String taskName = record.getTaskName() != null ? record.getTaskName() : "";
            long recordId = record.getId() != null ? record.getId() : 0L;
            String audioId = record.getAudioId();
            new RenameDialogFragment(taskName, text -> {
                if (recordId > 0) {
                    record.setTaskName(text);
                    RecordRepository.updateRecord(this, record);
                    audioAdapter.notifyRecordByAudioId(audioId);
                } else {
                    updateAudioRecord(audioId, text, false);
                }
                return Unit.INSTANCE;
            }).show(getSupportFragmentManager(), "RenameDialog");
        }
    }

    /**
     * An empty audioId is ignored. The server call runs on the thread pool. Only a return of 0
     * updates the list on the UI thread and posts AudioStatusInfo; any other value leaves the list
     * unchanged without a message. Deleting also re-enables the audio button.
     */
    private void updateAudioRecord(String audioId, String title, boolean isDelete) {
        if (TextUtils.isEmpty(audioId)) {
            return;
        }
        ThreadPoolSingleton.getInstance().executeTask(() -> {
            int ret = AiAudioHelper.updateAudioTask(audioId, isDelete, title, "", 0L);
            if (ret == 0) {
                runOnUiThread(() -> {
                    if (audioAdapter != null) {
                        if (isDelete) {
                            audioAdapter.deleteRecordByAudioId(audioId);
                            updateAudioLimitState();
                        } else {
                            audioAdapter.notifyTitleByAudioId(audioId, title);
                        }
                    }
                });
                EventBus.getDefault().post(new AudioStatusInfo("", null));
            }
        });
    }

    /**
     * 保存非同步模式下的商务
     */
    private void saveRecord() {
        // An existing note is updated. Otherwise a card is required. With no positive note_id the
        // note is uploaded, and with one only the audio binding runs. That second path is taken
        // after an upload succeeded but its binding did not finish, because bindAudioToNote
        // already stored the new id in noteInfo.
        if (hasSavedNote) {
            new UpdateNoteTask(this).execute();
        } else {
            if (TextUtils.isEmpty(vcfId)) {
                ToastUtils.showToast(R.string.ccb_142_add_record_no_vcf_id, false);
                return;
            }
            if (noteInfo == null || noteInfo.note_id <= 0) {
                new UploadNoteTask(this).execute();
            } else {
                bindAudioToNote(noteInfo);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList("mImagePaths", imagePaths);
        outState.putString("mImagePathTemp", tempImagePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1324) {
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else {
                if (!shouldShowRequestPermissionRationale(AndroidVersion.getReadStoragePermission())) {
                    CCEUtils.showPermissionDeniedNeverAskAgainDialog(AddRecordActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                } else {
                    Toast.makeText(AddRecordActivity.this, getString(R.string.ccb_permission_denied, getString(R.string.ccb_storage)), Toast.LENGTH_SHORT).show();
                }
            }
        }
        if (requestCode == 123) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED) {
                openCamera();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().post(new RefreshAiAudioBackgroundEvent());
        //页面关闭移除播放监听器
        AudioPlayer.Companion.getInstance().removeListener(audioPlayerListener);
        AudioPlayer.Companion.getInstance().release();
        if (audioAdapter != null) {
            audioAdapter.setRecordingProgressCallback(null);
        }
        AudioRecorderManager.getInstance().removeCallback(recordingListener);
        EventBus.getDefault().unregister(this);
    }

    //录音被中止
    private void showRecordingCancelPrompt() {
        LogAgent.trace("CCB_NegotiationRecordCreate", "show_recording_minimize_prompt", null);
        RecordingCancelDialogFragment dialogFragment = RecordingCancelDialogFragment.Companion.newInstance();
        dialogFragment.setOnContinueClick(() -> {
            LogAgent.action("CCB_NegotiationRecordCreate", "click_continue_recording", null);
            if (syncMode) {
                return Unit.INSTANCE;
            }
            //非商务内，缓存所有的数据
            saveTempRecord();
            setResult(RESULT_CANCELED);
            finish();
            return Unit.INSTANCE;
        });
        dialogFragment.setOnNotSaveClick(() -> {
            LogAgent.action("CCB_NegotiationRecordCreate", "click_exit_without_save", null);
            discardRecording();
            return Unit.INSTANCE;
        });
        dialogFragment.show(getSupportFragmentManager(), "dialog_fragment_recording_cancel");
    }

    /*
    * 完成录音
    *   1.停止录音
    *   2.时长不少于2秒时更新为完成状态
    *   3.展示录音结果
     * */
    private void completeRecording(Record record) {
        // Acts only while recording. The elapsed time is read after stopping. For example, 1500 ms
        // is logged as 1 second and stays below the 2000 ms threshold, so the record is neither
        // completed nor shown. Exceptions are caught and printed.
        try {
            if (AudioRecorderManager.getInstance().isRecording()) {
                RecordingDurationController.getInstance(100L).stop();
                AudioRecorderManager.getInstance().stopRecording();
                long durationMs = RecordingDurationController.getInstance(100L).getElapsed();
                LogAgent.action("CCB_NegotiationRecordCreate", "click_complete_recording", LogAgent.json().add("record_duration", durationMs / 1000).get());
                if (durationMs >= 2 * 1000) {
                    recordManager.updateRecordingToCompleteStatus(record);
                    showRecordResult(1, record);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * 创建一条本地录音记录
     * */
    private long createLocalRecord() {
        String draftAudioId = ShortUuid.gen();
        String draftTitle = getString(R.string.ccb_146_record_audio_new);
        Record record = new Record();
        record.setLocalNoteId(localNoteId);
        record.setAudioId(draftAudioId);
        record.setTaskName(draftTitle);
        record.setCreateTime(System.currentTimeMillis());
        record.setStatus(-7);
        record.setUid(((BcrApplication) getApplication()).getCurrentUserId());
        record.setSource("recording");
        record.setDistinguishSpeaker(1);
        long localId = RecordRepository.insertRecord(this, record);
        record.setId(localId);
        addAudioRecord(record, false);
        return localId;
    }

    /**
     * 开启录音
     */
    private void startRecording(Long recordId) {
        if (recordId == null) {
            recordId = createLocalRecord();
        }
        if (recordId > 0) {
            AiAudioRecordDialogFragment dialogFragment = AiAudioRecordDialogFragment.newInstance(recordId);
            dialogFragment.setDismissListener(audioId -> {
                if (audioAdapter != null) {
                    audioAdapter.notifyRecordByAudioId(audioId);
                }
            });
            dialogFragment.setCompleteListener(record -> showRecordResult(1, record));
            dialogFragment.setDeleteListener(record -> deleteAudioRecord(record));
            dialogFragment.show(getSupportFragmentManager(), "dialog_fragment_ai_audio_record");
        }
    }

    /*
     * 删除一条本地录音
     * */
    private void deleteAudioRecord(Record record) {
        try {
            long id = record.getId() != null ? record.getId() : 0L;
            String audioId = record.getAudioId();
            RecordingDurationController.getInstance(100L).stop();
            AudioRecorderManager.getInstance().stopRecording();
            if (id > 0) {
                RecordRepository.deleteRecordById(BcrApplication.getApplication(), id);
                CardUtils.deleteFile(record.getPath());
                audioAdapter.deleteRecordByAudioId(audioId);
                updateAudioLimitState();
            } else {
                updateAudioRecord(audioId, "", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存草稿
     */
    private void saveTempRecord() {
        TempRecordEntity recordEntity = new TempRecordEntity();
        recordEntity.setType(recordType);
        recordEntity.setVcfId(vcfId);
        recordEntity.setVcfName(vcfName);
        recordEntity.setContent(contentEditText.getText().toString().trim());
        recordEntity.setAddress(address);
        recordEntity.setLngLat(lnglat);
        recordEntity.setCreateTime(createTime);
        recordEntity.getImageList().addAll(imagePaths);
        recordEntity.setLocalRecordNoteId(localNoteId);
        recordEntity.setEnterPageType(enterPageType);
        if (noteInfo != null && noteInfo.audio != null) {
            recordEntity.setAudioArray(noteInfo.audio);
        }
        TempRecordManager.INSTANCE.setTempRecordEntity(this, recordEntity);
    }

    /**
     * Returns 0 on success, 1 without network, or the BaseException code. onPostExecute shows a
     * toast for 1, 102 and 500, and any other code fails without a message.
     */
    private class UploadNoteTask extends AsyncTask<String, Integer, Integer> {

        private ProgressDialog progressDialog = null;
        private Context context = null;
        private long noteId = -1;
        private NoteInfo info = null;

        public UploadNoteTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(String... params) {
            final boolean hasNet = CardUtils.isConnectOk(context);
            if (!hasNet) {
                return 1;
            }
            try {
                final FileItem[] progressRes;
                long currentTimeMillis = System.currentTimeMillis();
                CardUtils.debug("AddRecordFragment", new StringBuilder().append("Image : ")
                        .append(imagePaths != null && imagePaths.size() >= 1 ? imagePaths.toArray().toString() : "null").toString());
                boolean hasRes = false;
                int count = 0;
                // One FileItem per image, all sharing a single timestamp. addProgressRes is called
                // only when there is at least one image.
                progressRes = new FileItem[imagePaths.size()];
                for (final String imgPath : imagePaths) {
                    progressRes[count++] = new FileItem("JPG", currentTimeMillis, imgPath, true);
                    hasRes = true;
                }
                String[] res = null;
                if (hasRes) {
                    res = ccsApi.addProgressRes(vcfId, progressRes);
                }
                CardUtils.debug("AddRecordFragment", "url : " + Arrays.toString(res));
                ArrayList<String> urls = new ArrayList<String>();
                if (res != null && res.length > 0) {
                    for (String url : res) {
                        urls.add(url);
                    }
                }
                if (urls.size() > 0) {
                    // Copies the local images under the names the server returned.
                    NoteShareUtils.copyImage(imagePaths, urls);
                }

                info = new NoteInfo();
                info.file_name = vcfId;
                info.name = vcfName;
                info.type = recordType;
                info.create_time = createTime;
                info.position = address;
                info.lnglat = lnglat;
                // Without images, res stays null and the note carries no urls.
                info.url = res;
                info.setText(contentEditText.getText().toString().trim());
                // The new note's id is applied to info on the UI thread in onPostExecute.
                noteId = ccsApi.uploadNoteV1(info);
                return 0;
            } catch (BaseException ex) {
                ex.printStackTrace();
                return ex.code;
            }
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(AddRecordActivity.this.getString(R.string.save_patch_result));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result == 0) {
                info.note_id = noteId;
                // Success continues with the audio binding, which finishes the screen if it
                // succeeds.
                bindAudioToNote(info);
            } else if (result == 1) {
                Toast.makeText(AddRecordActivity.this, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            } else if (result == 102) {
                Toast.makeText(AddRecordActivity.this, R.string.ccb1_12_13, Toast.LENGTH_SHORT).show();
            } else if (result == 500) {
                Toast.makeText(AddRecordActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stores the note first, so a retried save skips the upload. The recordings listed under
     * localNoteId are bound to note_id. Only a true result cleans the draft and finishes the
     * screen; false leaves the screen open.
     */
    private void bindAudioToNote(@NonNull NoteInfo info) {
        noteInfo = info;
        AiAudioImporter.Companion.bindAudioWithRecord(localNoteId, info.note_id, audioAdapter.getAudioListByLocalNoteId(localNoteId), result -> {
            if (result) {
                TempRecordManager.INSTANCE.clean(BcrApplication.getApplication(), false);
                finishWithNote(info);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Returns the saved note under EXTRA_NOTE_INFO with RESULT_OK after clearing the temp
     * directory.
     */
    private void finishWithNote(@NonNull NoteInfo info) {
        CCEUtils.hideSoftKeyBoard(AddRecordActivity.this, contentEditText);
        Intent data = new Intent();
        data.putExtra("EXTRA_NOTE_INFO", info);
        CCEUtils.deleteFiles(new File(Const.DIR_TMP));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * 更新同步数据
     */
    private class UpdateNoteTask extends AsyncTask<String, Integer, Integer> {

        private ProgressDialog progressDialog = null;
        private Context context = null;

        public UpdateNoteTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(String... arrayOfString) {
            // Without network the task returns 1 before touching the server.
            final boolean hasNet = CardUtils.isConnectOk(context);
            if (!hasNet) {
                return 1;
            }
            try {
                ArrayList<String> keptUrls = new ArrayList<String>();
                // A copy, so a failed update leaves the screen's images whole for the next save.
                ArrayList<String> imagePaths = new ArrayList<String>(AddRecordActivity.this.imagePaths);
                if (noteInfo.url != null) {
                    for (String url : noteInfo.url) {
                        // Removing each kept thumbnail path from the copy leaves only newly
                        // added local images to upload.
                        if (imagePaths.remove((Const.DIR_NOTE_IMAGE_THUMB + url))) {
                            keptUrls.add(url);
                        }
                    }
                }

                // What remains in the copy after the kept paths are removed is the set of new
                // local images, and only these are uploaded.
                long currentTimeMillis = System.currentTimeMillis();
                CardUtils.debug("AddRecordFragment", new StringBuilder().append("Image : ")
                        .append(imagePaths != null && imagePaths.size() >= 1 ? imagePaths.toString() : "null").toString());
                boolean hasRes = false;
                int count = 0;
                FileItem[] proRes = new FileItem[imagePaths.size()];
                for (final String imgPath : imagePaths) {
                    proRes[count++] = new FileItem("JPG", currentTimeMillis, imgPath, true);
                    hasRes = true;
                }
                String[] res = null;
                if (hasRes) {
                    res = ccsApi.addProgressRes(vcfId, proRes);
                }

                CardUtils.debug("AddRecordFragment", "url : " + Arrays.toString(res));
                ArrayList<String> urls = new ArrayList<String>();
                int count2 = 0;
                if (res != null && res.length > 0) {
                    count2 = res.length;
                    for (String url : res) {
                        urls.add(url);
                    }
                }
                if (urls.size() > 0) {
                    NoteShareUtils.copyImage(imagePaths, urls);
                }

                // Kept urls come first, then the new ones. For example, two kept and one uploaded
                // give an array of three: kept, kept, new.
                String[] allUrls = new String[count2 + keptUrls.size()];
                int i = 0;
                for (String url : keptUrls) {
                    allUrls[i] = url;
                    i++;
                }

                if (res != null) {
                    for (String url : res) {
                        allUrls[i] = url;
                        i++;
                    }
                }

                NoteInfo newInfo = new NoteInfo();
                newInfo.file_name = vcfId;
                newInfo.type = recordType;
                newInfo.create_time = createTime;
                newInfo.position = address;
                newInfo.lnglat = lnglat;
                newInfo.url = allUrls;
                newInfo.setText(contentEditText.getText().toString().trim());
                // Only the fields that differ from the loaded note are sent, under its existing
                // id.
                JSONObject diff = noteInfo.diff(newInfo);
                ccsApi.updateNoteV1(diff, noteInfo.note_id);
                // The loaded note takes the saved fields, so the note handed back shows what was
                // saved; its id, author and audio stay.
                noteInfo.type = newInfo.type;
                noteInfo.create_time = newInfo.create_time;
                noteInfo.position = newInfo.position;
                noteInfo.lnglat = newInfo.lnglat;
                noteInfo.url = newInfo.url;
                noteInfo.info = newInfo.info;
                return 0;
            } catch (BaseException e) {
                e.printStackTrace();
                return e.code;
            }
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(AddRecordActivity.this.getString(R.string.save_patch_result));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result == 0) {
                // Binding uses the updated noteInfo and finishes only if it succeeds.
                bindAudioToNote(noteInfo);
            } else if (result == 1) {
                Toast.makeText(AddRecordActivity.this, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            } else if (result == 102) {
                Toast.makeText(AddRecordActivity.this, R.string.ccb1_12_13, Toast.LENGTH_SHORT).show();
            } else if (result == 500) {
                Toast.makeText(AddRecordActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Local save for sync mode. Images are renamed into the note image directories, replaced files
     * are deleted, and the recordings are marked saved. The result goes back as a draft and as the
     * returned note.
     */
    private class SaveNoteTask extends AsyncTask<Void, Integer, Void> {

        private ProgressDialog progressDialog = null;
        private Context context = null;

        public SaveNoteTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<String> uploadImages = new ArrayList<String>();
            if (imagePaths != null && !imagePaths.isEmpty()) {
                long currentTimeMillis = System.currentTimeMillis();
                int size = imagePaths.size();
                for (int i = 0; i < size; i++) {
                    // Names are vcfId, an underscore, the start milliseconds plus the index, and
                    // ".jpg". For example, vcfId "abc" with 1000 and two images gives abc_1000.jpg
                    // and abc_1001.jpg.
                    uploadImages.add(vcfId + "_" + (i + currentTimeMillis) + ".jpg");
                }
            }
            ArrayList<String> deleteImage = new ArrayList<String>();
            ArrayList<String> deleteImageThumb = new ArrayList<String>();
            // Old files whose name is no longer in the list are deleted at once. Those still
            // listed are collected and deleted only after copyImage, which reads from imagePaths
            // and may still point at them.
            if (noteInfo != null) {
                ArrayList<String> nowimage = new ArrayList<String>();
                if (imagePaths != null && !imagePaths.isEmpty()) {
                    for (String imgPath : imagePaths) {
                        nowimage.add(CCEUtils.getFileName(imgPath));
                    }
                }
                String[] images = noteInfo.getImages();
                String[] thumbs = noteInfo.getThumbs();
                if (images != null) {
                    for (String image : images) {
                        String fileName = CCEUtils.getFileName(image);
                        if (!nowimage.contains(fileName)) {
                            CardUtils.deleteFile(image);
                        } else {
                            deleteImage.add(image);
                        }
                    }
                }
                if (thumbs != null) {
                    for (String thumb : thumbs) {
                        String fileName = CCEUtils.getFileName(thumb);
                        if (!nowimage.contains(fileName)) {
                            CardUtils.deleteFile(thumb);
                        } else {
                            deleteImageThumb.add(thumb);
                        }
                    }
                }
            }

            // The old note is replaced by a fresh one. Here file_name carries the ".vcf" suffix
            // and no server id is set.
            noteInfo = new NoteInfo();
            noteInfo.file_name = vcfId + ".vcf";
            noteInfo.type = recordType;
            noteInfo.create_time = createTime;
            noteInfo.position = address;
            noteInfo.lnglat = lnglat;
            noteInfo.setText(contentEditText.getText().toString().trim());
            if (uploadImages.size() > 0) {
                NoteShareUtils.copyImage(imagePaths, uploadImages);
                final String images[] = new String[uploadImages.size()];
                final String thumb[] = new String[uploadImages.size()];
                for (int i = 0; i < uploadImages.size(); i++) {
                    // Full images go under DIR_NOTE_IMAGE and thumbnails under
                    // DIR_NOTE_IMAGE_THUMB, with matching names.
                    images[i] = Const.DIR_NOTE_IMAGE + uploadImages.get(i);
                    thumb[i] = Const.DIR_NOTE_IMAGE_THUMB + uploadImages.get(i);
                }
                noteInfo.setImages(images);
                noteInfo.setThumbs(thumb);
            }

            for (String image : deleteImage) {
                CardUtils.deleteFile(image);
            }
            for (String thumb : deleteImageThumb) {
                CardUtils.deleteFile(thumb);
            }
            //全部保存完毕后，置为开启状态
            RecordRepository.updateAsyncClickSaveByLocalNoteId(BcrApplication.getApplication(), localNoteId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // imagePaths is reset to the new stored paths before saveTempRecord, so the draft
            // records them rather than the originals.
            String[] images = noteInfo.images;
            imagePaths = images != null ? new ArrayList<String>(Arrays.asList(images)) : new ArrayList<String>();
            noteInfo.setLocalNoteId(localNoteId);
            saveTempRecord();
            CCEUtils.hideSoftKeyBoard(AddRecordActivity.this, contentEditText);
            Intent data = new Intent();
            data.putExtra("EXTRA_NOTE_INFO", noteInfo);
            CCEUtils.deleteFiles(new File(Const.DIR_TMP));
            setResult(Activity.RESULT_OK, data);
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

    }

    /**
     * Scales the chosen image into DIR_TMP at the 1600 and 320 limits. If the full-size copy is
     * missing or empty, the original path is used instead. The path is then appended to
     * imagePaths. An empty input path returns -1 and no refresh happens.
     */
    private class ImageImportTask extends AsyncTask<String, Integer, Integer> {
        private ProgressDialog progressDialog = null;
        private Context context = null;
        private String imagePath = null;

        public ImageImportTask(Context context, String imagePath) {
            this.context = context;
            this.imagePath = imagePath;
        }

        @Override
        protected Integer doInBackground(String... params) {
            if (TextUtils.isEmpty(imagePath)) {
                return -1;
            }
            final String imageDir = Const.DIR_TMP;
            // The temp file name comes from the current date, with a "THUMB_" prefix for the small
            // copy.
            String imageName = "LOCAL_" + CardUtils.getDateAsName() + ".jpg";
            String imagePath = imageDir + imageName;
            String imagetThumbPath = imageDir + "THUMB_" + imageName;

            CCEUtils.scaleBitmap(this.imagePath, imagePath, 1600f);
            CCEUtils.scaleBitmap(this.imagePath, imagetThumbPath, 320f);
            File imageFile = new File(imagePath);
            if (!(imageFile.exists() && FileCryptUtil.getSizeOfFile(imageFile) > 0)) {
                imagePath = this.imagePath;
            }
            imagePaths.add(imagePath);
            return 0;
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
            }
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result == 0) {
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

}
