/*
 * Shows a paged list of business records fetched from the server, lets the user add, edit, delete
 * and email them, and starts AI tasks on a record's audio. A CacheLoader calls loadFromServer with
 * a cursor and a count and hands the results to onLoad. onLoad reads the replaceList and
 * singleItemUpdate flags, which updateList, onAutoLoadMore or reloadItemAt set just before each
 * load, and uses them to replace, append to or patch the adapter's list and to advance loadCursor.
 * The EventBus subscribers and the audio player listener keep each row's audio status current. An
 * AiTemplateInfo event posted by selectRecord comes back to this fragment and starts createAiTask.
 * Background work runs in AsyncTasks and a thread pool, and its UI effects come back through the
 * handler, runOnUiThread or onPostExecute.
 */
package com.pelrofen.camcard.enterprise.fragments.record;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.ai.audio.view.AiAudioBackgroundView;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.filter.dialog.FilterBusinessDialogFragment;
import com.pelrofen.camcard.enterprise.fragments.adapter.RecordAdapter;
import com.pelrofen.camcard.enterprise.fragments.CacheLoader;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.NoteInfo;
import com.pelrofen.camcard.sales.api.SuperiorInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camera.multi.ThreadPoolSingleton;
import com.pelrofen.database.entity.Record;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.account.LoginInfo;
import com.pelrofen.widget.AlertDialogFragment;
import com.pelrofen.widget.DividerItemDecoration;
import com.pelrofen.widget.LoadingDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import app.popup.RecordTip2Popup;

import aiaudio.AiAudioHelper;
import aiaudio.AudioPlayer;
import aiaudio.AudioRecorderManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.ai.AiRecognizeResultHolder;
import app.ai.AiTemplateInfo;
import app.ai.AudioStatusInfo;
import app.ai.RefreshAiAudioBackgroundEvent;

import app.addcard.AddRecordPopup;
import app.audio.task.AudioTaskQueue;
import note.NoteItem;
import n6.EnterprisePermissionChecker;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.NoteShareUtils;
import app.util2.ToastUtils;

