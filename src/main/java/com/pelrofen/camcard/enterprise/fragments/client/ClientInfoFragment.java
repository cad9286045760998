/*
 * Shows one client business card: a header image, contact fields rendered by a child
 * ContactBaseInfoFragment, tags, notes, cloud recognition status and a personal change timeline,
 * plus actions such as saving to system contacts, sharing, proofreading and accepting or ignoring
 * a returned card. The arguments read in onCreate select one of three modes: a server card, a card
 * still syncing from local storage, or the user's own card. Most methods branch on loadType,
 * addMyCard and fromGiveBackCard. Card data moves from a local VCF file and its JSON extra file,
 * through AsyncTasks to the server and back, is applied by applyCardEntry and is persisted by
 * SaveCardOtherInfoTask. Handler message 1 refreshes the options menu and message 2 ends a sync;
 * onSyncFinished switches a syncing card to server mode and reruns onResume, which is why the
 * loaders called there skip work when a previous run is still active.
 */
package com.pelrofen.camcard.enterprise.fragments.client;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.PermissionChecker;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.ContactSaveTask;
import com.pelrofen.camcard.DisplayUtils;
import com.pelrofen.camcard.enterprise.CCEditContactActivity;
import com.pelrofen.camcard.enterprise.CCRecogFailCardActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.PersonalChangeDetailActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.ShowImageActivity;
import com.pelrofen.camcard.enterprise.ShowWebDataActivity;
import com.pelrofen.camcard.enterprise.fragments.PeoPleListFragment;
import com.pelrofen.camcard.enterprise.fragments.record.AddRecordActivity;
import com.pelrofen.camcard.enterprise.fragments.record.RecordListFragment;
import com.pelrofen.camcard.enterprise.fragments.tag.TagSelectFragment2;
import com.pelrofen.camcard.enterprise.fragments.task.TaskListFragment;
import com.pelrofen.camcard.enterprise.util.CardOtherInfo;
import com.pelrofen.camcard.entity.AccountData;
import com.pelrofen.camcard.sales.api.BaseJsonObj;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.CardInfo;
import com.pelrofen.camcard.sales.api.CardPermission;
import com.pelrofen.camcard.sales.api.CardTagInfo;
import com.pelrofen.camcard.sales.api.ContributionRelationInfo;
import com.pelrofen.camcard.sales.api.NodeInputStream;
import com.pelrofen.camcard.sales.api.NoteInfo;
import com.pelrofen.camcard.sales.api.PeopleInfo;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.PersonalChangeInfo;
import com.pelrofen.camcard.sales.api.PurchaseInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.TodayTaskInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camera.multi.ThreadPoolSingleton;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.account.LoginInfo;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.view.AccountSelectedDialog;
import com.pelrofen.view.BlockableScrollView;
import com.pelrofen.view.DrawableSpan;
import com.pelrofen.view.RoundRectImageView;
import com.superluo.textbannerlibrary.TextBannerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kotlin.Unit;

import app.popup.RecordTipDetailPopup;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.sync.VcfSyncManager;

import app.cytatia.CardOperationEvent;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import util.ImageLoader;
import app.util.CardEntryLoader;

import app.addcard.AiFieldSnackBar;

import app.files.PermissionUtils;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import app.mycard.sync.MyCardSyncTask;
import aiaudio.AudioRecorderManager;
import app.util2.ToastUtils;
import eventlog.EventLogger;

/**
 * Implements the scroll listener to fade the action bar over the header, ContactBaseInfoFragment's
 * callback to receive parsed contact fields, the VcfSyncManager listener for cards still
 * uploading, and MyCardSyncTask's listener for the user's own card.
 */
