/*
 * Shows the business cards captured in one multi-card session as a list, lets the user drop
 * entries, and saves the rest as contacts. For the one-shot multi-capture source, onCreate decodes
 * the cards from JSON intent extras and hands them to DatabasePresenter.handleBcr.
 * ScanStatusChange callbacks and EventBus update events then refresh the count label and the list
 * on the main thread. On save, each card's recognition result goes through
 * loadDataFromContactItemNoneView and the address helpers into the shared mContactDataNoneView
 * list, which save() turns into vCard text for ContactSaver. Finally the sync service starts and
 * MainFrameActivity is brought back. onDestroy releases scanner memory and deletes the recorded
 * images that were not moved on save.
 */
package com.pelrofen.camera.multicard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.DisplayUtils;
import com.pelrofen.camcard.ServiceStarter;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.sales.api.PurchaseInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camera.multi.IContactCursorView;
import com.pelrofen.camera.multi.IconButton;
import com.pelrofen.camera.multi.MultiCardUpdateEvent;
import com.pelrofen.camera.multi.SafeToast;
import com.pelrofen.camera.multi.ScanCard;
import com.pelrofen.camera.multi.ScanStatusChange;
import com.pelrofen.camera.multi.ThreadPoolSingleton;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.scanner.ScannerEngine;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.vcard.Contacts;
import com.pelrofen.vcard.VCardBuilder;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.address.AddressEntry;
import app.address.ContactEntry;
import app.address.DateEntry;
import app.address.NameEntry;
import app.address.OrgEntry;
import app.net.ShortUuid;
import app.res.DialogHelper;
import app.sync.ContactSaver;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.CardEntryLoader;
import executor.AppExecutors;
import json.JsonConverter;