public class RecordListFragment extends Fragment implements CacheLoader.LoadCallback<NoteInfo>, AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Argument key read in onCreate into queryType. That value picks the server query in
     * loadFromServer and sets the adapter's type.
     */
    public static final String EXTRA_QUERY_TYPE = "EXTRA_QUERY_TYPE";
    public static final String EXTRA_SHOW_REPORT = "EXTRA_SHOW_REPORT";

    /**
     * Request code used when startAddRecord opens AddRecordActivity. When that activity returns
     * RESULT_OK with data, onActivityResult reloads the whole list. Edits use request code 102
     * instead.
     */
    public static final int REQUESTCODE_ADD_NOTE = 101;

    private RecyclerView recordList;

    private ImageView addImageView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppBarLayout appBarLayout;
    private View emptyView;

    /**
     * Selects the branch in loadFromServer. The default 0 lists my notes with "icansee".
     * onQueryTagChange can change it.
     */
    private int queryType = 0;
    /**
     * Only its id is read here, for queries 7 and 12. onCreate replaces it with a null-named
     * TagInfo that holds EXTRA_COLLEAGUE_ID, which defaults to -1.
     */
    private TagInfo tagInfo = new TagInfo("", -1);

    private TextView businessTitleView;

    private ConstraintLayout contentLayout;

    private ConstraintLayout addRecordLayout;

    private LinearLayout recordContentLayout;

    private TextView noPermissionView;

    private LinearLayout aiAudioLayout;
    private AiAudioBackgroundView aiAudioBackgroundView;

    private Animation fadeAnimation = null;

    /**
     * Cursor passed to noteLoader.start. updateList resets it to 0. onLoad sets it to the
     * create_time of the last list item, so onAutoLoadMore continues after that item. reloadItemAt
     * sets it to the create_time of the item above the one being refreshed.
     */
    private long loadCursor = -1L;
    /**
     * Created in onActivityCreated. Until then, updateList, onAutoLoadMore and reloadItemAt do
     * nothing.
     */
    private CacheLoader noteLoader = null;
    private CCSAPI ccsApi = null;

    /**
     * Contact fields taken from the arguments. vcfId feeds query 11 and AddRecordActivity. The
     * other three are copied into a note before emailing, but only when queryType is 11.
     */
    private String vcfId = null;
    private String contactName = null;
    private String contactCompany = null;
    private String contactTitle = null;

    /**
     * Banner offering to send reportNote. It appears when a note with a positive note_id arrives
     * through the arguments or from AddRecordActivity. It is hidden on close, refresh or pause.
     */
    private View reportContainer = null;
    private NoteInfo reportNote = null;

    private View loadingContainer = null;

    /**
     * Stops onAutoLoadMore from starting a second page load while one is running. onLoad clears it
     * when any result arrives.
     */
    private boolean isLoadingMore = false;

    /**
     * Message codes: 110 stops the refresh spinner and shows a centred network-error toast, 111
     * only stops the spinner, 112 shows the loading container in place of the list, and 113 swaps
     * them back. Codes 112 and 113 use loadingContainer directly, so they need onCreateView to
     * have run first.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 110:
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    Toast toast = Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                case 111:
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    break;
                case 112:
                    loadingContainer.setVisibility(View.VISIBLE);
                    if (recordList != null) {
                        recordList.setVisibility(View.GONE);
                    }
                    break;
                case 113:
                    loadingContainer.setVisibility(View.GONE);
                    if (recordList != null) {
                        recordList.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Makes onResume start the first full load only once for each fragment instance.
     */
    private boolean hasLoaded = false;
    /**
     * Adapter position of the note being edited. showOperationMenu stores it, and it is read when
     * request 102 returns.
     */
    private int editPosition = 0;
    /**
     * Set by onQueryTagChange and cleared in onLoad once the new list has items.
     */
    private boolean needsFadeIn = false;
    /**
     * Mode flags read by onLoad. replaceList clears the list before adding; singleItemUpdate
     * patches matching items in place instead of appending. Each loader entry point sets both
     * flags before calling start, because onLoad runs later and sees whatever values were set
     * last.
     */
    private boolean replaceList = true;
    private boolean singleItemUpdate = false;
    /**
     * Package-private so that CreateTaskResultRunnable can refresh a row and dismiss the dialog
     * from outside this class.
     */
    RecordAdapter adapter;
    LoadingDialogFragment loadingDialog;

    /**
     * Raw map that clearList empties together with the list. DeleteNoteTask removes entries from
     * it by note id.
     */
    Map noteCache = new ArrayMap();

    /**
     * Record whose AI button was tapped. It is kept until the AiTemplateInfo event comes back to
     * onRefreshSummaryTemplateIdEvent.
     */
    private Record selectedRecord;

    /**
     * Added to the shared AudioPlayer in onViewCreated and removed in onDestroy. Callbacks that
     * carry an audio id refresh only that row. onPrepare carries no id, so it redraws every row.
     */
    private final AudioPlayer.PlayerListener audioPlayerListener = new AudioPlayer.PlayerListener() {

        @Override
        public void onPlayerPause(@NonNull String audioId) {
            if (adapter != null) {
                adapter.notifyAudioPlayStatusByAudioId(audioId, null);
            }
        }

        @Override
        public void onStartPlay() {

        }

        @Override
        public void onPrepare() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onProgress(@NonNull String audioId, int currentPosition, int totalPosition) {
            if (adapter != null) {
                adapter.notifyAudioPlayStatusByAudioId(audioId, null);
            }
        }

        @Override
        public void onCompletion(@NonNull String audioId) {
            if (adapter != null) {
                adapter.notifyAudioPlayStatusByAudioId(audioId, null);
            }
        }
    };

    /**
     * Needs getActivity to be non-null, because it reads the application context from the
     * activity.
     */
    private boolean canAddRecord() {
        return EnterprisePermissionChecker.INSTANCE.isAddRecord(getActivity().getApplicationContext());
    }

    /**
     * Clears the cache and the adapter together, so the next load starts from an empty list.
     */
    private void clearList() {
        noteCache.clear();
        adapter.clear();
    }

    /**
     * Scans the adapter's current list by note_id. Returns -1 when no item matches.
     */
    private int indexOfNote(long noteId) {
        List<NoteItem> items = adapter.getList();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getNoteInfo().note_id == noteId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Resolves dir + name to a canonical path and accepts it only if it lies strictly under the
     * canonical dir. For example, with dir "/a/tmp/", the name "x.jpg" gives "/a/tmp/x.jpg" and
     * passes. The name "../x.jpg" resolves to "/a/x.jpg" and fails. A name that resolves to dir
     * itself fails, because the trailing separator is required. Any IOException also fails.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(dir + name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Compares AiAudioHelper.ai_audio_quota_left with the record's duration, counting a null
     * duration as 0. For example, 50 left against 60 needed opens the quota dialog and stops.
     * Otherwise it shows the loading dialog and creates the task on a pool thread. It then posts
     * CreateTaskResultRunnable to the UI thread, where the result is handled.
     */
    private void createAiTask(Record record, String templateId) {
        long needQuota = record.getDuration() != null ? record.getDuration() : 0;
        if (AiAudioHelper.ai_audio_quota_left < needQuota) {
            showAiQuotaDialog();
            return;
        }
        if (loadingDialog != null) {
            loadingDialog.show(getChildFragmentManager(), "dialog_fragment_loading");
        }
        ThreadPoolSingleton.getInstance().executeTask(() -> {
            int resultCode = AudioTaskQueue.getInstance(BcrApplication.getApplication()).createTask(record, templateId);
            // The result is posted only while the fragment still has an activity.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new CreateTaskResultRunnable(RecordListFragment.this, resultCode, record));
            }
        });
    }

    private void clearBusinessIcon() {
        businessTitleView.setCompoundDrawablesRelative(null, null, null, null);
    }

    /**
     * True only when an account API and login info both exist and the role equals 1. It selects
     * the quota dialog's description and the role value that gets logged.
     */
    private boolean isAdminRole() {
        return TianShuAPI.getAccountAPI() != null && TianShuAPI.getAccountAPI().getLoginInfo() != null
                && TianShuAPI.getAccountAPI().getLoginInfo().role == 1;
    }

    /**
     * Called from onPrepareOptionsMenu, so the add item matches the current permission each time
     * the menu is prepared.
     */
    private void updateAddNoteMenu(Menu menu) {
        menu.findItem(R.id.note_add).setVisible(canAddRecord());
    }

    /**
     * Used for non-CN accounts. The popup's boolean is passed straight to startAddRecord as
     * autoAudio.
     */
    private void showAddRecordChoice() {
        if (getActivity() != null) {
            AddRecordPopup addRecordPopup = new AddRecordPopup(getActivity());
            addRecordPopup.setOnAddRecordListener(b -> {
                startAddRecord(b);
                return Unit.INSTANCE;
            });
            addRecordPopup.show(addImageView);
        }
    }

    /**
     * Logs the event with role 1 or 0. It then shows a single-button alert whose description
     * depends on isAdminRole; the button only dismisses the alert.
     */
    private void showAiQuotaDialog() {
        if (getActivity() != null) {
            LogAgent.trace("CCB_BusinessRecordListPage", "show_ai_transcription_insufficient",
                    LogAgent.json()
                            .add("role", isAdminRole() ? 1 : 0)
                            .get());
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(getActivity().getString(R.string.ccb_146_ai_audio_quota_not_enough_title)
                    , getActivity().getString(isAdminRole() ? R.string.ccb_146_ai_audio_quota_not_enough_description_2
                            : R.string.ccb_146_ai_audio_quota_not_enough_description_1));
            alertDialogFragment.setDescriptionColor(R.color.color_5F5F5F);
            alertDialogFragment.setDescriptionSize(16f);
            alertDialogFragment.setDescriptionGravity(Gravity.START);
            alertDialogFragment.setSingle(true);
            alertDialogFragment.setPositiveText(getActivity().getString(R.string.multi_once_know));
            alertDialogFragment.setOnPositiveClickListener(DialogFragment::dismiss);
            alertDialogFragment.show(getChildFragmentManager(), "dialog_alert_fragment");
        }
    }

    /**
     * Posts an AiTemplateInfo of type 3 with template "basic". This fragment's own subscriber
     * receives it and starts the AI task for selectedRecord.
     */
    private void selectRecord(Record record) {
        selectedRecord = record;
        EventBus.getDefault().post(new AiTemplateInfo(3, "basic"));
    }

    private void showFilterDialog() {
        FilterBusinessDialogFragment.newInstance().show(getChildFragmentManager(), "dialog_filter_business");
    }

    /**
     * Returns null, so the loader is given no cache file name.
     */
    @Override
    public String getCacheFile() {
        return null;
    }

    @Override
    public ArrayList<NoteInfo> loadFromServer(CCSAPI ccsApi, long cursor, int numLimit) throws BaseException {
        switch (queryType) {
            case 0:
                return this.ccsApi.queryMyNoteList("icansee", cursor, numLimit);
            case 1:
                return this.ccsApi.queryMyNoteList("icreate", cursor, numLimit);
            case 7:
                return this.ccsApi.queryColleagueNoteList(tagInfo.getId(), "subordinate", cursor, numLimit);
            case 2:
                return this.ccsApi.queryColleagueNoteList(-1, "subordinates", cursor, numLimit);
            case 12:
                return this.ccsApi.queryDepartmentNoteList(tagInfo.getId(), cursor, numLimit);
            case 11:
                return this.ccsApi.queryNoteListV1(vcfId, cursor, numLimit);
        }
        return null;
    }

    @Override
    public ArrayList<NoteInfo> parse(String cacheString) {
        return NoteInfo.parse(cacheString);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.ccsApi = MainApplication.getCCSApi();
        this.noteLoader = new CacheLoader(this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            if (requestCode == REQUESTCODE_ADD_NOTE) {
                if (data != null) {
                    this.reportNote = (NoteInfo) data.getSerializableExtra("EXTRA_NOTE_INFO");
                    if (this.reportNote != null && this.reportNote.note_id > 0L) {
                        reportContainer.setVisibility(View.VISIBLE);
                    }
                    updateList();
                }
            } else if (requestCode == 102) { // edit Note
                reloadItemAt(editPosition);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the next 20 notes after loadCursor and appends them. When offline it only posts 110.
     * The isLoadingMore guard stops repeated scroll events from starting duplicate page loads.
     */
    public void onAutoLoadMore() {
        if (!CardUtils.isConnectOk(getActivity())) {
            handler.sendEmptyMessage(110);
            return;
        }
        if (noteLoader != null && !isLoadingMore) {
            replaceList = false;
            singleItemUpdate = false;
            isLoadingMore = true;
            noteLoader.setNumOfData(20);
            noteLoader.start(loadCursor, false, true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_report_to_sup_close:
                reportContainer.setVisibility(View.GONE);
                break;
            case R.id.tv_report_to_sup:
                LogAgent.action("CCB_NegotiationRecordDetail", "click_send_button", null);
                new SendEmailTask(getActivity(), reportNote).execute();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        Bundle args = getArguments();
        if (args != null) {
            vcfId = args.getString("EXTRA_VCF_ID");
            contactName = args.getString("EXTRA_NAME");
            contactCompany = args.getString("EXTRA_COMPANY");
            contactTitle = args.getString("EXTRA_TITLE");
            queryType = args.getInt(EXTRA_QUERY_TYPE, 0);
            long tagId = args.getLong("EXTRA_COLLEAGUE_ID", -1);
            tagInfo = new TagInfo(null, tagId);
            reportNote = (NoteInfo) args.getSerializable("EXTRA_NOTE_INFO");
        }

        if (queryType == 11) { // vcfid
            setHasOptionsMenu(true);
            LogAgent.pageView("CCB_NegotiationRecordDetail");
        } else {
            LogAgent.pageView("CCB_BusinessRecordListPage");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.note_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.record_list, null);
        LinearLayout buttonContainer = (LinearLayout) contentView.findViewById(R.id.ll_toolbar);
        appBarLayout = (AppBarLayout) contentView.findViewById(R.id.app_bar_layout);
        if (getArguments() != null) {
            boolean fromActivity = getArguments().getBoolean("EXTRA_FROM_ACTIVITY", false);
            buttonContainer.setVisibility(fromActivity ? View.GONE : View.VISIBLE);
            appBarLayout.setVisibility(fromActivity ? View.GONE : View.VISIBLE);
        }

        reportContainer = contentView.findViewById(R.id.container_report);
        contentView.findViewById(R.id.img_report_to_sup_close).setOnClickListener(this);
        contentView.findViewById(R.id.tv_report_to_sup).setOnClickListener(this);
        if (reportNote != null && reportNote.note_id > 0L) {
            reportContainer.setVisibility(View.VISIBLE);
        }

        loadingContainer = contentView.findViewById(R.id.container_loading);
        loadingContainer.setVisibility(View.GONE);
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        AudioPlayer.Companion.getInstance().removeListener(audioPlayerListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
    }

    @Override
    public void onLoad(final List<NoteInfo> results, final boolean isEnd, final int errorCode, boolean local) {
        if (getActivity() == null || !isAdded() || isDetached()) {
            return;
        }
        isLoadingMore = false;
        handler.sendEmptyMessage(113);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errorCode == 0 && results != null && !results.isEmpty()) {
                    List<NoteItem> modifiedDataList = new ArrayList<>();
                    if (results.size() > 0) {
                        for (NoteInfo note : results) {
                            NoteItem noteItem = new NoteItem();
                            noteItem.setNoteInfo(note);
                            // The collapsed state is read from the old list before the list is
                            // cleared below. After a replace the old items are gone, and indexOf,
                            // which relies on NoteItem.equals, would find nothing.
                            if (replaceList || singleItemUpdate) {
                                int indexOfItem = adapter.getList().indexOf(noteItem);
                                if (indexOfItem >= 0) {
                                    boolean collapsed = adapter.getList().get(indexOfItem).isCollapsed();
                                    noteItem.setCollapsed(collapsed);// 保留折叠状态
                                }
                            }
                            modifiedDataList.add(noteItem);
                        }
                    }

                    if (replaceList) {
                        adapter.getList().clear();
                    }

                    // Full loads and page loads append. A single-item update replaces only items
                    // already present and drops results that match nothing.
                    if (!singleItemUpdate) {
                        adapter.getList().addAll(modifiedDataList);
                    } else {
                        for (NoteItem note : modifiedDataList) {
                            int indexOfItem = adapter.getList().indexOf(note);
                            if (indexOfItem >= 0) {
                                adapter.getList().set(indexOfItem, note);
                            }
                        }
                    }

                    // The last item's create_time becomes the cursor for the next onAutoLoadMore.
                    // Example: 20 items whose last one has create_time T make the next page start
                    // from T.
                    loadCursor = adapter.getList().get(adapter.getList().size() - 1).getNoteInfo().create_time;
                }
                // Runs even on errors or empty results, so the empty view matches the list as it
                // stands.
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(adapter.getListCount() > 0 ? View.GONE : View.VISIBLE);
                // A single-item reload leaves the load-more state unchanged unless the loader
                // reports the end.
                if (isEnd) {
                    adapter.setLoadMoreEnd(true);
                } else if (!singleItemUpdate) {
                    adapter.setLoadMoreEnd(false);
                }
                if (errorCode != 0) {
                    CardUtils.debug("RecordListFragment", "Query Type : " + queryType + "  errorCode : " + errorCode);
                    if (errorCode == 109) {
                        adapter.clear();
                    }
                }
                if (needsFadeIn && adapter.getListCount() > 0) {
                    if (fadeAnimation == null) {
                        fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade);
                    }
                    needsFadeIn = false;
                }
                // Stops the refresh spinner whatever the outcome.
                handler.sendEmptyMessage(111);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // note_add opens AddRecordActivity without auto audio. Both branches still pass the item
        // on to super.
        if (itemId == R.id.note_add) { // click action item
            LogAgent.action("CCB_NegotiationRecordDetail", "click_add_record", null);
            startAddRecord(false);
        } else if (itemId == android.R.id.home) {
            LogAgent.action("CCB_NegotiationRecordDetail", "click_back", null);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (reportContainer.getVisibility() == View.VISIBLE) {
            reportContainer.setVisibility(View.GONE);
            reportNote = null;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        updateAddNoteMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    public void onQueryTagChange(TagInfo newTag, int type) {
        // The title always shows the new tag's name, but a reload happens only if the type or the
        // tag id changed. Otherwise nothing else happens. On a change it shows the loading
        // container, clears the list and cache, marks a fade-in, updates the adapter's type and
        // does a full reload.
        businessTitleView.setText(newTag.tag_name);
        if (queryType == type && tagInfo != null && tagInfo.getId() == newTag.getId()) {
            return;
        }
        handler.sendEmptyMessage(112);
        clearList();
        needsFadeIn = true;
        tagInfo = newTag;
        queryType = type;
        if (adapter != null) {
            adapter.setType(type);
        }
        updateList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshAiAudioBackgroundViewEvent(RefreshAiAudioBackgroundEvent event) {
        if (getActivity() != null && aiAudioBackgroundView != null) {
            // Resets the AI audio background view, but only if the view has been found.
            aiAudioBackgroundView.resetStatus();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshAiRecognizeResultEvent(AiRecognizeResultHolder holder) {
        if (getActivity() != null) {
            // Passes the holder's message to the adapter, which updates the audio status of the
            // matching row.
            adapter.updateAudioStatusByAudioId(holder.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshRecordListEvent(AudioStatusInfo info) {
        if (getActivity() != null) {
            String audioId = info.getAudioId();
            // With no audio id, the whole list is reloaded. Otherwise only the matching row gets
            // the new status.
            if (TextUtils.isEmpty(audioId)) {
                updateList();
                return;
            }
            adapter.notifyAudioPlayStatusByAudioId(audioId, info.getStatus());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshSummaryTemplateIdEvent(AiTemplateInfo info) {
        if (getActivity() != null) {
            // Ignores events that carry no template id. For type 3 with a selected record, it
            // queries the purchased product. It then calls createAiTask on the UI thread, and that
            // method applies the quota check.
            if (TextUtils.isEmpty(info.getTemplateId())) {
                return;
            }
            final String templateId = info.getTemplateId();
            if (info.getType() == 3 && selectedRecord != null) {
                AiAudioHelper.queryPurchaseProduct(aBoolean -> {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> createAiTask(selectedRecord, templateId));
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume shows the loading container and does a full load; later resumes skip
        // this. Permission is rechecked on every resume. With add rights, the record panel and the
        // title arrow show. Without them, a no-permission view shows and the arrow is removed.
        if (!hasLoaded) {
            handler.sendEmptyMessage(112);
            replaceList = true;
            updateList();
            hasLoaded = true;
        }
        boolean canAdd = canAddRecord();
        recordContentLayout.setVisibility(canAdd ? View.VISIBLE : View.GONE);
        if (canAdd) {
            LogAgent.trace("CCB_NegotiationRecordDetail", "show_send_to_superior_prompt", null);
        }
        noPermissionView.setVisibility(canAdd ? View.GONE : View.VISIBLE);
        if (canAdd) {
            showBusinessArrow();
        } else {
            clearBusinessIcon();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Added here and removed in onDestroy. The loading dialog built just below is the one that
        // createAiTask and CreateTaskResultRunnable show and dismiss.
        AudioPlayer.Companion.getInstance().addListener(audioPlayerListener);
        loadingDialog = new LoadingDialogFragment();
        businessTitleView = view.findViewById(R.id.tv_business_title);
        businessTitleView.setText(R.string.c_all_record);
        businessTitleView.setOnClickListener(v -> {
            // The title opens the filter dialog only for users who can add records.
            if (canAddRecord()) {
                LogAgent.action("CCB_BusinessRecordListPage", "click_filter_negotiation_records", null);
                showFilterDialog();
            }
        });

        // Stays false when there is no login info. For CN accounts, the add button goes straight
        // to AddRecordActivity and the add-record panel is hidden. Other accounts get the choice
        // popup.
        boolean isCn = false;
        final LoginInfo info = TianShuAPI.getAccountAPI().getLoginInfo();
        if (info != null) {
            isCn = TianShuAPI.getAccountAPI().getLoginInfo().isCNAccount();
        }
        addImageView = view.findViewById(R.id.iv_bar_add);
        final boolean finalIsCN = isCn;
        addImageView.setOnClickListener(v -> {
            LogAgent.action("CCB_BusinessRecordListPage", "click_create_entry", null);
            if (finalIsCN) {
                startAddRecord(false);
            } else {
                showAddRecordChoice();
            }
        });
        addRecordLayout = view.findViewById(R.id.cl_add_record);
        addRecordLayout.setVisibility(isCn ? View.GONE : View.VISIBLE);

        contentLayout = view.findViewById(R.id.cl_content);
        contentLayout.setClipToOutline(true);

        recordContentLayout = view.findViewById(R.id.ll_record_content);

        noPermissionView = view.findViewById(R.id.tv_no_permission);

        aiAudioLayout = view.findViewById(R.id.ll_ai_audio);
        aiAudioLayout.setOnClickListener(v -> {
            startAddRecord(true);
            LogAgent.action("CCB_BusinessRecordListPage", "click_quick_record", null);
        });

        // Deferred with post so the guide popup is shown after this setup finishes, anchored on
        // aiAudioLayout.
        aiAudioLayout.post(() -> showAiAudioGuide(finalIsCN));

        LinearLayout createRecord = view.findViewById(R.id.ll_new_record);
        createRecord.setOnClickListener(v -> {
            startAddRecord(false);
            LogAgent.action("CCB_BusinessRecordListPage", "click_new_summary", null);
        });

        swipeRefreshLayout = view.findViewById(R.id.swiper_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(requireActivity(), R.color.color_theme));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh does a full reload and hides the report banner.
                updateList();
                if (reportContainer.getVisibility() == View.VISIBLE) {
                    reportContainer.setVisibility(View.GONE);
                }
            }
        });
        recordList = view.findViewById(R.id.rv_record);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recordList.setLayoutManager(layoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL,
                ContextCompat.getColor(view.getContext(), R.color.color_efeff4), 12f, 0, 0, false);
        recordList.addItemDecoration(divider);
        // The adapter takes the queryType read in onCreate. onQueryTagChange updates it later
        // through setType.
        adapter = new RecordAdapter(queryType);
        recordList.setAdapter(adapter);

        adapter.setOnLongClickListener((position1, noteInfo) -> {
            LogAgent.action("CCB_NegotiationRecordDetail", "click_slide_left_more", null);
            showOperationMenu(position1, noteInfo);
            return Unit.INSTANCE;
        });
        adapter.setOnAIRecognizeClick(record -> {
            selectRecord(record);
            return Unit.INSTANCE;
        });

        recordList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Starts a page load when scrolling down reaches the last item. Example: with 20
                // items and position 19 visible, 19 >= 19, so onAutoLoadMore runs.
                if (dy > 0 && (layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1)) {
                    onAutoLoadMore();
                }
            }
        });

        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout1, verticalOffset) -> {
            final int totalScrollRange = appBarLayout1.getTotalScrollRange();
            // The add icon and rounded background appear only when the app bar is fully collapsed.
            // With a range of 300, an offset of -300 matches. An offset of -299 hides the icon and
            // restores the plain white background.
            if ((float) Math.abs(verticalOffset) == totalScrollRange) {
                addImageView.setVisibility(View.VISIBLE);
                contentLayout.setBackgroundResource(R.drawable.shape_bg_white_top_12);
            } else {
                addImageView.setVisibility(View.GONE);
                contentLayout.setBackgroundResource(R.color.white);
            }
        });

        emptyView = view.findViewById(R.id.in_empty_view);
        TextView emptyhint = emptyView.findViewById(R.id.tv_note_empty_hint);
        emptyhint.setText(R.string.c_record_empty);

        aiAudioBackgroundView = view.findViewById(R.id.abv);
    }

    private void showAiAudioGuide(boolean isCn) {
        // Shows only for non-CN accounts and only while the app bar is visible, which is not the
        // case inside the hosted Activity.
        if (getActivity() != null && !isCn) {
            if (appBarLayout != null && appBarLayout.getVisibility() == View.VISIBLE) {
                RecordTip2Popup recordTip2Popup = new RecordTip2Popup(getActivity());
                recordTip2Popup.show(aiAudioLayout);
            }
        }
    }

    private void showBusinessArrow() {
        if (getActivity() != null) {
            Drawable rightDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_arrow_down_white);
            if (rightDrawable != null) {
                // Bounds come from the intrinsic size, because setCompoundDrawablesRelative draws
                // a drawable only within the bounds it already has.
                rightDrawable.setBounds(0, 0, rightDrawable.getIntrinsicWidth(), rightDrawable.getIntrinsicHeight());
            }
            businessTitleView.setCompoundDrawablesRelative(null, null, rightDrawable, null);
        }
    }

    private void startAddRecord(boolean autoAudio) {
        // Blocked without permission or while recording. Before opening AddRecordActivity, it
        // refreshes the playing row and releases the player so playback stops. The result comes
        // back to onActivityResult with REQUESTCODE_ADD_NOTE.
        if (canAddRecord()) {
            if (AudioRecorderManager.getInstance().isRecording()) {
                ToastUtils.showToast(R.string.ccb_146_record_add_audio_recording_tip, false);
                return;
            }
            String playingAudioId = AudioPlayer.Companion.getInstance().getPlayingAudioId();
            adapter.notifyAudioPlayStatusByAudioId(playingAudioId, null);
            AudioPlayer.Companion.getInstance().release();
            Intent intent = new Intent(getActivity(), AddRecordActivity.class);
            intent.putExtra("EXTRA_VCF_ID", vcfId);
            intent.putExtra("key_auto_audio", autoAudio);
            startActivityForResult(intent, REQUESTCODE_ADD_NOTE);
        } else {
            ToastUtils.showToastCenter(getString(R.string.ccb_142_add_record_no_permission));
        }
    }

    private void reloadItemAt(int position) {
        // Refetches one note by starting the loader at the create_time of the item above it.
        // Example: position 3 in a list of at least 4 items uses item 2's create_time and a limit
        // of 1. Position 0, or a position past the end, uses 0. onLoad then replaces the equal
        // item in place.
        if (!CardUtils.isConnectOk(getActivity())) {
            handler.sendEmptyMessage(110);
            handler.sendEmptyMessage(113);
            return;
        }
        if (noteLoader != null) {
            if (position >= 1 && adapter.getList() != null && adapter.getListCount() >= position + 1) {
                loadCursor = adapter.getList().get(position - 1).getNoteInfo().create_time;
            } else {
                loadCursor = 0;
            }
            replaceList = false;
            singleItemUpdate = true;
            noteLoader.setNumOfData(1);
            noteLoader.start(loadCursor, false, true);
        }
    }

    public void scrollToTop() {
        if (recordList != null) {
            recordList.smoothScrollToPosition(0);
        }
    }

    //展示操作菜单
    private void showOperationMenu(final int position, final NoteInfo note) {
        // Builds menu codes (0 edit, 1 delete, 2 email), each used as an index into
        // record_operation_menu. Email is always offered. Example: a note that can be deleted but
        // not edited gives [1, 2], so tapping the first row runs delete.
        final ArrayList<Integer> operations = new ArrayList<Integer>();
        if (note.canEdit()) {
            operations.add(0);
        }
        if (note.canDelete()) {
            operations.add(1);
        }
        operations.add(2);

        String[] operationArray = new String[operations.size()];
        int i = 0;
        String[] opText = getResources().getStringArray(R.array.record_operation_menu);
        for (Integer op : operations) {
            operationArray[i++] = opText[op];
        }

        new DialogHelper.AlertDialogBuilder(getActivity()).setTitle(R.string.c_operation_title)
                .setItems(operationArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped row index is translated back through operations rather than
                        // used as the code directly.
                        Integer operation = operations.get(which);
                        switch (operation) {
                            case 0:
                                LogAgent.action("CCB_NegotiationRecordDetail", "click_edit_record", null);
                                // Remembered so that the 102 result can reload this row.
                                editPosition = position;
                                Intent addNoteIntent = new Intent(getActivity(), AddRecordActivity.class);
                                addNoteIntent.putExtra("EXTRA_NOTE_INFO", note);
                                addNoteIntent.putExtra("EXTRA_VCF_ID", vcfId);
                                addNoteIntent.putExtra("EXTRA_ADD_RECORD_PAGE_ENTER_TYPE", 1);
                                startActivityForResult(addNoteIntent, 102);
                                break;
                            case 1:
                                LogAgent.action("CCB_NegotiationRecordDetail", "click_delete_record", null);
                                confirmDeleteNote(position, note);
                                break;
                            case 2:
                                LogAgent.action("CCB_NegotiationRecordDetail", "click_send_email_record", null);
                                new SendEmailTask(getActivity(), note).execute();

                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }

    private void confirmDeleteNote(final int position, final NoteInfo note) {
        // Deletion starts only after the user confirms; cancel does nothing.
        new DialogHelper.AlertDialogBuilder(getActivity())
                .setTitle(R.string.c_text_tips)
                .setMessage(R.string.c_note_delete)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteNoteTask(position, note.note_id).execute();
                    }
                }).setNegativeButton(R.string.cancle_button, null).create().show();
    }

    /**
     * Deletes a note on the server and removes it from the list.
     */
    private class DeleteNoteTask extends AsyncTask<Long, Integer, Integer> {

        /**
         * Created in onPreExecute and non-cancelable, so the user waits until onPostExecute
         * dismisses it.
         */
        private ProgressDialogCompat progressDialog = null;

        private int position;
        private long noteId;

        public DeleteNoteTask(int pos, long noteId) {
            this.position = pos;
            this.noteId = noteId;
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialogCompat(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.remove_ing));
            }
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Long... params) {
            // Returns 0 on success, the exception's code on a server error, or 1 when offline.
            // onPostExecute maps each of these to a toast.
            if (CardUtils.isConnectOk(getActivity())) {
                try {
                    MainApplication.getCCSApi().deleteNote(this.noteId, null);
                    return 0;
                } catch (BaseException e) {
                    e.printStackTrace();
                    return e.code;
                }
            } else {
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Nothing is shown once the fragment is no longer added.
            if (getActivity() == null || !isAdded()) {
                return;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result == 0) {
                // The removal uses the note's current position in the list.
                if (this.position >= 0) {
                    noteCache.remove(this.noteId);
                    // Looked up by id because the list may have been reloaded or paged since the
                    // menu opened, so the stored position could now point at a different note.
                    int currentPosition = indexOfNote(this.noteId);
                    if (currentPosition >= 0) {
                        adapter.remove(currentPosition);
                    }
                }
                Toast.makeText(getActivity(), R.string.msg_note_delete,
                        Toast.LENGTH_SHORT).show();
            } else if (result == 109) {
                Toast.makeText(
                        getActivity(),
                        R.string.s_no_permission,
                        Toast.LENGTH_SHORT).show();
            } else if (result == 1) {
                Toast.makeText(
                        getActivity(),
                        R.string.c_global_toast_network_error,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(
                        getActivity(),
                        R.string.s_note_delete_failed,
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Prepares a note's images and the superior's email address in the background. It then opens a
     * mail app with the note's text, subject and any images.
     */
    private class SendEmailTask extends AsyncTask<Long, Integer, String> {

        private Context context = null;
        private ProgressDialogCompat progressDialog = null;
        private NoteInfo note = null;

        public SendEmailTask(Context context, NoteInfo note) {
            this.context = context;
            this.note = note;
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialogCompat(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
            }
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Long... arg0) {
            // When offline it returns null without preparing images, so the mail opens with no
            // address.
            if (CardUtils.isConnectOk(getActivity())) {
                if (note.url != null) {
                    for (String imgName : note.url) {
                        // A name is processed only if it resolves inside both the note image
                        // directory and the temp directory.
                        if (!isInsideDir(Const.DIR_NOTE_IMAGE, imgName) || !isInsideDir(Const.DIR_TMP, imgName)) {
                            continue;
                        }
                        File file = new File(Const.DIR_NOTE_IMAGE + imgName);
                        // A missing image is downloaded through an encrypting stream. If the
                        // download fails, the partial file is deleted.
                        if (!file.exists()) {
                            try {
                                ISEncryptFile.FileOutputStream out = new ISEncryptFile.FileOutputStream(file);
                                ccsApi.downloadNoteImage(imgName, out, "ori");
                            } catch (Exception e) {
                                e.printStackTrace();
                                file.delete();
                            }
                        }
                        // Decrypts into DIR_TMP under the same name, which is the file
                        // onPostExecute attaches.
                        int result = ISEncryptFile.DecryptFileToFile(file.getAbsolutePath(), Const.DIR_TMP + imgName);
                        // the file was not encrypted, copy it as it is
                        if (result == -4) {
                            try (InputStream in = FileCryptUtil.getCorrectInputStream(file);
                                 FileOutputStream out = new FileOutputStream(Const.DIR_TMP + imgName)) {
                                // Copies through a 1 KB buffer until read returns -1.
                                byte buf[] = new byte[1024];
                                int len = 0;
                                while ((len = in.read(buf)) != -1) {
                                    out.write(buf, 0, len);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
                SuperiorInfo superiorInfo = null;
                // A failed superior lookup is logged and yields null, the same result as having no
                // superior.
                try {
                    superiorInfo = ccsApi.getSuperiorDetail();
                } catch (BaseException e) {
                    e.printStackTrace();
                }
                if (superiorInfo != null) {
                    return superiorInfo.superior_email;
                }
                return null;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (getActivity() == null || !isAdded()) {
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (note != null) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // For query type 11, the contact fields from the arguments fill in the note's
                // name, company and title before formatting. The name also goes into the subject.
                if (queryType == 11) {
                    note.name = contactName;
                    note.company = contactCompany;
                    note.title = contactTitle;
                }

                String text = NoteShareUtils.getFormatEmailText(note, context);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.c_report_sup_format_email_subject, note.name));
                ArrayList<Uri> imageUris = new ArrayList<Uri>();
                if (note.url != null) {
                    for (String url : note.url) {
                        // Only names that resolve inside DIR_TMP and exist there are attached.
                        if (!isInsideDir(Const.DIR_TMP, url)) {
                            continue;
                        }
                        File file = new File(Const.DIR_TMP + url);
                        if (!file.exists()) {
                            continue;
                        }
                        // The authority must match a FileProvider declared with that name,
                        // otherwise getUriForFile throws IllegalArgumentException.
                        Uri imageUri = FileProvider.getUriForFile(
                                getActivity(),
                                getActivity().getApplicationContext().getPackageName() + ".fileprovider.provider",
                                file);
                        imageUris.add(imageUri);
                    }
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{result});
                } else {
                    intent.setData(Uri.parse("mailto:" + (!TextUtils.isEmpty(result) ? result : "")));
                }
                CCEUtils.startActivityIntent(RecordListFragment.this, intent,
                        getString(R.string.card_category_sendmail_padding_str));
            }
        }

    }

    /**
     * Hosts the fragment in its own activity. It copies the intent extras into the arguments and
     * forces EXTRA_FROM_ACTIVITY, so the fragment hides its own toolbar and app bar. It also
     * applies an optional title.
     */
    public static class Activity extends ActionBarActivity {

        private RecordListFragment fragment = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.empty_content);

            fragment = new RecordListFragment();
            Bundle args = getIntent().getExtras();
            if (args == null) {
                args = new Bundle();
            }
            args.putBoolean("EXTRA_FROM_ACTIVITY", true);
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();

            String title = getIntent().getStringExtra("EXTRA_ACTIVITY_TITLE");
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
        }

    }

    /**
     * Full reload from cursor 0 with a limit of 20, replacing the list. When offline, it stops the
     * spinner, shows the network toast and hides the loading container.
     */
    public void updateList() {
        if (!CardUtils.isConnectOk(getActivity())) {
            handler.sendEmptyMessage(110);
            handler.sendEmptyMessage(113);
            return;
        }
        if (noteLoader != null) {
            loadCursor = 0;
            replaceList = true;
            singleItemUpdate = false;
            noteLoader.setNumOfData(20);
            noteLoader.start(loadCursor, false, true);
        }
    }

}