public class ClientInfoFragment extends Fragment implements View.OnClickListener, BlockableScrollView.OnScrollChangeListener,
        ContactBaseInfoFragment.OnInfoCallback, VcfSyncManager.SyncVcfCompleteListener,
        MyCardSyncTask.ResultListener {
    /**
     * Argument key for the load mode; onCreate falls back to VALUE_LOAD_SERVER when the key is
     * absent, and VALUE_LOAD_SYNC marks a card whose local VCF is still being synced.
     */
    public static final String EXTRA_LOADTYPE = "EXTRA_LOADTYPE";
    private View cloudTipContainer = null;
    private BlockableScrollView scrollView = null;
    public static final int VALUE_LOAD_SERVER = 0;
    public static final int VALUE_LOAD_SYNC = 1;
    private LinearLayout quickActionContainer;

    //AI识别引导相关组件
    private LinearLayout aiRecognizingTip;
    private ImageView aiRecognizeGif;
    private TextBannerView aiRecognizeBanner;
    private ArrayList<String> aiTips = new ArrayList<>(); // AI识别提示内容
    private AiFieldSnackBar aiCompletionTip; // AI识别补全提示

    // common
    private ImageView blurredImage = null; // 模糊背景
    private RoundRectImageView avatarImage = null; // 头像
    private ImageView cardImage = null; // 名片
    private TextView shareToCompanyView = null;
    private TextView colleaguePermissionView = null;
    // alert
    private TextView cloudTipText = null; // 上传提示
    private TextView cloudTimeText = null; // 云名片有效剩余时间
    private View cloudExplanationView = null; // 了解信息
    private TextView tagDetailView = null;
    private TextView createInfoView = null;
    private TextView noteView = null;
    private TextView taskView = null;
    private TextView createPositionView = null;  // 录入名片地址
    //reg
    private TextView reRegisterView = null;
    private TextView mendRegisterView = null;
    private View syncingView = null;
    private ContactBaseInfoFragment contactBaseInfoFragment = null;
    private Bitmap headerBitmap = null;
    // data
    private CardOtherInfo cardOtherInfo = new CardOtherInfo();
    private PeopleInfo peopleInfo = null;
    private boolean addMyCard = false;
    private boolean fromGiveBackCard = false; // 是否从"归还名片"Tab打开的

    /**
     * Combined status set in applyCardEntry as cloud state times ten plus the entry's card state,
     * for example cloud state 100 with card state "1" gives 1001, so cardState / 10 == 100. The
     * initial 4 equals what an entry with cloud state 0 and an empty card state produces, which
     * updateCloudState treats like the 300 group.
     */
    private int cardState = 4;
    /**
     * Raw cloud state from the last applied entry; updateMendRegisterVisibility only offers the
     * mend action when it is 0 or 204.
     */
    private int cloudState = 0;
    private int cardAngle = 0;
    /**
     * Id returned by ContactSaveTask for the system contact; it is passed back on the next save so
     * the same contact is updated, and it is restored from the extra file by loadCardInfo.
     */
    private String savedSysId = "";
    private String creatorName = "";
    private String createTime = "";
    private VCardEntry vCardEntry = null;
    private ArrayList<String> companyNames = new ArrayList<>();
    private boolean isCloudVip = false;
    /**
     * 云名片剩余时间
     */
    private int remainTime = -1;
    /**
     * 云名片文案
     */
    private String copywriting = null;
    private boolean canShare = false;
    private boolean canAddTag = false;
    /**
     * Changes only once after construction, when onSyncFinished moves a syncing card to
     * VALUE_LOAD_SERVER.
     */
    private int loadType = VALUE_LOAD_SERVER;
    private LoadTagsTask tagLoadTask;
    private CardSyncTask syncTask = null;
    private CCSAPI ccsApi = null;
    private ImageLoader imageLoader = null;
    private RecentListSaveTask recentListTask = null;
    /**
     * Set by startSync and cleared in CardSyncTask.onPostExecute; while it is true, further
     * startSync calls do nothing and QueryCardInfoTask skips its no-permission cleanup.
     */
    boolean isSyncing = false;

    /**
     * Decides where a tap on the note entry goes: true opens the record list, false opens
     * AddRecordActivity directly. loadNoteCount sets it, and a returned record (request 101)
     * forces it to true.
     */
    private boolean hasNote = false;
    private CardInfo cardInfo = new CardInfo();
    private CardPermission cardPermission = new CardPermission();
    private ContributionRelationInfo contributionInfo = new ContributionRelationInfo();
    /**
     * Chooses the save menu title and whether saveToContacts updates the existing contact or first
     * asks the user for an account.
     */
    boolean isSavedToSystem = false;
    /**
     * Created with the default constructor, so it runs on the thread that created the fragment.
     * Message 1 refreshes the options menu only while attached; message 2 is posted with a delay
     * by onSyncCompleted. onDestroy drops both kinds of pending message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (getActivity() != null && isAdded()) {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                    break;

                case 2:
                    onSyncFinished();
                    break;
            }
        }
    };
    /**
     * Header height in pixels, 5/9 of the screen width, set in initCardLayout; onScrollChanged
     * uses it as the point where the action bar switches from the gradient to the solid drawable.
     */
    private int scrollThreshold = 0;
    private Drawable actionBarDrawable = null;
    private Drawable gradientDrawable = null;
    /**
     * Remembers which drawable the action bar currently holds, so onScrollChanged only swaps
     * drawables when the scroll crosses scrollThreshold. It starts at IDLE, so the first scroll
     * event always installs one.
     */
    private int scrollState = 0;

    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_UP = 1;
    private static final int SCROLL_STATE_DOWN = 2;

    /**
     * Host activity for the fragment. The theme has to be chosen before super.onCreate, which is
     * where views and the toolbar get built from it. The intent extras become the fragment
     * arguments as they are.
     */
    public static class Activity extends ActionBarActivity {
        private ClientInfoFragment fragment = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The own-card screen uses the regular theme. All other cards request a toolbar
            // overlay, so the header image sits under the action bar that onScrollChanged fades
            // in.
            if (getIntent().getBooleanExtra("add_my_card", false)) {
                setTheme(R.style.CCAppTheme);
            } else {
                setToolbarOverlay(true);
                setTheme(R.style.CCCardViewTheme);
            }
            super.onCreate(savedInstanceState);
            setHideStatusBar(true);

            setContentView(R.layout.empty_content);
            fragment = new ClientInfoFragment();
            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment,
                    fragment).commit();
        }

        @Override
        protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
            return EdgeToEdgeManager.BarStyle.TRANSPARENT;
        }
    }

    /**
     * True when the extra file's modify_time is earlier than time. For example, modify_time 1000
     * and a server upload time of 2000 give true, and callers then start a silent sync.
     * loadCardFromFile raises modify_time to at least the upload time, so the same check turns
     * false afterwards.
     */
    private boolean isCardModifiedAfter(long time) {
        return cardOtherInfo.modify_time < time;
    }

    /**
     * Copies one parsed VCard entry into the screen's state and views: status, register buttons,
     * template id, creation text, rotation and the child fragment's fields, and then records the
     * card in the recent list. It returns early when the fragment is detached, because getString
     * and the views need an attached fragment.
     */
    private void applyCardEntry(VCardEntry entry, boolean fromSync) {
        if (!isAdded()) {
            return;
        }

        // An empty card state counts as "4". For example, cloud state 300 with no card state gives
        // 3004. Integer.valueOf throws NumberFormatException for text that is not a number.
        String cloudStateStr = TextUtils.isEmpty(entry.getCardState()) ? "4" : entry.getCardState();
        cardState = entry.getCloudState() * 10 + Integer.valueOf(cloudStateStr);
        updateCloudState(cardState);
        // The edit and save menu items depend on cardState, so the menu is rebuilt.
        handler.sendEmptyMessage(1);
        cloudState = entry.getCloudState();
        CardUtils.debug("ClientInfoFragment", "XXXXXXXX cloudState-->" + entry.getCloudState() +
                " cardState-->" + entry.getCardState());
        updateRegisterButtons(cardState, cloudState);
        this.peopleInfo.templateid = entry.getCardTemplate();
        // The creation time is read from the vCardEntry field, not from the entry parameter, so
        // every caller assigns the field before calling.
        this.createTime = CCEUtils.getFormatTime(vCardEntry.getTimeCreate(), "yyyy-MM-dd HH:mm");
        String createInfo;
        // A syncing card has no creator name yet, so it gets the shorter text without the creator.
        if (loadType == VALUE_LOAD_SYNC) {
            createInfo = getString(R.string.c_card_create_info, createTime);
        } else {
            createInfo = getString(R.string.c_card_create_info_company, createTime, creatorName);
        }

        setCreateInfo(createInfo);
        final int angle = entry.getAngle();
        cardAngle = angle;
        if (contactBaseInfoFragment != null) {
            // The child fragment is told whether fields are editable (the negation of readOnly)
            // and, through the last flag, whether the card is someone else's.
            boolean readOnly = loadType == VALUE_LOAD_SERVER || addMyCard || loadType == VALUE_LOAD_SYNC;
            contactBaseInfoFragment.loadDataFromVCardEntry(entry, peopleInfo.file_name, !readOnly, !addMyCard);
        }
        // Adds or refreshes this card in the recent list; saveRecentList itself returns early for
        // syncing and own cards.
        saveRecentList(true);
    }

    /**
     * The creation line is shown only for ordinary client cards; the own card and returned cards
     * always hide it.
     */
    private void setCreateInfo(String createInfo) {
        if (!addMyCard && !fromGiveBackCard) {
            createInfoView.setVisibility(View.VISIBLE);
            createInfoView.setText(createInfo);
        } else {
            createInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs from onPrepareOptionsMenu only after the menu was inflated, so every findItem here
     * finds its item. Until an entry is loaded, all four items are hidden, so none of them can act
     * on a null vCardEntry.
     */
    private void updateMenu(Menu menu) {
        if (vCardEntry == null) {
            menu.findItem(R.id.card_detail_edit).setVisible(false);
            menu.findItem(R.id.save_to_local).setVisible(false);
            menu.findItem(R.id.card_share_company).setVisible(false);
            menu.findItem(R.id.card_share_colleague).setVisible(false);
            return;
        }
        // For the own card, edit is pinned to the action bar and the save and share items are
        // hidden.
        if (this.addMyCard) {
            MenuItemCompat.setShowAsAction(menu.findItem(R.id.card_detail_edit),
                    MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.save_to_local).setVisible(false);
            menu.findItem(R.id.card_share_company).setVisible(false);
            menu.findItem(R.id.card_share_colleague).setVisible(false);
        } else {
            if (this.isSavedToSystem) {
                menu.findItem(R.id.save_to_local).setTitle(R.string.a_label_sync_to_system);
            } else {
                menu.findItem(R.id.save_to_local).setTitle(R.string.c_cardview_save_to_local);
            }

            // Edit visibility is only decided here for server cards; in other modes it stays as
            // inflated.
            if (loadType == VALUE_LOAD_SERVER) {
                if (this.cardPermission != null && this.cardPermission.getCardPermission("edit_contact")) {
                    menu.findItem(R.id.card_detail_edit).setVisible(true);
                } else {
                    menu.findItem(R.id.card_detail_edit).setVisible(false);
                }
            }

            // Cards in the 100 group (for example 1001) and state 2003 cannot be saved, and the
            // edit item is retitled to the manual check label.
            if (cardState / 10 == 100 || cardState == 2003) {
                menu.findItem(R.id.save_to_local).setVisible(false);
                menu.findItem(R.id.card_detail_edit).setTitle(R.string.c_manual_check_cardinfo);
            } else {
                menu.findItem(R.id.card_detail_edit).setTitle(R.string.card_edit);
                menu.findItem(R.id.save_to_local).setVisible(true);
            }

            if (!this.canShare) {
                menu.findItem(R.id.card_share_colleague).setVisible(false);
            }
            // Sharing to the company is always hidden in the menu; the share view in the body,
            // handled in onClick, is the way to reach it.
            menu.findItem(R.id.card_share_company).setVisible(false);
        }

        // Checked last, so a missing export permission hides save whatever the branches above set.
        if (!hasExportPermission()) {
            menu.findItem(R.id.save_to_local).setVisible(false);
        }
    }

    /**
     * State of the personal change timeline: personalChangeJson holds the last cached or fetched
     * JSON so PersonalChangeLoadTask can tell whether anything changed, and personalChanges is the
     * list last rendered, which the toggle re-renders from.
     */
    private PersonalChangeLoadTask personalChangeLoadTask;
    private String personalChangeJson = null;
    private LinearLayout personalChangeContainer;
    private TextView personalChangeEmptyView;
    private View personalChangeFooter;
    private ImageView personalChangeToggle;
    private boolean isPersonalChangeCollapsed = true;
    /**
     * Makes loadPersonalChanges render the cached file only on its first call; later onResume
     * calls rely on the network task.
     */
    private boolean isPersonalChangeLoaded = false;
    private LayoutInflater layoutInflater;
    private ArrayList<PersonalChangeInfo> personalChanges;

    private Calendar calendar;
    private boolean isFirstPersonalChangeLoad = true;
    private boolean canShareToCompany = true;
    /**
     * Handles to the last note, task and VCF loads; each loader returns early while its previous
     * task has not reached FINISHED.
     */
    private AsyncTask noteCountTask, todayTaskInfoTask, vcardLoadTask;

    /**
     * Reads and parses the local VCF on the calling thread, which is the UI thread when called
     * from onResume. Only the first entry is used. Empty or unparsable data leaves the screen
     * unchanged, with the syncing label still showing.
     */
    private void loadVcfFile(String vcfFilePath) {
        String data = FileUtil.readFileString(vcfFilePath);
        if (!TextUtils.isEmpty(data)) {
            CardUtils.debug("ClientInfoFragment", "vcf content-->" + data);
            ArrayList<VCardEntry> entries = VCard.parse(data);
            if (entries.size() > 0) {
                vCardEntry = entries.get(0);
                applyCardEntry(vCardEntry, false);
                loadCardPhoto(false);
            }
        }
    }

    /**
     * Replaces cardOtherInfo with the parsed extra file for a syncing card; unlike loadCardInfo it
     * sends no server query.
     */
    private void loadLocalCardOther(PeopleInfo info) {
        String otherData = FileUtil.readFileString(Const.DIR_VCF_EXTRA + info.file_name);
        cardOtherInfo = CardOtherInfo.parse(otherData);
    }

    /**
     * Restores the cached permission, contribution, creator, saved-contact id and cloud fields
     * from the extra file, and sets the need flags so that QueryCardInfoTask only asks the server
     * for the parts the cache lacks. When no extra file parses, a fresh CardOtherInfo is used and
     * every part is requested.
     */
    private void loadCardInfo(PeopleInfo info) {
        String otherData = FileUtil.readFileString(Const.DIR_VCF_EXTRA + info.file_name);
        cardOtherInfo = CardOtherInfo.parse(otherData);
        boolean needCreator = true;
        boolean needContribution = true;
        if (cardOtherInfo == null) {
            cardOtherInfo = new CardOtherInfo();
            needCreator = true;
            needContribution = true;
        } else { // 从归档文件加载
            cardPermission = cardOtherInfo.cardPermission;
            if (!TextUtils.isEmpty(cardOtherInfo.from)) {
                needContribution = false;
                contributionInfo = new ContributionRelationInfo(info.file_name, cardOtherInfo.from);
            } else {
                needContribution = true;
            }

            if (!TextUtils.isEmpty(cardOtherInfo.creator)) {
                needCreator = false;
                cardInfo.creator = new CardInfo.Creator(cardOtherInfo.creator);
                creatorName = cardOtherInfo.creator;
            } else {
                needCreator = true;
            }

            if (!TextUtils.isEmpty(cardOtherInfo.savedsysid)) {
                this.savedSysId = cardOtherInfo.savedsysid;
                this.isSavedToSystem = cardOtherInfo.hassavedtosys;
                // A stored system-contact id changes the save menu title, so the menu is
                // refreshed.
                handler.sendEmptyMessage(1);
            }

            this.isCloudVip = cardOtherInfo.iscloudvip;
            this.remainTime = cardOtherInfo.remaintime;
            this.copywriting = cardOtherInfo.copywriting;
        }

        // A returned card passes needPermission false, so cardPermission keeps the cached value or
        // its initial empty object.
        if (fromGiveBackCard) { // 从归还名片Tab打开
            new QueryCardInfoTask(false, info.file_name, needCreator, false, needContribution, true).execute();
        } else {
            new QueryCardInfoTask(false, info.file_name, needCreator, true, needContribution, true).execute();
        }
    }

    /**
     * Loads the front image into the card view and the blurred header. Nothing happens without a
     * front image path. Template cards are regenerated from vCardEntry when a sync was requested
     * or the file is missing, so callers must assign vCardEntry first. The image is rotated by
     * cardAngle, which applyCardEntry sets.
     */
    private void loadCardPhoto(final boolean sync) {
        if (TextUtils.isEmpty(peopleInfo.front_img)) {
            return;
        }
        File picFile = new File(peopleInfo.front_img);
        if (peopleInfo.isTemplate() && (sync || !picFile.exists())) {
            CCEUtils.generateTemlatePhoto(getActivity(), vCardEntry, CCEUtils.getVcfId(peopleInfo.file_name) + "_front.jpg");
        }
        CardUtils.debug("ClientInfoFragment", "mAngel:" + cardAngle);
        imageLoader.load(peopleInfo.front_img, cardImage, true, 0, cardAngle, false,
                new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onLoad(Bitmap bitmap, View imageView, int borderId) {
                        if (bitmap != null) {
                            bitmap = CardUtils.getCardViewBitmap(bitmap);
                            ((ImageView) imageView).setImageBitmap(bitmap);
                            setCardImage(bitmap, 4);
                        }
                    }
                });
    }

    /**
     * Asks the server for this card's notes and only checks whether any come back. A failed query
     * sets hasNote to true, so a tap then opens the record list instead of the add page. noteView
     * stays disabled while the query runs.
     */
    private void loadNoteCount() {
        if (noteCountTask != null && noteCountTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        noteCountTask = new AsyncTask<Void, Void, Integer>() {
            ArrayList<NoteInfo> noteList = new ArrayList<NoteInfo>();

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    noteList = ccsApi.queryNoteListV1(peopleInfo.file_name, -1, 1);
                } catch (BaseException e) {
                    e.printStackTrace();
                    return e.code;
                }
                return 0;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                noteView.setEnabled(false);
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == 0) {
                    if (noteList != null && noteList.size() > 0) {
                        hasNote = true;
                    } else {
                        hasNote = false;
                    }
                } else {
                    hasNote = true;
                }
                noteView.setEnabled(true);
            }
        }.execute();
    }

    /**
     * Skips when a previous query is still pending, in the same way as loadNoteCount.
     */
    private void loadTodayTask() {
        if (todayTaskInfoTask != null && todayTaskInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        todayTaskInfoTask = new AsyncTask<Void, Void, Integer>() {
            TodayTaskInfo todayTaskInfo = null;

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    todayTaskInfo = ccsApi.queryTodayTaskInfo(peopleInfo.file_name);
                } catch (BaseException e) {
                    e.printStackTrace();
                    return e.code;
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (todayTaskInfo != null) {
                    int todayTask = todayTaskInfo.today_task;
                }
            }
        }.execute();
    }

    /**
     * Central click handler for the body views, the give-back buttons and the header; it
     * dispatches on view id after the sync-mode check.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // While the card is still syncing, every tap except the header container only shows an
        // uploading notice.
        if (loadType == VALUE_LOAD_SYNC && id != R.id.container_card_info) {
            DialogHelper.AlertDialogBuilder build = new DialogHelper.AlertDialogBuilder(getActivity());
            build.setTitle(R.string.c_card_uploading_title)
                    .setMessage(R.string.c_card_uploading_tips)
                    .setPositiveButton(R.string.mycard_first_time_iknow, null)
                    .create().show();
            return;
        }
        if (id == R.id.view_cardview) {
            EventLogger.print(5216);
            LogAgent.action("CCB_ViewCardDetail", "click_check_card", null);
            openCardImage();
        } else if (id == R.id.tv_client_info_note) {
            LogAgent.action("CCB_ViewCardDetail", "click_negotiation_record", null);
            EventLogger.print(5221);
            // Users without the business activity permission always go to the list, even when no
            // notes exist.
            if (hasNote || !hasBizActivityPermission()) {
                openRecordList(null);
            } else {
                // Adding a record while audio recording is in progress is refused with a toast.
                if (AudioRecorderManager.getInstance().isRecording()) {
                    ToastUtils.showToast(R.string.ccb_146_record_add_recording_toast, false);
                    return;
                }
                final Intent addIntent = new Intent(getActivity(), AddRecordActivity.class);
                addIntent.putExtra("EXTRA_VCF_ID", peopleInfo.file_name);
                ClientInfoFragment.this.startActivityForResult(addIntent, 101);
            }
        } else if (id == R.id.tv_client_info_task) {
            LogAgent.action("CCB_ViewCardDetail", "click_assignment", null);
            if (CardUtils.isConnectOk(getActivity())) {
                final Intent intent = new Intent(getActivity(), TaskListFragment.Activity.class);
                intent.putExtra("EXTRA_TASK_TYPE", 11);
                intent.putExtra("EXTRA_VCF_ID", peopleInfo.file_name);
                intent.putExtra("EXTRA_NAME", peopleInfo.name);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.tv_client_info_share_to_company) {
            EventLogger.print(5218);
            showContributeDialog();
        } else if (id == R.id.tv_client_info_colleague_permission) {
            EventLogger.print(5219);
            openWebData(ShowWebDataActivity.TYPE_AUTHORIZED_COLLEAGUE);
        } else if (id == R.id.container_tag) {
            EventLogger.print(5217);
            LogAgent.action("CCB_ViewCardDetail", "click_add_lable", null);
            openTagSelect();
        } else if (id == R.id.container_cloud_tip) {
            // Taps on the cloud tip are ignored while the card is in the 100 group.
            if (cardState / 10 == 100) {
                return;
            }
            if (cardPermission != null && cardPermission.getCardPermission("edit_contact")) { // 有编辑权限，才可以点提示去编辑名片
                EventLogger.print(5222);
                Intent intent = new Intent(getActivity(), CCRecogFailCardActivity.class);
                intent.putExtra("EXTRA_VCF_ID", peopleInfo.file_name);
                if (loadType == VALUE_LOAD_SERVER)
                    intent.putExtra("EXTRA_PERMISSION", cardPermission);
                startActivityForResult(intent, 102);
            } else {
                Toast.makeText(getActivity(), R.string.s_no_permission, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.container_card_info) {
            // check scrollY to see if it's at the top or bottom
            int scrollY = scrollView.getScrollY();
            // Toggles the header: from the top it scrolls to scrollThreshold, from scrollThreshold
            // or beyond it scrolls back to 0, and positions in between do nothing.
            if (scrollY <= 0) {
                // scroll to the bottom
                scrollView.blockScrollTo(scrollThreshold, 200, 0, null);
            } else if (scrollY >= scrollThreshold) {
                // scroll to the top
                scrollView.blockScrollTo(0, 200, 0, null);
            }
        } else if (id == R.id.img_cloud_explanation) {
            if (isCloudVip) {
                openWebData(ShowWebDataActivity.TYPE_CLOUD_VIP);
            } else {
                openWebData(ShowWebDataActivity.TYPE_CLOUD_NORMAL);
            }
        } else if (id == R.id.tv_re_reg) {
            LogAgent.action("CCB_ViewCardDetail", "click_check_precise_again", LogAgent.json().add("vcf_id", peopleInfo.file_name).get());
            showResubmitDialog();
        } else if (id == R.id.tv_mend_reg) {
            LogAgent.action("CCB_ViewCardDetail", "click_check_precise", LogAgent.json().add("vcf_id", peopleInfo.file_name).get());
            new SubmitProofreadTask(SUBMIT_ACTION.ACTION_MEND).execute();
        } else if (id == R.id.tv_not_open_personal_change_or_no_personal_change) {
            // Managers get a dialog offering to dial or mail the contact from getContactPhone and
            // getContactEmail; other users only get an acknowledgement.
            if (hasManagePermission()) {
                new DialogHelper.AlertDialogBuilder(getActivity())
                        .setTitle(R.string.ccb1_10_please_contact_admin_open_personal_change_title2)
                        .setMessage(R.string.ccb1_10_please_contact_admin_open_personal_change_message)
                        .setPositiveButton(R.string.ccb1_10_contact_with_phone, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String contactPhone = getContactPhone();
                                String uriString = "tel:" + contactPhone;
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uriString));
                                CCEUtils.startActivityIntent(ClientInfoFragment.this, intent);
                            }
                        })
                        .setNeutralButton(R.string.ccb1_10_contact_with_email, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String contactEmail = getContactEmail();
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                emailIntent.setData(Uri.parse("mailto:" + contactEmail));
                                CCEUtils.startActivityIntent(ClientInfoFragment.this, emailIntent, getString(R.string.card_category_sendmail_padding_str));
                            }

                        })
                        .setNegativeButton(R.string.cancle_button, null).create().show();
            } else {
                new DialogHelper.AlertDialogBuilder(getActivity())
                        .setTitle(R.string.ccb1_10_please_contact_admin_open_personal_change_title1)
                        .setMessage(R.string.ccb1_10_please_contact_admin_open_personal_change_message)
                        .setPositiveButton(R.string.ok_button, null).create().show();
            }

        } else if (id == R.id.iv_show_personal_change_more_or_less) {
            // Collapsed rendering adds only the newest row, so expanding re-renders the whole list
            // when the container holds fewer children than there are changes. Otherwise only child
            // visibility is switched.
            isPersonalChangeCollapsed = !isPersonalChangeCollapsed;
            personalChangeToggle.setImageResource(isPersonalChangeCollapsed ? R.drawable.arrow_down : R.drawable.arrow_up);
            if (personalChangeContainer.getChildCount() < personalChanges.size()) {
                showPersonalChanges(personalChanges);
            } else {
                updatePersonalChangeDividers();
            }
        } else if (id == R.id.btn_accept_card) {
            // Runs the server call on the thread pool. The activity is captured before the call so
            // the later checks and toasts all use the same instance.
            if (fromGiveBackCard) {
                LogAgent.action("CCB_BackCardDetail", "click_accept_card", null);
                //发送通知服务器归还名片已接收
                ThreadPoolSingleton.getInstance().executeTask(() -> {
                    FragmentActivity activity = getActivity();
                    if (peopleInfo != null) {
                        try {
                            MainApplication.getCCSApi().operateGiveBackCard(peopleInfo.file_name, "accept");
                        } catch (BaseException e) {
                            e.printStackTrace();
                            // The call failed: the card stays in the list and this screen stays open.
                            if (!CardUtils.isActivityDestroyed(activity)) {
                                activity.runOnUiThread(() -> Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_SHORT).show());
                            }
                            return;
                        }
                    }
                    if (!CardUtils.isActivityDestroyed(activity)) {
                        activity.runOnUiThread(() -> Toast.makeText(activity, R.string.ccb122_give_back_card_accept, Toast.LENGTH_SHORT).show());
                    }
                    // 发送事件通知更新"归还名片"列表
                    CardOperationEvent event = new CardOperationEvent(peopleInfo.file_name, "accept");
                    // Posted as a sticky event, so the returned-card list receives it even if it
                    // registers with EventBus after this screen finishes.
                    EventBus.getDefault().postSticky(event);

                    if (!CardUtils.isActivityDestroyed(getActivity())) {
                        getActivity().finish();
                    }
                });
            }
        } else if (id == R.id.btn_reject_card) {
            // Same flow as accept, with "ignore" sent to the server and a different toast.
            if (fromGiveBackCard) {
                LogAgent.action("CCB_BackCardDetail", "click_ignore_card", null);
                //发送通知服务器归还名片已被忽略
                ThreadPoolSingleton.getInstance().executeTask(() -> {
                    FragmentActivity activity = getActivity();
                    if (peopleInfo != null) {
                        try {
                            MainApplication.getCCSApi().operateGiveBackCard(peopleInfo.file_name, "ignore");
                        } catch (BaseException e) {
                            e.printStackTrace();
                            // The call failed: the card stays in the list and this screen stays open.
                            if (!CardUtils.isActivityDestroyed(activity)) {
                                activity.runOnUiThread(() -> Toast.makeText(activity, R.string.ccb130_failed_msg, Toast.LENGTH_SHORT).show());
                            }
                            return;
                        }
                    }
                    if (!CardUtils.isActivityDestroyed(activity)) {
                        activity.runOnUiThread(() -> Toast.makeText(activity, R.string.ccb122_give_back_ignored_toast, Toast.LENGTH_SHORT).show());
                    }
                    // 发送事件通知更新"归还名片"列表
                    CardOperationEvent event = new CardOperationEvent(peopleInfo.file_name, "ignore");
                    EventBus.getDefault().postSticky(event);
                    if (!CardUtils.isActivityDestroyed(getActivity())) {
                        getActivity().finish();
                    }
                });
            }
        }
    }

    /**
     * Changes and returns the same entry. The front photo is added only for non-template cards
     * whose image file exists; template cards are saved without a photo.
     */
    private VCardEntry addFrontPhoto(VCardEntry entry) {
        if (TextUtils.isEmpty(entry.getCardTemplate())) {
            File frontImg = new File(peopleInfo.front_img);
            if (frontImg.exists()) {
                entry.addPhoto(peopleInfo.front_img);
            }
        }

        return entry;
    }

    /**
     * Passes the current tagList to the tag screen. Without add_tag permission, an offline device
     * gets the network error instead of the no-permission message.
     */
    private void openTagSelect() {
        if (cardPermission != null && cardPermission.getCardPermission("add_tag")) {
            Intent intent = new Intent(getActivity(), TagSelectFragment2.Activity.class);
            intent.putExtra("EXTRA_VCF_ID", peopleInfo.file_name);
            intent.putExtra("EXTRA_TAGS", tagList);
            startActivity(intent);
        } else {
            if (CardUtils.isConnectOk(getActivity())) {
                Toast.makeText(getActivity(), R.string.s_no_permission, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The back-photo flag and both rotation angles are sent only for server cards with a loaded
     * entry; other modes send the card identity alone.
     */
    private void openCardImage() {
        Intent intent = new Intent(getActivity(), ShowImageActivity.class);
        intent.putExtra("EXTRA_PEOPLE_INFO", peopleInfo);
        intent.putExtra("EXTRA_VCF_ID", peopleInfo.file_name);
        intent.putExtra("EXTRA_TEMLATE_ID", peopleInfo.templateid);
        if (fromGiveBackCard) {
            intent.putExtra("from_give_back_card", true);
        }
        if (loadType == VALUE_LOAD_SERVER) {
            intent.putExtra("EXTRA_PERMISSION", cardPermission);
            if(vCardEntry != null)
            {
                intent.putExtra("EXTRA_HAS_BACK", vCardEntry.getBackPhoto() != null && !TextUtils.isEmpty(vCardEntry.getBackPhoto()) ? true : false);
                intent.putExtra("EXTRA_FRONT_ANGEL", vCardEntry.getAngle());
                intent.putExtra("EXTRA_BACK_ANGEL", vCardEntry.getBackAngle());
            }
        }
        startActivity(intent);
    }

    /**
     * noteInfo is null when opened from the note entry, and holds the newly added record when
     * opened from onActivityResult.
     */
    private void openRecordList(NoteInfo noteInfo) {
        final Intent intent = new Intent(getActivity(), RecordListFragment.Activity.class);
        intent.putExtra("EXTRA_QUERY_TYPE", 11);
        intent.putExtra("EXTRA_VCF_ID", peopleInfo.file_name);
        intent.putExtra("EXTRA_NAME", peopleInfo.name);
        intent.putExtra("EXTRA_COMPANY", peopleInfo.company);
        intent.putExtra("EXTRA_TITLE", peopleInfo.title);
        intent.putExtra("EXTRA_NOTE_INFO", noteInfo);
        ClientInfoFragment.this.startActivity(intent);
    }

    /**
     * Needs a network connection; offline it only shows a toast.
     */
    private void openWebData(final int type) {
        if (CardUtils.isConnectOk(getActivity())) {
            Intent intent = new Intent(getActivity(), ShowWebDataActivity.class);
            intent.putExtra("EXTRA_TYPE", type);
            intent.putExtra("EXTRA_CLIENT_ID", peopleInfo.file_name);
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This helper and the four below read the company-wide base permission from MainApplication;
     * when it is not loaded, each returns false, so the related features stay hidden.
     */
    private boolean hasExportPermission() {
        Permission permission = ((MainApplication) getActivity().getApplicationContext()).getBasePermission();
        if (permission == null) return false;
        return permission.getPermission("export_address_book");
    }

    private boolean hasTaskPermission() {
        Permission permission = ((MainApplication) getActivity().getApplicationContext()).getBasePermission();
        if (permission == null) return false;
        return permission.getPermission("enable_tasks");
    }

    private boolean hasBizActivityPermission() {
        Permission permission = ((MainApplication) getActivity().getApplicationContext()).getBasePermission();
        if (permission == null) return false;
        return permission.getPermission("enable_biz_activity");
    }

    private boolean hasPersonnelRemindPermission() {
        Permission permission = ((MainApplication) getActivity().getApplicationContext()).getBasePermission();
        if (permission == null) return false;
        return permission.getPermission("personnel_remind_service");
    }

    private boolean hasManagePermission() {
        Permission permission = ((MainApplication) getActivity().getApplicationContext()).getBasePermission();
        if (permission == null) return false;
        return permission.getPermission("show_manage");
    }

    /**
     * Sets up the action bar once the host activity exists; the drawables are only prepared when
     * the host is the inner Activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        ((ActionBarActivity) getActivity()).getActionBarHelper().setTitle(" ");

        if (getActivity() instanceof Activity) {
            if (loadType == VALUE_LOAD_SERVER || loadType == VALUE_LOAD_SYNC || addMyCard) {
                actionBarDrawable = getResources().getDrawable(R.drawable.actionbar_drawable_corp);
            }

            if (this.addMyCard) {
                ((ActionBarActivity) getActivity()).getActionBarHelper().setBackgroundDrawable(actionBarDrawable);
            } else {
                // The gradient starts fully transparent, so the header image shows through until
                // the user scrolls.
                gradientDrawable = getResources().getDrawable(R.drawable.gradient_drawable);
                gradientDrawable.setAlpha(0);
                ((ActionBarActivity) getActivity()).getActionBarHelper().setBackgroundDrawable(gradientDrawable);
            }

            // Toolbar height must account for the status bar because the host hides it and draws
            // edge to edge.
            updateToolbarHeight();
        }

    }

    /**
     * Request 102 comes from the edit and recognition-fail screens; request 101 comes from
     * AddRecordActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            if (requestCode == 102) {
                PeoPleListFragment.sNeedUpdate = true;
                // The editor reports a deleted card through EXTRA_EDIT_DELETE, and this screen
                // then closes.
                if (data != null && data.getBooleanExtra("EXTRA_EDIT_DELETE", false)) {
                    getActivity().finish();
                }
            } else if (requestCode == 101) {
                if (peopleInfo.islocal) { // 本地名片
                    EventLogger.print(100061);
                }
                // A record was just added, so later taps open the list.
                hasNote = true;
                if (data != null) {
                    final NoteInfo info = (NoteInfo) data.getSerializableExtra("EXTRA_NOTE_INFO");
                    openRecordList(info);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the mode flags and builds peopleInfo before any view exists; the data loads themselves
     * start in onResume, except for the server query that loadCardInfo sends.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogAgent.pageView("CCB_ViewCardDetail");
        ccsApi = MainApplication.getCCSApi();
        imageLoader = ImageLoader.getInstance(new Handler());
        peopleInfo = new PeopleInfo();
        Bundle pars = getArguments();

        if (pars != null) {
            loadType = pars.getInt(EXTRA_LOADTYPE, VALUE_LOAD_SERVER);
            addMyCard = pars.getBoolean("add_my_card", false);
            fromGiveBackCard = pars.getBoolean("from_give_back_card", false);
            if (fromGiveBackCard) {
                LogAgent.pageView("CCB_BackCardDetail");
            }

            // The own card reads nothing more; MyCardSyncTask in onResume supplies its entry.
            if (addMyCard) {
                return;
            }

            // A syncing card arrives as a whole PeopleInfo. Its listener is registered under the
            // VCF id and removed again in onSyncFinished or onDestroy.
            if (loadType == VALUE_LOAD_SYNC) {
                peopleInfo = (PeopleInfo) pars.getSerializable("EXTRA_PEOPLE_INFO");
                String vcfId = CCEUtils.getVcfId(peopleInfo.file_name);
                // The front image path is built from the VCF id inside the trim directory in both
                // modes, for example id X gives X_front.jpg.
                peopleInfo.front_img = Const.DIR_IMG_TRIM + vcfId + "_front.jpg";
                loadLocalCardOther(peopleInfo);
                VcfSyncManager.getInstance().addSyncVcfCompleteListener(vcfId, this);
            } else {
                peopleInfo.name = pars.getString("EXTRA_NAME");
                peopleInfo.title = pars.getString("EXTRA_TITLE");
                peopleInfo.company = pars.getString("EXTRA_COMPANY");
                peopleInfo.photo = pars.getString("EXTRA_PHOTO");
                peopleInfo.file_name = pars.getString("EXTRA_VCF_ID");
                peopleInfo.upload_time = pars.getLong("EXTRA_MODIFY_TIME");
                peopleInfo.templateid = pars.getString("EXTRA_TEMLATE_ID");
                // With the two defined load types, this branch means a server card, so islocal
                // ends up false.
                peopleInfo.islocal = (loadType != VALUE_LOAD_SERVER);
                peopleInfo.rotate = pars.getInt("EXTRA_ROTATION", 0);
                String vcfId = CCEUtils.getVcfId(peopleInfo.file_name);
                peopleInfo.front_img = Const.DIR_IMG_TRIM + vcfId + "_front.jpg";
                loadCardInfo(peopleInfo);
            }

        }
    }

    /**
     * Inflates the menu for the own card and for server cards, but never for returned cards;
     * onPrepareOptionsMenu uses the same condition.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!fromGiveBackCard && (addMyCard || loadType == VALUE_LOAD_SERVER)) {
            inflater.inflate(R.menu.client_info_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * initCardLayout runs first because it assigns scrollView, cardImage and blurredImage and
     * sizes the header before bindViews wires the rest. The callback is set right after the child
     * transaction; commit runs asynchronously, so the child fragment attaches later.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        layoutInflater = inflater;
        // Inflated without a parent, so the root's layout attributes from XML are not used to
        // build layout params.
        View view = inflater.inflate(R.layout.client_info_fragment, null);

        initCardLayout(view);
        contactBaseInfoFragment = new ContactBaseInfoFragment();
        getChildFragmentManager().beginTransaction().add(R.id.client_contact_base_info, contactBaseInfoFragment).commit();
        contactBaseInfoFragment.setOnInfoCallback(this);
        bindViews(view);

        return view;
    }

    /**
     * The popup is posted so it runs after the view is attached and laid out, since it anchors to
     * noteView.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.post(() -> showRecordTipPopup());
    }

    /**
     * 非国内账号且快捷操作区可见时，在洽谈记录入口弹出添加记录提示
     */
    private void showRecordTipPopup() {
        // A missing login counts as false for the account check. Accepting the popup opens
        // AddRecordActivity with key_auto_audio under request 101, which onActivityResult handles
        // like an added note.
        boolean isCnAccount = TianShuAPI.getAccountAPI().getLoginInfo() != null
                ? TianShuAPI.getAccountAPI().getLoginInfo().isCNAccount() : false;
        if (getActivity() != null && quickActionContainer != null
                && quickActionContainer.getVisibility() == View.VISIBLE && !isCnAccount) {
            RecordTipDetailPopup popup = new RecordTipDetailPopup(getActivity());
            popup.setOnAddTap(() -> {
                Intent intent = new Intent(getActivity(), AddRecordActivity.class);
                intent.putExtra("EXTRA_VCF_ID", peopleInfo.file_name);
                intent.putExtra("key_auto_audio", true);
                startActivityForResult(intent, 101);
                return Unit.INSTANCE;
            });
            popup.show(noteView, peopleInfo.name);
        }
    }

    /**
     * Finds and wires all body views. noteView starts disabled until loadNoteCount finishes; the
     * give-back buttons are wired here but their container is only made visible in onResume.
     */
    private void bindViews(View view) {
        createInfoView = (TextView) view.findViewById(R.id.tv_create_info);
        createPositionView = (TextView) view.findViewById(R.id.tv_create_position);

        quickActionContainer = view.findViewById(R.id.container_quick_action);

        avatarImage = (RoundRectImageView) view.findViewById(R.id.img_client_info_avatar);

        noteView = (TextView) view.findViewById(R.id.tv_client_info_note);
        noteView.setOnClickListener(this);
        noteView.setEnabled(false);
        taskView = (TextView) view.findViewById(R.id.tv_client_info_task);

        taskView.setOnClickListener(this);
        cloudTipContainer = view.findViewById(R.id.container_cloud_tip);
        cloudTipContainer.setOnClickListener(this);
        cloudExplanationView = view.findViewById(R.id.img_cloud_explanation);
        cloudExplanationView.setOnClickListener(this);
        cloudTipText = (TextView) view.findViewById(R.id.tv_client_info_cloud_tip);
        cloudTimeText = (TextView) view.findViewById(R.id.tv_client_info_cloud_time);

        // 初始化AI识别引导组件
        aiRecognizingTip = view.findViewById(R.id.ll_ai_recognizing_tip);
        aiRecognizeGif = view.findViewById(R.id.iv_ai_recognize_gif);
        aiRecognizeBanner = view.findViewById(R.id.tbv_ai_recognize);

        // 初始化AI提示和加载GIF
        setupAiTips();
        loadAiGif();

        reRegisterView = (TextView) view.findViewById(R.id.tv_re_reg);
        reRegisterView.setOnClickListener(this);
        mendRegisterView = (TextView) view.findViewById(R.id.tv_mend_reg);
        mendRegisterView.setOnClickListener(this);

        view.findViewById(R.id.container_tag).setOnClickListener(this);
        tagDetailView = (TextView) view.findViewById(R.id.tv_client_info_tag_detail);

        shareToCompanyView = (TextView) view.findViewById(R.id.tv_client_info_share_to_company);
        shareToCompanyView.setOnClickListener(this);
        colleaguePermissionView = (TextView) view.findViewById(R.id.tv_client_info_colleague_permission);
        colleaguePermissionView.setOnClickListener(this);

        syncingView = view.findViewById(R.id.tv_syncing);   // 同步中

        personalChangeFooter = view.findViewById(R.id.container_personal_change_history_footer);
        personalChangeContainer = (LinearLayout) view.findViewById(R.id.container_personal_change_history);
        personalChangeEmptyView = (TextView) view.findViewById(R.id.tv_not_open_personal_change_or_no_personal_change);
        personalChangeEmptyView.setOnClickListener(this);
        personalChangeToggle = (ImageView) view.findViewById(R.id.iv_show_personal_change_more_or_less);
        personalChangeToggle.setOnClickListener(this);

        // Only server cards change the task entry's visibility.
        updateTaskVisibility(view);

    //init 归还名片操作按钮
    giveBackOperationView = view.findViewById(R.id.layout_give_back_card_operation);
    // Accept and reject route through onClick, which acts on them only when fromGiveBackCard is
    // set.
    rejectCardButton = view.findViewById(R.id.btn_reject_card);
    acceptCardButton = view.findViewById(R.id.btn_accept_card);
    rejectCardButton.setOnClickListener(this);
    acceptCardButton.setOnClickListener(this);
}

    /**
     * 加载AI动画
     */
    private void loadAiGif() {
        // Loads the processing animation only while an activity is attached, since Glide.with
        // needs one.
        if (getActivity() != null) {
            RequestOptions requestOptions = new RequestOptions();
            // Passing false leaves memory caching on.
            requestOptions.skipMemoryCache(false);
            Glide.with(getActivity()).asGif()
                    .load(R.drawable.gif_ai_processing)
                    .apply(requestOptions)
                    .listener(new RequestListener() {
                        // The raw listener type gives this Object overload; it casts and forwards
                        // to the GifDrawable version below.
                        public boolean onResourceReady(
                                Object resource, Object model, Target target, DataSource dataSource,
                                boolean isFirstResource) {
                            return onResourceReady((GifDrawable) resource, model, target, dataSource, isFirstResource);
                        }

                        public boolean onResourceReady(GifDrawable resource, Object model,
                                                       Target target, DataSource dataSource, boolean isFirstResource) {
                            if (resource != null) {
                                // Makes the animation repeat for as long as the tip is visible.
                                resource.setLoopCount(GifDrawable.LOOP_FOREVER);
                            }
                            // Returning false lets Glide put the drawable into the target as
                            // usual.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(aiRecognizeGif);
        }
    }

    /**
     * Clears first because the fragment may create its view again, and the list is a field that
     * would otherwise collect duplicate tips.
     */
    private void setupAiTips() {
        // 设置AI识别提示内容
        aiTips.clear();
        aiTips.add(getString(R.string.ccb_143_ai_recognize_tip_1));
        aiTips.add(getString(R.string.ccb_143_ai_recognize_tip_2));
        aiTips.add(getString(R.string.ccb_143_ai_recognize_tip_3));

        // 设置TextBanner数据
        aiRecognizeBanner.setDatas(aiTips);
    }

    /**
     * 显示AI识别引导
     * 根据名片识别状态显示或隐藏AI识别引导组件
     */
    private void updateAiTipVisibility() {
        // States outside the 100 and 300 groups and 4 leave the views unchanged. It is called from
        // updateCloudState and from QueryCardInfoTask, so the completion tip appears once cloud
        // info arrives.
        if (cardState / 10 == 100) {//待识别
            aiRecognizingTip.setVisibility(View.VISIBLE);
            cloudTipContainer.setVisibility(View.GONE);
        } else if (cardState / 10 == 300 || cardState == 4) {
            // 识别完成，显示AI补全字段提示
            if(cardInfo != null)
            {
                // Shows the completion snackbar using the field count from the last cloud info
                // query; showAiCompletionTip ignores a count of 0.
                showAiCompletionTip(this.cardInfo.cloudinfo.ai_fields_num);
            }
        }
    }

    /**
     * 更新云名片状态显示
     *
     * @param state 名片状态码
     */
    private void updateCloudState(int state) {
        // For example, 4 or 3004 hide both tips, 1001 shows the AI animation, and 2003 shows the
        // failure tip. Other values, such as 5000, change nothing.
        if (state / 10 == 300 || state == 4) {
            // 识别失败或已完成，隐藏所有加载动画组件
            EventLogger.print(5211);
            cloudTipContainer.setVisibility(View.GONE);
            aiRecognizingTip.setVisibility(View.GONE);
        } else if (state / 10 == 100) {
            // 待识别状态 - 显示AI加载动画
            EventLogger.print(5209);
            LogAgent.trace("CCB_ViewCardDetail", "prompt_ecard_ai_recognizing", null);
            aiRecognizingTip.setVisibility(View.VISIBLE);
            cloudTipContainer.setVisibility(View.GONE);
            cloudExplanationView.setVisibility(View.GONE);
            // 显示AI识别相关提示
            updateAiTipVisibility();
        } else if (state / 1000 == 2) {
            // 其他识别错误状态
            EventLogger.print(5210);
            // Reached for 2000 to 2999 (state / 1000 == 2); the 300 and 100 groups were already
            // handled above.
            cloudTipContainer.setVisibility(View.VISIBLE);
            aiRecognizingTip.setVisibility(View.GONE);
            cloudExplanationView.setVisibility(View.GONE);
            // 设置错误状态显示文案
            cloudTipText.setText(R.string.s_client_info_cloud_fail);
            cloudTimeText.setVisibility(View.GONE);
        }
    }


    /**
     * Clears handler messages before super.onDestroy, so a delayed message 2 cannot run
     * onSyncFinished on a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // Removes the sync listener registered in onCreate for a card that is still syncing.
        if (loadType == VALUE_LOAD_SYNC) {
            VcfSyncManager.getInstance().removeSyncVcfCompleteListener(CCEUtils.getVcfId(peopleInfo.file_name), this);
        }

        if (headerBitmap != null) {
            headerBitmap.recycle();
            headerBitmap = null;
        }
    }

    /**
     * Dispatches menu items; every branch falls through to super's result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.save_to_local) {
            EventLogger.print(5215);
            LogAgent.action("CCB_ViewCardDetail", "click_save_to_contact", null);
            if (vCardEntry != null) {
                // All three contact permissions are needed. Otherwise the request chain starts
                // with READ_CONTACTS under code 1 and continues in onRequestPermissionsResult.
                if (PermissionChecker.checkSelfPermission(getActivity(), "android.permission.READ_CONTACTS") ==
                        PackageManager.PERMISSION_GRANTED &&
                        PermissionChecker.checkSelfPermission(getActivity(), "android.permission.WRITE_CONTACTS")
                                == PackageManager.PERMISSION_GRANTED &&
                        PermissionChecker.checkSelfPermission(getActivity(), "android.permission.GET_ACCOUNTS")
                                == PackageManager.PERMISSION_GRANTED) {
                    saveToContacts();
                } else {
                    PermissionUtils.checkPermission(this, "android.permission.READ_CONTACTS",
                            1, true, getString(R.string.cc659_open_contacts_permission_warning));
                }
            }
        } else if (itemId == R.id.card_share_company) {
            EventLogger.print(5213);
            showContributeDialog();
        } else if (itemId == R.id.card_share_colleague) {
            EventLogger.print(5214);
            LogAgent.action("CCB_ViewCardDetail", "click_share_to_colleague", null);
            openWebData(ShowWebDataActivity.TYPE_SHARED_TO_COLLEAGUE);
        } else if (itemId == R.id.card_detail_edit) {
            EventLogger.print(5212);
            final Intent intent = new Intent(getActivity(), CCEditContactActivity.class);
            try {
                if (peopleInfo != null) {
                    LogAgent.action("CCB_ViewCardDetail", "click_edit_card", LogAgent.json().add("vcf_id", peopleInfo.file_name).add("card_name", peopleInfo.name).get());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The editor is told where it was opened from: the own card sends add_my_card, client
            // cards send their permission and VCF id.
            if (this.addMyCard) {
                intent.putExtra("edit_contact_from", 6);
                intent.putExtra("add_my_card", this.addMyCard);
            } else {
                intent.putExtra("edit_contact_from", 10);
                intent.putExtra("EXTRA_PERMISSION", cardPermission);
                intent.putExtra("EXTRA_VCF_ID", peopleInfo.file_name);
            }
            intent.putExtra("EXTRA_CARD_ID", peopleInfo.id);
            intent.putExtra("EXTRA_NAME", peopleInfo.name);
            startActivityForResult(intent, 102);
        } else if (itemId == android.R.id.home) {
            LogAgent.action("CCB_ViewCardDetail", "click_back", null);
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Uses the same guard as onCreateOptionsMenu, so updateMenu never looks up items that were not
     * inflated. The log runs on each prepare, including every message 1.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!fromGiveBackCard && (addMyCard || loadType == VALUE_LOAD_SERVER)) {
            updateMenu(menu);
        }
        LogAgent.action("CCB_ViewCardDetail", "click_other", null);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Code 1 and code 2 each request the next contact permission after the previous one is
     * granted; code 3 has no branch, so the save runs on the user's next tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (PermissionChecker.checkSelfPermission(getActivity(), "android.permission.READ_CONTACTS") ==
                        PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.checkPermission(ClientInfoFragment.this, "android.permission.WRITE_CONTACTS",
                            2, true, getString(R.string.cc659_open_contacts_permission_warning));
                }
                break;
            case 2:
                if (PermissionChecker.checkSelfPermission(getActivity(), "android.permission.WRITE_CONTACTS") ==
                        PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.checkPermission(ClientInfoFragment.this, "android.permission.GET_ACCOUNTS",
                            3, true, getString(R.string.cc659_open_contacts_permission_warning));
                }
                break;
        }
    }

    /**
     * Result of MyCardSyncTask for the own card; a null entry leaves the screen as it is.
     */
    @Override
    public void onResult(boolean succeedUpdate, VCardEntry cardEntry) {
        if (cardEntry != null) {
            vCardEntry = cardEntry;
            applyCardEntry(vCardEntry, false);
        }
    }

    /**
     * Runs on every resume and also directly from onSyncFinished, so each loader it starts checks
     * for work already in progress.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainFrameActivity.mNeedSeletAll = false;

        if (addMyCard) {
            // The own card is synced again on every resume.
            new MyCardSyncTask(getActivity(), this).execute();
        } else {
            if (loadType == VALUE_LOAD_SYNC) {
                // A syncing card shows its local image at once, rotated by the passed rotation,
                // and then parses the local VCF on the UI thread.
                Bitmap bitmap = CardUtils.loadBitmap(peopleInfo.front_img, new BitmapFactory.Options(), peopleInfo.rotate);
                bitmap = CardUtils.getCardViewBitmap(bitmap);
                setCardImage(bitmap, 4);
                cardImage.setImageBitmap(bitmap);
                syncingView.setVisibility(View.VISIBLE); // 切勿删除
                if (!TextUtils.isEmpty(peopleInfo.file_name)) {
                    loadVcfFile(Const.DIR_VCF + peopleInfo.file_name);
                }
            } else {
                // Cached tags are shown before loadTagsOrLocal, called below, can replace them
                // with server tags.
                tagDetailView.setText(cardOtherInfo.getTagDisplay());
                if (!TextUtils.isEmpty(peopleInfo.file_name)) {
                    loadVCardEntry(Const.DIR_VCF + peopleInfo.file_name);
                }
                loadNoteCount();
                loadTodayTask();
            }
        }

    // The header container toggles between the top and the content in onClick; the same listener
    // already serves other views.
    View view = getView().findViewById(R.id.container_card_info);
    view.setOnClickListener(this);
    view.setBackgroundResource(R.color.color_blue_alpha_80_ccs);
        // The own card hides its sharing, quick action, header and tag areas. Returned cards hide
        // everything except the card and show the accept and ignore buttons.
        if (addMyCard) {
        shareToCompanyView.setVisibility(View.GONE);
        getView().findViewById(R.id.container_quick_action).setVisibility(View.GONE);
        view.setVisibility(View.GONE);
        getView().findViewById(R.id.container_tag).setVisibility(View.GONE);
    } else if (fromGiveBackCard) {
        shareToCompanyView.setVisibility(View.GONE);
        getView().findViewById(R.id.container_quick_action).setVisibility(View.GONE);
        getView().findViewById(R.id.container_tag).setVisibility(View.GONE);
        colleaguePermissionView.setVisibility(View.GONE);
        createInfoView.setVisibility(View.GONE);
        syncingView.setVisibility(View.GONE);
        cloudTipContainer.setVisibility(View.GONE);
        aiRecognizingTip.setVisibility(View.GONE);
        giveBackOperationView.setVisibility(View.VISIBLE);
    } else {
        // Only ordinary cards load tags; loadTagsOrLocal acts only for server cards.
        loadTagsOrLocal();
    }

        LoginInfo loginInfo = MainApplication.getCCSApi().getLoginInfo();
        // The personal change section is only loaded when the login district equals the value
        // compared here; otherwise its footer is hidden.
        if (loginInfo != null && TextUtils.equals(loginInfo.district, "riben")) {
        loadPersonalChanges();

    } else {
        personalChangeFooter.setVisibility(View.GONE);
    }
}

    /**
     * Fades the action bar in two phases. Above scrollThreshold the gradient fades out; past it
     * the solid drawable fades in over the distance from the threshold down to the action bar
     * height.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // change actionbar style
        if (getActivity() == null) {
            CardUtils.error("ClientInfoFragment", "onScrollChanged ClientInfoFragment is detached from activity");
            return;
        }
        
        // Swaps drawables only when crossing the threshold, as tracked in scrollState.
        if (t < scrollThreshold) {
            // is at top
            if (scrollState != SCROLL_STATE_DOWN) {
                ((ActionBarActivity) getActivity()).getActionBarHelper().setBackgroundDrawable(gradientDrawable);
                scrollState = SCROLL_STATE_DOWN;
            }
            // With a 1080 px wide screen, scrollThreshold is 600; at t = 300 progress is 0.5 and
            // the gradient alpha is 127, and at t = 0 it is 255.
            float progress = (float) Math.max(t, 0) / scrollThreshold;
            gradientDrawable.setAlpha((int) (255 * (1 - progress)));
        } else {
            // is at bottom
            if (scrollState != SCROLL_STATE_UP) {
                ((ActionBarActivity) getActivity()).getActionBarHelper().setBackgroundDrawable(
                        actionBarDrawable);
                scrollState = SCROLL_STATE_UP;
                updateToolbarHeight();
            }
            // With a threshold of 600 and an action bar 168 px high, range is 432; at t = 816
            // progress is 216 / 432 = 0.5 and the alpha is 127.
            int base = ((ActionBarActivity) getActivity()).getActionBarHelper().getHeight();
            int range = scrollThreshold - base;
            float progress = (float) Math.min(Math.max(t - scrollThreshold, 0), range) / range;
            actionBarDrawable.setAlpha((int) (255 * progress));
            
            // The title appears only when progress is within 0.02 of full, for example t of about
            // 1024 or more with the numbers above; otherwise a blank title keeps the name hidden.
            if (Math.abs(progress - 1) < 0.02) {
                updateTitle();
            } else {
                getActivity().setTitle(" ");
            }
        }
        
    }

    /**
     * Falls back to the no-name label when no name was parsed.
     */
    private void updateTitle() {
        if (TextUtils.isEmpty(peopleInfo.name)) {
            getActivity().setTitle(R.string.no_name_label);
        } else {
            getActivity().setTitle(peopleInfo.name);
        }
    }
    /**
     * Save to contacts
     */
    void saveToContacts() {
        // Once saved, server cards re-save straight into the contact with id savedSysId, without
        // an account list, and keep the returned id; other modes do nothing and no dialog is
        // shown.
        if (this.isSavedToSystem) {
            if (loadType == VALUE_LOAD_SERVER) {
                new ContactSaveTask(getActivity(), -1, savedSysId, addFrontPhoto(vCardEntry), true) {
                    @Override
                    protected void onPostExecute(Object result) {
                        super.onPostExecute(result);
                        savedSysId = (String) result;
                    }
                }.execute(new List[0]);
            }
            return;
        }

        // Preselects the first account when none is checked, so the dialog never opens with
        // nothing selected.
        final ArrayList<AccountData> accountsInfo = AccountSelectedDialog.getAccountsInfo(getActivity().getApplicationContext(), true, false);
        if (accountsInfo.size() > 0) {
            boolean hasChecked = false;
            for (AccountData accountData : accountsInfo) {
                if (accountData.isAccountChecked()) {
                    hasChecked = true;
                    break;
                }
            }

            if (!hasChecked) {
                accountsInfo.get(0).setAccountCheck(true);
            }
        }

        final AccountSelectedDialog fragmentSelect = AccountSelectedDialog.newInstance(true, false, accountsInfo, true, false, null, false);
        fragmentSelect.setOnChooseClickListener(new AccountSelectedDialog.OnChooseClickListener() {

            @Override
            public void onOkBtnClick(List<AccountData> account, boolean flag) {
                // An empty selection saves nothing, and only server cards are saved.
                if (account != null && account.size() > 0) {
                    if (loadType == VALUE_LOAD_SERVER) {
                        new ContactSaveTask(getActivity(), -1, savedSysId, addFrontPhoto(vCardEntry), true) {
                            @Override
                            protected void onPostExecute(Object result) {
                                super.onPostExecute(result);
                                savedSysId = (String) result;
                                // Records the saved state in the extra file and refreshes the
                                // menu, so its title switches to the sync label.
                                cardOtherInfo.hassavedtosys = true;
                                cardOtherInfo.savedsysid = savedSysId;
                                new SaveCardOtherInfoTask(peopleInfo.file_name).execute(cardOtherInfo);
                                isSavedToSystem = true;
                                handler.sendEmptyMessage(1);
                            }
                        }.execute(new List[]{account});
                    }
                }
            }

            @Override
            public void onChildItemClick() {

            }

            @Override
            public void onCancelBtnClick() {

            }
        });

        // Posted, so the dialog is shown after the current menu callback returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                fragmentSelect.show(getChildFragmentManager(), "unziper");
            }
        });
    }

    /**
     * Hidden for the own card and when there is no address name; otherwise the address opens a map
     * view with the coordinates passed as "latitude,longitude".
     */
    @Override
    public void setAddPosition(final VCardEntry.TakeAddrData address) {
        if (addMyCard || address == null || (address != null && TextUtils.isEmpty(address.addressName))) {
            createPositionView.setVisibility(View.GONE);
        } else {
            createPositionView.setVisibility(View.VISIBLE);
            createPositionView.setText(Html.fromHtml(getString(R.string.ccb1_6_8, address.addressName)));
            createPositionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CCEUtils.showAddressView(getActivity(), address.addressName, address.latitude + "," + address.longtitude, address.addressName);
                }
            });
        }
    }

    /**
     * A null avatar falls back to the default drawable.
     */
    @Override
    public void setAvatar(Bitmap avatar) {
        if (avatar != null) {
            avatarImage.setImageBitmap(avatar);
        } else {
            avatarImage.setImageResource(R.drawable.avatar);
        }
    }

    /**
     * Called by the child fragment after parsing; updating peopleInfo makes later titles, intents
     * and recent-list entries use the parsed values.
     */
    @Override
    public void setBaseInfo(String name, String position, String department, String company) {
        peopleInfo.name = name;
        peopleInfo.title = position;
        peopleInfo.company = company;
        updateBaseInfoViews();
    }

    @Override
    public void setCompanyList(ArrayList<String> companyList) {
        companyNames = companyList;
    }

    /**
     * Returns when detached because getView would be null. The own card shows its name as the
     * title at once, since its header does not scroll.
     */
    private void updateBaseInfoViews() {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        if (TextUtils.isEmpty(peopleInfo.name)) {
            ((TextView) getView().findViewById(R.id.tv_client_info_name)).setText(R.string.no_name_label);
        } else {
            ((TextView) getView().findViewById(R.id.tv_client_info_name)).setText(peopleInfo.name);
        }
        if (addMyCard) {
            updateTitle();
        }
        if (TextUtils.isEmpty(peopleInfo.title)) {
            getView().findViewById(R.id.tv_client_info_position).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.tv_client_info_position).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.tv_client_info_position)).setText(peopleInfo.title);
        }
        if (TextUtils.isEmpty(peopleInfo.company)) {
            getView().findViewById(R.id.tv_client_info_company).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.tv_client_info_company).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.tv_client_info_company)).setText(
                    peopleInfo.company);
        }
    }

    /**
     * Called through message 2 once the upload finishes. It turns the card into a server card,
     * stamps the upload time with the current time, resends the server query, and reruns onResume
     * to reload in the new mode.
     */
    private void onSyncFinished() {
        VcfSyncManager.getInstance().removeSyncVcfCompleteListener(CCEUtils.getVcfId(peopleInfo.file_name), this);
        syncingView.setVisibility(View.GONE);
        peopleInfo.islocal = false;
        peopleInfo.photo = null;
        peopleInfo.rotate = 0;
        peopleInfo.upload_time = System.currentTimeMillis();
        this.loadType = VALUE_LOAD_SERVER;
        loadCardInfo(peopleInfo);
        updateTaskVisibility(getView());
        onResume();
        handler.sendEmptyMessage(1);
    }

    /**
     * Shared with the tag screen through openTagSelect; it is rebuilt only on the UI thread.
     */
    private ArrayList<TagInfo> tagList = new ArrayList<TagInfo>();
    /**
     * 加载标签或者是本地名片资料
     */
    private void loadTagsOrLocal() {
        // Online, it fetches server tags unless a fetch is running. Offline, it copies the tags
        // from the extra file into cardOtherInfo and tagList.
        if (loadType == VALUE_LOAD_SERVER) {
            if (CardUtils.isConnectOk(getActivity())) {
                if (tagLoadTask == null || tagLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
                    tagLoadTask = new LoadTagsTask();
                    tagLoadTask.execute();
                }
            } else {
                String data = FileUtil.readFileString(Const.DIR_VCF_EXTRA + peopleInfo.file_name);
                CardOtherInfo otherInfo = CardOtherInfo.parse(data);
                if (otherInfo != null) {
                    cardOtherInfo.tags = otherInfo.tags;
                    tagDetailView.setText(cardOtherInfo.getTagDisplay());
                }

                if (cardOtherInfo.tags != null) {
                    tagList.clear();
                    for (TagInfo tagInfo : cardOtherInfo.tags) {
                        tagList.add(tagInfo);
                    }
                }
            }
        }
    }

    /**
     * Each server tag becomes a TagInfo built from its name and id, with -1 as the middle
     * argument.
     */
    private class LoadTagsTask extends AsyncTask<Void, Void, Integer> {
        private final ArrayList<TagInfo> loadedTags = new ArrayList<TagInfo>();

        @Override
        protected Integer doInBackground(Void... params) {
            // tagList is shared with the tag screen; it is rebuilt on the UI thread from these
            // tags on success (then copied into cardOtherInfo and the extra file is rewritten),
            // and from the tags cardOtherInfo already holds on failure.
            try {
                ArrayList<CardTagInfo> fetchTags = ccsApi.listCardTags(peopleInfo.file_name);
                if (fetchTags != null) {
                    for (CardTagInfo info : fetchTags) {
                        TagInfo tagInfo = new TagInfo(info.tag_name, -1, info.tag_id);
                        loadedTags.add(tagInfo);
                    }
                }
            } catch (BaseException e) {
                e.printStackTrace();
                return e.code;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            tagList.clear();
            if (result == 0) {
                tagList.addAll(loadedTags);
                // Copies tagList into cardOtherInfo, so getTagDisplay and the saved extra file
                // show the server tags.
                cardOtherInfo.tags = new TagInfo[tagList.size()];
                for (int i = 0; i < cardOtherInfo.tags.length; i++) {
                    cardOtherInfo.tags[i] = tagList.get(i);
                }

                tagDetailView.setText(cardOtherInfo.getTagDisplay());
                new SaveCardOtherInfoTask(peopleInfo.file_name).execute(cardOtherInfo);
            } else if (cardOtherInfo.tags != null) {
                Collections.addAll(tagList, cardOtherInfo.tags);
            }
        }
    };

    /**
     * Loads the VCF off the UI thread. On success the entry is applied, and either a silent sync
     * or the photo load follows; no parsed entry starts a visible sync.
     */
    private void loadVCardEntry(final String vcfFilePath) {
        if (vcardLoadTask != null && vcardLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        vcardLoadTask = new AsyncTask<String, Void, VCardEntry>() {
            @Override
            protected VCardEntry doInBackground(String... params) {
                return CardEntryLoader.loadCardEntry(params[0]);
            }

            @Override
            protected void onPostExecute(VCardEntry entry) {

                if (getActivity() == null || !isAdded()) {
                    return;
                }

                if (entry != null) {
                    vCardEntry = entry;
                    applyCardEntry(vCardEntry, false);
                    // For example, a local modify_time of 1000 against an upload_time of 2000
                    // means the server copy is newer, so it syncs silently; otherwise the local
                    // photo is loaded.
                    if (isCardModifiedAfter(peopleInfo.upload_time)) {
                        startSync(true);
                    } else {
                        loadCardPhoto(false);
                    }


                    handler.sendEmptyMessage(1);
                } else {
                    // No usable local file, so the card is fetched with a blocking progress
                    // dialog.
                    startSync(false);
                }
            }
        }.execute(vcfFilePath);
    }

    /**
     * Synchronized, and guarded by isSyncing, so a second call before CardSyncTask finishes is
     * ignored, together with its silent flag.
     */
    private synchronized void startSync(boolean silent) {
        if (!isSyncing) {
            isSyncing = true;
            if (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED) {
                syncTask = new CardSyncTask(silent);
                syncTask.execute();
            }
        }
    }

    /**
     * Reloads the VCF after a successful sync and stamps the extra file.
     */
    private void loadCardFromFile(boolean silent) {
        String data = FileUtil.readFileString(Const.DIR_VCF + peopleInfo.file_name);
        CardUtils.debug("ClientInfoFragment", "VCF Data : " + data);
        if (!TextUtils.isEmpty(data)) {
            ArrayList<VCardEntry> entries = VCard.parse(data);
            if (entries.size() > 0) {
                vCardEntry = entries.get(0);
                handler.sendEmptyMessage(1);
                // 使附加信息的修改时间不早于上传时间
                long modifyTime = cardOtherInfo.modify_time;
                long uploadTime = peopleInfo.upload_time;
                if (modifyTime < uploadTime) {
                    cardOtherInfo.modify_time = uploadTime;
                } else {
                    cardOtherInfo.modify_time = modifyTime + 1;
                }
                new SaveCardOtherInfoTask(peopleInfo.file_name).execute(cardOtherInfo);
                applyCardEntry(vCardEntry, silent);
                // Silent syncs also refresh the list cache in the background and flag the people
                // list for an update.
                if (silent) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CCEUtils.updateLocalListCacheFile(peopleInfo, 0);
                            PeoPleListFragment.sNeedUpdate = true;
                        }
                    }).start();
                }
            }
            // Data that parses to no entries ends here without a dialog.
            return;
        }
        // A missing file removes the card from the recent list and ends the screen through the
        // not-found dialog.
        saveRecentList(false);
        showCardNotExistDialog();
    }

    private void showNoPermissionDialog() {
        showFinishDialog(R.string.dlg_title, R.string.s_no_permission);
    }

    private void showCardNotExistDialog() {
        showFinishDialog(R.string.dlg_title, R.string.s_client_contact_no_exist);
    }

    /**
     * The dialog cannot be cancelled, and its only button finishes the activity, so these errors
     * always close the screen.
     */
    private void showFinishDialog(int title, int msg) {
        DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(getActivity());
        builder.setTitle(title).setCancelable(false).setMessage(msg).setPositiveButton(R.string.mycard_first_time_iknow, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        }).create().show();
    }

    /**
     * Adds (exists true) or removes (false) this card in the recent list file. Syncing cards, own
     * cards and detached fragments are skipped, and a running save is cancelled before the new one
     * starts.
     */
    private void saveRecentList(boolean exists) {
        if (getActivity() == null || loadType == VALUE_LOAD_SYNC || addMyCard) {
            return;
        }
        if (recentListTask != null && recentListTask.getStatus() == AsyncTask.Status.RUNNING) {
            recentListTask.cancel(true);
        }

        // A card that still has no upload time gets the current time before it is stored.
        if (exists && peopleInfo.upload_time <= 0) {
            peopleInfo.upload_time = System.currentTimeMillis();
        }
        recentListTask = new RecentListSaveTask(exists);
        recentListTask.execute(peopleInfo);
    }

    /**
     * Sorts by upload_time, newest first: 2000 comes before 1000, and equal times keep their
     * relative order.
     */
    private class UploadTimeComparator implements Comparator<PeopleInfo> {

        @Override
        public int compare(PeopleInfo lhs, PeopleInfo rhs) {
            if (lhs.upload_time > rhs.upload_time) {
                return -1;
            } else if (lhs.upload_time < rhs.upload_time) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Rewrites the recent list file with a copy of the card stamped with the current time.
     */
    private class RecentListSaveTask extends AsyncTask<PeopleInfo, Void, Integer> {
        boolean addToList = true;

        @Override
        protected Integer doInBackground(PeopleInfo... params) {
            PeopleInfo target = new PeopleInfo(params[0].name, params[0].company, params[0].title,
                    params[0].photo, params[0].file_name, System.currentTimeMillis(), params[0].md5,
                    params[0].rotate, params[0].templateid, params[0].islocal, params[0].id,
                    params[0].front_img);

			String recentListPath = Const.DIR_LIST + "recentclientlist.dat";
			String recentDataContent = FileUtil.readFileString(recentListPath);
			ArrayList<PeopleInfo> recentClientInfoList = new ArrayList<PeopleInfo>();
			if (!TextUtils.isEmpty(recentDataContent)) {
				recentClientInfoList = PeopleInfo.parse(recentDataContent);
			}

			// If the file content does not parse, nothing is written, so the old file is kept.
			if (recentClientInfoList == null) {
                return null;
            }
            // Any entry equal to the target by PeopleInfo.equals is removed first, so the card
            // appears once at most.
            if (recentClientInfoList.contains(target)) {
                recentClientInfoList.remove(target);
            }
            if (addToList) {
                recentClientInfoList.add(target);
            }
            Collections.sort(recentClientInfoList, new UploadTimeComparator());
            FileUtil.saveFile(CCEUtils.getRecentContactsString(recentClientInfoList), recentListPath, false);

            return null;
        }

        public RecentListSaveTask(boolean addToList) {
            this.addToList = addToList;
        }
    }

    /**
     * Checks on the server whether the card still exists, showing a blocking dialog unless silent.
     * The result codes decide between reloading, cleanup with a dialog, or a network message.
     */
    private class CardSyncTask extends AsyncTask<String, Void, Integer> {
        private boolean silent;
        private ProgressDialogCompat loadingDialog = null;

        @Override
        protected void onPreExecute() {
            if (!this.silent) {
                loadingDialog = new ProgressDialogCompat(getActivity());
                loadingDialog.setMessage(getString(R.string.loading));
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(String... vcfId) {
            ArrayList<NodeInputStream.Node> queryResult = null;
            try {
                // Returned cards are queried through their own endpoint; other cards through
                // loadPeople.
                String[] Ids = new String[]{peopleInfo.file_name};
                if (fromGiveBackCard) { // 从归还名片Tab打开
                    queryResult = ccsApi.loadGiveBackCardDetail(Ids, "clientvcf");
                } else { // 从名片夹/其他操作
                    queryResult = ccsApi.loadPeople(Ids, "clientvcf");
                }
                if (queryResult != null) {
                    for (NodeInputStream.Node node : queryResult) {
                        if (TextUtils.equals(node.name, peopleInfo.file_name)) {
                            if (node.isExist()) {
                                return 0;
                            }
                            break;
                        }
                    }
                }

                // 304 also covers a reply that has no node for this file or a node that does not
                // exist.
                return 304;
            } catch (BaseException e) {
                e.printStackTrace();
                return e.code;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared first, so later syncs can start even when the activity is already gone.
            isSyncing = false;

            if (loadingDialog != null) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (getActivity() == null) {
                return;
            }

            // Reloads the file, then regenerates or loads the photo with sync set to true.
            if (result == 0) {
                loadCardFromFile(this.silent);

                loadCardPhoto(true);
            } else if (result == 304) {
                saveRecentList(false);
                File targetFile = new File(Const.DIR_VCF + peopleInfo.file_name);
                if (targetFile.exists()) {
                    targetFile.delete();
                }

                showCardNotExistDialog();
            } else if (result == 109) {
                saveRecentList(false);
                File targetFile = new File(Const.DIR_VCF + peopleInfo.file_name);
                if (targetFile.exists()) {
                    targetFile.delete();
                }

                showNoPermissionDialog();
            } else if (!CardUtils.isConnectOk(getActivity())) {
                if (!this.silent) {
                    showFinishDialog(R.string.dlg_title, R.string.c_global_toast_network_error);
                } else {
                    Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }

        public CardSyncTask(boolean silent) {
            this.silent = silent;
        }
    }

    /**
     * Fetches creator, permission, contribution and cloud info for the card, and applies and
     * persists them.
     */
    private class QueryCardInfoTask extends AsyncTask<String, Void, Integer> {
        private String queryKey;
        private boolean byVcfId;
        private boolean withContribution;
        private boolean withCreator;
        private boolean withPermission;
        private boolean withCloudInfo;

        /**
         * With byVcfId the key is sent as the first query argument and the creator and permission
         * flags are not sent; otherwise the key is the second argument.
         */
        public QueryCardInfoTask(boolean byVcfId, String key, boolean needCreator, boolean needPermission, boolean needContribution, boolean needCloud) {
            this.byVcfId = byVcfId;
            this.queryKey = key;
            this.withContribution = needContribution;
            this.withCreator = needCreator;
            this.withPermission = needPermission;
            this.withCloudInfo = needCloud;
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                if (byVcfId) {
                    cardInfo = ccsApi.queryCardInfo(queryKey, null, false, withContribution, false, withCloudInfo, CardUtils.getLang());
                } else {
                    cardInfo = ccsApi.queryCardInfo(null, queryKey, withCreator, withContribution, withPermission, withCloudInfo, CardUtils.getLang());
                }
            } catch (BaseException e) {
                e.printStackTrace();
                return e.code;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Wrapped because cardInfo may be null or fail to serialize after an error.
            try {
                CardUtils.debug("ClientInfoFragment", "QueryCardInfo ----> result " + result +
                        " Content" + cardInfo.toJSONObject().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Checked after the log because everything below uses views and resources.
            if (getActivity() == null || !isAdded()) {
                return;
            }

            if (byVcfId) {
                if (result == 0 && cardInfo != null) {
                    if (this.withContribution) {
                        contributionInfo = cardInfo.getContributionRelationInfo();
                    }

                    // An empty contribution file name leaves the share view enabled.
                    if (TextUtils.isEmpty(contributionInfo.file_name)) {
                        shareToCompanyView.setEnabled(true);
                        shareToCompanyView.setText(R.string.s_client_info_share_to_company);
                        canShareToCompany = false;
                    } else {
                        cardOtherInfo.from = contributionInfo.file_name;
                        shareToCompanyView.setEnabled(false);
                        shareToCompanyView.setText(R.string.s_client_info_already_share_to_company);
                        canShareToCompany = true;
                    }
                    cardOtherInfo.iscloudvip = isCloudVip = cardInfo.isCloudVIP();
                    cardOtherInfo.remaintime = remainTime = cardInfo.getRemainTime();
                    cardOtherInfo.copywriting = copywriting = cardInfo.getCopyWrite();
                    //更新AI识别引导显示
                    updateAiTipVisibility();
                }
            } else {
                if (result == 0 && cardInfo != null) {
                    if (withPermission) {
                        cardPermission = cardInfo.getPermission();
                    }

                    File targetFile = new File(Const.DIR_VCF + peopleInfo.file_name);
                    // When the server upload time is newer than the local modify time and the file
                    // exists, the card syncs silently with the server time.
                    if (isCardModifiedAfter(cardInfo.upload_time) && targetFile.exists()) {
                        peopleInfo.upload_time = cardInfo.upload_time;
                        startSync(true);
                    } else if (!fromGiveBackCard && cardPermission != null
                            && !isSyncing && !cardPermission.getCardPermission("view_contact")) {
                        saveRecentList(false);
                        targetFile.delete();
                        showNoPermissionDialog();
                    }

                    cardOtherInfo.iscloudvip = isCloudVip = cardInfo.isCloudVIP();
                    cardOtherInfo.remaintime = remainTime = cardInfo.getRemainTime();
                    cardOtherInfo.copywriting = copywriting = cardInfo.getCopyWrite();
                    //更新AI识别引导显示
                    updateAiTipVisibility();

                    if (withContribution) {
                        contributionInfo = cardInfo.getContributionRelationInfo();
                        if (!TextUtils.isEmpty(contributionInfo.contribute_from)) {
                            CCEUtils.getVcfId(contributionInfo.contribute_from);
                        }
                    }

                    // The creator becomes part of the creation text and the extra file.
                    if (withCreator) {
                        cardOtherInfo.creator = creatorName = cardInfo.getCreatorName();
                        String creatorString = getString(R.string.c_card_create_info_company, createTime, creatorName);
                        setCreateInfo(creatorString);
                    }

                    // A null permission disables both tagging and sharing.
                    if (cardPermission == null) {
                        canAddTag = false;
                        canShare = false;
                    } else {
                        canAddTag = cardPermission.getCardPermission("add_tag");
                        canShare = cardPermission.getCardPermission("share_contact");
                    }

                    if (canAddTag) {
                        tagDetailView.setHint(R.string.s_client_info_tag_hint);
                    } else {
                        tagDetailView.setHint(R.string.s_client_info_tag_hint_nopermission);
                    }
                }
				// Runs even after a failed query, using the current cardState, cloudState and
				// permission.
				updateRegisterButtons(cardState, cloudState);
            }
            // The extra file is rewritten after every query, successful or not.
            new SaveCardOtherInfoTask(peopleInfo.file_name).execute(cardOtherInfo);
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * For server cards, re-register shows for states 2000 to 3999 with edit permission, for
     * example 2003 / 1000 = 2; state 4 gives 0 and hides it.
     */
    private void updateRegisterButtons(int cardState,int cloudState) {
        if (loadType == VALUE_LOAD_SERVER) {
            switch (cardState / 1000) {
                case 2:
                case 3:
                    if (cardPermission != null && cardPermission.getCardPermission("edit_contact")) {
                        reRegisterView.setVisibility(View.VISIBLE);
                    } else {
                        reRegisterView.setVisibility(View.GONE);
                    }

                    break;

                default:
                    reRegisterView.setVisibility(View.GONE);
                    break;
            }
        } else {
            reRegisterView.setVisibility(View.GONE);
        }

        updateMendRegisterVisibility(cloudState);
    }

    /**
     * Mend shows only for non-template server cards with cloud state 0 or 204 and edit permission.
     */
    private void updateMendRegisterVisibility(int cloudState) {
        if (loadType == VALUE_LOAD_SERVER) {
            if (!peopleInfo.isTemplate() && (cloudState == 204 || cloudState == 0)
                    && cardPermission != null && cardPermission.getCardPermission("edit_contact")) {
                mendRegisterView.setVisibility(View.VISIBLE);
            } else {
                mendRegisterView.setVisibility(View.GONE);
            }
        } else {
            mendRegisterView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the bitmap as the header background; null is ignored.
     */
    private void setCardImage(Bitmap bitmap, int blurScale) {
        if (bitmap == null) {
            return;
        }
        blurredImage.setImageBitmap(bitmap);
    }

    /**
     * Sizes the header, the blurred image, the card image, the card view and the info container to
     * the same height, so the header exactly covers one scroll range.
     */
    private void initCardLayout(View view) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For example, a 1080 px wide screen gives 600.
        scrollThreshold = dm.widthPixels * 5 / 9;

        // header
        View headerView = view.findViewById(R.id.view_black);
        RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
        headerParams.height = scrollThreshold;
        headerView.setLayoutParams(headerParams);

        blurredImage = (ImageView) view.findViewById(R.id.img_blurred);
        RelativeLayout.LayoutParams blurLayoutParams = (RelativeLayout.LayoutParams) blurredImage.getLayoutParams();
        blurLayoutParams.height = scrollThreshold;
        blurredImage.setLayoutParams(blurLayoutParams);

        cardImage = (ImageView) view.findViewById(R.id.img_client_info_card);
        RelativeLayout.LayoutParams cardImageParams = (RelativeLayout.LayoutParams) cardImage.getLayoutParams();
        cardImageParams.height = scrollThreshold;
        cardImage.setLayoutParams(cardImageParams);
        
        // scroll view
        scrollView = (BlockableScrollView) view.findViewById(R.id.scrollview_container);
        View cardView = view.findViewById(R.id.view_cardview);
        LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) cardView.getLayoutParams();
        cardParams.height = scrollThreshold;
        cardView.setLayoutParams(cardParams);

        View cardInfoView = view.findViewById(R.id.container_card_info);
        LinearLayout.LayoutParams cardInfoParams = (LinearLayout.LayoutParams) cardInfoView.getLayoutParams();
        cardInfoParams.height = scrollThreshold;
        cardInfoView.setLayoutParams(cardInfoParams);
        
        // The own card hides the card view and registers no scroll listener, so onScrollChanged
        // never runs without the gradient drawable.
        if (addMyCard) {
            cardView.setVisibility(View.GONE);
            // change color
            headerView.setBackgroundColor(getResources().getColor(R.color.color_light_ccs));
        } else {
            // The minimum height is the screen minus the status bar and action bar, so even short
            // content can scroll far enough to collapse the header.
            view.findViewById(R.id.container_data).setMinimumHeight(dm.heightPixels - EdgeToEdgeManager.getStatusBarHeight(getActivity().getWindow()) - CCEUtils.getActionBarHeight(getActivity()));
            // Presumably the scroll view's starting offset; it is set to the same header height.
            scrollView.setDefaultY(scrollThreshold);
            scrollView.setOnScrollChangeListener(this);
            cardView.setOnClickListener(this);
        }
        
        scrollState = SCROLL_STATE_IDLE;
    }

    /**
     * SubmitProofreadTask sends ACTION_RESUBMIT as 1 and ACTION_MEND as 0.
     */
    public static enum SUBMIT_ACTION {
        ACTION_MEND, ACTION_RESUBMIT
    }

    /**
     * Only resubmission asks for confirmation; mend starts right away from onClick.
     */
    private void showResubmitDialog() {
        new DialogHelper.AlertDialogBuilder(getActivity())
                .setTitle(R.string.ccb1_6_37)
                .setMessage(R.string.ccb1_6_45)
                .setPositiveButton(R.string.ok_button,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new SubmitProofreadTask(SUBMIT_ACTION.ACTION_RESUBMIT).execute();
                            }
                        }).setNegativeButton(R.string.cancle_button, null).create().show();
    }

    /**
     * Sends a proofreading request and maps the result to toasts or dialogs; success triggers a
     * silent sync and a cloud-info refresh.
     */
    private class SubmitProofreadTask extends AsyncTask<Integer, Integer, Integer> {

        private ProgressDialogCompat progressDialog = null;
        private SUBMIT_ACTION action;

        public SubmitProofreadTask(SUBMIT_ACTION action) {
            this.action = action;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // The local code 1 means offline and is mapped to the network toast.
            if (!CardUtils.isConnectOk(getActivity())) {
                return 1; // networkerror
            }

            int actionFlag = action == SUBMIT_ACTION.ACTION_RESUBMIT ? 1 : 0;
            try {
                ccsApi.resubmit_accurate_identify(actionFlag, peopleInfo.file_name);
            } catch (BaseException e) {
                e.printStackTrace();
                return e.code;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (result == 0) {
                if (action == SUBMIT_ACTION.ACTION_MEND) {
                    Toast.makeText(getActivity(), R.string.ccb1_8_22_proofreading_enabled, Toast.LENGTH_SHORT).show();
                }

                // Refreshes the card and only its cloud info, so the status tips update.
                startSync(true);
                new QueryCardInfoTask(false, peopleInfo.file_name, false, false, false, true)
                        .execute();
            } else if (result == 109) {
                showNoPermissionDialog();
            } else if (result == 304) {
                showCardNotExistDialog();
            } else if (result == 513) {
                showNoProofreadDialog();
                // Running out of proofreading also flags the main screen to query purchases again.
                MainFrameActivity.isNeedQueryPurchaseProduct = true;
            } else if (result == 272) {
                Toast.makeText(getActivity(), R.string.c_fast_reg_title, Toast.LENGTH_SHORT).show();
            } else if (result == 1) {
                Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialogCompat(getActivity());
            progressDialog.show();
        }

        /**
         * Picks the admin or user wording in the dialog below.
         */
        private boolean hasPayBillPermission() {
            Permission permission = ((MainApplication) getActivity().getApplicationContext()).getBasePermission();
            if (permission == null) return false;
            return permission.getPermission("pay_bill");
        }

        private void showNoProofreadDialog() {
            DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(getActivity());
            builder
                    .setTitle(R.string.ccb1_8_23_no_proofread)
                    .setMessage(
                            hasPayBillPermission() ? R.string.ccb1_8_25_get_more_proofread_admin
                                    : R.string.ccb1_8_24_get_more_proofread_user)
                    .setPositiveButton(R.string.capture_dialog_not_support_5d_cancel, null).create().show();
        }
    }

    /**
     * Confirms first; the contribution only starts when online.
     */
    private void showContributeDialog() {
        new DialogHelper.AlertDialogBuilder(getActivity())
                .setTitle(R.string.s_client_contact_info_contribute_title)
                .setMessage(R.string.s_client_contact_info_contribute_detail)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (CardUtils.isConnectOk(getActivity())) {
                                    new ContributeTask().execute(peopleInfo.file_name);
                                } else {
                                    Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton(R.string.button_cancel, null).create().show();
    }

    /**
     * Contributes the card to the company, then appends the relation between the new company file
     * and this card to the local relation file.
     */
    private class ContributeTask extends AsyncTask<String, Void, Integer> {

        private ProgressDialogCompat progressDialog = null;

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result == 0) {
                EventLogger.print(100056);
                canShareToCompany = true;
                shareToCompanyView.setEnabled(false);
                shareToCompanyView.setText(R.string.s_client_info_already_share_to_company);
                handler.sendEmptyMessage(1);
                Toast.makeText(getActivity(), R.string.s_contribute_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.s_contribute_failed, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            int result = 0;

            try {
                // The first element of the reply is used as the new company-side file name.
                String[] companyInfo = ccsApi.contributeClientToCorp(params);

                String path = Const.DIR_LIST + "contributionrelation.dat";
                ContributionRelationInfo relationInfo = new ContributionRelationInfo(companyInfo[0], params[0]);
                CardUtils.debug("ClientInfoFragment", "contributeClientToCorp : " + relationInfo.file_name + "," + relationInfo.contribute_from);
                ArrayList<ContributionRelationInfo> contributionInfoArray = ContributionRelationInfo.parse(FileUtil.readFileString(path));
                // A missing or unparsable relation file starts a new list.
                if (contributionInfoArray == null) {
                    contributionInfoArray = new ArrayList<ContributionRelationInfo>();
                }
                contributionInfoArray.add(relationInfo);

                JSONArray contributionInfos = new JSONArray();
                for (BaseJsonObj baseJsonObj : contributionInfoArray) {
                    try {
                        JSONObject obj = baseJsonObj.toJSONObject();
                        contributionInfos.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The whole array is written back, replacing the file; entries that fail to
                // serialize are skipped.
                FileUtil.saveFile(contributionInfos.toString(), path, false);
            } catch (BaseException e) {
                result = e.code;
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            // Only creates the dialog once; it cannot be cancelled while the request runs.
            if (progressDialog == null) {
                progressDialog = new ProgressDialogCompat(getActivity());
            }
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Writes cardOtherInfo as JSON to the extra file for one VCF id.
     */
    private class SaveCardOtherInfoTask extends AsyncTask<CardOtherInfo, Void, Integer> {
        private String vcfId;

        private SaveCardOtherInfoTask(String vcfId) {
            this.vcfId = vcfId;
        }

        @Override
        protected Integer doInBackground(CardOtherInfo... params) {
            CardOtherInfo otherInfo = params[0];
            // Attaches the current permission, so the next loadCardInfo can restore it without a
            // query.
            otherInfo.cardPermission = cardPermission;
            String outFilePath = Const.DIR_VCF_EXTRA + vcfId;
            try {
                String jsonString = otherInfo.toJSONObject().toString();
                CardUtils.debug("ClientInfoFragment", "CardOtherInfo data-->" + jsonString);
                FileUtil.saveFile(jsonString, outFilePath, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The own card hides the section. With the reminder permission, the cached list is rendered
     * once and a server refresh follows unless one is running. Without it, the empty view shows a
     * notice and stays tappable.
     */
    private void loadPersonalChanges() {
        if (addMyCard) {
            personalChangeFooter.setVisibility(View.GONE);
            return;
        } else {
            personalChangeFooter.setVisibility(View.VISIBLE);
        }

        if (hasPersonnelRemindPermission()) {
            if (!isPersonalChangeLoaded) {
                String changeListFile = Const.DIR_LIST
                        + CCEUtils.getVcfId(peopleInfo.file_name) + "_personal_change.dat";
                personalChangeJson = FileUtil.readFileString(changeListFile);
                CardUtils.debug("ClientInfoFragment", "personal_change_data-->" + personalChangeJson);
                showPersonalChanges(PersonalChangeInfo.parse(personalChangeJson));
                isPersonalChangeLoaded = true;
            }
            if (personalChangeLoadTask != null && personalChangeLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }
            this.personalChangeLoadTask = new PersonalChangeLoadTask();
            this.personalChangeLoadTask.execute();
        } else {
            personalChangeContainer.setVisibility(View.GONE);
            personalChangeToggle.setVisibility(View.GONE);
            personalChangeEmptyView.setText(R.string.ccb1_10_personal_change_notification_not_open);
            personalChangeEmptyView.setVisibility(View.VISIBLE);
            personalChangeEmptyView.setEnabled(true);
        }
    }

    private class PersonalChangeLoadTask extends AsyncTask<Void, Void, Integer> {
        private boolean hasChanged;
        private ArrayList<PersonalChangeInfo> changeList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                CCSAPI ccsApi = MainApplication.getCCSApi();
                changeList = ccsApi.getPersonalChangeInfoHistory(peopleInfo.file_name);
                if (changeList != null) {
                    String filePath = Const.DIR_LIST + CCEUtils.getVcfId(peopleInfo.file_name)
                            + "_personal_change.dat";
                    JSONArray jsonArray = new JSONArray();
                    for (BaseJsonObj change : changeList) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = change.toJSONObject();
                            jsonArray.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    String textData = jsonArray.toString();
                    FileUtil.saveFile(textData, filePath, false);
                    // Compares the new JSON with the cached text, so an unchanged history is not
                    // rendered again.
                    hasChanged = !TextUtils.equals(textData, personalChangeJson);
                    personalChangeJson = textData;
                }
            } catch (BaseException e) {
                e.printStackTrace();
                return e.code;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Renders only when attached, successful and changed.
            if (getActivity() != null && isAdded() && result == 0
                    && hasChanged) {
                showPersonalChanges(changeList);
            }
        }
    };

    /**
     * @param changeLastId 最新变更id,用来判断新变更
     * @param isLastItem   是否为最新一条变更
     */
    private void addPersonalChangeItem(PersonalChangeInfo change, String changeLastId, boolean isLastItem,
                                       int lastChangeYear, boolean isLastChange) {
        // Adds one timeline row: isLastItem marks the newest change (index 0) and isLastChange the
        // oldest. The inflater is created here if onCreateView has not stored one.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(getActivity());
        }
        View rootView = layoutInflater.inflate(R.layout.item_card_view_history_change, null);

        View content = rootView.findViewById(R.id.rl_container);
        View topDivider = rootView.findViewById(R.id.divider_top_year);
        View yearDot = rootView.findViewById(R.id.spot_year);
        View midDivider = rootView.findViewById(R.id.divider_between_year_and_month_and_day);
        rootView.findViewById(R.id.spot_month_and_day);
        TextView changeTV = (TextView) rootView.findViewById(R.id.tv_change_content);
        TextView dateTV = (TextView) rootView.findViewById(R.id.tv_month_and_day);
        TextView yearTV = (TextView) rootView.findViewById(R.id.tv_year);
        View bottomDevider = rootView.findViewById(R.id.divider_below_month_and_day);
        String changeContent = change.newposition;

        boolean isUpdated = change.isUpdated();

        long effectTime = change.effect_time;

        // The newest row is black and, while not yet marked as updated, ends with a NEW badge;
        // older rows are grey.
        if (isLastItem) {
            if (!isUpdated) {
                String tempText = CCEUtils.getCorrectPosition(changeContent) + " ";
                StringBuilder ssb = new StringBuilder(tempText);
                ssb.append("[new_image]");
                SpannableString ss = new SpannableString(ssb.toString());
                Drawable dwdNewTag = getResources().getDrawable(R.drawable.mark_new);
                dwdNewTag.setBounds(0, 0, dwdNewTag.getIntrinsicWidth(), dwdNewTag.getIntrinsicHeight());
                DrawableSpan span = new DrawableSpan(dwdNewTag);
                // The badge replaces the placeholder text: for text of length n, the span covers n
                // to n + 11, the placeholder's length.
                ss.setSpan(span, tempText.length(), tempText.length() + "[new_image]".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                changeTV.setText(ss);

            } else {
                changeTV.setText(CCEUtils.getCorrectPosition(changeContent));
            }
            changeTV.setTextColor(getActivity().getResources().getColor(
                    R.color.color_font_black));
        } else {
            changeTV.setText(CCEUtils.getCorrectPosition(changeContent));
            changeTV.setTextColor(getActivity().getResources().getColor(
                    R.color.color_70_70_70));
        }

        dateTV.setText(formatDateSpan(getActivity(),effectTime));

        int changeYear = getYearOf(effectTime);

        // The newest row shows its year only when it is not the current year; older rows show the
        // year when it differs from the previous row's year.
        if (isLastItem) {
            // 如果最新一条变动不是同年
            if (changeYear != getCurrentYear ()) {
                yearTV.setText("" + changeYear);
                topDivider.setVisibility(View.INVISIBLE);
            } else {
                yearTV.setVisibility(View.GONE);
                yearDot.setVisibility(View.GONE);
                topDivider.setVisibility(View.GONE);
                midDivider.setVisibility(View.INVISIBLE);
            }
        } else if (changeYear != lastChangeYear) {
            yearTV.setText("" + changeYear);
        } else {
            yearTV.setVisibility(View.GONE);
            yearDot.setVisibility(View.GONE);
            topDivider.setVisibility(View.GONE);
        }
        // Captured for the click listener, which logs an extra event for the newest row.
        final boolean isFirst = isLastItem;
        content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventLogger.print(100084);
                if (isFirst) {
                    EventLogger.print(100086);
                }
                Intent intent = new Intent(getActivity(), PersonalChangeDetailActivity.class);
                intent.putExtra("EXTRA_CHANGE_ID", change.change_id);
                intent.putExtra("vcf_file_name", peopleInfo.file_name);
                intent.putExtra("EXTRA_LATEST_CHANGE_ID",
                        changeLastId);
                intent.putExtra("EXTRA_IS_FROM_CARD_VIEW", true);
                startActivity(intent);
            }
        });
        personalChangeContainer.addView(rootView);
        // The oldest row is followed by an extra row for the old position, or ends its line when
        // there is none.
        if (isLastChange) {
            String oldposition = change.oldposition;
            if (!TextUtils.isEmpty(oldposition)) {
                addPersonalChangeOldPosition(oldposition);
            } else {
                bottomDevider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A disabled row that shows only the old position, with no date, year or dividers.
     */
    private void addPersonalChangeOldPosition(String oldPosition) {
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(getActivity());
        }
        View rootView = layoutInflater.inflate(R.layout.item_card_view_history_change, null);

        View content = rootView.findViewById(R.id.rl_container);
        View topDivider = rootView.findViewById(R.id.divider_top_year);
        View yearDot = rootView.findViewById(R.id.spot_year);
        rootView.findViewById(R.id.divider_between_year_and_month_and_day);
        rootView.findViewById(R.id.spot_month_and_day);
        TextView changeTV = (TextView) rootView.findViewById(R.id.tv_change_content);
        View dateTV = rootView.findViewById(R.id.tv_month_and_day);
        View yearTV = rootView.findViewById(R.id.tv_year);
        View bottomDevider = rootView.findViewById(R.id.divider_below_month_and_day);

        content.setEnabled(false);

        changeTV.setText(CCEUtils.getCorrectPosition(oldPosition));
        changeTV.setTextColor(getActivity().getResources().getColor(R.color.color_70_70_70));
        dateTV.setVisibility(View.GONE);
        yearTV.setVisibility(View.GONE);
        yearDot.setVisibility(View.GONE);
        topDivider.setVisibility(View.GONE);
        bottomDevider.setVisibility(View.GONE);
        personalChangeContainer.addView(rootView);
    }

    /**
     * One Calendar is shared by the date helpers, and each call sets its time first, so they must
     * stay on a single thread.
     */
    private Calendar getCalendar() {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        return calendar;
    }

    /**
     * Builds a two-line label, month over day. An English locale on March 5 gives "Mar\n05". A
     * month text ending in 月, such as "3月", gives "3月\n5日". In each line the trailing suffix
     * character is left out of the bold span.
     */
    private CharSequence formatDateSpan(Context context,long effectTime) {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(effectTime);
        int nDay = calendar.get(Calendar.DATE);
        String sMonth = String.format("%tb",calendar.getTime());
        String sDate = null;
        int nLastCharNum = 0;
        // Month names ending in these characters get the matching day suffix, and nLastCharNum
        // keeps that suffix out of the spans.
        if (sMonth.endsWith("月")) {
            sDate = nDay + "日";
            nLastCharNum = 1;
        } else if (sMonth.endsWith("월")) {
            sDate = nDay + "일";
            nLastCharNum = 1;
        } else {
            sDate = String.format("%02d",nDay);
            nLastCharNum = 0;
        }
        CardUtils.debug("ClientInfoFragment", "month=" + sMonth + " day=" + sDate);
        StringBuilder sb = new StringBuilder(sMonth);
        sb.append("\n");
        sb.append(sDate);
        String str = sb.toString();
        float oriValue = context.getResources().getDimensionPixelOffset(R.dimen.default_text_size);
        float smallValue = context.getResources().getDimensionPixelOffset(R.dimen.default_small_text_size);
        AbsoluteSizeSpan spanSizeSmall = new AbsoluteSizeSpan((int)smallValue);
        SpannableString spanSizeSpan = new SpannableString(str);
        // For "3月\n5日" the month is small over 0 to 2 and bold over 0 to 1, and the day is full
        // size and bold over 3 to 4.
        spanSizeSpan.setSpan(spanSizeSmall, 0, sMonth.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanSizeSpan.setSpan(new StyleSpan(Typeface.BOLD),0,sMonth.length() - nLastCharNum,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanSizeSpan.setSpan(new AbsoluteSizeSpan((int)oriValue), sMonth.length()+1, str.length() - nLastCharNum, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanSizeSpan.setSpan(new StyleSpan(Typeface.BOLD), sMonth.length()+1, str.length()  - nLastCharNum, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanSizeSpan;
    }

    private int getYearOf(long effectTime) {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(effectTime);
        return calendar.get(Calendar.YEAR);
    }

    private int getCurrentYear() {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Collapsed, only the first row is visible and its bottom divider is hidden; expanded, every
     * row and that divider are shown. The container needs at least one child.
     */
    private void updatePersonalChangeDividers() {
        int count = personalChangeContainer.getChildCount();
        if (isPersonalChangeCollapsed) {
            for (int i = 1; i < count; i++) {
                View child = personalChangeContainer.getChildAt(i);
                child.setVisibility(View.GONE);
            }
            View topRootView = personalChangeContainer.getChildAt(0);
            topRootView.findViewById(R.id.divider_below_month_and_day).setVisibility(
                    View.GONE);
        } else {
            for (int i = 1; i < count; i++) {
                View child = personalChangeContainer.getChildAt(i);
                child.setVisibility(View.VISIBLE);
            }
            View topRootView = personalChangeContainer.getChildAt(0);
            topRootView.findViewById(R.id.divider_below_month_and_day).setVisibility(
                    View.VISIBLE);
        }

    }

    /**
     * Renders the newest change, or all changes when expanded, and decides whether the toggle
     * appears; an empty or null list shows the no-history text with the empty view disabled.
     */
    private void showPersonalChanges(ArrayList<PersonalChangeInfo> changeList) {
        this.personalChanges = changeList;
        if (changeList != null && changeList.size() > 0) {
            if (isFirstPersonalChangeLoad) {
                EventLogger.print(100083);
                if (changeList.size() > 0) {
                    if (!changeList.get(0).isUpdated()) {
                        EventLogger.print(100085);
                    }
                }
                isFirstPersonalChangeLoad = false;
            }
            String changeLastId = changeList.get(0).change_id;
            personalChangeEmptyView.setVisibility(View.GONE);
            personalChangeContainer.removeAllViews();
            int count = changeList.size();
            int lastChangeYear = 0;
            for (int i = 0; i < count; i++) {
                PersonalChangeInfo personalChangeInfo = changeList.get(i);
                if (i > 0) {
                    // Collapsed rendering stops after the first row.
                    if (isPersonalChangeCollapsed) {
                        break;
                    }
                    PersonalChangeInfo lastPersonalChangeInfo = changeList
                            .get(i - 1);
                    // The year of the previous, newer change decides whether this row shows a
                    // year.
                    lastChangeYear = getYearOf(lastPersonalChangeInfo.effect_time);
                }
                boolean isLastItem = i == 0;//是否为第一条/最新变更
                boolean isLastChange = i == count - 1;//是否为最后一条/最久变更
                addPersonalChangeItem(personalChangeInfo, changeLastId, isLastItem,
                        lastChangeYear, isLastChange);
            }
            updatePersonalChangeDividers();
            personalChangeContainer.setVisibility(View.VISIBLE);
            // With one change, the toggle appears only if there is an old position to expand; more
            // changes always show it.
            if (count == 1) {
                String originalValue = changeList.get(0).oldposition;
                if (!TextUtils.isEmpty(originalValue)) {
                    personalChangeToggle
                            .setImageResource(isPersonalChangeCollapsed ? R.drawable.arrow_down
                                    : R.drawable.arrow_up);
                    personalChangeToggle.setVisibility(View.VISIBLE);
                } else {
                    personalChangeToggle.setVisibility(View.GONE);
                }
            } else {
                personalChangeToggle.setImageResource(isPersonalChangeCollapsed ? R.drawable.arrow_down
                        : R.drawable.arrow_up);
                personalChangeToggle.setVisibility(View.VISIBLE);
            }
        } else {
            personalChangeContainer.setVisibility(View.GONE);
            personalChangeToggle.setVisibility(View.GONE);
            personalChangeEmptyView.setText(R.string.ccb1_10_no_personal_change_history);
            personalChangeEmptyView.setVisibility(View.VISIBLE);
            personalChangeEmptyView.setEnabled(false);
        }
    }

    /**
     * Uses the contact phone from the cached purchase file, or the default resource when it is
     * missing or empty.
     */
    private String getContactPhone() {
        String phone = "";
        PurchaseInfo purchaseInfo = PurchaseInfo.parse(FileUtil.readFileString(Const.DIR_PRIVATE
                + "purchase.dat"));
        if (purchaseInfo != null) {
            phone = purchaseInfo.contact_mobile;
        }
        if (!TextUtils.isEmpty(phone)) {
            return phone;
        } else {
            return getString(R.string.ccb1_10_open_personal_change_contact_phone);
        }
    }

    /**
     * Like getContactPhone, but for the contact email.
     */
    private String getContactEmail() {
        String email = "";
        PurchaseInfo purchaseInfo = PurchaseInfo.parse(FileUtil.readFileString(Const.DIR_PRIVATE
                + "purchase.dat"));
        if (purchaseInfo != null) {
            email = purchaseInfo.contact_email;
        }
        if (!TextUtils.isEmpty(email)) {
            return email;
        } else {
            return getString(R.string.ccb1_10_open_personal_change_contact_email);
        }
    }

    private View giveBackOperationView;
    private View rejectCardButton;
    private View acceptCardButton;

    /**
     * Moves to the UI thread and schedules message 2 after 500 ms, which runs onSyncFinished.
     */
    @Override
    public void onSyncCompleted() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                handler.sendEmptyMessageDelayed(2, 500);
            }
        });
    }

    /**
     * Only server cards change the task entry's visibility; it shows when the tasks permission is
     * granted.
     */
    private void updateTaskVisibility(View view) {
        if (loadType == VALUE_LOAD_SERVER) {
            if (hasTaskPermission()) {
                taskView.setVisibility(View.VISIBLE);
            } else {
                taskView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Posted to the toolbar so its layout params exist. For example, with 48 dp being 144 px and a
     * 72 px status bar, the height becomes 216 with 72 px of top padding. Any exception is
     * swallowed.
     */
    private void updateToolbarHeight() {
        try {
            if (getActivity() == null) {
                return;
            }

            Toolbar toolbar = ((ActionBarActivity) getActivity()).getToolbar();
            if (toolbar == null) {
                return;
            }

            toolbar.post(() -> {
                if (getActivity() == null || !isAdded()) {
                    return;
                }

                android.app.Activity activity = getActivity();
                if (activity == null || activity.getWindow() == null) {
                    return;
                }

                int statusBarHeight = EdgeToEdgeManager.getStatusBarHeight(activity.getWindow());
                LinearLayout.LayoutParams toolbarParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();

                if (toolbarParams != null) {
                    // 获取Application实例而不是使用getContext()
                    Application application = BcrApplication.getApplication();
                    if (application != null) {
                        int actionBarHeight = DisplayUtils.dip2px(application, 48.0F);
                        int newHeight = actionBarHeight + statusBarHeight;

                        toolbarParams.height = newHeight;
                        toolbar.setLayoutParams(toolbarParams);
                        toolbar.setPadding(0, statusBarHeight, 0, 0);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示AI识别补充引导
     */
    private void showAiCompletionTip(int fieldsNum) {
        // Needs a view and a positive field count; each call creates and shows a new snackbar and
        // logs the count.
        if (getView() != null&& fieldsNum > 0) {
            aiCompletionTip = new AiFieldSnackBar();
            aiCompletionTip.show(getView(), fieldsNum);

            // 记录埋点
            LogAgent.trace("CCB_ViewCardDetail",
                    "prompt_ecard_ai_recognize_completion",
                    LogAgent.json()
                            .add("fields_num", fieldsNum)
                            .get());
        }
    }

}