public class MultiCardRecognizeListActivity extends ActionBarActivity implements IContactCursorView {
    /**
     * initDataFromIntent reads this extra with a default of 0. Of the MULTI_CARD_FROM_* codes,
     * only MULTI_CARD_FROM_ONCE_MULTI changes behaviour in this class: cards come from JSON extras
     * and recognition starts in onCreate.
     */
    public static final String EXTRA_MULTI_CARD_FROM = "EXTRA_MULTI_CARD_FROM";//MultiCardRecognizeListActivity 的 from 分开,从不同入口到达
    /**
     * Long array read only for sources other than MULTI_CARD_FROM_ONCE_MULTI; ids that are zero or
     * negative are dropped while copying into multiCardIdArr.
     */
    public static final String EXTRA_MULTI_CARD_ID_ARR = "EXTRA_MULTI_CARD_IDS";
    /**
     * String list in which each element is the JSON form of one ScanCard, decoded with
     * JsonConverter in initDataFromIntent.
     */
    public static final String EXTRA_MULTI_CARD_SCAN_CARD = "EXTRA_MULTI_CARD_SCAN_CARD";
    public static final int MULTI_CARD_FROM_CONTINUITY = 1;//来自连拍识别列表
    public static final int MULTI_CARD_FROM_CAPTURE_ALBUM = 2;//来自拍照页面选取相册
    public static final int MULTI_CARD_FROM_CH_ALBUM = 3;//来自卡包相册页面选取照片
    public static final int MULTI_CARD_FROM_ONCE_MULTI = 4;//来自一次多拍
    private ListView multiCardListView;
    private MultiRecognizeCardAdapter mCardListAdapter;
    /**
     * Working list of contact entries for the card being converted; getVcfString replaces it with
     * a new list per card, the loader and address helpers append to it, and save() reads it.
     */
    public List<ContactEntry> mContactDataNoneView;
    private TextView multiCardNumTextView;
    /**
     * Holds only positive card ids, gathered either from EXTRA_MULTI_CARD_ID_ARR or from the
     * decoded ScanCards.
     */
    private ArrayList<Long> multiCardIdArr = new ArrayList<Long>();
    public static final String ACTION_MULTI_CARD_RECOG_BACK_TO_CARDHOLDER = "MultiCardRecognizeListToCardHolder";
    private static final int REQUEST_EDIT_PRE_ADD_CARD = 10086; //本地投递 编辑卡片界面请求码
    private boolean isReturnDirectly = false;//是否返回卡包列表
    private int multiCardFrom;
    private boolean isFromCardHolder = false;
    private DatabasePresenter mDatabasePresenter = null;
    private String mCurrentSortOrder = null;
    private CharSequence mAlphabet = null;
    private IconButton saveAllButton;
    /**
     * The same list instance backs the adapter, so removals here appear in the ListView after
     * notifyDataSetChanged, and saveAllCard iterates it directly.
     */
    private List<ScanCard> scanCards = new ArrayList<>();
    /**
     * Every image path recorded at load time; deleteUnusedImage deletes each path still listed
     * when the activity is destroyed.
     */
    private List<String> tempImageList = new ArrayList<>();
    /**
     * Starts true, becomes false once at least one card is loaded for one-shot capture, and is
     * recomputed by scanStatusChange; the save button checks hasScanFinish() itself rather than
     * this flag.
     */
    private boolean hasFinish = true;
    private PurchaseInfo mPurchaseInfo;
    /**
     * Read from the "card_source" extra, defaulting to 8 when the extra is absent.
     */
    private int mCardSource = 8;
    /**
     * Created lazily by showDpsLimitedDialog and reused afterwards, so repeated save attempts do
     * not stack dialogs.
     */
    private Dialog mDpsLimitDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogAgent.pageView("CCB_MultiShotList");
        setContentView(R.layout.activity_multi_recognize_list);
        setTitle("");
        // The presenter is created before the intent is read because handleBcr at the end of
        // onCreate needs it together with the decoded scanCards.
        mDatabasePresenter = new DatabasePresenter(this, this);
        initDataFromIntent();
        // initView must run before initListView, because that method adds the header to
        // multiCardListView and sets the count text.
        initView();
        // The header is added here, before initCardAdapter calls setAdapter; older ListView
        // versions accept addHeaderView only before an adapter is set.
        initListView();
        setViewListener();
        initCardAdapter();
        if (multiCardFrom == MULTI_CARD_FROM_ONCE_MULTI) {
            // Recognition is started only for one-shot capture; the other sources do not fill
            // scanCards at all.
            mDatabasePresenter.handleBcr(this, scanCards);
        }
    }

    private void initDataFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            isReturnDirectly = intent.getBooleanExtra("CardHolderList.isReturnDirectly", false);
            multiCardFrom = intent.getIntExtra(EXTRA_MULTI_CARD_FROM, 0);
            isFromCardHolder = intent.getBooleanExtra("CardHolderList.isFromCardHolder", false);
            mCardSource = intent.getIntExtra("card_source", 8);
            // The extra is checked for null before the cast, so mPurchaseInfo stays null when no
            // purchase info was sent, and saveAllCard then skips the quota check.
            if (intent.getSerializableExtra("EXTRA_PURCHASE_INFO") != null) {
                mPurchaseInfo = (PurchaseInfo) intent.getSerializableExtra("EXTRA_PURCHASE_INFO");
            }

            long[] idArr = intent.getLongArrayExtra(MultiCardRecognizeListActivity.EXTRA_MULTI_CARD_ID_ARR);
            // 一次多拍，需要将数据从intent中读取出来
            if (multiCardFrom == MULTI_CARD_FROM_ONCE_MULTI) {
                ArrayList<String> cardArr = intent.getStringArrayListExtra(MultiCardRecognizeListActivity.EXTRA_MULTI_CARD_SCAN_CARD);
                // Each JSON string becomes one ScanCard; the order of the extra list is kept in
                // scanCards and therefore in the list view.
                for (String scanCardStr : cardArr) {
                    JsonConverter gson = new JsonConverter();
                    ScanCard scanCard = gson.fromJson(scanCardStr, ScanCard.class);
                    // scanStatusChange is an instance field initialised at construction, so it is
                    // already non-null here even though it is declared later in the class.
                    scanCard.setScanStatusChange(scanStatusChange);
                    System.out.println(scanCard.toString());
                    // Paths are recorded before saving. A saved card's image is renamed into the
                    // original-image directory, so once that move succeeds the recorded path no
                    // longer points at it. deleteUnusedImage in onDestroy then removes only images
                    // that were not saved.
                    this.tempImageList.add(scanCard.getCardImagePath());
                    this.scanCards.add(scanCard);
                    // Cards without a positive id are still shown and saved; they are only left
                    // out of multiCardIdArr.
                    if (scanCard.getCardId() > 0) {
                        multiCardIdArr.add(scanCard.getCardId());
                    }
                }
                // Any loaded card means recognition is pending, so hasFinish starts false until
                // scanStatusChange reports that all cards are done.
                if (scanCards != null && scanCards.size() > 0) {
                    hasFinish = false;
                }
            } else {
                // Example: ids {0, -3} add nothing to multiCardIdArr, so the size check below
                // finishes the activity; a missing or empty array finishes it too.
                if (idArr != null && idArr.length > 0) {
                    for (long i : idArr) {
                        if (i > 0) {
                            multiCardIdArr.add(i);
                        }
                    }
                    if (multiCardIdArr.size() <= 0) {
                        finish();
                        return;
                    }
                } else {
                    finish();
                    return;
                }
            }
        }
    }


    private void initCardAdapter() {
        // The adapter is built over scanCards itself rather than a copy, which is what lets
        // onDeleteItem remove entries by position.
        mCardListAdapter = new MultiRecognizeCardAdapter(this, scanCards);
        // Deletion is routed through a confirmation dialog; the position is handed on to
        // onDeleteItem unchanged.
        mCardListAdapter.setOnMultiCardDeleteBtnClick(new OnMultiCardDeleteBtnClick() {
            @Override
            public void onClick(int position) {
                LogAgent.action("CCB_MultiShotList", "click_delete_card", null);
                showDeleteItemDialog(position);
            }
        });
        multiCardListView.setAdapter(mCardListAdapter);
    }

    private void initListView() {
        // The header is inflated with a null parent, so no layout params come from the XML root
        // and they have to be set explicitly below.
        View vHeader = LayoutInflater.from(this).inflate(R.layout.header_multi_card_rec, null);
        multiCardNumTextView = (TextView) vHeader.findViewById(R.id.multi_card_recognize_num);
        // The count label has to exist before this first update; until recognition results arrive
        // it shows the number of loaded cards.
        updateMultiRecognizeNumTip();
        // The header is full width and 90dp tall.
        vHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                DisplayUtils.dip2px(this, 90.0F)));
        multiCardListView.addHeaderView(vHeader);
    }

    private void initView() {
        multiCardListView = (ListView) findViewById(R.id.multi_recognize_card);
        saveAllButton = (IconButton) findViewById(R.id.multi_recognize_save);
    }

    private void setViewListener() {
        saveAllButton.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!hasScanFinish()) {
                SafeToast.makeText(MultiCardRecognizeListActivity.this, R.string.multi_once_scanning_waiting, Toast.LENGTH_SHORT).show();
                return;
            }
            if (v == saveAllButton) {
                // The button is disabled before the background save starts, so repeated taps
                // cannot queue a second save task over the same cards.
                saveAllButton.setEnabled(false);
                saveAllCard();
                LogAgent.action("CCB_MultiShotList", "click_save_card", null);
            }
        }
    };

    /**
     * Returns false at the first non-null card whose isState() is false, and null entries are
     * skipped. Example: states true, false, true give false. An empty or null list counts as
     * finished, which lets saving and deleting proceed.
     */
    private boolean hasScanFinish() {
        if (scanCards != null) {
            for (ScanCard scanCard : scanCards) {
                if (scanCard != null && !scanCard.isState()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateScanscardListEvent(MultiCardUpdateEvent event) {
        if (event == null) {
            return;
        }
        // Skips the refresh once the activity is destroyed, because the adapter would otherwise be
        // notified after teardown.
        if (CardUtils.isActivityDestroyed(this)) {
            return;
        }
        loadData();
    }

    private ScanStatusChange scanStatusChange = new ScanStatusChange() {
        @Override
        public void call(final ScanCard scanCard) {
            AppExecutors.get().mainThread().execute(new Runnable() {
                @Override
                public void run() {
                    // Recomputed over all cards on every callback, so the label and release below
                    // happen only on the callback that finds no card still pending.
                    hasFinish = hasScanFinish();
                    if (hasFinish) {
                        multiCardNumTextView.setText(getString(R.string.cc_base_3_4_multi_multi_rec_num, String.valueOf(scanCards != null ? scanCards.size() : 0)));
                        // Only the image reference of the card passed to this completing callback
                        // is released here; releaseScannerMemory in onDestroy releases the first
                        // card's reference.
                        ScannerEngine.releaseImageS(scanCard.getImgReference());
                    }
                }
            });
            //判断是否引擎识别作结束
        }
    };

    private void loadData() {
        if (mCardListAdapter != null) {
            mCardListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns false only if some card with this id is still unfinished. When no card has the id
     * the result is true, so an unknown id counts as finished.
     */
    private boolean isHasFinish(long id) {
        boolean hasFinish = true;
        if (scanCards != null) {
            for (ScanCard scanCard : scanCards) {
                if (scanCard.getCardId() == id) {
                    if (!scanCard.isState()) {
                        hasFinish = false;
                    }
                }
            }
        }
        return hasFinish;
    }

    private void deleteCardById(long id) {
    }

    private void showConfirmDeleteDialog() {
        if (!CardUtils.isActivityDestroyed(this)) {
            // With nothing left to save, back exits at once without asking; otherwise the user
            // chooses between abandoning the cards and staying to continue.
            if (scanCards != null && scanCards.size() == 0) {
                finish();
                return;
            }
            LogAgent.trace("CCB_MultiShotList", "show_not_save_card", null);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_title)
                    .setMessage(R.string.cc_base_3_4_multi_back_confirm_message)
                    .setPositiveButton(R.string.cc_base_3_4_give_up_multi_card, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogAgent.action("CCB_MultiShotList", "click_abandon_save", null);
                            // Abandoning just finishes without saving, and onDestroy then deletes
                            // every recorded image, since none was moved.
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cc_base_3_4_continue_edit_card, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button only logs; the dialog dismisses itself and the
                            // user stays on the list.
                            LogAgent.action("CCB_MultiShotList", "click_continue_save", null);
                        }
                    }).create();
            dialog.show();
        }
    }

    /**
     * The position is captured as final so the confirm callback deletes the item that was tapped,
     * even though the dialog outlives this call.
     */
    private void showDeleteItemDialog(final int position) {
        if (!CardUtils.isActivityDestroyed(this)) {
            LogAgent.trace("CCB_MultiShotList", "show_shot_card_delete", null);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.button_ok)
                    .setMessage(R.string.ccb_122_multi_card_delete_message)
                    .setPositiveButton(R.string.button_ok, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogAgent.action("CCB_MultiShotList", "click_delete_card_confirm", null);
                            onDeleteItem(position);
                        }
                    })
                    .setNegativeButton(R.string.cancle_button, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogAgent.action("CCB_MultiShotList", "click_delete_card_cancel", null);
                        }
                    }).create();
            dialog.show();
        }
    }

    private void onDeleteItem(int position) {
        // Deletion is refused while any card is still being recognised, so positions cannot shift
        // under running recognition work.
        if (hasScanFinish()) {
            // A position at or beyond the current size is ignored, which covers a dialog confirmed
            // after the list has already shrunk.
            if (position < scanCards.size()) {
                // The removed card's image path stays in tempImageList, so its image is deleted in
                // onDestroy because it is never saved.
                scanCards.remove(position);
                if (mCardListAdapter != null) {
                    mCardListAdapter.notifyDataSetChanged();
                    updateMultiRecognizeNumTip();
                }
            }
        } else {
            SafeToast.makeText(this, R.string.multi_once_scanning_waiting, Toast.LENGTH_SHORT).show();
        }
    }

    private void onBack() {
        Intent mainframeIntent = new Intent(this, MainFrameActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainFrameActivity to the front and removes
        // the activities above it in the same task, so this list is closed too.
        mainframeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainframeIntent);
    }

    /**
     * 这里保存所有的scancard 到数据库中
     */
    private void saveAllCard() {   // 保存所有的识别完的卡片
        // An empty list has nothing to store and goes straight back to the main frame (see the
        // else branch).
        if (scanCards.size() > 0) {
            // Saving is blocked only when purchase info exists, need_check_dps is 1 and
            // hasTotalFastAnd100Num() is false. The dialog is shown and nothing is written; the
            // save button stays disabled.
            if (mPurchaseInfo != null && mPurchaseInfo.need_check_dps == 1 && !mPurchaseInfo.hasTotalFastAnd100Num()) {
                showDpsLimitedDialog();
                return;
            }
            // Conversion, file renames and database writes run on the shared thread pool so the
            // main thread is not blocked for the whole batch.
            ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < scanCards.size(); i++) { //识别的卡片存起来
                        ScanCard scanCard = scanCards.get(i);
                        if (scanCard != null) {
                            // One fresh ShortUuid per card serves both as the vCard id and as the
                            // stem of the saved image name, which ties the contact to its image
                            // file.
                            String wjxUuid = ShortUuid.gen();
                            long currentTime = System.currentTimeMillis();
                            StringBuilder sId = new StringBuilder();
                            StringBuilder sEditId = new StringBuilder();
                            StringBuilder updataTimes = new StringBuilder();
                            // getVcfString replaces the shared mContactDataNoneView list on every
                            // call, so the cards are converted one after another inside this
                            // single task. Converting them in parallel would mix entries from
                            // different cards. It fills sId, sEditId and updataTimes with the
                            // card's name, titles and companies, which the queue entry shows.
                            String vCardValue = getVcfString(wjxUuid, scanCards.get(i).getResultCard(), sId, sEditId, updataTimes);
                            // Example: a uuid of abc gives Const.DIR_IMG_ORI + "abc_front.jpg" as
                            // the target image path.
                            String frontPath = Const.DIR_IMG_ORI + wjxUuid +
                                    "_front.jpg";
                            // Moving is skipped when the card has no image or already sits at the
                            // target path.
                            if (!TextUtils.isEmpty(scanCard.getCardImagePath()) && !TextUtils.equals(scanCard.getCardImagePath(), frontPath)) {
                                File file = new File(scanCard.getCardImagePath());
                                if (file.renameTo(new File(frontPath))) { // 将图片移动到原图目录
                                    scanCard.setCardImagePath(frontPath);
                                } else {
                                    // If the rename fails, the contact keeps pointing at the
                                    // original file. That path is removed from tempImageList so
                                    // deleteUnusedImage does not delete an image a saved contact
                                    // refers to.
                                    frontPath = scanCard.getCardImagePath();
                                    tempImageList.remove(frontPath);
                                }
                            }
                            // 这里保存到数据库，同步到服务器
                            ContactSaver.saveContactInfo(wjxUuid, currentTime, vCardValue, null, sId.toString(), sEditId.toString(), updataTimes.toString(), null, null, frontPath, null, null, null);

                        }
                    }
                    // The sync service is started once after the whole batch rather than per card,
                    // so all new contacts are picked up together.
                    ServiceStarter.safeStartService(MultiCardRecognizeListActivity.this, new Intent(MultiCardRecognizeListActivity.this, CorpSyncService.class));
                    onBack(); //跳回到卡包
                }
            });
        } else {
            onBack();
        }
    }

    /**
     * Builds the vCard text with the current time as timestamp; it fills sbName, sbTitle and
     * sbCompany with the card's name, titles and companies.
     */
    public static String save(String wjxUuid, Context context,
                              List<ContactEntry> vcardEntryList, String userName,
                              String companyPhone, VCardEntry.TakeAddrData addrData, String lanxiangId,
                              String remark, String labelUrl, String logoUrl, TagInfo[] tagList,
                              int type, int dataType, String wxPnsId,
                              StringBuilder sbName, StringBuilder sbTitle, StringBuilder sbCompany) {
        // Delegates to CardEntryLoader with System.currentTimeMillis() as the timestamp; the three
        // builders are filled there and read by the caller after it returns.
        return CardEntryLoader.getVCardBuilderVcfContent(wjxUuid, System.currentTimeMillis(),
                vcardEntryList, userName, companyPhone, addrData, lanxiangId, remark, labelUrl, logoUrl,
                type, dataType, wxPnsId,
                sbName, sbTitle, sbCompany);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        // Scanner memory is released and unsaved images are deleted before the superclass
        // teardown, whether the user saved, abandoned or deleted cards.
        releaseScannerMemory();  // 释放内存中的bitmap
        deleteUnusedImage(); // 删除无用的image
        super.onDestroy();
    }

    /**
     * 删除临时图片
     */
    private void deleteUnusedImage() {
        // Deletes every remaining path. Saved cards whose rename succeeded are no longer at their
        // recorded path, and failed renames were removed from the list during save.
        if (tempImageList != null && tempImageList.size() > 0) {
            for (String path :
                    tempImageList) {
                CardUtils.deleteFile(path); // 删除无用的图片
            }
        }
    }


    /**
     * 释放一次多拍保存在内存中的scanner 识别的数据
     */
    private void releaseScannerMemory() {
        // Only the first card is used to release the image reference and destroy the thread
        // context. Any exception is printed and swallowed so onDestroy still reaches
        // deleteUnusedImage.
        if (scanCards != null && scanCards.size() > 0) {
            try {
                ScanCard scanCard = scanCards.get(0);
                scanCard.releaseImgReference();
                scanCard.destoryThreadContext();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将 bcr 识别结果转换为 vcf 字符串
     */
    public String getVcfString(String vcardUuid, BCREngine.ResultCard vCard,
                               StringBuilder sbName, StringBuilder sbTitle, StringBuilder sbCompany) {
        // A card without a recognition result yields null, and that null is passed on to
        // ContactSaver as the vCard value.
        if (vCard == null) {
            return null;
        }
        String vcfString = "";
        try {
            // A new list per call keeps entries of the previous card out of this card's vCard;
            // this is why the calls in saveAllCard must run one at a time.
            this.mContactDataNoneView = new ArrayList<>();

            // isLandscape is false, so address text is split by BCREngine.ParseAddress rather than
            // by the "%#" separator.
            this.loadDataFromContactItemNoneView(vCard, false);

            // Each saved card gets a date entry with today's date formatted as yyyy-MM-dd,
            // labelled from label group 11, type 4.
            ContactEntry dateItem = new DateEntry(4, getLabel(11, 4),
                    CCEUtils.getFormatTime(System.currentTimeMillis(), "yyyy-MM-dd"), false);
            this.mContactDataNoneView.add(dateItem);

            // Fixed arguments 1003 and 39 are passed as type and dataType; the three
            // StringBuilders return the name, title and company text to saveAllCard.
            vcfString = save(vcardUuid, this, this.mContactDataNoneView, "", "",
                    null, "", "", null, null,
                    null, 1003, 39, "", sbName, sbTitle, sbCompany);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return vcfString;
    }

    protected String getLabel(int group, int type) {
        return CardUtils.getLabel(this.getResources(), group, type);
    }

    /**
     * Builds a VCardBuilder straight from the result items, in parallel with the ContactEntry path
     * below; a null card or a null item array gives null.
     */
    private VCardBuilder change2VCardBuilder(@Nullable BCREngine.ResultCard card) {
        if (card != null && card.getItems() != null) {
            VCardBuilder builder = new VCardBuilder("IS_Andr_CCE");
            String[] orgParts = new String[9];
            String[] nameParts = new String[3];
            Map<String, Integer> groupMap = new HashMap<>();
            groupMap.put("N", 1);
            groupMap.put("NOTE", 8);
            groupMap.put("TEL", 2);
            groupMap.put("NICKNAME", 9);
            groupMap.put("EMAIL", 5);
            groupMap.put("ADR", 3);
            groupMap.put("X-IS-IM", 6);
            groupMap.put("URL", 7);
            groupMap.put("X-IS-SNS", 10);
            groupMap.put("ORG", 4);
            groupMap.put("ANNIVERSARY", 11);
            // Types 0 to 2 are name parts; 3 to 6 are phones with their own type codes; 7 is email
            // and 8 a website. Types 9, 10 and 16 are organisation parts, 11 is an address, 14 IM,
            // 15 SNS and 17 a nickname; any other type is ignored.
            for (BCREngine.ResultItem rItem : card.getItems()) {
                String content = rItem.getContent();
                switch (rItem.getType()) {
                    case 0:
                        nameParts[0] = content;
                        break;
                    case 1:
                        nameParts[1] = content;
                        break;
                    case 2:
                        nameParts[2] = content;
                        break;
                    case 3:
                        builder.appendPhone(3, getLabel(2, 3), content, false);
                        break;
                    case 4:
                        builder.appendPhone(1, getLabel(2, 1), content, false);
                        break;
                    case 5:
                        builder.appendPhone(4, getLabel(2, 4), content, false);
                        break;
                    case 6:
                        builder.appendPhone(2, getLabel(2, 2), content, false);
                        break;
                    case 7:
                        builder.appendEmail(2, getLabel(5, 2), content, false);
                        break;
                    case 8:
                        builder.appendWebsite(5, getLabel(7, 5), content);
                        break;
                    case 9:
                        // Organisation parts fill three groups of three slots; within each group,
                        // offset 0 holds type 10, offset 1 type 16 and offset 2 type 9. A fourth
                        // item of the same type overwrites the third group's slot.
                        if (orgParts[2] == null) {
                            orgParts[2] = content;
                        } else if (orgParts[5] == null) {
                            orgParts[5] = content;
                        } else {
                            orgParts[8] = content;
                        }
                        break;
                    case 10:
                        if (orgParts[0] == null) {
                            orgParts[0] = content;
                        } else if (orgParts[3] == null) {
                            orgParts[3] = content;
                        } else {
                            orgParts[6] = content;
                        }
                        break;
                    case 11:
                        String postCode = null;
                        if (rItem instanceof BCREngine.AddressItem) {
                            BCREngine.ResultItem postCodeItem = ((BCREngine.AddressItem) rItem).postCodeItem;
                            if (postCodeItem != null) {
                                postCode = postCodeItem.getContent();
                            }
                        }
                        addAddressFieldNoneView(content, postCode, builder);
                        break;
                    case 14:
                        int imPos = CardUtils.checkIm(content);
                        String imContent = CardUtils.imValue(content);
                        builder.appendIm(imPos, getLabel(6, imPos), imContent, false);
                        break;
                    case 15:
                        int snsPos = CardUtils.checkSns(content);
                        String snsContent = CardUtils.snsValue(content);
                        builder.appendSNS(snsPos, getLabel(10, snsPos), snsContent);
                        break;
                    case 16:
                        if (orgParts[1] == null) {
                            orgParts[1] = content;
                        } else if (orgParts[4] == null) {
                            orgParts[4] = content;
                        } else {
                            orgParts[7] = content;
                        }
                        break;
                    case 17:
                        builder.appendNickName(content);
                        break;
                    default:
                        break;
                }
            }
            // When no type-1 part was recognised, the type-0 text becomes the given name, so a
            // card whose only name item has type 0 still gets a name.
            if (nameParts[1] == null) {
                nameParts[1] = nameParts[0];
            }
            HashMap<Integer, String> nameMap = new HashMap<>();
            nameMap.put(Contacts.StructuredName.FAMILY_NAME, nameParts[2]);
            nameMap.put(Contacts.StructuredName.GIVEN_NAME, nameParts[1]);
            builder.appendNameProperties(nameMap);
            // Example: type-10 items A and B plus a type-9 item T give groups (A, null, T) and (B,
            // null, null). Two organisations are appended, and the empty third group is skipped.
            for (int k = 0; k < 3; k++) {
                int base = k * 3;
                if (orgParts[base] != null || orgParts[base + 1] != null || orgParts[base + 2] != null) {
                    builder.appendOrganization(1, getLabel(4, 1), orgParts[base], orgParts[base + 1], orgParts[base + 2], false);
                }
            }
            // The card's rotation is stored on the builder together with the fields.
            builder.appendAngle(card.getRotation());
            return builder;
        }
        return null;
    }

    /**
     * Turns the result items into ContactEntry objects that carry trimmed bounds and are flagged
     * as coming from the library. Name and organisation parts are collected first and appended
     * after the loop, and the list always ends with a nickname entry.
     */
    void loadDataFromContactItemNoneView(BCREngine.ResultCard card, boolean isLandscape) {
        ArrayList<int[]> fallbackBoundsList = new ArrayList<>();
        String[] compositeOrgPartsNone = new String[9];
        String[] compositeNamePartsNone = new String[3];
        int[][] compositeOrgBoundsNone = new int[9][];
        if (card != null && card.getItems() != null) {
            BCREngine.ResultItem[] resultItems = card.getItems();
            boolean nicknameCreatedFlag = false;
            int[] nameBounds = null;
            ContactEntry contactItem;
            contactItem=null;
            for (BCREngine.ResultItem rItem : resultItems) {
                String contentNone = rItem.getContent();
                // Bounds are converted per item; a null result is still passed to the entry but is
                // not added to fallbackBoundsList.
                int[] trimedBounds = CardUtils.convertBcrBound2TrimedBound(rItem.getBounds(), null, null);
                if (trimedBounds != null) {
                    fallbackBoundsList.add(trimedBounds);
                }
                switch(rItem.getType()) {
                    case 0:
                        nameBounds = trimedBounds;
                        compositeNamePartsNone[0] = contentNone;
                        break;
                    case 1:
                        compositeNamePartsNone[1] = contentNone;
                        break;
                    case 2:
                        compositeNamePartsNone[2] = contentNone;
                        break;
                    case 3:
                        // Phone texts of types 3 to 6 are normalised by extNumToEXT before the
                        // entry is built.
                        contentNone = CardUtils.extNumToEXT(contentNone);
                        contactItem = new ContactEntry(2, 3, this.getLabel(2, 3), contentNone, trimedBounds);
                        this.mContactDataNoneView.add(contactItem);
                        break;
                    case 4:
                        contentNone = CardUtils.extNumToEXT(contentNone);
                        contactItem = new ContactEntry(2, 1, this.getLabel(2, 1), contentNone, trimedBounds);
                        this.mContactDataNoneView.add(contactItem);
                        break;
                    case 5:
                        contentNone = CardUtils.extNumToEXT(contentNone);
                        contactItem = new ContactEntry(2, 4, this.getLabel(2, 4), contentNone, trimedBounds);
                        this.mContactDataNoneView.add(contactItem);
                        break;
                    case 6:
                        contentNone = CardUtils.extNumToEXT(contentNone);
                        contactItem = new ContactEntry(2, 2, this.getLabel(2, 2), contentNone, trimedBounds);
                        this.mContactDataNoneView.add(contactItem);
                        break;
                    case 7:
                        contactItem = new ContactEntry(5, 2, this.getLabel(5, 2), contentNone, trimedBounds);
                        this.mContactDataNoneView.add(contactItem);
                        break;
                    case 8:
                        contactItem = new ContactEntry(7, 5, this.getLabel(7, 5), contentNone, trimedBounds);
                        this.mContactDataNoneView.add(contactItem);
                        break;
                    case 9:
                        // Organisation parts use the same three-group slot layout as
                        // change2VCardBuilder, and each slot's bounds are stored at the same index
                        // in compositeOrgBoundsNone.
                        if (compositeOrgPartsNone[2] == null) {
                            compositeOrgPartsNone[2] = contentNone;
                            compositeOrgBoundsNone[2] = trimedBounds;
                        } else if (compositeOrgPartsNone[5] == null) {
                            compositeOrgPartsNone[5] = contentNone;
                            compositeOrgBoundsNone[5] = trimedBounds;
                        } else {
                            compositeOrgPartsNone[8] = contentNone;
                            compositeOrgBoundsNone[8] = trimedBounds;
                        }
                        break;
                    case 10:
                        if (compositeOrgPartsNone[0] == null) {
                            compositeOrgPartsNone[0] = contentNone;
                            compositeOrgBoundsNone[0] = trimedBounds;
                        } else if (compositeOrgPartsNone[3] == null) {
                            compositeOrgPartsNone[3] = contentNone;
                            compositeOrgBoundsNone[3] = trimedBounds;
                        } else {
                            compositeOrgPartsNone[6] = contentNone;
                            compositeOrgBoundsNone[6] = trimedBounds;
                        }
                        break;
                    case 11:
                        if (contentNone != null) {
                            String postCode = null;
                            // Slot 0 holds the address bounds and slot 1 the post code bounds.
                            // When the post code bounds cannot be converted, the address bounds
                            // are reused for both.
                            int[][] addrBounds = new int[2][];
                            addrBounds[0] = trimedBounds;
                            if (rItem instanceof BCREngine.AddressItem) {
                                BCREngine.ResultItem postCodeItem = ((BCREngine.AddressItem)rItem).postCodeItem;
                                if (postCodeItem != null) {
                                    postCode = postCodeItem.getContent();
                                    addrBounds[1] = CardUtils.convertBcrBound2TrimedBound(postCodeItem.getBounds(), null, null);
                                    if (addrBounds[1] == null) {
                                        addrBounds[1] = addrBounds[0];
                                    } else if (addrBounds[0] != null) {
                                        // Post code bounds that differ from the address bounds in
                                        // any element are also added to fallbackBoundsList.
                                        for(int idx = 0; idx < addrBounds[1].length; ++idx) {
                                            if (addrBounds[0][idx] != addrBounds[1][idx]) {
                                                fallbackBoundsList.add(addrBounds[1]);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            this.addAddressFieldNoneView(contentNone, postCode, addrBounds, isLandscape);
                        }
                        break;
                    case 12:
                        // A type-12 item is a post code without address text, so an address entry
                        // is added with only the post code and its bounds.
                        this.addAddressFieldNoneView(null, contentNone, new int[][]{null, trimedBounds}, isLandscape);
                        break;
                    default:
                        switch(rItem.getType()) {
                            case 14:
                                int imPos = CardUtils.checkIm(contentNone);
                                String iContent = CardUtils.imValue(contentNone);
                                contactItem = new ContactEntry(6, imPos, this.getLabel(6, imPos), iContent, trimedBounds);
                                this.mContactDataNoneView.add(contactItem);
                                break;
                            case 15:
                                int snsPos = CardUtils.checkSns(contentNone);
                                String sContent = CardUtils.snsValue(contentNone);
                                contactItem = new ContactEntry(10, snsPos, this.getLabel(10, snsPos), sContent, trimedBounds);
                                this.mContactDataNoneView.add(contactItem);
                                break;
                            case 16:
                                if (compositeOrgPartsNone[1] == null) {
                                    compositeOrgPartsNone[1] = contentNone;
                                    compositeOrgBoundsNone[1] = trimedBounds;
                                } else if (compositeOrgPartsNone[4] == null) {
                                    compositeOrgPartsNone[4] = contentNone;
                                    compositeOrgBoundsNone[4] = trimedBounds;
                                } else {
                                    compositeOrgPartsNone[7] = contentNone;
                                    compositeOrgBoundsNone[7] = trimedBounds;
                                }
                                break;
                            case 17:
                                contactItem = new ContactEntry(9, 0, null, contentNone, trimedBounds);
                                this.mContactDataNoneView.add(contactItem);
                                nicknameCreatedFlag = true;
                                break;
                            case 100:
                                // A type-100 item becomes a website entry only when checkWeb
                                // accepts the text; otherwise nothing is added.
                                if (CardUtils.checkWeb(contentNone)) {
                                    contactItem = new ContactEntry(7, 5, this.getLabel(7, 5), contentNone, trimedBounds);
                                    this.mContactDataNoneView.add(contactItem);
                                }
                        }
                }
                // contactItem is not reset per item, so for types that add nothing this re-marks
                // the previously added entry, which is already flagged.
                if (contactItem != null) {
                    contactItem.setIsFromLib(true);
                }
            }
            // Same given-name fallback as in change2VCardBuilder: the type-0 text fills the given
            // name when no type-1 part exists.
            if (compositeNamePartsNone[1] == null) {
                compositeNamePartsNone[1] = compositeNamePartsNone[0];
            }
            // With both parts present, the names are replaced only when converting changes both.
            // Example: given text changes but family text does not, so neither is replaced. With
            // one part missing, the other part is converted unconditionally.
            if (CardUtils.enableCn2Ko(false)) {
                if (compositeNamePartsNone[1] != null) {
                    String convertedGivenName = CardUtils.convertCn2Ko(compositeNamePartsNone[1]);
                    if (compositeNamePartsNone[2] != null) {
                        if (!compositeNamePartsNone[1].equals(convertedGivenName)) {
                            String convertedFamilyName = CardUtils.convertCn2Ko(compositeNamePartsNone[2]);
                            if (!compositeNamePartsNone[2].equals(convertedFamilyName)) {
                                compositeNamePartsNone[1] = convertedGivenName;
                                compositeNamePartsNone[2] = convertedFamilyName;
                            }
                        }
                    } else {
                        compositeNamePartsNone[1] = convertedGivenName;
                    }
                } else {
                    compositeNamePartsNone[2] = CardUtils.convertCn2Ko(compositeNamePartsNone[2]);
                }
            }
            CardUtils.isAsiaLocale();
            if (!TextUtils.isEmpty(compositeNamePartsNone[2]) || !TextUtils.isEmpty(compositeNamePartsNone[1])) {
                boolean westFamilyName = com.pelrofen.camcard.CardUtils.isWestChars(compositeNamePartsNone[2]);
                if (westFamilyName) {
                    com.pelrofen.camcard.CardUtils.isWestChars(compositeNamePartsNone[1]);
                }
            }

            // A name entry is added even when both parts are null; its bounds come only from the
            // type-0 item.
            contactItem = new NameEntry(null, compositeNamePartsNone[1], null, compositeNamePartsNone[2], null, nameBounds);
            contactItem.setIsFromLib(true);
            this.mContactDataNoneView.add(contactItem);

            for (int k = 0; k < 3; ++k) {
                int base = k * 3;
                if (compositeOrgPartsNone[base] != null || compositeOrgPartsNone[base + 1] != null || compositeOrgPartsNone[base + 2] != null) {
                    // Each non-empty group becomes one OrgEntry, with its three bounds in slot
                    // order, so up to three organisations are added.
                    ContactEntry oItem = new OrgEntry(1, this.getLabel(4, 1), compositeOrgPartsNone[base], compositeOrgPartsNone[base + 1], compositeOrgPartsNone[base + 2], new int[][]{compositeOrgBoundsNone[base], compositeOrgBoundsNone[base + 1], compositeOrgBoundsNone[base + 2]});
                    oItem.setIsFromLib(true);
                    this.mContactDataNoneView.add(oItem);
                }
            }

            // When the card has no type-17 item, an empty nickname entry is appended, so the list
            // always holds one.
            if (!nicknameCreatedFlag) {
                contactItem = new ContactEntry(9, 0, null, null);
                contactItem.setIsFromLib(true);
                this.mContactDataNoneView.add(contactItem);
            }
        }
    }

    /**
     * Always appends exactly one AddressEntry, labelled from label group 3, type 2; the fields are
     * filled only when splitting yields exactly five parts.
     */
    void addAddressFieldNoneView(String s, String postCode, int[][] bounds, boolean isLandscape) {
        String[] bCardAddrSplited = null;
        String addrCity = null;
        String addrProvince = null;
        String addrCountry = null;
        String addrStreet = null;
        if (isLandscape) {
            if (s != null) {
                // String.split drops trailing empty strings, so "a%#b%#c%#%#" gives three parts,
                // fails the length check and leaves every field empty.
                bCardAddrSplited = s.split("%#");
            }
        } else if (s != null) {
            bCardAddrSplited = BCREngine.ParseAddress(s);
        }

        // Parts map as 0 street, 1 city, 2 province, 3 post code and 4 country, each trimmed.
        // Example: "a%#b%#c%#d%#e" gives street a, city b, province c, post code d (if none was
        // passed in) and country e.
        if (bCardAddrSplited != null && bCardAddrSplited.length == 5) {
            String rawCountry = bCardAddrSplited[4];
            if (rawCountry != null) {
                addrCountry = rawCountry.trim();
            }
            addrProvince = bCardAddrSplited[2];
            if (addrProvince != null) {
                addrProvince = addrProvince.trim();
            }
            addrCity = bCardAddrSplited[1];
            if (addrCity != null) {
                addrCity = addrCity.trim();
            }
            addrStreet = bCardAddrSplited[0];
            if (addrStreet != null) {
                addrStreet = addrStreet.trim();
            }
            // A post code taken from the recognised item wins; the parsed one is used only when
            // none was passed in.
            if (postCode == null && bCardAddrSplited[3] != null) {
                postCode = bCardAddrSplited[3].trim();
            }
        }
        ContactEntry adrItem = new AddressEntry(2, this.getLabel(3, 2), addrCountry, null, addrProvince, addrCity, addrStreet, postCode, bounds);
        adrItem.setIsFromLib(true);
        this.mContactDataNoneView.add(adrItem);
    }

    /**
     * Same splitting as the entry-based variant, but always through ParseAddress, and the result
     * is written to the builder instead of the list.
     */
    void addAddressFieldNoneView(String s, String postCode, VCardBuilder builder) {
        String[] bCardAddrSplited = null;
        String addrCountry = null;
        String addrProvince = null;
        String addrCity = null;
        String addrStreet = null;
        if (s != null) {
            bCardAddrSplited = BCREngine.ParseAddress(s);
        }

        if (bCardAddrSplited != null && bCardAddrSplited.length == 5) {
            addrCountry = bCardAddrSplited[4];
            if (addrCountry != null) {
                addrCountry = addrCountry.trim();
            }
            addrProvince = bCardAddrSplited[2];
            if (addrProvince != null) {
                addrProvince = addrProvince.trim();
            }
            addrCity = bCardAddrSplited[1];
            if (addrCity != null) {
                addrCity = addrCity.trim();
            }
            addrStreet = bCardAddrSplited[0];
            if (addrStreet != null) {
                addrStreet = addrStreet.trim();
            }
            if (postCode == null && bCardAddrSplited[3] != null) {
                postCode = bCardAddrSplited[3].trim();
            }
        }

        // The postal keys 5 to 1 carry street, city, province, country and post code, and are
        // appended as address type 2 with the same label as the entry path.
        HashMap<Integer, String> postalMap = new HashMap<>();
        postalMap.put(5, addrStreet);
        postalMap.put(4, addrCity);
        postalMap.put(3, addrProvince);
        postalMap.put(2, addrCountry);
        postalMap.put(1, postCode);
        builder.appendPostal(2,
                getLabel(3, 2), postalMap,
                false);
    }

    private void showDpsLimitedDialog() {
        String msg;
        int role;
        // The message and the logged role value depend on whether the logged-in account is the
        // super administrator (role 1) or anyone else (role 0).
        if (isSuperAdministrator()) {
            msg = getString(R.string.ccb125_message_admin_dps_num_limit);
            role = 1;
        } else {
            msg = getString(R.string.ccb125_message_normal_dps_num_limit);
            role = 0;
        }
        if (mDpsLimitDialog == null) {
            // The dialog cannot be cancelled by back or an outside tap, and its only button just
            // logs. The saved message is fixed at first creation, so a later role change would not
            // update it.
            mDpsLimitDialog = new DialogHelper.AlertDialogBuilder(this)
                    .setCancelable(false)
                    .setTitle(R.string.ccb125_title_card_save_failed)
                    .setMessage(msg)
                    .setPositiveButton(R.string.cc656_request_limit_ok_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogAgent.action("CCB_NoPage", "click_save_failed_i_know", null);
                        }
                    }).create();
            mDpsLimitDialog.show();
        } else if (!mDpsLimitDialog.isShowing()) {
            mDpsLimitDialog.show();
        }
        // The trace is logged on every blocked save, even when the dialog was already on screen.
        LogAgent.trace("CCB_NoPage", "show_save_card_failed",
                LogAgent.json().add("role", role).add("source", "card_save").get());
    }

    private boolean isSuperAdministrator() {
        // A missing account API or login info counts as not an administrator, so the normal-user
        // message is shown.
        return TianShuAPI.getAccountAPI() != null && TianShuAPI.getAccountAPI().getLoginInfo() != null
                && TianShuAPI.getAccountAPI().getLoginInfo().role == 1;
    }

    // 待识别的卡片数量更新
    private void updateMultiRecognizeNumTip() {
        // Shows the current size of scanCards; a null list shows 0.
        multiCardNumTextView.setText(getString(R.string.cc_base_3_4_multi_multi_rec_num, String.valueOf(scanCards != null ? scanCards.size() : 0)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the two calls paired, so update
        // events arrive only while the activity is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        LogAgent.action("CCB_MultiShotList", "click_back", null);
        // Back never finishes directly while cards remain; the confirmation dialog decides, and an
        // empty list exits at once.
        showConfirmDeleteDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button takes the same confirmation path as the hardware back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
