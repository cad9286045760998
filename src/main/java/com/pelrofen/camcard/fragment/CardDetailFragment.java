/*
 * Shows one stored card's contact details and handles the actions offered on them. Two
 * CursorLoaders keyed by mCardId feed the screen: one returns the card's content rows, which
 * updateCardInfo turns into label/value rows through addItemView after moveDetail has cleared the
 * previous rows; the other reads the card's recognize_state and system-contact link, which switch
 * the failed layout and the options menu. Each row keeps its raw value as a view tag, and shared
 * click listeners read that tag to call, text, mail, browse, map or open company news. The options
 * and context menus edit, share or delete the card; deletion goes through the static onDelete,
 * whose path depends on whether this is the user's own card. The nested Activity hosts the
 * fragment and passes its intent extras on as arguments.
 */
package com.pelrofen.camcard.fragment;

import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import app.res.DialogHelper;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.EditContactActivity2;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardholder.LinkedInSearchList;
import com.pelrofen.camcard.CompanyNewsActivity;
import com.pelrofen.camcard.cardinfo.fragments.CardInfoFragment;
import com.pelrofen.camcard.cardupdate.CardUpdateUtil;
import com.pelrofen.camcard.entity.AccountData;
import com.pelrofen.camcard.entity.GroupData;
import com.pelrofen.camcard.main.fragments.GroupSelectedDialog;
import com.pelrofen.camcard.mycard.BindUtil;
import com.pelrofen.camcard.mycard.ShareCardFragmentDialog;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import app.net.UrlEncoder;
import com.pelrofen.tsapp.sync.MyCardSyncThread;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.MessageUtil;
import com.pelrofen.util.NoteUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle order matters here: onCreate reads the arguments, onCreateView builds and caches the
 * views, and onActivityCreated starts the loaders, so every loader callback can assume the view
 * fields are set and getView() is non-null.
 */
@SuppressWarnings("deprecation")
public class CardDetailFragment extends Fragment implements OnClickListener
{

    private static final String TAG = "CardDetailFragment";
    private static final int STATE_FLAG_LOCAL_FAILED = 6;
    private static final int REQ_SEARCH_RESULT = 22;
    /**
     * Two distinct loader ids let both cursors live in the same LoaderManager; freshOnlyData
     * restarts each one by its id.
     */
    private static final int LOADER_CARD_DETAIL = 0;
    private static final int LOADER_CARD_STATE = 1;
    
    public static final String ACTION_RECAPURE = "recapture_front_image";
    
    /**
     * Each field layout keeps its first two children permanently; rows added by addItemView follow
     * them, and moveDetail trims back to those two.
     */
    LinearLayout mPhoneFieldLayout;
    LinearLayout mEmailFieldLayout;
    LinearLayout mAddrFieldLayout;
    LinearLayout mOrgFieldLayout;
    LinearLayout mImFieldLayout;
    LinearLayout mWebFieldLayout;
    LinearLayout mSNSFieldLayout;
    /**
     * Unlike the other sections, this container holds only generated SNS icons, so it is emptied
     * completely on every refresh.
     */
    ViewGroup    mSnsIconFieldLayout;
    LinearLayout mNickFieldLayout;
    LinearLayout mEventFieldLayout;
    LinearLayout mGroupFiledLayout;
    
    LinearLayout mFrontImgFieldLayout;
    LinearLayout mBackImgFieldLayout;
    
    ImageView    mImageHead;
    ImageView    mVerifiedImg;
    ImageView    mFrontImageView;
    ImageView    mBackImageView;
    TextView     mNameTextView;
    TextView     mTitleTextView;
    TextView     mCompanyTextView;

    private LoaderManager.LoaderCallbacks<Cursor> mCardDetailLoaderCallbacks;
    private LoaderManager.LoaderCallbacks<Cursor> mCardStateLoaderCallbacks;

    /**
     * Stays -1 until an argument or freshOnlyData sets it. updateCardInfo and moveDetail act only
     * when it is above 0, while freshOnlyData accepts 0 as well.
     */
    private long mCardId = -1;
    /**
     * Holds the card's recognize_state once the state loader delivers a row; until then it is 4.
     * onPrepareOptionsMenu hides every item when it is 2 or 2002.
     */
    private int mCurrentState = 4;
    
    /**
     * Switches three behaviours: card images are decoded only for the user's own card, the group
     * section is built only for other cards, and delete takes a separate path in onDelete.
     */
    private boolean mIsFromMyCard =false;
    private boolean isImageInfoEreaShown = false;
    
    /**
     * Optional callback, notified only after the user confirms a delete.
     */
    private OnActionListener mOnActionListener = null;

    /**
     * Per-section count of rows added since the last clear. A count of 0 means the next row is the
     * section's first and is drawn without a separator line.
     */
    private int mNumPhone = 0;
    private int mNumEmail = 0;
    private int mNumAddress = 0;
    private int mNumOrg = 0;
    private int mNumIm = 0;
    private int mWeb = 0;
    private int mSNS = 0;
    private int mEvent = 0;
    
    /**
     * Every email value added to the email section is appended here, in cursor order.
     */
    private ArrayList<String> emailArray = new ArrayList<String>();

    /**
     * HEIGHT_PANEL_IN_DP is converted to pixels in initHeight and kept free below the scroll view.
     */
    public static final int HEIGHT_INFO_IN_DP = 80;
    public static final int HEIGHT_PANEL_IN_DP = 50;
    /**
     * Keys for the fragment arguments that onCreate reads; the nested Activity fills them from its
     * intent extras.
     */
    public static final String INTENT_CARD_ID = "cardDetailFragment.card_id"; 
    public static final String INTENT_SHOW_MENU = "cardDetailFragment.show_menu";
    /**
     * Chooses whether SNS entries appear as clickable icons or as ordinary text rows; initView and
     * updateCardInfo both branch on it.
     */
    private boolean mIsSnsShowAsIcon = false;
    public static final String INTENT_SHOW_SNS_ICON = "cardDetailFragment.show_sns_icon";
    public static final String INTENT_SHOW_HEAD = "cardDetailFragment.show_head";
    public static final String INTENT_FROM_MY_CARD = "cardDetailFragment.from_mycard";
    public static final String INTENT_SHOW_IMAGE = "cardDetailFragment.show_image";
    /**
     * Stays false when there are no arguments, but becomes true when arguments exist without
     * INTENT_SHOW_IMAGE, because that key's default is true.
     */
    private boolean mIsShowImage = false;
    private boolean isShowMenu = false;
    /**
     * True once the state loader sees a sys_contact_id that is non-empty, contains ':' and does
     * not end in '*'.
     */
    private boolean mIsCardSavedToSystem = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default: no card id, no menu and no images.
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            mCardId = bundle.getLong(INTENT_CARD_ID, -1);
            isShowMenu = bundle.getBoolean(INTENT_SHOW_MENU, false);
            // Registers for onCreateOptionsMenu/onPrepareOptionsMenu only when asked;
            // setIfshowMenu changes the flag later but does not register.
            if (isShowMenu) {
                setHasOptionsMenu(isShowMenu);
            }
            // Whenever arguments exist, this is set to true regardless of INTENT_SHOW_SNS_ICON.
            mIsSnsShowAsIcon = true;
            isImageInfoEreaShown = bundle.getBoolean(INTENT_SHOW_HEAD, false);
            mIsFromMyCard = bundle.getBoolean(INTENT_FROM_MY_CARD, false);
            mIsShowImage = bundle.getBoolean(INTENT_SHOW_IMAGE, true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loaders start here rather than in onCreate because their callbacks use getView() and
        // the cached view fields, which exist only after onCreateView.
        initCardDetailLoader();
        initCardStateLoader();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is built once per view creation; initView caches the views that later
        // refreshes fill.
        View root = inflater.inflate(R.layout.card_info, container, false);
        initView(root);
        return root;
    }
    
    /**
     * Single listener slot; a later call replaces the earlier listener.
     */
    public void setOnActionListener(OnActionListener l) {
        mOnActionListener = l;
    }

