/*
 * Shows one saved card on a screen with a head section and three tabs: detail fields, the card
 * image with an operation bar, and notes. Each section is a fragment created on first use and then
 * reused. Each one is refreshed once per card and switched with show/hide in a single transaction.
 * The card id comes from the arguments or from refreshData, and a content observer on the card
 * row, live between onStart and onStop, closes the screen on phones or shows the empty view on
 * tablets once the card is deleted. The nested Activity hosts the fragment, passes it the alarm
 * flag and forwards picked-card results and download callbacks.
 */
package com.pelrofen.camcard.cardinfo.fragments;

import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardinfo.views.BlockableScrollView;
import com.pelrofen.camcard.cardupdate.CardUpdateCompareFragment;
import com.pelrofen.camcard.cardupdate.CardUpdateUtil;
import com.pelrofen.camcard.entity.CardUpdateEntity;
import com.pelrofen.camcard.fragment.CardDetailFragment;
import com.pelrofen.camcard.mycard.view.MultimediaViewFragment;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.MessageUtil;

/**
 * Handles clicks for the tab buttons in both title bars and for the three note-add buttons, all
 * routed through onClick.
 */
public class CardInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Key under which the caller puts one of the LABEL_FROME_* values; onActivityCreated and the
     * nested Activity's result handler both read it.
     */
    public static final String EXTRA_LABEL_FROM = "EXTRA_LABEL_FROM";
    /**
     * The nested Activity only reloads the fragment for a result with this request code and
     * RESULT_OK.
     */
    public static final int REQUEST_CODE_SHOW_CARD = 10; 

    public static final int LABEL_FROME_CARDHOLDER = 11;
    public static final int LABEL_FROME_RECOGNING = 12;

    private static final String TAG = "CardInfoFragment";
    /**
     * Fixed tags let removeRestoredFragments find fragments the framework recreated after a state
     * restore.
     */
    private static final String TAG_HEAD_FRAGMENT = "CardInfoFragment.head";
    private static final String TAG_IMAGE_FRAGMENT = "CardInfoFragment.image";
    private static final String TAG_DETAIL_FRAGMENT = "CardInfoFragment.detail";
    private static final String TAG_OPERATE_FRAGMENT = "CardInfoFragment.operate";
    private static final String TAG_NOTE_FRAGMENT = "CardInfoFragment.note";
    /**
     * mMode holds the tab last passed to loadCardInfoFragment, and the private refreshData reloads
     * that same tab; it starts on the card image tab.
     */
    private static final int MODE_DETAILE = 1;
    private static final int MODE_AR = 2;
    private static final int MODE_NOTE = 3;
    private int mMode = MODE_AR;
    
    /**
     * Only used when the image fragment is first created, so a later setLabelFrom does not reach
     * an image fragment that already exists.
     */
    private int mLabelFrom = LABEL_FROME_CARDHOLDER;//the card holder or recognizing activity;
    
    private BlockableScrollView mBlockableScrollView = null;
    /**
     * mBlockView1 is the tab bar inside the scrolling content. mBlockView2 is a pinned copy that
     * is shown once the content scrolls past mBlockView1.
     */
    private View mBlockView1 = null;
    private View mBlockView2 = null;
    private View mButtom = null;
    private LinearLayout noteLayout=null;

    private CardDetailFragment mCardDetailFragment = null;
    private CardInfoImageFragment mCardImageFragment = null;
    private MultimediaViewFragment mMultimediaViewFragment = null;
    private CardInfoHeadFragment mCardInfoHeadFragment = null;

    private CardInfoOperateFagment mOperateFagment = null;
    private NoteFragment mNoteFragment = null;

    /**
     * Each flag turns true once its tab has loaded data for the current card. refreshData clears
     * all three, so each tab refreshes its fragment once on its next show instead of on every tab
     * switch.
     */
    private boolean isFreshedDetail = false;
    private boolean isFreshedAR = false;
    private boolean isFreshedNote = false;

    /**
     * A value of zero or less means no card, which leads to the empty view, or to finishing the
     * activity on phones.
     */
    private long mCardId =-1;
    private int mPos = -1;
    private String mSearch = null;
    private String mOrder = null;
    private long mGid = -1;
    /**
     * When true, the next card load opens the notes tab instead of the card tab; the flag is
     * cleared right after it is used.
     */
    private boolean note_alarm = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_carddetail, null);
        
        mBlockView1 = view.findViewById(R.id.layout_title_bar_1);
        mBlockView2 = view.findViewById(R.id.layout_title_bar_2);
        
        // Both bars share this listener, so a tab tapped on either copy is handled the same way.
        mBlockView1.findViewById(R.id.cardinfo_tab_detail)       .setOnClickListener(this);
        mBlockView1.findViewById(R.id.cardinfo_tab_ar)           .setOnClickListener(this);
        mBlockView1.findViewById(R.id.cardinfo_tab_note)         .setOnClickListener(this);
        mBlockView2.findViewById(R.id.cardinfo_tab_detail)       .setOnClickListener(this);
        mBlockView2.findViewById(R.id.cardinfo_tab_ar)           .setOnClickListener(this);
        mBlockView2.findViewById(R.id.cardinfo_tab_note)         .setOnClickListener(this);
        
        mButtom = view.findViewById(R.id.card_info_buttom_container);
        
        //3个button
        noteLayout=(LinearLayout) view.findViewById(R.id.card_info_note_layout);
        // These buttons call into mNoteFragment; their layout is only made visible by the note tab
        // branch, which creates that fragment first.
        view.findViewById(R.id.notelayout_add_text).setOnClickListener(this);
        view.findViewById(R.id.notelayout_add_img) .setOnClickListener(this);
        view.findViewById(R.id.notelayout_add_audio).setOnClickListener(this);
        // Casts to BlockableScrollView so the scroll offset can be watched for the pinned bar.
        mBlockableScrollView = (BlockableScrollView) view.findViewById(R.id.scrollview_carddetail);
        //上溢时，整体向上滑动，顶部再出现一个overview
        mBlockableScrollView.setOnScrollChangeListener(new BlockableScrollView.ScrollChangeListener() {

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
            	//the mBlockView2 move to top
                if (t >= mBlockView1.getTop()) {
                    if (mBlockView2.getVisibility() == View.GONE) {
                        mBlockView2.setVisibility(View.VISIBLE);
                        isOverScrolled = true;
                    }
                } else {
                    if (mBlockView2.getVisibility() == View.VISIBLE) {
                        mBlockView2.setVisibility(View.GONE);
                        isOverScrolled = false;
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before any load call: after a recreation the fragment fields are null, so the
        // load methods would add second copies next to the restored ones.
        removeRestoredFragments();
        
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCardId = bundle.getLong("contact_id", -1);
            mPos = bundle.getInt("viewcard.cardPosition", -1);
            mSearch = bundle.getString("viewcard.search.expression");
            mOrder = bundle.getString("viewcard.categoryIdOrderType");
            mGid = bundle.getLong("viewcard.categoryId", -1);
            mLabelFrom = bundle.getInt(EXTRA_LABEL_FROM, LABEL_FROME_CARDHOLDER);
        }
        // With a card, the head is loaded first and then one tab. An alarm opens notes and checks
        // that radio button; otherwise the card tab opens and a pending card update is checked.
        // Without a card, refreshData shows the empty view.
        if (mCardId > 0) {
            loadCardInfoBaseFragment();
            //3个tab对应默认的一个
            if (note_alarm) {
                loadCardInfoFragment(MODE_NOTE);
                updateRadioBtnState(R.id.cardinfo_tab_note);
                note_alarm = false;
            } else {
                loadCardInfoFragment(MODE_AR);
                showCardUpdateCompare(); 
            }
        } else {
            refreshData();
        }
        // Tablets never show the bottom operation bar, whatever the selected tab.
        if (CardUtils.isTabletDevice(getActivity())) {
            mButtom.setVisibility(View.GONE);
        }
        
    }

    /**
     * Removes, in one transaction, every tagged section fragment the framework restored, so the
     * load methods start from scratch.
     */
    private void removeRestoredFragments() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (String tag : new String[] { TAG_HEAD_FRAGMENT, TAG_IMAGE_FRAGMENT,
                TAG_DETAIL_FRAGMENT, TAG_OPERATE_FRAGMENT, TAG_NOTE_FRAGMENT }) {
            Fragment restored = fm.findFragmentByTag(tag);
            if (restored != null) {
                ft.remove(restored);
            }
        }
        // Allows the commit even after state was saved, so removal cannot throw when this runs
        // late in the lifecycle.
        ft.commitAllowingStateLoss();
    }

    public void setNoteAlarm(boolean isNoteAlarm) {
        note_alarm = isNoteAlarm;
	}
    
    /**
     * 设置界面来自名片夹或者（拍照或者扫描） 
     * @param labelfrom 来源名片夹（CardInfoFragment.LABEL_FROME_CARDHOLDER） or 拍照或者扫描（CardInfoFragment.LABEL_FROME_RECOGNING）
     */
    public void setLabelFrom(int labelfrom) {
		mLabelFrom = labelfrom;
	}
    
    /**
     * Finds the VCF id for the card, then its update entity, and does nothing if there is none. If
     * the newer card file is already present, the comparison dialog is shown. Otherwise a download
     * task starts, and its result comes back through Activity.onDownloadNewCardOver.
     */
    private void showCardUpdateCompare() {
        String vcfId = CardUpdateUtil.getVCFIdByContactId(getActivity(), mCardId);
        CardUpdateEntity cardUpdateEntity = MessageUtil.getCardUpdateEntityByVCFId(getActivity(), vcfId);
        if (cardUpdateEntity != null) {
            //如果新版本存在，显示对比信息
            if (CardUpdateUtil.isNewCardExist(vcfId)) {
                CardUpdateCompareFragment cardUpdateCompareFragment = CardUpdateCompareFragment.newInstance(mCardId, cardUpdateEntity);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                cardUpdateCompareFragment.show(ft, "cardUpdateCompareFragment", true);
            } else { //否则下载
                CardUpdateUtil.DownloadNewCardTask downloadNewCardTask = new CardUpdateUtil.DownloadNewCardTask(getActivity(), mCardId, cardUpdateEntity);
                downloadNewCardTask.execute();
            }
        }
    }
    
    /**
     * Called after the download task ends. It shows the comparison only if the newer card file now
     * exists, and otherwise a long toast that the download failed.
     */
    public void onDownloadNewCardOver(long contactId, CardUpdateEntity cardUpdateEntity) {
        if (CardUpdateUtil.isNewCardExist(cardUpdateEntity.mVCF_ID)) {
            CardUpdateCompareFragment cardUpdateCompareFragment = CardUpdateCompareFragment.newInstance(contactId, cardUpdateEntity);
            cardUpdateCompareFragment.show(getChildFragmentManager(), "cardUpdateCompareFragment");
        } else {
            Toast.makeText(getActivity(), getString(R.string.toast_cardUpdate_download_failed), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * 手机或者平板的界面，都进行活动监听，名片删除时关闭界面
     */
    @Override
    public void onStop() {
        // Pairs with onStart, so the card row is only watched while the screen is visible, and the
        // cursor is closed each time.
        super.onStop();
        unregisterContentObserver();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mCardId > 0) {
            registerContentObserver();
        } else {
            // A phone with no card has nothing to show, so the activity ends. A tablet keeps the
            // empty view in its pane instead.
            if (!CardUtils.isTabletDevice(getActivity())) {
                getActivity().finish();
            } 
        }
    }

    private void unregisterContentObserver() {
        // Unregisters and closes the cursor but leaves the field set; the next
        // registerContentObserver replaces it.
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mContentObserver);
            mCursor.close();
        }
    }

    private void registerContentObserver() {
        if (mCardId > 0) {
            // These columns are only fetched to test that the row exists; the cursor itself is
            // kept just to carry the observer.
            String[] mProj = { "_id", "recognize_state",
                    "created_date", "card_source", "sync_state",
                    "hypercard_id", "hypercard_updated"};

            Uri uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, mCardId);
            //排除删除的名片
            String where = "sync_state!=2";
            mCursor = getActivity().getContentResolver().query(uri, mProj, where, null, null);
            // On phones, a missing or deleted card ends the activity before any observer is made.
            // On tablets the code goes on and attaches the observer whenever the cursor is not
            // null.
            if (!CardUtils.isTabletDevice(getActivity()) && (null == mCursor || !mCursor.moveToFirst())) {
                // no card and not tablet device, finish activity
                if (mCursor != null){
                    mCursor.close();
                }
                getActivity().finish();
                return;
            }
            // Fires when the observed card row changes. The re-query uses the same sync_state
            // filter, so it catches a row that is gone or marked deleted. A tablet then resets to
            // the empty state with card id -1 and switches the tab.
            mContentObserver = new ContentObserver(new Handler()) {

                @Override
                public void onChange(boolean selfChange) {
                    if (mCardId > 0) {
                        Uri uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, mCardId);
                        if (getActivity() != null) {
                            // Checks getActivity because the notice can arrive after the fragment
                            // has detached; the query asks for all columns, but only whether a row
                            // comes back matters.
                            Cursor c = getActivity().getContentResolver().query(uri, null, "sync_state!=2",
                                    null, null);
                            if (null == c || !c.moveToFirst()) {
                                if (!CardUtils.isTabletDevice(getActivity())) {
                                    getActivity().finish();
                                } else {
                                    refreshData(-1, -1, null, null, -1, true);
                                }
                            }
                            if (c != null){
                                c.close();
                            }
                        }
                    }
                }
            };

            // The observer hangs on this cursor, so it fires for changes reported on the cursor's
            // notification uri.
            if (mCursor != null) {
                mCursor.registerContentObserver(mContentObserver);
            }
        }
    }

    private ContentObserver mContentObserver = null;
    private Cursor mCursor = null;

    /**
     * The bundle keys here are the same ones onActivityCreated reads and the nested Activity reads
     * from a result intent.
     */
    public static CardInfoFragment newInstance(long cardid, int pos, String search,
            String order, long gid) {
        CardInfoFragment fragment = new CardInfoFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("contact_id", cardid);
        bundle.putInt("viewcard.cardPosition", pos);
        bundle.putString("viewcard.search.expression", search);
        bundle.putString("viewcard.categoryIdOrderType", order);
        bundle.putLong("viewcard.categoryId", gid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // The note buttons are checked first, and any other id counts as a tab. Both radio groups
        // are then set to the tapped id, and the scroll is adjusted so the pinned bar stays in
        // place.
        int id = v.getId();
        if(id==R.id.notelayout_add_text){
            mNoteFragment.addTextNote();
        }else if(id==R.id.notelayout_add_img){
            mNoteFragment.addImageNote();
        }else if(id==R.id.notelayout_add_audio){
            mNoteFragment.addSoundNote();
        }else{
            if(id == R.id.cardinfo_tab_detail){
                GAUtil.trackEvent(getActivity(), TAG,
                        "tab_switch_to_detail","", 0);
                Logger.print(5011);
                loadCardInfoFragment(MODE_DETAILE);
            }else if(id == R.id.cardinfo_tab_ar){
                GAUtil.trackEvent(getActivity(), TAG,
                        "tab_switch_to_card","", 0);
                Logger.print(5012);
                loadCardInfoFragment(MODE_AR);
            }else if(id == R.id.cardinfo_tab_note){
                GAUtil.trackEvent(getActivity(), TAG,
                        "tab_switch_to_note","", 0);
                Logger.print(5013);
                loadCardInfoFragment(MODE_NOTE);
            }
            updateRadioBtnState(id);
            updateScrollViewPosition();
        }
    }
    
    /**
     * Points the fragment at another card. The tab flags are cleared so each tab reloads once, and
     * the observer is moved to the new id only when it is positive. With isChangeTab false, mMode
     * stays, so a result picked while on notes shows the new card's notes. With true, it goes to
     * notes for an alarm and to the card tab otherwise. The scroll returns to the top before the
     * private refreshData reloads.
     */
    public void refreshData(long cardid, int pos, String search, String order, long gid, boolean isChangeTab) {
        CardUtils.error(TAG, "id : " + cardid + ", pos : " + pos + ", search : " + search + " , order : " + order + ", gid : " + gid);
        mCardId = cardid;
        mPos = pos;
        mSearch = search;
        mOrder = order;
        mGid = gid;
        isFreshedDetail = false;
        isFreshedAR = false;
        isFreshedNote = false;
        if(mCardId>0){
            unregisterContentObserver();
            registerContentObserver();
        }
        if (isChangeTab) {
            if(note_alarm){
                mMode=MODE_NOTE;
                updateRadioBtnState(R.id.cardinfo_tab_note);
                note_alarm=false;
            } else {
                mMode=MODE_AR;
                updateRadioBtnState(R.id.cardinfo_tab_ar);
                showCardUpdateCompare(); 
            }
        }
        mBlockableScrollView.scrollTo(0, 0);
        refreshData();
    }

    /**
     * Updates only the browsing context (position, search, order, group) without reloading the
     * card, and forwards it to the image fragment if one exists.
     */
    public void refreshParameters(int pos, String search, String order, long gid) {
        mPos = pos;
        mSearch = search;
        mOrder = order;
        mGid = gid;
        if (mCardImageFragment != null) {
            mCardImageFragment.setSerachData(mPos, mSearch, mOrder, mGid);
        }
    }

    public void setActionMode(boolean isSignal) {
        if (mCardInfoHeadFragment != null) {
            mCardInfoHeadFragment.setActionMode(isSignal);
        }
    }

    /**
     * With a card, the scroll view is made visible again if needed, then the head and the current
     * tab are loaded. Without one, the scroll view and bottom bar are hidden and the empty view is
     * shown.
     */
    private void refreshData() {
        if (mCardId > 0) {
            if (mBlockableScrollView.getVisibility() == View.GONE) {
                mBlockableScrollView.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.empty_cardinfo).setVisibility(View.GONE);
            }
            loadCardInfoBaseFragment();
            loadCardInfoFragment(mMode);
        } else {
            mBlockableScrollView.setVisibility(View.GONE);
            mButtom.setVisibility(View.GONE);
            getView().findViewById(R.id.empty_cardinfo).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both tab bars hold their own radio group, so each one must be checked to keep the copies the
     * same.
     */
    private void updateRadioBtnState(int checkedId) {
        RadioGroup radioGroup = (RadioGroup) mBlockView1.findViewById(R.id.rg_cardinfo_tab_container);
        radioGroup.check(checkedId);
        radioGroup = (RadioGroup) mBlockView2.findViewById(R.id.rg_cardinfo_tab_container);
        radioGroup.check(checkedId);
    }

    private boolean isOverScrolled = false;

    /**
     * Only while the pinned bar shows: scrolls so that mBlockView1 sits at the top, and the new
     * tab's content starts right under the pinned bar instead of at the old offset.
     */
    private void updateScrollViewPosition() {
        if (isOverScrolled) {
            mBlockableScrollView.scrollTo(0, mBlockView1.getTop());
        }
    }

    private void loadCardImageFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (mCardImageFragment == null) {
            mCardImageFragment = CardInfoImageFragment.newInstance(mCardId, mPos, mSearch, mOrder,
                    mGid, mLabelFrom);
            ft.add(R.id.frame_carddetail_image, mCardImageFragment, TAG_IMAGE_FRAGMENT);
            ft.commitAllowingStateLoss();
        } else {
            mCardImageFragment.freshData(mCardId, mPos, mSearch, mOrder, mGid);
        }
    }

    /**
     * The head is created once, with this fragment as its target, and committed in its own
     * transaction; later calls only refresh it with mCardId.
     */
    private void loadCardInfoBaseFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (mCardInfoHeadFragment == null) {
            mCardInfoHeadFragment = CardInfoHeadFragment.newInstance(mCardId);
            mCardInfoHeadFragment.setTargetFragment(this, 0);
            ft.add(R.id.frame_carddetail_image, mCardInfoHeadFragment, TAG_HEAD_FRAGMENT);
            ft.commitAllowingStateLoss();
        } else {
            mCardInfoHeadFragment.freshData(mCardId);
        }
    }
    
    /**
     * Checks whether the card still belongs to the group it was browsed from. Example: mGid 7
     * while the relation rows give groups 3 and 5 means no match, so position, search, order and
     * group are cleared and the image fragment's context goes with them. Nothing happens without a
     * card or a group.
     */
    public void changeGroup() {
        if (mCardId == -1 || mGid == -1)
            return;
        Cursor cursor = getActivity().getContentResolver().query(
                CardContacts.CardRelation.CONTENT_URI, new String[] { "group_id" },
                "contact_id = " + mCardId, null, null);
        if (cursor != null) {
            boolean isMath = false;
            while (cursor.moveToNext()) {
                if (mGid == cursor.getLong(0)) {
                    isMath = true;
                    break;
                }
            }
            if (!isMath) {
                mPos = -1;
                mSearch = null;
                mOrder = null;
                mGid = -1;
                if (mCardImageFragment != null) {
                    mCardImageFragment.setSerachData(mPos, mSearch, mOrder, mGid);
                }
            }
            cursor.close();
        }

    }
    
    /**
     * Builds one transaction. The chosen tab's fragment is created on first use, or refreshed once
     * if its flag is still false, and the bottom bar and note buttons are set for that tab. The
     * chosen fragment is then shown and every other added one hidden.
     */
    private void loadCardInfoFragment(int mode) {
        mMode = mode;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        //mode=1
        if (MODE_DETAILE == mode) {
            if (mCardDetailFragment == null) {
            	//名片详情界面
                mCardDetailFragment = new CardDetailFragment();
                Bundle args = new Bundle();
                args.putLong("cardDetailFragment.card_id", mCardId);
                args.putBoolean("cardDetailFragment.show_menu", false);
                mCardDetailFragment.setArguments(args);
                mCardDetailFragment.setTargetFragment(this, 0);
                ft.add(R.id.frame_carddetail_detail, mCardDetailFragment, TAG_DETAIL_FRAGMENT);
            } else {
                if (!isFreshedDetail) {
                    mCardDetailFragment.freshOnlyData(mCardId);
                }
            }
            mButtom.setVisibility(View.GONE);//不显示操作界面
            noteLayout.setVisibility(View.GONE);//不显示note操作按钮
            isFreshedDetail = true;
        }
        //mode=2
        else if (MODE_AR == mode) {
            if (mCardImageFragment == null) {
                mCardImageFragment = CardInfoImageFragment.newInstance(mCardId, mPos, mSearch,
                        mOrder, mGid, mLabelFrom);
                ft.add(R.id.frame_carddetail_detail, mCardImageFragment, TAG_IMAGE_FRAGMENT);
            } else {
                if (!isFreshedAR) {
                    mCardImageFragment.freshData(mCardId, mPos, mSearch, mOrder, mGid);
                }
            }
            
            // The operation fragment sits in the bottom container; the transaction never shows or
            // hides it, and only the mButtom visibility controls it.
            if(mOperateFagment==null){
                mOperateFagment = CardInfoOperateFagment.newInstance(mCardId);
                ft.add(R.id.card_info_buttom_container, mOperateFagment, TAG_OPERATE_FRAGMENT);
            }else{
                if(!isFreshedAR){
                    mOperateFagment.refresh(mCardId);
                }
            }
            //显示操作界面，不显示note操作按钮
            noteLayout.setVisibility(View.GONE);
            mButtom.setVisibility(View.VISIBLE);
            isFreshedAR = true;
        }
        //mode=3
        else if (MODE_NOTE == mode) {
            if (mNoteFragment == null) {
            	//note 列表
                mNoteFragment = NoteFragment.newInstance(mCardId);
                ft.add(R.id.frame_carddetail_detail, mNoteFragment, TAG_NOTE_FRAGMENT);
            } else {
                if (!isFreshedNote) {
                    mNoteFragment.refreshData(mCardId);
                }
            }
            //不操作界面，显示note操作按钮
            mButtom.setVisibility(View.GONE);
            noteLayout.setVisibility(View.VISIBLE);
            isFreshedNote = true;
        }

        // In detail mode the show covers a fragment that may have just been added in this same
        // transaction, so it is never null here.
        if (MODE_DETAILE == mode) {
        	//mode=1
            ft.show(mCardDetailFragment);
        } else if (mCardDetailFragment != null && mCardDetailFragment.isAdded()) {
            ft.hide(mCardDetailFragment);
        }
        if (MODE_AR == mode && mCardImageFragment != null) {
        	//mode=2
            ft.show(mCardImageFragment);
        } else if (mCardImageFragment != null && mCardImageFragment.isAdded()) {
            ft.hide(mCardImageFragment);
        }
        if (MODE_NOTE == mode) {
        	//mode=3
            ft.show(mNoteFragment);
        } else if (mNoteFragment != null && mNoteFragment.isAdded()) {
            ft.hide(mNoteFragment);
        }
        // All adds, shows and hides take effect together, so two tabs never appear at once.
        ft.commitAllowingStateLoss();
    }
    
    
    /**
     * Hosts the fragment in R.id.content and shows it as a dialog-style window on tablets. It also
     * relays results and download callbacks to the fragment.
     */
    public static class Activity extends ActionBarActivity implements CardUpdateUtil.OnDownloadNewCardOver{
        CardInfoFragment fragment = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (CardUtils.isTabletDevice(this)) {
                wrapDialog(getWindow());
            }
            
            setContentView(R.layout.new5d_layout);
            CardUtils.setOrientation(this);

            // new5d_layout 包括一个frame.id=content
            if (savedInstanceState == null) {
                // Only on first creation do the intent extras become the fragment's arguments.
                // After a recreation, the framework restores the fragment, and it is looked up by
                // its container id instead.
                Intent intent = getIntent();
                fragment = new CardInfoFragment();
                fragment.setArguments(intent.getExtras());
                
                getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
                isNoteAlarm = intent.getBooleanExtra("note_alarm", false);
                fragment.setNoteAlarm(isNoteAlarm);
            } else {
                fragment = (CardInfoFragment) getSupportFragmentManager().findFragmentById(R.id.content);
            }
        }

        /**
         * Set when the screen was opened from a note alarm. Up and Back then start the app's main
         * class with CLEAR_TOP, which brings an existing instance to the front and ends the
         * activities above it.
         */
        private boolean isNoteAlarm=false;
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId()==android.R.id.home){
                if (isNoteAlarm) {
                    Intent intent = new Intent(this, ((BcrApplication) getApplication())
                            .getMainClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Reads the same keys newInstance writes, plus the label. The fragment is reloaded
            // with isChangeTab false, so the current tab is kept.
            if (resultCode == RESULT_OK && requestCode==REQUEST_CODE_SHOW_CARD) {
                long id = data.getLongExtra("contact_id", -1);
                int pos = data.getIntExtra("viewcard.cardPosition", -1);
                String search = data.getStringExtra("viewcard.search.expression");
                String order = data.getStringExtra("viewcard.categoryIdOrderType");
                long gid = data.getLongExtra("viewcard.categoryId", -1);
                int comefrom = data.getIntExtra(EXTRA_LABEL_FROM, LABEL_FROME_CARDHOLDER);
                if (fragment != null) {
                    fragment.setLabelFrom(comefrom);
                    fragment.refreshData(id, pos, search, order, gid, false);
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
        
        @Override
        public void onBackPressed() {
            if (isNoteAlarm) {
                Intent intent = new Intent(this, ((BcrApplication) getApplication())
                        .getMainClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            super.onBackPressed();
        }

        @Override
        public void onDownloadNewCardOver(long contactId, CardUpdateEntity cardUpdateEntity) {
            fragment .onDownloadNewCardOver(contactId, cardUpdateEntity);
        }

    }
}