    private void initCardDetailLoader() {
        mCardDetailLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // The card id is read when the loader is created, so a new id only takes effect
                // once freshOnlyData restarts the loader.
                CursorLoader loader = new CursorLoader(getActivity(),
                        CardContacts.CardContent.CONTENT_URI, null,
                        "contact_id=" + mCardId, null, null);
                return loader;
            }
            
            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // Every delivery, including re-deliveries after content changes, rebuilds the
                // whole detail section.
                updateCardInfo(data);
            }
            
            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        };
        // initLoader reuses an existing loader with this id, so after a configuration change the
        // current cursor is delivered again instead of being re-queried.
        getLoaderManager().initLoader(LOADER_CARD_DETAIL, null, mCardDetailLoaderCallbacks);
    }
    
    private void initCardStateLoader() {
        mCardStateLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                Uri uri = CardContacts.CardTable.CONTENT_URI;
                // The onLoadFinished code reads these by position: index 1 is recognize_state and
                // index 3 is sys_contact_id.
                String[] projects = new String[] {
                        "_id",
                        "recognize_state", 
                        "sync_state",
                        "sys_contact_id",
                        "hypercard_id" 
                };
                // Selection by _id, so at most one row is expected.
                String selection = "_id=" + mCardId;
                CursorLoader loader = new CursorLoader(getActivity(), uri, projects,
                        selection, null, null);
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // An empty result leaves mCurrentState, the layouts and mIsCardSavedToSystem as
                // they were.
                if (data != null && data.moveToFirst()) {
                
                    // Kept so that onPrepareOptionsMenu can hide the menu for the same failed
                    // states that show the failed layout here.
                    int state = data.getInt(1);
                    mCurrentState = state;
                    CardUtils.debug(TAG, "state=" + state + " id=" + mCardId);
                    View failedLayout = getView().findViewById(R.id.card_detail_failed_layout);
                    // recognition failed, either directly or while enrolling
                    if (state == 2 || (state/1000 == 2
                            && state%10 == 2)) {
                        failedLayout.setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.infoScrollView).setVisibility(View.GONE);
                    } else {
                        failedLayout.setVisibility(View.GONE);
                        getView().findViewById(R.id.infoScrollView).setVisibility(View.VISIBLE);
                    }
                    
                    String systemIds = data.getString(3);
                    
                    // Example: "3:17" gives true; "3:17*", "317" or an empty value give false.
                    mIsCardSavedToSystem = !TextUtils.isEmpty(systemIds) 
                            && !systemIds.endsWith("*") && systemIds.contains(":") ? true: false;
                }
            }
            
            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        };
        
        getLoaderManager().initLoader(LOADER_CARD_STATE, null, mCardStateLoaderCallbacks);
    }
    
    public void initHeight()
    {
    	// Converts the dp constant with the screen density; at density 2.0 the panel is 100 px, so
    	// a 1200 px content view gives a minimum scroll height of 1100.
    	int panelHeight = (int)(HEIGHT_PANEL_IN_DP * getActivity().getResources().getDisplayMetrics().density);
    	int height = getActivity().getWindow().findViewById(android.R.id.content).getHeight();   	
    	int MinimumHeight = height - panelHeight;
        // Before the window is laid out, the content view's height can be 0; the difference is
        // then negative and no minimum is set.
        if(MinimumHeight > 0) {
            mScrollView.setMinimumHeight(MinimumHeight);
        }
    }
    
    
    ScrollView mScrollView;
    String mCompany;
    String firstName;
    String lastName;
    private void initView(View root)
    {
        // mScrollView must be assigned before initHeight, which reads it.
        mScrollView = (ScrollView) root.findViewById(R.id.infoScrollView);
        initHeight();
        // Resets the position so that a recreated view starts at the top of the card.
        mScrollView.scrollTo(0, 0);
        mPhoneFieldLayout = (LinearLayout) root.findViewById(R.id.phone_field);
        mEmailFieldLayout = (LinearLayout) root.findViewById(R.id.email_field);
        mAddrFieldLayout = (LinearLayout) root.findViewById(R.id.address_field);
        mOrgFieldLayout = (LinearLayout) root.findViewById(R.id.org_field);
        mImFieldLayout = (LinearLayout) root.findViewById(R.id.im_field);
        mWebFieldLayout = (LinearLayout) root.findViewById(R.id.web_field);
        mSNSFieldLayout = (LinearLayout) root.findViewById(R.id.sns_field);
        mSnsIconFieldLayout = (ViewGroup) root.findViewById(R.id.sns_icon_container);
        mNickFieldLayout = (LinearLayout) root.findViewById(R.id.nick_field);
        mEventFieldLayout = (LinearLayout) root.findViewById(R.id.eventday_field);
        mGroupFiledLayout = (LinearLayout) root.findViewById(R.id.group_field);
        
        mImageHead = (ImageView) root.findViewById(R.id.image_head);
        mVerifiedImg = (ImageView) root.findViewById(R.id.verifiedImageView);
        mNameTextView = (TextView) root.findViewById(R.id.nameTextView);
        mTitleTextView = (TextView) root.findViewById(R.id.titleTextView);
        mCompanyTextView = (TextView) root.findViewById(R.id.companyTextView);
        
        mFrontImgFieldLayout = (LinearLayout) root.findViewById(R.id.front_image_field);
        mBackImgFieldLayout = (LinearLayout) root.findViewById(R.id.back_image_field);
        // mIsSnsShowAsIcon is settled in onCreate, so the icon area's starting visibility matches
        // it; updateCardInfo later hides the area again if no icons were added.
        if (mIsSnsShowAsIcon) {
            root.findViewById(R.id.sns_icon_field).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.sns_icon_field).setVisibility(View.GONE);
        }
        // This block holds the name, title, company and avatar views; they are always filled but
        // are only shown when INTENT_SHOW_HEAD was true.
        if (isImageInfoEreaShown) {
            root.findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.linearLayout1).setVisibility(View.GONE);
        }
    }

    /**
     * Called when the Fragment is visible to the user. This is generally tied
     * to Activity.onResume of the containing Activity's lifecycle.
     */
    @Override
    public void onResume()
    {
       super.onResume();
    }

    /**
     * Public toggle for the verified badge; mVerifiedImg is set in initView, so this works only
     * after the view exists.
     */
    public void setVerifyStatus(boolean hypercard)
    {
        if (hypercard)
            mVerifiedImg.setVisibility(View.VISIBLE);
        else
            mVerifiedImg.setVisibility(View.GONE);
    }

    /**
     * Clears the rows left by the previous load so that updateCardInfo can rebuild without
     * duplicating them, and resets the header texts, avatar and row counters. It does nothing
     * unless a card id above 0 is set.
     */
    private void moveDetail() {
        if (mCardId > 0) {
            // Removes everything after the first two children. Example: a phone section with 5
            // children loses 3 rows. Each layout needs at least two children here.
            mPhoneFieldLayout.removeViewsInLayout(2, mPhoneFieldLayout.getChildCount()-2);
            mEmailFieldLayout.removeViewsInLayout(2, mEmailFieldLayout.getChildCount()-2);
            mAddrFieldLayout.removeViewsInLayout(2, mAddrFieldLayout.getChildCount()-2);
            mOrgFieldLayout.removeViewsInLayout(2, mOrgFieldLayout.getChildCount()-2);
            mImFieldLayout.removeViewsInLayout(2, mImFieldLayout.getChildCount()-2);
            mWebFieldLayout.removeViewsInLayout(2, mWebFieldLayout.getChildCount()-2);
            mSNSFieldLayout.removeViewsInLayout(2, mSNSFieldLayout.getChildCount()-2);
            mSnsIconFieldLayout.removeAllViewsInLayout();
            mEventFieldLayout.removeViewsInLayout(2, mEventFieldLayout.getChildCount()-2);
            mGroupFiledLayout.removeViewsInLayout(2, mGroupFiledLayout.getChildCount()-2);
            
            mNameTextView.setText(null);
            mTitleTextView.setText(null);
            mCompanyTextView.setText(null);
            // The default avatar is restored here; a later avatar row replaces it.
            mImageHead.setImageResource(R.drawable.avatar);
            
            // The counters restart with the rows so that the first new row in each section again
            // has no separator.
            mNumPhone = 0;
            mNumEmail = 0;
            mNumAddress = 0;
            mNumOrg = 0;
            mNumIm = 0;
            mWeb = 0;
            mSNS = 0;
            mEvent = 0;
        }
    }

    /**
     * Rebuilds the detail view from content rows. Each row's content_mimetype picks the section,
     * data1 holds the main value, data2 is a subtype and data3 a custom label. Sections with no
     * usable row are hidden afterwards. With a null cursor it runs its own query and closes that
     * cursor; a cursor from the loader is read but not closed.
     */
    private void updateCardInfo(Cursor tempCursor) {
        boolean hasName = false;

        // For the user's own card with no rows, the host is finished only if it is this file's
        // nested Activity; the method still goes on to refresh the views.
        if (mIsFromMyCard && (tempCursor == null || tempCursor.getCount() < 1)) {
            if (getActivity() instanceof Activity) {
                getActivity().finish();
            }
        }

        // Nothing at all is refreshed for an unset id; in particular the previous rows and header
        // stay in place.
        if (mCardId > 0) 
        {
            moveDetail();

            boolean hasPhone = false;
            boolean hasEmail = false;
            boolean hasAddr = false;
            boolean hasOrg = false;
            boolean hasIm = false;
            boolean hasWeb = false;
            boolean hasSns = false;
            boolean hasSnsIcon = false;
            boolean hasNick = false;
            boolean hasEvent = false;
            boolean hasAvatar = false;
            boolean hasFrontImg = false;
            boolean hasBackImg = false;
            
            String tvtitle = null, tvcompany = null;
            boolean isCompleteOrg = false;
            Cursor cursor;
            if (tempCursor == null) {
                // Without a cursor from the loader, the person URI for this card is queried
                // directly; the loop below reads the same columns either way.
                Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, mCardId);
                cursor = getActivity().getContentResolver().query(uri,
                        null, null, null, null);
            } else {
                cursor = tempCursor;
            }

            // A fresh row layout is inflated for each shown entry, so every row starts from the
            // layout's default visibility for its separator and action views.
            LayoutInflater inflater = getActivity().getLayoutInflater();
            RelativeLayout view = null;

            if (cursor != null)
            {
                int tempType;
                int tempSubtype;
                String tempLabel;
                int nTypeColumn = cursor.getColumnIndex("content_mimetype");
                int nSubtypeColumn = cursor.getColumnIndex("data2");
                int nLabelColumn = cursor.getColumnIndex("data3");
                int nValueColumn = cursor.getColumnIndex("data1");

                // Rows are added in cursor order, so that order also decides which row in a
                // section is first and has no separator.
                while (cursor.moveToNext())
                {
                    tempType = cursor.getInt(nTypeColumn);
                    tempSubtype = cursor.getInt(nSubtypeColumn);
                    tempLabel = cursor.getString(nLabelColumn);
                    String value = cursor.getString(nValueColumn);
                    
                    // A non-zero subtype replaces the stored data3 label with the standard label
                    // from CardUtils; a subtype of 0 keeps the custom label as stored.
                    if (tempSubtype != 0)
                    {
                        tempLabel = getLabel(tempType, tempSubtype);
                    }

                    switch (tempType)
                    {
                    // Phone rows: tapping the row places a call, and the SMS icon on the right
                    // sends a text; both use the raw number kept in the row's tag.
                    case 2: // phone
                        if (!TextUtils.isEmpty(value))
                        {
                            view = (RelativeLayout) inflater.inflate(R.layout.single_item_info, null);
                            addItemView(mPhoneFieldLayout, view,
                                    tempLabel, 
                                    value, 
                                    ItemAction.SMS, callListener, smsListener, mNumPhone == 0 ? false: true);
                            hasPhone = true;
                            mNumPhone++;
                        }
                        
                        break;

                    // Email rows open a mail chooser when tapped and have no separate action icon.
                    case 5: // email
                        if (!TextUtils.isEmpty(value))
                        {
                            view = (RelativeLayout) inflater.inflate(R.layout.single_item_info, null);
                            addItemView(mEmailFieldLayout, view,
                                    tempLabel, 
                                    value, 
                                    ItemAction.Email, emailListener, null, mNumEmail == 0 ? false: true);
                            hasEmail = true;
                            emailArray.add(value);
                            mNumEmail++;
                        }
                        break;

                    // Address rows show the trimmed data1 text, and tapping opens a map search for
                    // that text.
                    case 3: // postal address
                    {
                        String postString = cursor
                                .getString(cursor.getColumnIndex("data1"));
                        // Overwritten by every address row, even one with an empty address, so the
                        // last address row's data8 is what go2SearchLinkedin later sends.
                        mPostCode = cursor.getString(cursor.getColumnIndex("data8"));
                        if (!TextUtils.isEmpty(postString))
                        {
                            view = (RelativeLayout) inflater.inflate(R.layout.single_item_info, null);
                            addItemView(mAddrFieldLayout, view, tempLabel, 
                                    postString.trim(), 
                                    ItemAction.Map, mapListener, null, mNumAddress == 0 ? false: true);
                            hasAddr = true;
                            mNumAddress++;
                        }
                    }
                        break;
                    // Only the display name is shown; the split first and last names from data2
                    // and data3 are kept for the LinkedIn search.
                    case 1: // name
                        String vName = cursor.getString(cursor.getColumnIndex("data1"));

                        mNameTextView.setText(vName);

                        lastName = cursor.getString(cursor.getColumnIndex("data3"));
                        firstName = cursor.getString(cursor.getColumnIndex("data2"));
                        hasName = true;
                        break;

                    // Organization rows combine data1 (org), data6 (company), data4 (title) and
                    // data5 (department); a row is added if any of the four is non-empty.
                    case 4: // organization
                    {
                        String org = cursor.getString(cursor.getColumnIndex("data1"));
                        String title = cursor.getString(cursor.getColumnIndex("data4"));
                        String company = cursor.getString(cursor.getColumnIndex("data6"));
                        String dep = cursor.getString(cursor.getColumnIndex("data5"));
                        mCompany = company;
                        if (!TextUtils.isEmpty(org) || !TextUtils.isEmpty(company)
                                || !TextUtils.isEmpty(title) || !TextUtils.isEmpty(dep)) {
                            view = (RelativeLayout) inflater.inflate(R.layout.single_item_info, null);

                            // When data1 is empty, the text is assembled from the parts; example:
                            // company "Acme", title "Engineer", no department gives
                            // "Acme\nEngineer\n", and the trailing newline is trimmed before
                            // display.
                            StringBuffer orgs = new StringBuffer();
                            if (TextUtils.isEmpty(org) ) {
                                if (!TextUtils.isEmpty(company)) {
                                    orgs.append(company + "\n");
                                }
                                if (!TextUtils.isEmpty(title)) {
                                    orgs.append(title + "\n");
                                }
                                if (!TextUtils.isEmpty(dep)) {
                                    orgs.append(dep);
                                }
                            } else {
                                orgs.append(org);
                            }
                            // addItemView gives organization rows the parent layout's tag, so the
                            // click passes the most recent non-empty company from this load to
                            // orgContacts.
                            if (!TextUtils.isEmpty(company)) {
                                mOrgFieldLayout.setTag(company);
                            }
                            // The label depends on the company: with a company the row is labelled
                            // as a company-news link, and without one as a plain organization
                            // field.
                            if (TextUtils.isEmpty(company)) {
                                tempLabel = getString(R.string.label_org);
                            } else {
                                tempLabel = getString(R.string.c_label_view_company_news);
                            }
                            // The click listener is attached only when the row has a company, so
                            // rows without one do nothing when tapped.
                            addItemView(mOrgFieldLayout, view, tempLabel, orgs.toString().trim(), 
                                    ItemAction.OGR,
                                    TextUtils.isEmpty(company) ? null : orgListener, 
                                    null, mNumOrg == 0 ? false: true);
                            // Picks the header title and company from the first row that has both.
                            // Example: row 1 has only company "A", so tvcompany is "A" and tvtitle
                            // is null; row 2 has title "B" and company "C", so the third check
                            // sets "B"/"C", the pair is complete, and row 3 is ignored.
                            if (!isCompleteOrg) {
                                if((TextUtils.isEmpty(tvcompany)) && (!TextUtils.isEmpty(cursor.getString(cursor
                                        .getColumnIndex("data6")))) && (TextUtils.isEmpty(tvtitle))) {
                                    tvtitle = cursor.getString(cursor.getColumnIndex("data4"));
                                    tvcompany = cursor.getString(cursor.getColumnIndex("data6"));
                                }
                                if((TextUtils.isEmpty(tvtitle)) && (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("data4"))))) {
                                    tvtitle = cursor.getString(cursor.getColumnIndex("data4"));
                                    tvcompany = cursor.getString(cursor.getColumnIndex("data6"));
                                }
                                if((!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("data4")))) && (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("data6"))))) {
                                    tvtitle = cursor.getString(cursor.getColumnIndex("data4"));
                                    tvcompany = cursor.getString(cursor.getColumnIndex("data6"));
                                }
                                if(!TextUtils.isEmpty(tvtitle) && !TextUtils.isEmpty(tvcompany)){
                                    isCompleteOrg = true;
                                }
                                mTitleTextView.setText(tvtitle);
                                mCompanyTextView.setText(tvcompany);
                            }
                            hasOrg = true;
                            mNumOrg++;
                        }
                    }
                        break;
                    // IM rows use the Null action with no listeners, so they can only be
                    // long-pressed to copy.
                    case 6: // IM
                        if (!TextUtils.isEmpty(value))
                        {
                            view = (RelativeLayout) inflater.inflate(R.layout.single_item_info, null);
                            
                            addItemView(mImFieldLayout, view, tempLabel, value, ItemAction.Null, null, null,
                                    mNumIm == 0 ? false : true);
                            hasIm = true;
                            mNumIm++;
                        }
                        break;

                    // Website rows pass their value to webContacts, which adds a scheme when
                    // needed.
                    case 7: // website
                        if (!TextUtils.isEmpty(value)) 
                        {
                            view = (RelativeLayout) inflater.inflate(R.layout.single_item_info, null);
                            
                            addItemView(mWebFieldLayout, view, tempLabel, value,
                                    ItemAction.Web, webListener, null,
                                    mWeb == 0 ? false : true);
                            hasWeb = true;
                            mWeb ++;
                        }
                        break;

                    // Empty SNS values are skipped. Depending on mIsSnsShowAsIcon, a value becomes
                    // either an icon or a text row, and mSNS counts both kinds.
                    case 10: // SNS
                        if (!TextUtils.isEmpty(value))
                        {
                            if (mIsSnsShowAsIcon) {
                                ImageView image = new ImageView(getActivity());
                                image.setImageResource(getSNSDrawable(tempSubtype));
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // The icon's margins are given in raw pixels, not dp.
                                params.setMargins(0, 5, 10, 5);
                                image.setTag(value);
                                final String snsName = tempLabel;
                                image.setOnClickListener(new OnClickListener() {
                                    
                                    @Override
                                    public void onClick(View v) {
                                        GAUtil.trackEvent(getActivity(), TAG, "details_tab_sns", "", 0);
                                        Logger.print(5029);
                                        final String url = (String) v.getTag();
                                        // A value that looks like a link (starting with "http" or
                                        // "www", or containing '/') is opened in a browser;
                                        // anything else is treated as a user name and offered for
                                        // copying in a dialog.
                                        if (url.startsWith("http") || url.startsWith("www") || url.contains("/")) {
                                            webContacts((String) v.getTag());
                                        } else {
                                            DialogHelper dialog = new DialogHelper.Builder(
                                                    getActivity())
                                                    .setTitle(snsName)
                                                    .setMessage(getString(R.string.c_username, url))
                                                    .setNegativeButton(R.string.cancle_button, null)
                                                    .setPositiveButton(R.string.c_copy, new DialogInterface.OnClickListener() {
                                                        
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            
                                                            // Uses the deprecated text ClipboardManager, which
                                                            // is why the class suppresses deprecation warnings.
                                                            ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                                            cm.setText(url);
                                                            dialog.dismiss();
                                                        }
                                                    }).create();
                                            dialog.show();
                                        }
                                    }
                                });
                                mSnsIconFieldLayout.addView(image, params);
                                hasSnsIcon = true;
                                mSNS++;
                            } else {
                                // Text-mode SNS rows have no click action.
                                view = (RelativeLayout) inflater.inflate(R.layout.single_item_info, null);
                                
                                addItemView(mSNSFieldLayout, view,
                                        tempLabel,
                                        value, ItemAction.Null, null, null, mSNS == 0 ? false : true);
                                hasSns = true;
                                mSNS++;
                            }                             
                        }
                        break;
                    // Event rows show their value unchanged and have no action.
                    case 11: // event
                        if (!TextUtils.isEmpty(value)) {
                            view = (RelativeLayout) inflater.inflate(R.layout.single_item_info, null);

                            addItemView(mEventFieldLayout, view, tempLabel, 
                                    value, ItemAction.Null, null, null, mEvent == 0 ? false: true);
                            hasEvent = true;
                            mEvent++;
                        }
                        break;
                        
                    // The nickname goes into a fixed text view instead of an added row; an empty
                    // value clears it and leaves the section hidden.
                    case 9: // nickname
                        String nickName = value;
                        if (!TextUtils.isEmpty(nickName)) 
                        {
                            ((TextView) getView().findViewById(R.id.box_nickname)).setText(nickName);
                            hasNick = true;
                        } else {
                            ((TextView) getView().findViewById(R.id.box_nickname)).setText("");
                        }
                        break;
                    // Card images are decoded only for the user's own card; for other cards these
                    // rows are skipped, and the front and back sections stay hidden.
                    case 12: // front card image
                        if (mIsFromMyCard) {
                            int rotate = cursor.getInt(cursor.getColumnIndex("data4"));
                            // rotate orientation
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            // data4 holds the rotation that CardUtils.loadBitmap applies while
                            // decoding from the file path in data1.
                            Bitmap smallbit = CardUtils.loadBitmap(value, opt, rotate);
                            if(smallbit != null) {
                                if (mFrontImageView == null) {
                                    // The image view is looked up once and cached in the field for
                                    // later refreshes.
                                    mFrontImageView = (ImageView) getView().findViewById(R.id.mc_card_detail_front_image);
                                }
                                int h = smallbit.getHeight();
                                int w = smallbit.getWidth();
                                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mFrontImageView.getLayoutParams();
                                int dimiHeight = 0;
                                // Landscape images (wider than tall) get the landscape height
                                // dimension and the rest get the portrait one; the width is then
                                // scaled to keep the aspect ratio.
                                if (w > h) {
                                    dimiHeight = getResources().getDimensionPixelSize(R.dimen.card_detail_image_landscape_height);
                                } else {
                                    dimiHeight = getResources().getDimensionPixelSize(R.dimen.card_detail_image_proted_height);
                                }
                                // Example: an 800×500 bitmap with a 200 px target height gives a
                                // width of (200×800)/500 = 320 px.
                                w =(int)((float)(dimiHeight * w)/h) ;
                                lp.width = w;
                                lp.height = dimiHeight;
                                lp.gravity = Gravity.CENTER_HORIZONTAL;
                                lp.topMargin = getResources().getDimensionPixelSize(R.dimen.carddetail_single_margin_top);
                                mFrontImageView.setLayoutParams(lp);
                                mFrontImageView.setImageBitmap(smallbit);
                                hasFrontImg = true;
                            } else {
                                // If decoding fails and the file does not exist, the row is
                                // skipped; since nothing follows the switch inside the loop, this
                                // has the same effect as break.
                                if(!new File(value).exists()){
                                    continue;
                                }
                            }
                        }
                        break;
                    case 13: // back card image
                        if (mIsFromMyCard) {
                            int rotate = cursor.getInt(cursor.getColumnIndex("data4"));
                            //rotate orientation
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            // Same rotation, scaling and sizing rules as the front image, applied
                            // to the back image view.
                            Bitmap smallbit = CardUtils.loadBitmap(value, opt, rotate);
                            if(smallbit != null) {
                                if (mBackImageView == null) {
                                    mBackImageView = (ImageView) getActivity().findViewById(R.id.mc_card_detail_back_image);
                                }
                                int h = smallbit.getHeight();
                                int w = smallbit.getWidth();
                                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mBackImageView
                                        .getLayoutParams();
                                int dimiHeight = 0;
                                if (w > h) {
                                    dimiHeight = getResources().getDimensionPixelSize(R.dimen.card_detail_image_landscape_height);
                                } else {
                                    dimiHeight = getResources().getDimensionPixelSize(R.dimen.card_detail_image_proted_height);
                                }
                                w = (int)((float)(dimiHeight * w)/h);
                                lp.width = w;
                                lp.height = dimiHeight;
                                lp.gravity = Gravity.CENTER_HORIZONTAL;
                                lp.topMargin = getResources().getDimensionPixelSize(R.dimen.carddetail_single_margin_top);
                                mBackImageView.setLayoutParams(lp);
                                mBackImageView.setImageBitmap(smallbit);
                                hasBackImg = true;
                            } else {
                                if(!new File(value).exists()){
                                    continue;
                                }
                            }
                        }
                        break;
                    // A non-null path is decoded directly from the file without scaling; a null
                    // path falls back to the default avatar.
                    case 15: // avatar
                        if (value != null)
                        {
                            hasAvatar = true;
                            Bitmap d = BitmapFactory.decodeFile(value);
                            mImageHead.setImageBitmap(d);
                        } else {
                            mImageHead.setImageResource(R.drawable.avatar);
                        }
                        break;

                    default:
                        break;
                    }
                }
                
                // Only a cursor this method queried itself is closed; the loader's cursor belongs
                // to the CursorLoader, which closes it when it replaces it.
                if (tempCursor == null ) {
                    cursor.close();
                }
            }
            
            // Clears the name left from an earlier load when the new rows contain no name row.
            if (!hasName) {
                mNameTextView.setText(null);
            }
            
            if (!hasAvatar) {
                mImageHead.setImageResource(R.drawable.avatar);
            }
            
            // The images may have been decoded, but their sections stay hidden when the arguments
            // asked for no images.
            if (!mIsShowImage) {
                hasFrontImg = hasBackImg = false;
            }
            
            CardUtils.info(TAG, "hasFrontImg="+hasFrontImg + " hasBackImg=" + hasBackImg);
            mFrontImgFieldLayout.setVisibility(hasFrontImg ? View.VISIBLE : View.GONE);
            mBackImgFieldLayout.setVisibility(hasBackImg ? View.VISIBLE : View.GONE);
            mPhoneFieldLayout.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
            mEmailFieldLayout.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
            mAddrFieldLayout.setVisibility(hasAddr ? View.VISIBLE : View.GONE);
            mOrgFieldLayout.setVisibility(hasOrg ? View.VISIBLE : View.GONE);
            mImFieldLayout.setVisibility(hasIm ? View.VISIBLE : View.GONE);
            mWebFieldLayout.setVisibility(hasWeb ? View.VISIBLE : View.GONE);
            mSNSFieldLayout.setVisibility(hasSns ? View.VISIBLE : View.GONE);
            // The SNS icon area is hidden when no icon was added, which overrides the visibility
            // initView set from mIsSnsShowAsIcon.
            getView().findViewById(R.id.sns_icon_field).setVisibility(hasSnsIcon? View.VISIBLE : View.GONE);
            mNickFieldLayout.setVisibility(hasNick ? View.VISIBLE : View.GONE);
            mEventFieldLayout.setVisibility(hasEvent ? View.VISIBLE : View.GONE);
            // For other people's cards, a group row is rebuilt on every refresh; moveDetail has
            // already removed the previous one.
            if (!mIsFromMyCard) {
                mGroupFiledLayout.setVisibility(View.VISIBLE);
                ArrayList<GroupData> mGroupDatas = new ArrayList<GroupData>();
                // Describes the local card-holder account so that AccountData can list its groups;
                // relation rows are matched against this list by id.
                AuthenticatorDescription cardholderad = new AuthenticatorDescription(
                        "com.pelrofen.camcard.CardHolder", getActivity().getPackageName(),
                        R.string.btn_card_holder, R.drawable.icon, 0, 0);
                AccountData camcardAccount = new AccountData(getActivity().getApplicationContext(), 
                        getString(R.string.c_camcard_account_name), cardholderad);
                List<GroupData> groupList = camcardAccount.getGroups();
                ContentResolver cr = getActivity().getContentResolver();
                long groupId;
                cursor =  cr.query(CardContacts.CardRelation.CONTENT_URI, new String[] {"group_id"}
                ,"contact_id = " + mCardId ,null,null);
                // Each group_id linked to this card is looked up in the account's group list. Ids
                // with no matching group are skipped, and a match stops the inner search.
                if (cursor != null && cursor.moveToFirst()) {
                    GroupData groupData;
                    int count = groupList.size();
                    do {
                        groupId = cursor.getLong(0);
                        for (int i=0; i<count; i++) {
                            groupData = groupList.get(i);
                            if(groupData.getId() == groupId) {
                                mGroupDatas.add(groupData);
                                break;
                            }
                        }
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
                StringBuilder sb = new StringBuilder();
                // With no matched groups the row reads as ungrouped; example: groups "Work" and
                // "Friends" become "Work, Friends".
                if (mGroupDatas == null || mGroupDatas.size() <= 0) {
                    sb.append(getString(R.string.ungrouped_label));
                } else {
                    for (GroupData data : mGroupDatas) {
                        if(sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(data.getName());
                    }
                }
                // The group row has no separator and no action icon; tapping anywhere on it opens
                // the group chooser.
                view = (RelativeLayout) inflater.inflate(R.layout.single_item_info, null);
                addItemView(mGroupFiledLayout, view, getString(R.string.manage_category), 
                        sb.toString(), null, groupListener, null, false);
            } else {
                mGroupFiledLayout.setVisibility(View.GONE);
            }
        }
}

    /**
     * Each listener reads the tag that addItemView stored on the tapped view, which is the raw
     * data string (the company for organization rows), so what a tap does depends only on that
     * tag.
     */
    private OnClickListener callListener = new OnClickListener() {
        public void onClick(View v) {

            callContacts((String)v.getTag());
        }
    };

    private OnClickListener smsListener = new OnClickListener() {
        public void onClick(View v) {

            smsContacts((String)v.getTag());
        }
    };

    private OnClickListener emailListener = new OnClickListener() {
        public void onClick(View v) {
            
            emailContacts((String)v.getTag());
        }
    };

    private OnClickListener webListener = new OnClickListener() {
        public void onClick(View v) {
            webContacts((String)v.getTag());
            CardUtils.debug(TAG, "website_item v.getTag " + (String)v.getTag());
        }
    };

    private OnClickListener mapListener = new OnClickListener() {
        public void onClick(View v) {
            
            mapContacts((String)v.getTag());
        }
    };
    
    private OnClickListener orgListener = new OnClickListener() {
        public void onClick(View v) {
            
            orgContacts((String)v.getTag());
        }
    };
    
    private OnClickListener groupListener = new OnClickListener() {
        public void onClick(View v) {
            
            groupContacts(v);
        }
    };
    /**
     * Tells addItemView how to tag and decorate a row: OGR takes the parent's tag, SMS gets the
     * SMS icon, and the other values only affect the tag.
     */
    private enum ItemAction {Null, SMS, Email, Map, OGR, Web};
    
    /**
     * Fills one inflated row and appends it to parent. dataListener handles taps on the whole row,
     * actionListener the optional icon on the right, and isNeedSeperator shows the divider above
     * the row. The raw data string is kept on both the text view and the row for the listeners to
     * read.
     */
    private void addItemView(LinearLayout parent, RelativeLayout view,
        String label, final String data,
        ItemAction action,
        View.OnClickListener dataListener,
        View.OnClickListener actionListener,
        boolean isNeedSeperator)
    {
        TextView lableTextView = (TextView) view.findViewById(R.id.labelTextView);
        lableTextView.setText(label);

        TextView dataTextView = (TextView) view.findViewById(R.id.infoTextView);
        // Phone numbers are shown after CardUtils.extNumToEXT reformats them, but the tag keeps
        // the unformatted value, so call and SMS receive the original string.
        if(parent == mPhoneFieldLayout) {
            dataTextView.setText(CardUtils.extNumToEXT(data));
        } else {
            dataTextView.setText(data);
        }
        
        dataTextView.setTag(data);
        
        view.setClickable(true);
        // Organization rows take the company stored on the section layout, so a tap passes the
        // company rather than the combined display text.
        if(action == ItemAction.OGR) {
            view.setTag(parent.getTag());
        } else {
            view.setTag(data);
        }
        
        view.setOnClickListener(dataListener);
        // Long press offers to copy the shown data. Returning true consumes the long press, so
        // the row's tap action does not follow it.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                new DialogHelper.Builder(getActivity()).setTitle(data).
                setItems(new String[] {getActivity().getString(R.string.c_copy)},
                        new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case 0:
                                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(
                                        Context.CLIPBOARD_SERVICE);
                                if (clipboardManager != null) {
                                    clipboardManager.setText(data);
                                    Toast.makeText(getActivity(), R.string.c_msg_copy_sucess, Toast.LENGTH_LONG)
                                    .show();
                                }
                                break;
                        }

                    }
                }).create().show();
                return true;
            }
        });
        // The divider is shown or hidden explicitly because each row starts from the inflated
        // layout's default.
        if(isNeedSeperator)
        {
            view.findViewById(R.id.single_line).setVisibility(View.VISIBLE);
        }else
        {
            view.findViewById(R.id.single_line).setVisibility(View.GONE);
        }

        ImageView actionImage = (ImageView) view.findViewById(R.id.actionTextView);
        // Without an action listener, the icon and vertical line are left as the layout inflates
        // them; with one, both are shown and the icon carries the same data tag as the row.
        if (actionListener != null) {
            actionImage.setClickable(true);
            actionImage.setOnClickListener(actionListener);
            actionImage.setVisibility(View.VISIBLE);
            if (action == ItemAction.SMS) {
                actionImage.setTag(data);
                actionImage.setImageResource(R.drawable.ic_sms_blue);
            } else {
                actionImage.setTag(data);
            }
            view.findViewById(R.id.vertical_line).setVisibility(View.VISIBLE);
        }
        
        parent.addView(view);
    }
    
    /**
     * Converts a type/subtype pair to its standard localized label through the shared CardUtils
     * table.
     */
    private String getLabel(int type, int subType)
    {
        return CardUtils.getLabel(getResources(), type, subType);
    }
    
    /**
     * Maps SNS subtypes 1 to 21 to their icons; any other subtype, including 0, gets the default
     * SNS icon.
     */
    private int getSNSDrawable(int subType)
    {
        CardUtils.debug(TAG, "subType=" + subType);
        int imgID = R.drawable.sns_defalt;
        switch (subType)
        {
            case 1:
                imgID = R.drawable.sns_fb;
                break;
            case 2:
                imgID = R.drawable.sns_twitter;
                break;
            case 3:
                imgID = R.drawable.sns_linkedin;
                break;
            case 4:
                imgID = R.drawable.sns_myspace;
                break;
            case 5:
                imgID = R.drawable.sns_flicker;
                break;
            case 6:
                imgID = R.drawable.sns_bebo;
                break;
            case 7:
                imgID = R.drawable.sns_orkut;
                break;
            case 8:
                imgID = R.drawable.sns_studivz;
                break;
            case 9:
                imgID = R.drawable.sns_xing;
                break;
            case 10:
                imgID = R.drawable.sns_skyrock;
                break;
            case 11:
                imgID = R.drawable.sns_tuenti;
                break;
            case 12:
                imgID = R.drawable.sns_netlog;
                break;
            case 13:
                imgID = R.drawable.sns_badoo;
                break;
            case 14:
                imgID = R.drawable.sns_renren;
                break;
            case 15:
                imgID = R.drawable.sns_weibo;
                break;
            case 16:
                imgID = R.drawable.sns_kaixin;
                break;
            case 17:
                imgID = R.drawable.sns_wumingxiaozhan;
                break;
            case 18:
                imgID = R.drawable.sns_mixi;
                break;
            case 19:
                imgID = R.drawable.sns_gree;
                break;
            case 20:
                imgID = R.drawable.sns_cyworld;
                break;
            case 21:
                imgID = R.drawable.sns_me2day;
                break;
            default:
                break;
        }
        return imgID;
    }

    private void callContacts(String number) {
        
        GAUtil.trackEvent(getActivity(), TAG, "details_tab_phone", "", 0);
        Logger.print(5030);
        // ACTION_CALL dials immediately. If it can't start, such as without the call permission,
        // the dialer opens with the number; the other launches below are not guarded.
        Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        try {
            startActivity(intentCall);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                startActivity(new Intent(Intent.ACTION_DIAL, intentCall.getData()));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

    }

    private void smsContacts(String number) {
        
        GAUtil.trackEvent(getActivity(), TAG, "details_tab_sms", "", 0);
        Logger.print(5031); 
        // smsto with the bare number opens a compose screen, and the chooser lets the user pick
        // the messaging app each time.
        Uri smsToUri = Uri.fromParts("smsto", number, null);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        startActivity(Intent.createChooser(smsIntent,
                getString(R.string.card_category_sendsms_padding_str)));
    }

    private void emailContacts(String email) {
        
        GAUtil.trackEvent(getActivity(), TAG, "details_tab_email", "", 0);
        Logger.print(5032);
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail addresses.
        Intent intentEmail = new Intent(Intent.ACTION_SENDTO);

        intentEmail.setData(Uri.parse("mailto:" + email));
        startActivity(Intent.createChooser(intentEmail, getString(R.string.card_category_sendmail_padding_str)));
    }

    /**
     * Opens an address in a browser chooser after normalising it; an empty address is ignored,
     * although the event is still tracked.
     */
    private void webContacts(String address)
    {
        GAUtil.trackEvent(getActivity(), TAG, "details_tab_web", "", 0);
        Logger.print(5033);
        if (!TextUtils.isEmpty(address))
        {
            if(address.length()>2){
                while(address.substring(0, 1).equals("/")){
                    
                    address = address.substring(1, address.length());
                }  
            }
            
            if (!address.contains("http://") && !address.contains("https://"))
            {
                address = "http://" + address;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            startActivity(Intent.createChooser(intent, getString(R.string.whichApplication)));
        }
    }

    /**
     * The address is URL-encoded in UTF-8 and sent as the q parameter of a maps query, so commas,
     * spaces and line breaks survive in the URI.
     */
    private void mapContacts(String address)
    {
        GAUtil.trackEvent(getActivity(), TAG, "details_tab_locate", "", 0);
        Logger.print(5034);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?q=" + UrlEncoder.encodeUTF8(address)));
        startActivity(Intent.createChooser(intent, getString(R.string.whichApplication)));
    }
    
    /**
     * An empty company name does nothing; otherwise the name goes to CompanyNewsActivity in
     * EXTRA_TEXT.
     */
    private void orgContacts(String orgName) {
        if (!TextUtils.isEmpty(orgName))
        {
            GAUtil.trackEvent(getActivity(), TAG, "details_tab_company_news", "", 0);
            Logger.print(5035);
            Intent intent = new Intent(getActivity(), CompanyNewsActivity.class);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, orgName);
            startActivity(intent);
        }
    }
    
    /**
     * Opens the group chooser for this card. The view passed in is the group row, whose info text
     * is updated after a confirmed choice.
     */
    private void groupContacts(final View view) {
        
        GAUtil.trackEvent(getActivity(), TAG, "details_tab_group_manage", "choose_group", 0);
        Logger.print(5036);
        GroupSelectedDialog mGroupDialog = GroupSelectedDialog.newInstance(mCardId, null,
                new GroupSelectedDialog.onGroupSelectedListener() {
            
            @Override
            public void onChooseGroups(ArrayList<GroupData> groupDatas, boolean iscancel) {
                if (!iscancel) {
                    // The new links are saved first and the shown text updated from the returned
                    // names; then the target fragment is told, which requires it to be a
                    // CardInfoFragment.
                    String group = save2GroupDB(groupDatas);
                    TextView tv = (TextView)view.findViewById(R.id.infoTextView);
                    tv.setText(group);
                    ((CardInfoFragment) getTargetFragment()).changeGroup();
                }
            }
        });
        mGroupDialog.show(getFragmentManager(), "accountDialog");
    }
    
    /**
     * Replaces this card's group links with the checked entries and returns the names for display.
     * Example: checked "Work" (id 4) and "VIP" (id 7) insert two relation rows and return "Work,
     * VIP".
     */
    public String save2GroupDB(ArrayList<GroupData> mGroupDatas) {
        ContentResolver cr = getActivity().getContentResolver();
        // Every existing link is removed first, so unchecked groups drop out; a null list
        // therefore leaves the card with no groups and an empty return value.
        cr.delete(CardContacts.CardRelation.CONTENT_URI, "contact_id="
                + mCardId, null);
        StringBuilder sb = new StringBuilder();
        
        if (mGroupDatas != null) {
            long id = -1;
            ContentValues values = new ContentValues();
            for (GroupData gd : mGroupDatas) {
                if (gd.isChecked()) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(gd.getName());

                    id = gd.getId();
                    // Entries with ids below 0 still add their name to the text but get no
                    // relation row.
                    if (id > -1) {
                        values.clear();
                        values.put("group_id", id);
                        values.put("contact_id", mCardId);
                        cr.insert(CardContacts.CardRelation.CONTENT_URI, values);
                    }
                }
            }
            // A non-null list with nothing checked returns the group placeholder label rather than
            // an empty string.
            if (sb.length() == 0) {
                sb.append(getString(R.string.group_name_label));
            }
        }

        // Marks the card's sync state with 3 so that the changed group links are picked up by
        // sync.
        CardContacts.updateContactSyncStat(getActivity(), mCardId, 3,
                true);

        return sb.toString();
    }

    /**
     * Switches the fragment to another card. Negative ids only update mCardId; otherwise the
     * counters are reset and, while attached, both loaders are restarted so that their queries use
     * the new id.
     */
    public void freshOnlyData(long id)
    {
        mCardId = id;
        if (id >= 0)
        {
            mNumPhone = 0;
            mNumEmail = 0;
            mNumAddress = 0;
            mNumOrg = 0;
            mNumIm = 0;
            mWeb = 0;
            mSNS = 0;
            mEvent = 0;
            
            // Without an activity, restarting is skipped; onActivityCreated later calls
            // initLoader, and that query also reads the current mCardId.
            if (getActivity() != null) {
                getLoaderManager().restartLoader(LOADER_CARD_DETAIL, null, mCardDetailLoaderCallbacks);
                getLoaderManager().restartLoader(LOADER_CARD_STATE, null, mCardStateLoaderCallbacks);
            }
            
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only successful results are handled, and the superclass is called only in that case as
        // well.
        if(android.app.Activity.RESULT_OK == resultCode){
            switch (requestCode) {
            case REQ_SEARCH_RESULT:
                go2SearchLinkedin();
                break;
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        CardUtils.debug(TAG, "mCurrentState : " + mCurrentState);
        // Items are hidden for the failed recognition states 2 and 2002; in any other state they
        // are re-shown only when none is visible, which restores a menu hidden earlier.
        if (isShowMenu) {
            if (mCurrentState == 2002 || mCurrentState == 2) {
                if (menu != null && menu.hasVisibleItems()) {
                    for (int i = 0; i < menu.size(); i++) {
                        menu.getItem(i).setVisible(false);
                    }
                }
            } else {
                if (!menu.hasVisibleItems()) {
                    for (int i = 0; i < menu.size(); i++) {
                        menu.getItem(i).setVisible(true);
                    }
                }
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (isShowMenu) {
            // Inflated only when the menu flag is set, so no edit, share or delete items exist
            // otherwise.
            inflater.inflate(R.menu.card_info_menu, menu);
        }
    }
    
    public void setIfshowMenu(boolean isshow){
        isShowMenu = isshow;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action runs first; the return value is the superclass's, not a claim that the item
        // was handled here.
        int id = item.getItemId();
        performClick(id);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by the options menu and onClick; ids other than edit, share and delete are ignored.
     */
    private void performClick(int id) {

        if (id == R.id.card_detail_edit) {

            Intent intent = new Intent(getActivity(), EditContactActivity2.class);
            // Opens the editor for this card, passing whether it is the user's own card.
            intent.putExtra("edit_contact_from", 6);
            intent.putExtra("contact_id", mCardId);
            intent.putExtra("add_my_card", mIsFromMyCard);
            startActivity(intent);
        } else if (id == R.id.card_detail_share) {
            ShareCardFragmentDialog dialog = ShareCardFragmentDialog.getInstance(mIsFromMyCard, mCardId);
            dialog.show(getChildFragmentManager(), "CardDetailFragment_Share");

        } else if (id == R.id.card_detail_delete) {

            showDeleteHintDlg();

            Logger.print(1094);
        }
    }
    
    /**
     * Asks for confirmation before deleting; the explanatory message is added only for other
     * people's cards.
     */
    private void showDeleteHintDlg() {
        DialogHelper.Builder b = new DialogHelper.Builder(getActivity());
        b.setTitle(R.string.confirm_delete_title);
        if (!mIsFromMyCard) {
            b.setMessage(R.string.confirm_delete_message);
        }

        b.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDelete(mIsFromMyCard, mCardId, getActivity());
                // On a phone, the user's own card closes its host screen after deletion; on a
                // tablet the host stays, and the listener below is notified in both cases.
                if (mIsFromMyCard && !CardUtils.isTabletDevice(getActivity())) {
                    ((android.app.Activity) getActivity()).finish();
                }
                if (mOnActionListener != null) {
                    mOnActionListener.onDelete();
                }
            }
        });
        b.setNegativeButton(R.string.alert_dialog_no, null);
        b.create().show();
    }
    
    /**
     * Deletes a card, choosing one of three paths. For the user's own card without an account,
     * files and rows are removed at once; with an account, rows are marked with sync state 2 for
     * sync to finish. Both own-card paths then clear bind info and request a sync, and other cards
     * go through the card, message, note and image helpers.
     */
    public static void onDelete(boolean isFromMyCard, long mCardId, Context context) {
        CardUtils.debug(TAG, "onDelete mIsFromMyCard="+isFromMyCard);
        Uri uri;
        if (isFromMyCard) {
            BcrApplication.AccountState as = ((BcrApplication)context.getApplicationContext()).getCurrentAccount();
            long aid = as.getId();
            CardUtils.debug(TAG, "as.getUid()="+as.getUid());
            // This uid marks the device's local no-account state; here the own card is removed
            // outright instead of being marked for sync.
            if ("noaccount@default".equals(as.getUid())) {
                //delete image
                // Read before the card row goes: deleting it drops its content rows too.
                uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, mCardId);
                android.database.Cursor c = context.getContentResolver().query(uri, new String[] {
                    "content_mimetype", "data1"}, "content_mimetype IN (12,13,15)",
                        null, null);
                if (c != null) {
                    while(c.moveToNext()) {
                        String content = c.getString(1);
                        if (content == null) {
                            continue;
                        }
                        File file = new File(content);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    c.close();
                }
                //delete the contact info including. phone, email, address...
                context.getContentResolver().delete(uri, null, null);
                //delete local card
                uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, mCardId);
                context.getContentResolver().delete(uri, null, null);
                //delete upload info
                uri = CardContacts.FileSyncStateTable.CONTENT_URI;
                c = context.getContentResolver().query(uri, new String[] {
                    "file_uid"}, "folder='CamCard_Profile' AND sync_account_id="+aid, null, null);
                if (c != null) {
                    while(c.moveToNext()) {
                        String fuid = c.getString(0);
                        // Each file lives under the card folder, in the account uid's hidden
                        // .CamCard_Profile directory, named by its file_uid.
                        String content = Const.CARD_FOLDER+ as.getUid() + File.separator +".CamCard_Profile"+File.separator+fuid;
                        File file = new File(content);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    c.close();
                }
                context.getContentResolver().delete(uri, "folder='CamCard_Profile' AND sync_account_id="+aid, null);
                //delete status
                uri = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, aid);
                ContentValues values = new ContentValues();
                values.put("def_mycard", -1);
                values.put("arid", (String)null);
                values.put("arstatus", -1);
                context.getContentResolver().update(uri, values, null, null);
                
            } else {
                // With an account, the profile files and the card row are only marked with sync
                // state 2 instead of being deleted, and the account's arid and arstatus are reset.
                Uri FST_uri = CardContacts.FileSyncStateTable.CONTENT_URI;
                ContentValues FST_values = new ContentValues();
                FST_values.put("sync_state", 2);
                context.getContentResolver().update(FST_uri, FST_values, "sync_account_id="
                        + aid + " AND folder='CamCard_Profile'", null);
                
                uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, mCardId);
                FST_values.clear();
                FST_values.put("sync_state", 2);
                context.getContentResolver().update(uri, FST_values, null, null);
                
                //update sync info
                Uri uri_upd = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, aid);
                FST_values.clear();
                FST_values.put("arstatus", -1);
                FST_values.put("arid", (String)null);
                context.getContentResolver().update(uri_upd, FST_values, null, null);
            }
            // Both own-card paths end here: the card row is marked with sync state 2 and a fresh
            // modification time before the sync request.
            uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, mCardId);
            ContentValues values = new ContentValues();
            values.put("sync_state", 2);
            values.put("last_modified_time", System.currentTimeMillis());
            context.getContentResolver().update(uri, values, null, null);
            BindUtil.clearMyCardBindInfo(context);
            MyCardSyncThread.newIntance(context).requestSync(false);
            
        } else {
            // For other people's cards, the card, its messages and its note each go through their
            // own helper before the images are handled.
            CardUpdateUtil.deleteCardById(context, mCardId);
            MessageUtil.deleteMessageByCardId(context, mCardId);
            NoteUtil.deleteNote(context, mCardId);
            SyncUtil.ImageSyncOperation sync = new SyncUtil.ImageSyncOperation(context);
            //delete image
            uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, mCardId);
            android.database.Cursor c = context.getContentResolver().query(uri, new String[] {
                "data2"}, "content_mimetype=12 OR content_mimetype=13",
                    null, null);
            if (c != null) {
                while(c.moveToNext()) {
                    String content = c.getString(0);
                    if (!TextUtils.isEmpty(content)) {
                        File file = new File(content);
                        String name = file.getName();
                        sync.deleteFileLocal(name);
                    }
                }
                c.close();
            }
            // Marks the card with sync state 2 through the shared helper, using the application
            // context.
            CardContacts.updateContactSyncStat(context.getApplicationContext(), mCardId,
                    2, true);
        }

        // Clears arid again using the current account id from the application; on the no-account
        // path it has already been cleared above.
        if (isFromMyCard) {
            ContentValues values = new ContentValues();
            values.put("arid", (String)null);
            long aid = ((BcrApplication)context.getApplicationContext()).getCurrentAccountId();
            uri = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, aid);
            context.getContentResolver().update(uri, values, null, null);
        }
    }

    /**
     * Set by updateCardInfo's address rows; null until a card with an address has loaded.
     */
    String mPostCode;
    /**
     * Passes the name, company and postcode captured by the last updateCardInfo; fields not yet
     * loaded are passed as null.
     */
    private void go2SearchLinkedin() {
        Intent intent = new Intent(getActivity(), LinkedInSearchList.class);
        intent.putExtra("LinkedInSearchList.firstname", firstName);
        intent.putExtra("LinkedInSearchList.lastname", lastName);
        intent.putExtra("LinkedInSearchList.company", mCompany);
        intent.putExtra("LinkedInSearchList.postcode", mPostCode);
        intent.putExtra("LinkedInSearchList.cardContactId", mCardId);
        startActivity(intent);
    }
    
    @Override 
    public boolean onContextItemSelected(MenuItem item) {  
        // Only the edit, share and delete ids count as handled; any other id returns false without
        // calling the superclass.
        boolean result = false;
            int id = item.getItemId();  
                                            
            if (id == R.id.card_detail_edit) { 
                
                Intent intent = new Intent(getActivity(), EditContactActivity2.class);
                intent.putExtra("edit_contact_from", 6);
                intent.putExtra("contact_id", mCardId);
                intent.putExtra("add_my_card", mIsFromMyCard);
                startActivity(intent);
            } else if (id == R.id.card_detail_share) {  
                
                // Unlike performClick, the share dialog here always receives false for the
                // own-card flag.
                ShareCardFragmentDialog dialog = ShareCardFragmentDialog.getInstance(false, mCardId);
                dialog.show(getChildFragmentManager(), "CardDetailFragment_Share");
                
            } else if (id == R.id.card_detail_delete) {

                showDeleteHintDlg();

                Logger.print(1094);   
            } else {
                CardUtils.debug(TAG, "non menu clicked");
                return result;
            }          
            result = super.onContextItemSelected(item);
        return result;
    }
    
    
    /**
     * Implemented by hosts that need to react once a confirmed delete has run.
     */
    public static interface OnActionListener {
        public abstract void onDelete();
    }
    
    /**
     * Minimal host that adds a new fragment and passes its own intent extras as the fragment
     * arguments.
     */
    public static class Activity extends ActionBarActivity {
    	CardDetailFragment fragment = null;
    	@Override
    	protected void onCreate(android.os.Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		setContentView(R.layout.new5d_layout);
    		// The fragment is added only on first creation; after recreation the fragment manager
    		// restores it, so the fragment field stays null.
    		if(savedInstanceState == null) {
    			fragment = new CardDetailFragment();
    			fragment.setArguments(getIntent().getExtras());
    			setTitle(R.string.c_mycard_detail_title);
    			getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
    		}
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        // Lets views with the edit, share or delete ids trigger the same actions as the menu.
        performClick(view.getId());
    }

    /**
     * Starts with edit, delete and share visible, then hides items according to the state
     * CardUtils.updateCloudCheckState derives from state.
     */
    public void setMenuItemsVisibility(Menu menu, int state){
        menu.findItem(R.id.card_detail_edit).setVisible(true);
        menu.findItem(R.id.card_detail_delete).setVisible(true);
        menu.findItem(R.id.card_detail_share).setVisible(true);
        // Results 1 to 7, 9 and 10 hide edit and share, and delete stays visible; 8 and any other
        // result leave all three visible.
        switch(CardUtils.updateCloudCheckState(getActivity(), state, null)){
        case 1:
            menu.findItem(R.id.card_detail_edit).setVisible(false);
            menu.findItem(R.id.card_detail_delete).setVisible(true);
            menu.findItem(R.id.card_detail_share).setVisible(false);
            break;
        case 2:
            menu.findItem(R.id.card_detail_edit).setVisible(false);
            menu.findItem(R.id.card_detail_share).setVisible(false);
            break;
            
            
        case 3:
            menu.findItem(R.id.card_detail_edit).setVisible(false);
            menu.findItem(R.id.card_detail_share).setVisible(false);
            break;
            
        case 4:
            menu.findItem(R.id.card_detail_edit).setVisible(false);
            menu.findItem(R.id.card_detail_share).setVisible(false);
            break;
        case 5:
            menu.findItem(R.id.card_detail_edit).setVisible(false);
            menu.findItem(R.id.card_detail_share).setVisible(false);
            break;
        case 6:
            menu.findItem(R.id.card_detail_edit).setVisible(false);
            menu.findItem(R.id.card_detail_share).setVisible(false);
            break;
        case 7:
        case 9:
            menu.findItem(R.id.card_detail_edit).setVisible(false);
            menu.findItem(R.id.card_detail_share).setVisible(false);
            break;
        case 10:
            menu.findItem(R.id.card_detail_edit).setVisible(false);
            menu.findItem(R.id.card_detail_share).setVisible(false);
            break;
        default:
            break;
        }
    }
}
