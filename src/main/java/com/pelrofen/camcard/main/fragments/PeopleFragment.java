/*
 * Shows the signed-in account's business cards in a list, filtered by the selected group and by
 * search text, and ordered by a sort choice saved in preferences. The fragment's fields (group id,
 * search text, sort type, direction and ORDER BY string) are read by CardLoaderCallback each time
 * updateCardsList restarts the loader, so any change to them must be followed by a restart. On
 * tablets each finished load posts a Handler message that keeps one card checked and reports it to
 * an OnCardClickListener. Multi-select runs through the ActionModeListView callbacks, which hand
 * the checked ids to dialogs, tasks and activities. Two AsyncTasks confirm pending cards into
 * system contacts and rewrite Japanese sort keys.
 */
package com.pelrofen.camcard.main.fragments;

import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CameraUtil;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.EditContactActivity2;
import com.pelrofen.camcard.EmailSignatureRecognizeActivity;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.ViewImageActivity;
import com.pelrofen.camcard.cardholder.GroupSendActivity;
import com.pelrofen.camcard.cardholder.ImportPhoneContactsActivity;
import com.pelrofen.camcard.cardinfo.fragments.CardInfoFragment;
import com.pelrofen.camcard.entity.AccountData;
import com.pelrofen.camcard.fragment.QuickContactUtil;
import com.pelrofen.camcard.main.activitys.SelectGroupMembersActivity;
import com.pelrofen.camcard.main.views.ActionModeListView;
import com.pelrofen.camcard.mycard.MyCardActivity;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import com.pelrofen.tsapp.LoginAccountActivity;
import com.pelrofen.util.ContactManager;
import com.pelrofen.util.FileFormatUtil;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.GetCardImageUtil;
import com.pelrofen.view.AccountSelectedDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PeopleFragment extends Fragment implements ActionModeListView.MultiChoiceModeListener, SearchView.OnQueryTextListener, View.OnClickListener, IndexAdapter.ItemImageListener, PullToRefreshBase.OnRefreshListener {

    /**
     * Request code for the login screen opened from the "my card" button while logged out; on
     * RESULT_OK, onActivityResult opens MyCardActivity.
     */
    public static final int REQUEST_CODE_LOGIN = 40;

    private static String TAG = "PeopleFragment";
    /**
     * Loader id for the single card query; restartLoader with this id replaces any earlier query,
     * so only the newest group, search and sort settings are delivered.
     */
    private static final int LOADER_ID_CARD_LOADER = 101;

    /**
     * Request code for the system camera app; the photo is expected at mImageFilePath, which must
     * be set before the launch.
     */
    public static final int REQ_ID_CAPTURE_CARD = 100;

    /**
     * Shares the value 101 with the loader id, but request codes and loader ids are separate
     * number spaces, so they do not collide.
     */
    final int REQ_ID_EMAIL_SMS_SEND = 101;
    final int REQ_ID_SELECT_CARDS = 102;
    static final int REQ_ID_LOAD_CARD = 10;
    /**
     * What codes for mHandler: a refresh of the tablet selection after a load, and a sync started
     * by pull-to-refresh.
     */
    private static final int MSG_DB_FRESHVIEW = 2;
    private static final int MSG_SYNC_DATA = 3;
    /**
     * Group filter read by the loader: -1 is all cards, -4 unconfirmed cards, -2 cards in no
     * group, and a positive value is a real group id appended to the URI. It also decides which
     * bottom panels are shown.
     */
    long mCurrentGroupId = -1;
    String mCurrentGroupName = null;
    /**
     * Card last reported to mOnCardClickListener; the Handler compares against it so that
     * onItemClick fires only when the selected card really changes.
     */
    private long mCurrentCardId = -1;
    private TextView mEmptyTextView;
    private TextView mHeaderTitle;
    private TextView mHeaderNum;
    String mImageFilePath;
    IndexAdapter mCardListAdapter;
    /**
     * When set, item clicks and selection changes go to this listener rather than opening the card
     * activity.
     */
    OnCardClickListener mOnCardClickListener;
    private ActionModeListView mCardListView;
    protected SearchView mSearchView;
    private View mHeaderView;
    
    private Menu mPeopleMenu;
    private TextView mSearchNumText;
    private View mSearchNumFootView;
    private LinearLayout mEmptyCaptureLayout;
    private View mConfirmButtonContainer;
    private MenuItem mMultiMenuItem;
    private View mEmptyView;
    /**
     * Created on the first updateCardsList and reused for every restart.
     */
    CardLoaderCallback mCardLoaderCallback = null;
    public static final int SORT_ASC = 0;
    public static final int SORT_DESC = 1;
    public static final int TYPE_TITLE_NAME = 0;
    public static final int TYPE_CREATE_DATE = 1;
    public static final int TYPE_COMPANY_NAME = 2;
    /**
     * Sort type and direction move together: initCardAdapter and doSort set name and company to
     * ascending and create date to descending.
     */
    int mCurrentSortType = TYPE_TITLE_NAME;
    int mCurrentSortSqu = SORT_DESC;

    /**
     * ORDER BY clause given to the CursorLoader and forwarded with search and group to the
     * listener and card views.
     */
    String mCurrentSortOrder = null;
    public String mSearchStr;
    /**
     * Written on the loader's background thread from the fresh cursor and read by the adapter
     * through its AlphabetListener.
     */
    private CharSequence mAlphabet;

    private View mAddCardView;

    /**
     * Main-thread handler; onLoadFinished posts MSG_DB_FRESHVIEW on tablets, and onRefresh posts
     * MSG_SYNC_DATA.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DB_FRESHVIEW) {
                if (mOnCardClickListener != null) {
                    // A pending pre-selection from setOnCardClickListener wins: arg1 holds the
                    // position that onLoadFinished found for mPreClickId. It is reset to -1 once
                    // used, so later loads take the else branch.
                    if (mPreClickId != -1) {
                        int index = msg.arg1;
                        mCardListView.requestFocusFromTouch();
                        mCardListView.setSelection(index);
                        mCardListView.setItemChecked(index, true);
                        mCurrentCardId = mPreClickId;
                        mOnCardClickListener.onItemClick(index, mCurrentCardId, mCurrentGroupId, getSearchExpr(mSearchStr),
                                mCurrentSortOrder);
                        mPreClickId = -1;
                    } else {
                        // Otherwise the checked row is kept but clamped to the new list: nothing
                        // checked gives 0, and a checked row 7 in a list that now has 5 rows gives
                        // 4.
                        int current = mCardListView.getCheckedItemPosition();
                        int num = mCardListAdapter.getCount();
                        if (num > 0) {
                            if (current == ListView.INVALID_POSITION) {
                                current = 0;
                            }
                            if (current > num - 1) {
                                current = num - 1;
                            }
                            long tempid = mCardListAdapter.getItemId(current);
                            // A different card at that row triggers a full onItemClick; the same
                            // card only triggers onParametersChange, so the detail side can pick
                            // up new search, sort or group values without reloading the card.
                            if (mCurrentCardId != tempid) {
                                mCardListView.setItemChecked(current, true);
                                mCurrentCardId = tempid;
                                mOnCardClickListener.onItemClick(current, mCurrentCardId, mCurrentGroupId, getSearchExpr(mSearchStr),
                                        mCurrentSortOrder);
                            } else {
                                mOnCardClickListener.onParametersChange(current, getSearchExpr(mSearchStr),
                                        mCurrentSortOrder, mCurrentGroupId);
                            }
                        }
                    }
                }

            } else if (msg.what == MSG_SYNC_DATA) {
                // Runs the sync requested by the pull-to-refresh gesture.
                CardUtils.startSync(getActivity());
            }
        }

    };
    /**
     * Gates both onCreateOptionsMenu and onPrepareOptionsMenu; setIfshowMenu changes it.
     */
    private boolean isShowMenu = true;
    /**
     * Built lazily by initQuickContactWindow on the first showQuickContactWindow, then reused.
     */
    PopupWindow mQuickContactWindow = null;

    public ActionModeListView getCardListView() {
        return mCardListView;
    }

    public void setmSearchStr(String mSearchStr) {
        this.mSearchStr = mSearchStr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With false, the framework does not call this fragment's menu callbacks unless
        // options-menu support is enabled later.
        setHasOptionsMenu(false);

        // Only for a Japanese default language; Locale.JAPANESE.toString() is "ja", which is
        // compared with the language code.
        Locale enLocale = Locale.getDefault();
        if (Locale.JAPANESE.toString().equals(enLocale.getLanguage())) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            int old = sp.getInt("setting_first_lauching_guide_VER", 0);
            boolean hasUpdated = sp.getBoolean("SETTING_UPDATE_JAPAN_PINYIN", false);
            // Runs the sort-key upgrade when the stored guide version is non-zero and the done
            // flag is unset. The flag is written only after a successful batch, so a failed run is
            // tried again on a later onCreate.
            if (old != 0 && !hasUpdated) {
                new UpgradeJapanPYTask().execute();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Confirms every pending card of the current account: each row is written to system contacts,
     * then marked with recognize_state 4 and sync_state 3, and a provider sync is requested. An
     * account list passed to execute is used directly; with no argument, the stored account
     * selection is used instead.
     */
    private class ConfrimAllCardsTask extends AsyncTask<ArrayList<AccountData>, Void, Void> {
        private ProgressDialogCompat mProgressDialog;

        @Override
        protected Void doInBackground(ArrayList<AccountData>... params) {
            // Selects rows whose sync_state is not 2, whose recognize_state is in the listed set,
            // or whose state ends in the digit 3 (state%10=3, so 1003 qualifies) with
            // cloud_task_display=1, limited to the current account id.
            Cursor c = getActivity().getContentResolver().query(CardContacts.CardTable.CONTENT_URI,
                    new String[] { "_id", "recognize_state" }, "sync_state!=2 AND " + "(("
                            + "recognize_state" + " IN(3002,3003,3)) OR ("
                            + "recognize_state" + "%10=3 AND " + "cloud_task_display" + "="
                            + "1" + ") ) AND " + "sync_account_id" + "="
                            + ((BcrApplication) getActivity().getApplication()).getCurrentAccountId(), null, null);
            if (c != null) {
                ContentValues values = new ContentValues();
                if (c.moveToFirst()) {
                    do {
                        long id = c.getLong(0);
                        c.getInt(1);
                        // A list chosen in AccountSelectedDialog arrives as params[0].
                        if (params != null && params.length > 0) {
                            saveToSystemContact(id, params[0]);
                        } else {
                            // Without a chosen list, the stored accounts are read, and if none is
                            // checked the first one is checked, so a non-empty list always has a
                            // target account.
                            ArrayList<AccountData> tmpList = AccountSelectedDialog.getAccountsInfo(getActivity().getApplicationContext(), true, false);
                            if (tmpList.size() > 0) {
                                boolean isEmpty = true;
                                for (AccountData accountData : tmpList) {
                                    if (accountData.isAccountChecked()) {
                                        isEmpty = false;
                                        break;
                                    }
                                }
                                if (isEmpty) {
                                    tmpList.get(0).setAccountCheck(true);//set default account
                                }
                            }
                            saveToSystemContact(id, tmpList);
                        }

                        // One ContentValues object serves every row, so it is cleared before the
                        // two states are set.
                        values.clear();
                        values.put("recognize_state", 4);
                        values.put("sync_state", 3);
                        // Updates only this row by id, after the system-contact write has
                        // returned.
                        getActivity().getContentResolver().update(CardContacts.CardTable.CONTENT_URI, values,
                                "_id" + "=" + id, null);
                        CardContacts.requestSync(getActivity());

                    } while (c.moveToNext());
                }
                c.close();
            }
            return null;
        }

        private void saveToSystemContact(long id, List<AccountData> accountDatas) {
            // Each write gets its own ContactManager, built on the fragment's activity.
            ContactManager contactManager = new ContactManager(getActivity());
            contactManager.replaceCamCardContact2SystemContact(id, accountDatas);
        }

        @Override
        protected void onPreExecute() {
            // Created on the main thread before doInBackground starts.
            mProgressDialog = new ProgressDialogCompat(getActivity());
            mProgressDialog.setMessage(getActivity().getString(R.string.save_patch_result));
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed only while it is showing and the fragment still has an activity.
            if (mProgressDialog != null && mProgressDialog.isShowing() && getActivity() != null) {
                mProgressDialog.dismiss();
            }
            // The target fragment is cast to CardHolderFragment and told to select its all-cards
            // group, which moves the view off the unconfirmed list after confirming.
            Fragment fragment = getTargetFragment();
            CardHolderFragment cardhFragment = (CardHolderFragment) fragment;
            cardhFragment.selectAllGroup();

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // When menus are turned off, nothing is inflated, and mPeopleMenu and mSearchView stay as
        // they were.
        if (isShowMenu) {
            inflater.inflate(R.menu.people_fragment_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.menu_item_search_cards);
            mPeopleMenu = menu;
            mMultiMenuItem = menu.findItem(R.id.menu_item_manage_cards);
            // The search item may have no action view from XML; in that case a SearchView is made
            // and attached, so mSearchView is set from this point on.
            mSearchView = (SearchView) MenuItemCompat.getActionView(menuItem);
            if (mSearchView == null) {
                mSearchView = new SearchView(getActivity());
                MenuItemCompat.setActionView(menuItem, mSearchView);
            }
            if (mSearchView != null) {
                mSearchView.setOnQueryTextListener(this);
                mSearchView.setIconifiedByDefault(true);
                // The hint names the current group; onGroupSelect refreshes it when the group
                // changes.
                mSearchView.setQueryHint(getString(R.string.c_card_holder_reseach_hint, mCurrentGroupName));
            }
        }
    }

    public void setIfshowMenu(boolean isshow) {
        isShowMenu = isshow;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (isShowMenu) {
            // The unconfirmed group (-4) always shows the create-date title, because the loader
            // forces that list to date order. Other groups show the saved preference, with create
            // date as the default.
            int sortType = TYPE_CREATE_DATE;
            if (mCurrentGroupId != -4) {
                sortType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("setting_sort_type", TYPE_CREATE_DATE);
            }
            // Indexed by sort type: 0 name, 1 create date, 2 company.
            int[] sortstr = new int[] { R.string.type_sort_name, R.string.type_sort_create_date, R.string.type_sort_company };
            MenuItem sortItem = menu.findItem(R.id.menu_item_sort_cards);
            sortItem.setTitle(sortstr[sortType]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch records an analytics event and a log code, then acts on the chosen menu
        // item.
        if (item.getItemId() == R.id.menu_item_add_cards_capture) {
            GAUtil.trackEvent(getActivity(), TAG, "Click_to_capture_card", "", 0l);
            Logger.print(5059);
            go2CaptureCard();
            
        } else if (item.getItemId() == R.id.menu_item_add_cards) {

        } else if (item.getItemId() == R.id.menu_item_search_cards) {

        } else if (item.getItemId() == R.id.menu_item_sort_cards) {
            GAUtil.trackEvent(getActivity(), TAG, "Click_on_sort", "", 0l);
            Logger.print(5060);
            // Sorting is not offered for the unconfirmed group, whose order is fixed.
            if (mCurrentGroupId != -4) {
                SortDialogFragment dlg = new SortDialogFragment();
                dlg.setTargetFragment(this, 0);
                dlg.show(getFragmentManager(), "SORT");
            }

        } else if (item.getItemId() == R.id.menu_item_manage_cards) {
            GAUtil.trackEvent(getActivity(), TAG, "click_on_multiselect", "", 0l);
            Logger.print(5061);
            // Multi-select starts by putting the list into multiple-choice mode;
            // onDestroyActionMode later puts back single or no choice.
            mCardListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        } else if (item.getItemId() == R.id.menu_item_add_cards_gallery) {
            GAUtil.trackEvent(getActivity(), TAG, "click_on_create_card", "load_card_image", 0l);
            Logger.print(1079);
            go2Gallery();

        } else if (item.getItemId() == R.id.menu_item_add_cards_signature) {
            GAUtil.trackEvent(getActivity(), TAG, "click_on_create_card", "recognize_email_signature", 0l);
            Logger.print(1081);

            go2EmailSignature();
        } else if (item.getItemId() == R.id.menu_item_add_cards_manual) {
            addContactsByHand();
            GAUtil.trackEvent(getActivity(), TAG, "click_on_create_card", "create_card_manually", 0l);
            Logger.print(1080);

        } else if (item.getItemId() == R.id.menu_item_add_cards_import) {
            importContactsFromPhone();
            GAUtil.trackEvent(getActivity(), TAG, "click_on_create_card", "import_phone_contacts", 0l);
            Logger.print(1082);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * go to the activity to capture email signature
     */
    private void go2EmailSignature() {
        Intent intent = new Intent(getActivity(), EmailSignatureRecognizeActivity.class);
        // The current group id travels with the intent under "group_id".
        intent.putExtra("group_id", mCurrentGroupId);
        startActivity(intent);
    }

    /**
     * go to the activity to select and import phone contacts to business cards
     */
    private void importContactsFromPhone() {
        Intent intent = new Intent(getActivity(), ImportPhoneContactsActivity.class);
        intent.putExtra("ImportPhoneContactsActivity.intent_default_category_id", mCurrentGroupId);
        startActivity(intent);
    }

    /**
     * add new contact by hand
     */
    private void addContactsByHand() {
        Intent intent = new Intent(getActivity(), EditContactActivity2.class);
        // Source code 5 marks a manual create; go2Edit sends 1 or 6 for existing cards.
        intent.putExtra("edit_contact_from", 5);
        intent.putExtra("group_id", mCurrentGroupId);
        startActivity(intent);
    }

    private void go2Gallery() {
        try {
            // The pick result comes back under REQ_ID_LOAD_CARD, where the file format is checked
            // before viewing.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, REQ_ID_LOAD_CARD);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Handles the phone bottom-panel buttons, the card image, the header, the confirm bar and
        // the empty "add member" view.
        if (id == R.id.menu_item_add_cards_capture) {
            GAUtil.trackEvent(getActivity(), TAG, "Click_to_capture_card", "", 0l);
            Logger.print(5059);
            go2CaptureCard();

        } else if (id == R.id.menu_item_mycard) {

            // Logged-out users log in first; REQUEST_CODE_LOGIN makes onActivityResult open
            // MyCardActivity afterwards.
            if (CardUtils.isAccountLogOut(getActivity())) {
                Intent intent = new Intent(getActivity(), LoginAccountActivity.class);
                intent.putExtra("extra_from_go2_mycard", true);
                startActivityForResult(intent, REQUEST_CODE_LOGIN);

            } else {
                Logger.print(1000);
                GAUtil.trackEvent(getActivity(), TAG, "click_on_myCard", "", 0l);
                Intent i = new Intent(getActivity(), MyCardActivity.class);
                startActivity(i);
            }

        } else if (id == R.id.menu_item_card_exchange) {
            Logger.print(5138);
            GAUtil.trackEvent(getActivity(),TAG, "click_on_cytatia", "", 0l);
            // The activity class to launch comes from the application object.
            Intent intent = new Intent(getActivity(), ((BcrApplication)getActivity().getApplication()).getCytaTiaClass());
            startActivity(intent);
 
        } else if(id == R.id.cardImageView || id == R.id.cardImageView_avatar) {
            doCardViewListener(v);
        } else if (id == R.id.header) {
            // The header tap only records which event applies: processing when mInRecogNum is
            // above zero, failed otherwise.
            if (mInRecogNum > 0) {
                GAUtil.trackEvent(getActivity(), TAG, "click_on_processing_cards", "", 0l);
                Logger.print(5063);
            } else {
                GAUtil.trackEvent(getActivity(), TAG, "click_on_failed_cards", "", 0l);
                Logger.print(5064);
            }

        } else if (id == R.id.bottom_confirm_container) {
            showConfirmDialog();

        } else if (id == R.id.empty_add_member) {
            // Only real groups (positive ids) can receive members; -1, -2 and -4 ignore the tap.
            if (mCurrentGroupId > 0) {
                go2SelectGroupMembers(mCurrentGroupId);
            }
        }
    }

    protected void doCardViewListener(View view) {
        // Card-image taps are ignored during multi-select, so they do not open a popup over the
        // checked list.
        if (mCardListView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
            // The view's tag is unboxed as the card id.
            long cardid = (Long) view.getTag();
            showQuickContactWindow(view, cardid);
        }
    }

    /**
     * Sends the current sort order, type and direction with the group id; the chosen ids return
     * under REQ_ID_SELECT_CARDS.
     */
    private void go2SelectGroupMembers(long cateId) {
        Intent intent = new Intent(getActivity(), SelectGroupMembersActivity.class);
        intent.putExtra("SelectGroupMembers.cateId", cateId);
        intent.putExtra("SelectGroupMembers.orderType", mCurrentSortOrder);
        intent.putExtra("EXTRA_SORT_TYPE", mCurrentSortType);
        intent.putExtra("EXTRA_SORT_SQU", mCurrentSortSqu);
        startActivityForResult(intent, REQ_ID_SELECT_CARDS);

    }

    private void showConfirmDialog() {
        // Only the positive button runs confirmAllCards; cancel just closes the dialog.
        new DialogHelper.Builder(getActivity()).setTitle(R.string.dlg_title).setMessage(R.string.c_dialog_msg_confirm_all)
                .setNegativeButton(R.string.cancle_button, null).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       confirmAllCards();
                    }
                }).create().show();
    }

    private void confirmAllCards() {
        // Defaults to true, so the account chooser is shown unless the preference turns it off.
        boolean needChooseAccount = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("setting_choose_account_before_save", true);
        ArrayList<AccountData> tmpList = AccountSelectedDialog.getAccountsInfo(getActivity().getApplicationContext(), true, false);
        // Makes sure the dialog opens with one account checked: when none is, the first one is
        // checked.
        if (tmpList.size() > 0) {
            boolean isEmpty = true;
            for (AccountData accountData : tmpList) {
                if (accountData.isAccountChecked()) {
                    isEmpty = false;
                    break;
                }
            }
            if (isEmpty) {
                tmpList.get(0).setAccountCheck(true);//set default account
            }
        }
        // With the chooser, OK starts the task with the accounts that are checked, and cancel does
        // nothing. Without it, the task runs with no argument and picks accounts itself.
        if (needChooseAccount) {
            AccountSelectedDialog dialog = AccountSelectedDialog.newInstance(true, true, tmpList, true, false,
                    new AccountSelectedDialog.OnChooseClickListener() {
                        @Override
                        public void onOkBtnClick(List<AccountData> checkedAccounts, boolean isBeforeSave) {
                            new ConfrimAllCardsTask().execute((ArrayList<AccountData>) checkedAccounts);

                        }
                        @Override
                        public void onChildItemClick() {}
                        @Override
                        public void onCancelBtnClick() {}
                    },true);
            dialog.show(getFragmentManager(), "dialog2");
        } else {
            new ConfrimAllCardsTask().execute();
        }
    }

    /**
     * Built once: inflates the popup layout and sends the five buttons to mPopupOnClickListener.
     * On tablets the width copies the list's current width, so the list must already be laid out;
     * on phones it spans the parent.
     */
    void initQuickContactWindow() {

        mQuickContactWindow = new PopupWindow(getActivity());
        mQuickContactWindow.setFocusable(true);
        mQuickContactWindow.setTouchable(true);
        View view = View.inflate(getActivity(), R.layout.pop_up_window, null);
        View.OnClickListener l = mPopupOnClickListener;
        int[] ids = { R.id.popupCallImageButton, R.id.popupSmsImageButton, R.id.popupEmailImageButton, R.id.cardregroup,
                R.id.cardedit };
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(l);
        }
        mQuickContactWindow.setContentView(view);
        if (CardUtils.isTabletDevice(getActivity())) {
            int dimesionTablet = mCardListView.getWidth();
            mQuickContactWindow.setWidth(dimesionTablet);
        } else {
            mQuickContactWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        }
        int dimensize = getResources().getDimensionPixelSize(R.dimen.pop_window_layout_height);
        mQuickContactWindow.setHeight(dimensize);
    }

    /**
     * Each show refreshes the buttons for this card, then places the popup over its anchor. The y
     * offset is minus the anchor height minus pop_window_off_y, so with an anchor 120 px tall and
     * an offset of 10 px, yoff is -130 and the popup starts 10 px above the anchor's top. Tablets
     * also shift it left by the same offset.
     */
    void showQuickContactWindow(View view, long id) {
        GAUtil.trackEvent(getActivity(), TAG, "Click_on_card_image", "", 0l);
        Logger.print(5065);
        if (mQuickContactWindow == null) {
            initQuickContactWindow();
        }
        updateData(id);
        int pop_window_off_y = getResources().getDimensionPixelSize(R.dimen.pop_window_off_y);
        if (CardUtils.isTabletDevice(getActivity())) {
            mQuickContactWindow.showAsDropDown(view, -pop_window_off_y, -view.getHeight() - pop_window_off_y);
        } else {
            mQuickContactWindow.showAsDropDown(view, 0, -view.getHeight() - pop_window_off_y);
        }
    }

    /**
     * Fills the popup for one card. Items fetched with type 2 feed the call button, type 2 with
     * the extra flag feeds the SMS button, and type 5 feeds the email button. Each button shows
     * only when its array is non-empty and keeps that array as its tag, for mPopupOnClickListener
     * to read. Group and edit buttons get the card id. Returns true when at least one of the three
     * buttons has data.
     */
    boolean updateData(long id) {

        View view = mQuickContactWindow.getContentView();
        QuickContactUtil.QuickContactItem[] phones = QuickContactUtil.getContactItems(id, getActivity(), 2);
        QuickContactUtil.QuickContactItem[] smsphones = QuickContactUtil.getContactItems(id, getActivity(), 2, true);
        View btn = view.findViewById(R.id.popupCallImageButton);
        View smsBtn = view.findViewById(R.id.popupSmsImageButton);
        View groupBtn = view.findViewById(R.id.cardregroup);
        View editBtn = view.findViewById(R.id.cardedit);
        groupBtn.setTag(id);
        editBtn.setTag(id);

        boolean hasdata = false;
        if (phones != null && phones.length > 0) {
            btn.setVisibility(View.VISIBLE);
            btn.setTag(phones);
            hasdata = true;
        } else {
            btn.setVisibility(View.GONE);
        }
        if (smsphones != null && smsphones.length > 0) {
            smsBtn.setVisibility(View.VISIBLE);
            smsBtn.setTag(smsphones);
            hasdata = true;
        } else {
            smsBtn.setVisibility(View.GONE);
        }

        QuickContactUtil.QuickContactItem[] emails = QuickContactUtil.getContactItems(id, getActivity(), 5);
        btn = view.findViewById(R.id.popupEmailImageButton);

        if (emails != null && emails.length > 0) {
            btn.setVisibility(View.VISIBLE);
            btn.setTag(emails);
            hasdata = true;
        } else {
            btn.setVisibility(View.GONE);
        }
        return hasdata;

    }

    void go2Edit(long id, int state) {
        // -1 means the state is unknown, so recognize_state is read from the provider; if the card
        // row is missing, it stays -1.
        if (state == -1) {

            Uri u = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id);
            Cursor cursor = getActivity().getContentResolver().query(u, new String[] { "recognize_state" }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    state = cursor.getInt(0);
                }
                cursor.close();
            }
        }

        Intent intent = new Intent(getActivity(), EditContactActivity2.class);
        // State 3 opens the editor with source 6; any other state uses source 1.
        intent.putExtra("edit_contact_from", state == 3 ? 6 : 1);
        intent.putExtra("contact_id", id);
        startActivity(intent);
    }

    /**
     * Acts on the tags that updateData set. Group and edit read a card id, and the remaining
     * buttons read an item array that doContact uses with the clicked id.
     */
    View.OnClickListener mPopupOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.cardImageView) {
                // On the card image the popup toggles: it opens when hidden and closes when
                // showing.
                if (mQuickContactWindow == null || !mQuickContactWindow.isShowing()) {
                    long cid = ((Long) v.getTag()).longValue();
                    showQuickContactWindow(v, cid);
                } else {
                    mQuickContactWindow.dismiss();
                }
            } else if (v.getId() == R.id.cardregroup) {
                GAUtil.trackEvent(getActivity(), TAG, "Click_on_card_image", "choose_group", 0l);
                Logger.print(5066);
                mQuickContactWindow.dismiss();
                long id = (Long) v.getTag();
                GroupSelectedDialog groupSelectedDialog = GroupSelectedDialog.newInstance(id, null, null);
                groupSelectedDialog.setUpdateListener(mUpdateListener);
                groupSelectedDialog.show(getFragmentManager(), "regroupDialog");
            } else if (v.getId() == R.id.cardedit) {
                GAUtil.trackEvent(getActivity(), TAG, "Click_on_card_image", "edit_contact", 0l);
                Logger.print(5067);
                mQuickContactWindow.dismiss();
                long id = (Long) v.getTag();
                go2Edit(id, -1);
            } else {
                mQuickContactWindow.dismiss();
                QuickContactUtil.QuickContactItem[] items = (QuickContactUtil.QuickContactItem[]) v.getTag();
                QuickContactUtil.doContact(getActivity(), items, v.getId());
            }

        }
    };
    /**
     * Card to select after the next tablet load; -1 means none. It is set by
     * setOnCardClickListener and cleared by the Handler.
     */
    private long mPreClickId = -1;

    /**
     * The system camera is used only when the preference asks for it and there is enough space;
     * the file name is built from the date so each capture gets its own path. Otherwise the
     * built-in recognizer starts with the current group id.
     */
    public void go2CaptureCard() {
        Logger.print(1078);
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("setting_use_system_camera", false)
                && CardUtils.hasEnoughSpace()) {
            mImageFilePath = Const.BCR_IMG_STORAGE_DIR + CardUtils.getDateAsName() + ".jpg";
            GetCardImageUtil.go2SystemCameraApp(this, mImageFilePath, REQ_ID_CAPTURE_CARD);
        } else {
            Intent data = new Intent();
            data.putExtra("CardHolderList.isFromCardHolder", true);
            data.putExtra("group_id", mCurrentGroupId);
            CameraUtil.recognizeImage(getActivity(), data);
        }

    }

    /**
     * Counts summed by updateHeader and tested by the header click; both start at 0.
     */
    private int mInRecogNum = 0;
    private int mFailNum = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Group state is reset to all cards. initView must run first, because initListView and
        // initCardAdapter both use mCardListView.
        View rootView = inflater.inflate(R.layout.people_fragment, container, false);
        mCurrentGroupId = -1; // All_Cards

        // initView overwrites this with the all-cards name string.
        mCurrentGroupName = null;
        
        initView(rootView);
        initListView();
        initCardAdapter();

        mSearchNumFootView = inflater.inflate(R.layout.search_num_layout, null);
        mSearchNumText = (TextView) mSearchNumFootView.findViewById(R.id.search_num_text);
        mSearchNumText.setVisibility(View.GONE);
        // The footer that shows the search count is added as not selectable, so tapping it checks
        // nothing.
        mCardListView.getListView().addFooterView(mSearchNumFootView, null, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so edits made in other screens show up.
        updateCardsList();

        if (!CardUtils.isAccountLogOut(getActivity())) {
            ((TextView) getView().findViewById(R.id.menu_item_mycard)).setText(R.string.c_text_profile);
        } else {
            ((TextView) getView().findViewById(R.id.menu_item_mycard)).setText(R.string.c_text_login);
            
            // Logged-out reminder: it appears at most 3 times, at least 1209600000 ms (14 days)
            // apart, and only when 5 or more cards exist. With no stored time (0), the first check
            // passes at once. Time and count are saved only when the dialog is actually shown.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            long now = System.currentTimeMillis();
            long lastNoticeTime = sp.getLong("key_last_card_num_notice_time", 0);
            int noticeCount = sp.getInt("key_last_card_num_notice_count", 0);
            
            if (now - lastNoticeTime >= 1209600000L && noticeCount < 3) {
                int cardNum = getAddedCardsNumber();
                if (cardNum >= 5) {
                    DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
                    builder.setTitle(R.string.c_text_tips).setMessage(R.string.c_tips_guide_login_morecard)
                    .setNegativeButton(R.string.cancle_button, null)
                    .setPositiveButton(R.string.c_register_now, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), LoginAccountActivity.class);
                            startActivity(intent);
                        }
                    })
                    .create().show();
                    noticeCount ++;
                    sp.edit().putLong("key_last_card_num_notice_time", now)
                    .putInt("key_last_card_num_notice_count", noticeCount)
                    .commit();
                }
            }
        }
    }
    
    /**
     * Counts cards whose sync_state is 1 or 3; returns 0 when the query gives no cursor.
     */
    int getAddedCardsNumber() {
        Cursor cursor = getActivity().getContentResolver().query(CardContacts.CardTable.CONTENT_URI, new String[] {"_id"}, "sync_state" + " IN(" + 1 + "," + 3 + ")", null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }
    
    

    @Override
    public void onStart() {
        super.onStart();

    }


    /**
     * Looks up the views and sets up pull-to-refresh labels. Tablets hide both bottom panels and
     * use single choice; phones wire the bottom buttons to onClick. mAddCardView is the same
     * bottom_normal_panel that tablets hide.
     */
    private void initView(View rootView) {
        mCardListView = (ActionModeListView) rootView.findViewById(R.id.listview_peoplelist);
        mCardListView.setOnRefreshListener(this);
        
        mCardListView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.c_msg_syncing));
        mCardListView.getLoadingLayoutProxy().setPullLabel(getString(R.string.c_pull_to_sync));
        mCardListView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.c_pull_sync));
        if (CardUtils.isTabletDevice(getActivity())) {
            rootView.findViewById(R.id.bottom_normal_panel).setVisibility(View.GONE);
            rootView.findViewById(R.id.bottom_actionmode_panel).setVisibility(View.GONE);
            mCardListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            rootView.findViewById(R.id.menu_item_add_cards_capture).setOnClickListener(this);
            rootView.findViewById(R.id.menu_item_mycard).setOnClickListener(this);
            rootView.findViewById(R.id.menu_item_card_exchange).setOnClickListener(this);
        }
        mHeaderView = rootView.findViewById(R.id.header);
        mHeaderView.setOnClickListener(this);
        mEmptyView = rootView.findViewById(R.id.empty_add_member);
        mEmptyView.setOnClickListener(this);
        mHeaderTitle = (TextView) rootView.findViewById(R.id.text1);
        mHeaderNum = (TextView) rootView.findViewById(R.id.text2);
        mEmptyTextView = (TextView) rootView.findViewById(R.id.empty_cardholder);
        mEmptyCaptureLayout = (LinearLayout) rootView.findViewById(R.id.c_cardholder_empty_capture_layout);
        mConfirmButtonContainer = rootView.findViewById(R.id.bottom_confirm_container);

        mAddCardView = rootView.findViewById(R.id.bottom_normal_panel);
        mConfirmButtonContainer.setOnClickListener(this);
        mCurrentGroupName = getString(R.string.all_cards_category);

    }

    private void initListView() {

        mCardListView.setScrollingCacheEnabled(true);
        mCardListView.setScrollbarFadingEnabled(false);
        mCardListView.setMultiChoiceModeListener(this);
        // Remembers the tapped id, then sends it to the listener if one is set, or opens the card
        // screen with the same position, group, search and sort.
        mCardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CardUtils.info(TAG, "position=" + position);

                mCurrentCardId = id;

                if (mOnCardClickListener != null) {
                    mOnCardClickListener.onItemClick(position, id, mCurrentGroupId, getSearchExpr(mSearchStr), mCurrentSortOrder);
                } else {
                    go2CardView(id, position, mCurrentGroupId, mSearchStr, mCurrentSortOrder);
                }

            }
        });

    }

    /**
     * The search text is turned into a WHERE expression here, so the card screen gets the same
     * filter as the list.
     */
    public void go2CardView(long id, int position, long group_id, String search, String sort) {
        Intent i = new Intent(getActivity(), CardInfoFragment.Activity.class);
        i.putExtra("contact_id", id);
        i.putExtra("viewcard.cardPosition", position);
        i.putExtra("viewcard.categoryId", group_id);
        i.putExtra("viewcard.search.expression", getSearchExpr(search));
        i.putExtra("viewcard.categoryIdOrderType", sort);
        startActivity(i);

    }

    /**
     * Returns the card's recognize_state, or -1 when the row is not found.
     */
    private int getCardState(long id) {
        int current = -1;
        Cursor c = getActivity().getContentResolver().query(CardContacts.CardTable.CONTENT_URI, new String[] { "recognize_state" },
                "_id" + "=" + id, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                current = c.getInt(0);
                CardUtils.debug(TAG, "ddebug click mCardListView state " + current);
            }
            c.close();

        }
        return current;
    }

    /**
     * onItemClick with position -1 and id -1 means there is no card to show. onSingalMode(false)
     * is sent when multi-select starts and true when it ends. onParametersChange means the same
     * card stays selected while search, sort or group changed.
     */
    public interface OnCardClickListener {
        public void onItemClick(int position, long id, long group_id, String search, String sort);

        public void onSingalMode(boolean singal);

        public void onParametersChange(int position, String search, String sort, long group_id);
    }

    /**
     * The id becomes mPreClickId and is selected after the next tablet load; pass -1 for none.
     */
    public void setOnCardClickListener(OnCardClickListener l, long id) {
        mOnCardClickListener = l;
        mPreClickId = id;
    }

    void initCardAdapter() {

        // The saved sort type defaults to 1 (create date); the adapter starts without a cursor
        // until the loader delivers one.
        int sortType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("setting_sort_type", 1);
        mCurrentSortOrder = getOrderType(getActivity(), sortType);
        mCardListAdapter = new IndexAdapter(getActivity(), R.layout.main_people_list_item, null, new String[] { "_id" }, new int[] {
                R.id.nameText }, new Handler(), IndexAdapter.IndexMode.Normal, new IndexAdapter.AlphabetListener() {

            @Override
            public CharSequence getAlphabet() {
                return mAlphabet;
            }
        });

        mCurrentSortType = sortType;
        // Same mapping as doSort. A value outside 0 to 2 keeps the earlier direction, and
        // getOrderType then returns an empty string.
        switch (mCurrentSortType) {
        case TYPE_TITLE_NAME:
            mCurrentSortSqu = SORT_ASC;
            break;
        case TYPE_CREATE_DATE:
            mCurrentSortSqu = SORT_DESC;
            break;
        case TYPE_COMPANY_NAME:
            mCurrentSortSqu = SORT_ASC;
            break;
        }
        mCardListAdapter.setSortTypeAndOrder(sortType, mCurrentSortSqu);
        mCardListView.setAdapter(mCardListAdapter);

    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        Menu menu = mode.getMenu();
        if (item.getItemId() == R.id.ic_card_btn_select_all) {
            GAUtil.trackEvent(getActivity(), TAG, "choose_all", "", 0l);
            Logger.print(5068);
            for (int j = 0; j < mCardListAdapter.getCount(); j++) {
                mCardListView.setItemChecked(j, true);
            }
            long[] tmp = mCardListView.getCheckedItemIds();
            mode.setTitle(getString(R.string.c_select_card_num, tmp.length));

            menu.findItem(R.id.ic_card_btn_select_all).setVisible(false);
            menu.findItem(R.id.ic_card_btn_unselect_all).setVisible(true);
            return true;
        } else if (item.getItemId() == R.id.ic_card_btn_unselect_all) {
            GAUtil.trackEvent(getActivity(), TAG, "un_choose_all", "", 0l);
            Logger.print(5069);
            for (int j = 0; j < mCardListAdapter.getCount(); j++) {
                mCardListView.setItemChecked(j, false);
            }
            long[] tmp = mCardListView.getCheckedItemIds();
            mode.setTitle(getString(R.string.c_select_card_num, tmp.length));
            menu.findItem(R.id.ic_card_btn_select_all).setVisible(true);
            menu.findItem(R.id.ic_card_btn_unselect_all).setVisible(false);
            return true;
        }
        onActionModeItemClicke(item, item.getItemId());
        return true;

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        GAUtil.trackEvent(getActivity(), TAG, "click_multiple_choice", "", 0l);
        Logger.print(5070);
        mode.setTitle(getString(R.string.c_select_card_num, 0));
        mConfirmButtonContainer.setVisibility(View.GONE);
        getActivity().getMenuInflater().inflate(R.menu.people_fragment_actionmode, menu);
        menu.findItem(R.id.ic_card_btn_unselect_all).setVisible(false);

        mAddCardView.setVisibility(View.GONE);
        View panel = getView().findViewById(R.id.bottom_actionmode_panel);
        panel.setVisibility(View.VISIBLE);
        
        View.OnClickListener listener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onActionModeItemClicke(null, v.getId());
            }
        };
        
        int[] ids = { R.id.menu_item_regroup, R.id.menu_item_sms_share,
                R.id.menu_item_email_share, R.id.menu_item_share,
                R.id.menu_item_actionmode_more };

        for (int id : ids) {
            panel.findViewById(id).setOnClickListener(listener);
        }

        if (mOnCardClickListener != null) {
            mOnCardClickListener.onSingalMode(false);
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

        isInSearchMode();
        if (mCurrentGroupId == -4) {
            mConfirmButtonContainer.setVisibility(View.VISIBLE);
            if (CardUtils.isTabletDevice(getActivity())) {
                getView().findViewById(R.id.bottom_normal_panel).setVisibility(View.GONE);

                getView().findViewById(R.id.bottom_actionmode_panel).setVisibility(View.GONE);

            }
        }

        if (CardUtils.isTabletDevice(getActivity())) {
            mCardListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            mCardListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }

        if (!CardUtils.isTabletDevice(getActivity())) {
            mAddCardView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.bottom_actionmode_panel).setVisibility(View.GONE);
        }

        if (mOnCardClickListener != null) {
            mOnCardClickListener.onSingalMode(true);
        }

        if (CardUtils.isTabletDevice(getActivity())) {

            if (mCardListAdapter != null && mCardListAdapter.getCount() > 0) {
                mCardListView.setItemChecked(0, true);
                mOnCardClickListener.onItemClick(0, mCardListAdapter.getItemId(0), mCurrentGroupId, getSearchExpr(mSearchStr), mCurrentSortOrder);

            } else {
                mOnCardClickListener.onItemClick(-1, -1, mCurrentGroupId, getSearchExpr(mSearchStr), mCurrentSortOrder);
            }
        } else {
            if (mCurrentGroupId != -4) {
                mAddCardView.setVisibility(View.VISIBLE);
            } else {
                mAddCardView.setVisibility(View.GONE);
            } 

            getView().findViewById(R.id.bottom_actionmode_panel).setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        // Returns false because nothing in the menu is changed here.
        return false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

        long[] tmp = mCardListView.getCheckedItemIds();
        mode.setTitle(getString(R.string.c_select_card_num, tmp.length));
        int all = mCardListAdapter.getCount();
        Menu menu = mode.getMenu();
        if (tmp != null && tmp.length == all) {
            menu.findItem(R.id.ic_card_btn_select_all).setVisible(false);
            menu.findItem(R.id.ic_card_btn_unselect_all).setVisible(true);
        } else {
            menu.findItem(R.id.ic_card_btn_select_all).setVisible(true);
            menu.findItem(R.id.ic_card_btn_unselect_all).setVisible(false);
        }
    }

    @Override
    public boolean onQueryTextChange(String searchtext) {
        CardUtils.debug(TAG, "ddebug onQueryTextChange searchtext " + searchtext);
        mSearchStr = searchtext;
        updateCardsList();
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String searchtext) {
        hideSoftKeyBoard();
        return true;
    }

    private void hideSoftKeyBoard() {
        if (getActivity() != null) {
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                // The header view is used only for its window token.
                im.hideSoftInputFromWindow(getView().findViewById(R.id.header).getWindowToken(), 0);
            }
        }
    }

    /**
     * Clears the search text and collapses the search view; does nothing before the menu has made
     * mSearchView.
     */
    public void quitSearchMode() {

        CardUtils.info(TAG, "quitSearchMode");
        if (mSearchView != null) {
            mSearchStr = null;
            mSearchView.setIconified(true);
            mSearchView.setQuery(mSearchStr, false);
            mSearchView.clearFocus();
            hideSoftKeyBoard();
        }
    }

    public boolean isInSearchMode() {
        return !TextUtils.isEmpty(mSearchStr);
    }

    /**
     * Returns true when back closed an active or expanded search, so the caller should stop there.
     */
    public boolean onBackPressed() {
        boolean isQuit = false;
        if (mSearchView != null && (isInSearchMode() || !mSearchView.isIconified())) {
            quitSearchMode();
            isQuit = true;
        }
        return isQuit;

    }

    /**
     * restartLoader drops the running query and calls onCreateLoader again, which reads the
     * current fields; that is why every group, search or sort change ends here.
     */
    public void updateCardsList() {
        LoaderManager lm = getLoaderManager();

        if (mCardLoaderCallback == null) {
            mCardLoaderCallback = new CardLoaderCallback();
        }
        lm.restartLoader(LOADER_ID_CARD_LOADER, null, mCardLoaderCallback);

    }

    private final class CardLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Normal URIs return one row per card. Search URIs return data rows with data columns,
            // mime type and note, which getSearchExpr filters on.
            String[] PROJECTION = new String[] { "_id", "created_date", "sort_name_pinyin",
                    "recognize_state", "sort_comapny_pinyin", "sync_state",
                    "hypercard_updated", "sync_cid", "data_front",
                    "data_avatar", "cloud_task_display", "last_modified_time",};

            String[] SEARCH_PROJECTION = new String[] {"_id", "created_date", "sort_name_pinyin",
                    "sync_state", "sort_comapny_pinyin", "recognize_state", "data1", "data4",
                    "data6", "data5", "content_mimetype", "data8",
                    "data2", "hypercard_updated", "sync_cid", "cloud_task_display", "note"};

            Uri uri;
            String search = null;
            String uncSearch = null;
            
            // The URI depends on the group and switches to the search variant whenever the search
            // text is not empty.
            String sortOrder = mCurrentSortOrder;
            if (mCurrentGroupId == -1) { // all cards
                uri = CardContacts.CardWithDataTable.CONTENT_URI;
                if (isInSearchMode()) {
                    uri = CardContacts.CardSearchTable.CONTENT_URI;
                }
            } else if (mCurrentGroupId == -4) { // not confirm
                uri = CardContacts.CardWithDataTable.CONTENT_URI_UNCONFIRM;
                if (isInSearchMode()) {
                    uri = CardContacts.CardSearchTable.CONTENT_URI_UNCONFIRM;
                }
                if (!isInSearchMode()) {
                    uncSearch = "recognize_state<>3004 AND recognize_state<>4";
                } else {
                    uncSearch = getSearchExpr(mSearchStr);
                }
                sortOrder = getOrderType(TYPE_CREATE_DATE, SORT_DESC);

            } else if (mCurrentGroupId == -2) { // not in group
                uri = CardContacts.CardWithDataTable.CONTENT_URI_NOTIN_GROUP;
                if (isInSearchMode()) {
                    uri = CardContacts.CardSearchTable.CONTENT_URI_NOTIN_GROUP;
                }
            } else {
                uri = CardContacts.CardWithDataTable.CONTENT_URI_GROUP;
                if (isInSearchMode()) {
                    uri = CardContacts.CardSearchTable.CONTENT_URI_GROUP;
                }
                // Real groups put their id at the end of the URI.
                uri = ContentUris.withAppendedId(uri, mCurrentGroupId);
            }

            /* not confirmed cards are always sorted descending by create date */
            if (mCurrentGroupId == -4) {
                sortOrder = getOrderType(TYPE_CREATE_DATE, SORT_DESC);
                mCardListAdapter.setSortTypeAndOrder(TYPE_CREATE_DATE, SORT_DESC);
            } else {
                mCardListAdapter.setSortTypeAndOrder(mCurrentSortType, mCurrentSortSqu);
            }

            if (mCurrentGroupId == -4) { // if is in not confirm,
                if (isInSearchMode()) {
                    search = uncSearch;
                }
            } else {
                if (isInSearchMode()) {
                    search = getSearchExpr(mSearchStr);
                }
            }

            // Leaves out the account's default card through a subquery on accounts.def_mycard.
            // Search rows carry the card id in contact_id, normal rows in _id. For account 7
            // without search the filter is "(_id NOT IN (select def_mycard from accounts where
            // _id=7))"; accounts ≤ 0 get no filter.
            long aid = ((BcrApplication) getActivity().getApplicationContext()).getCurrentAccountId();
            String mycardIdString = "(select " + "def_mycard" + " from " + "accounts" + " where "
                    + "_id" + "=" + aid + ")";
            if (aid > 0) {
                String contact_id = isInSearchMode() ? "contact_id" : "_id";
                if (search != null) {
                    search = "((" + contact_id + " NOT IN " + mycardIdString + ") AND (" + search + "))";
                } else {
                    search = "(" + contact_id + " NOT IN " + mycardIdString + ")";
                }
            }
            CardUtils.debug(TAG, "ddebug oncreateLoader uri " + uri + " select " + search + " isInSearchMode() " + isInSearchMode());

            // The alphabet is built on the background thread right after the query, before
            // delivery, so the adapter never pairs a new cursor with an old alphabet.
            final CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, isInSearchMode() ? SEARCH_PROJECTION : PROJECTION, search, null, sortOrder) {
                @Override
                public Cursor loadInBackground() {
                    Cursor cursor = super.loadInBackground();
                    mAlphabet = IndexAdapter.getFilterAlphabet(cursor, mCurrentSortType, mCurrentSortSqu);
                    return cursor;
                }
            };
            // Content changes reload at most once every 1500 ms.
            cursorLoader.setUpdateThrottle(1500L);
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
       
            if (isInSearchMode()) {
                mCardListAdapter.setSearchMode(true);
                mCardListAdapter.setSearchText(mSearchStr);
                mHeaderView.setVisibility(View.GONE);
                if (cursor != null && cursor.getCount() > 0) {
                    mSearchNumText.setText(getString(R.string.c_search_card_num, cursor.getCount()));
                    mSearchNumText.setVisibility(View.VISIBLE);
                } else {
                    mSearchNumText.setVisibility(View.GONE);
                }
            } else {
                mCardListAdapter.setSearchMode(false);
                mSearchNumText.setVisibility(View.GONE);
            }
            mCardListAdapter.swapCursor(cursor);
            if (cursor != null) {
                showGuideIfGroupEmpty(cursor.getCount());
            } else {
                showGuideIfGroupEmpty(0);
            }
            // Tablets in single choice sync the selection after each load. The scan finds
            // mPreClickId's row: ids 5, 9, 12 with a target of 9 give arg1 = 1; a missing target
            // leaves arg1 equal to the row count. The work is posted so it runs after this
            // callback returns.
            if (CardUtils.isTabletDevice(getActivity()) && mCardListAdapter != null && mCardListView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
                Message msg = new Message();
                msg.what = MSG_DB_FRESHVIEW;

                if (mPreClickId != -1) {
                    int i = 0;
                    if (cursor.moveToFirst()) {
                        do {
                            long id = cursor.getLong(0);
                            if (id == mPreClickId) {
                                break;
                            }
                            i++;
                        } while (cursor.moveToNext());
                    }
                    msg.arg1 = i;
                }
                mHandler.sendMessage(msg);

            }
            // Fast scroll and the scrolling cache are turned off when the visible span, last minus
            // first position, equals the adapter count, and on otherwise.
            int f = mCardListView.getFirstVisiblePosition();
            int l = mCardListView.getLastVisiblePosition();
            if (mCardListAdapter != null && l - f == mCardListAdapter.getCount()) {
                mCardListView.setFastScrollEnabled(false);
                mCardListView.setScrollingCacheEnabled(false);
            } else {
                mCardListView.setFastScrollEnabled(true);
                mCardListView.setScrollingCacheEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mCardListView.setFastScrollAlwaysVisible(true);
                }
            }

        }

        /**
         * Chooses the empty-state views. An empty all-cards list shows the capture guide, an empty
         * search shows the "no result" text, and anything else hides both. An empty list also
         * tells the listener there is no card. The add-member view shows only for an empty real
         * group outside search, for example group 12 with 0 cards.
         */
        private void showGuideIfGroupEmpty(int curCardNum) {
            if (!isInSearchMode() && mCurrentGroupId == -1 && curCardNum <= 0) {
                if (CardUtils.isTabletDevice(getActivity())) {
                    mEmptyTextView.setVisibility(View.VISIBLE);
                    mEmptyTextView.setText(R.string.c_cardholder_empty_capture);
                } else {
                    mEmptyCaptureLayout.setVisibility(View.VISIBLE);
                    mEmptyTextView.setVisibility(View.GONE);
                }
            } else if (isInSearchMode() && curCardNum <= 0) {
                mEmptyCaptureLayout.setVisibility(View.GONE);
                showEmptyView();
            } else {
                mEmptyCaptureLayout.setVisibility(View.GONE);
                mEmptyTextView.setVisibility(View.GONE);
            }
            
            if (curCardNum <= 0 && mOnCardClickListener != null) {
                mOnCardClickListener.onItemClick(-1, -1, mCurrentGroupId, getSearchExpr(mSearchStr), mCurrentSortOrder);
                mCurrentCardId = -1;
            }
            int viewVisible = View.VISIBLE;
            if (isInSearchMode() ||
                    curCardNum > 0 ||
                    mCardListAdapter == null || 
                    mCardListAdapter.getCount() != 0 || 
                    (mCurrentGroupId == -1 || 
                    mCurrentGroupId == -4 || 
                    mCurrentGroupId == -2 )) {
                viewVisible = View.GONE;
            }
            
            mEmptyView.setVisibility(viewVisible);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference before the loader releases the cursor.
            mCardListAdapter.swapCursor(null);
        }
        
        /**
         * Builds an ORDER BY with the given direction on both keys for name and company (date
         * breaks ties), and for date with name ascending as the tie-break. Type 1 with SORT_DESC
         * gives "created_date  DESC, UPPER(sort_name_pinyin) ASC". An unknown type gives "". Each
         * call also records an analytics event.
         */
        String getOrderType(int pos, int squ) {
            CardUtils.debug(TAG, "pos " + pos + "\t " + squ);
            String squStr;
            if (squ == SORT_ASC) {
                squStr = " ASC ";
            } else {
                squStr = " DESC";
            }

            StringBuffer sb = new StringBuffer();
            switch (pos) {
            case TYPE_TITLE_NAME:
                GAUtil.trackEvent(getActivity(), TAG, "Click_on_sort", "sort_by_name", 0l);
                Logger.print(5071);

                sb.append("UPPER(sort_name_pinyin) " + squStr + ", created_date " + squStr);
                break;
            case TYPE_CREATE_DATE:
                GAUtil.trackEvent(getActivity(), TAG, "Click_on_sort", "sort_by_date", 0l);
                Logger.print(5072);

                sb.append("created_date " + squStr + ", UPPER(sort_name_pinyin) ASC");
                break;
            case TYPE_COMPANY_NAME:
                GAUtil.trackEvent(getActivity(), TAG, "Click_on_sort", "sort_by_company", 0l);
                Logger.print(5073);
                sb.append("UPPER(sort_comapny_pinyin) " + squStr + ", created_date " + squStr);
                break;
            }

            return sb.toString();
        }

    }

    /**
     * The message names the current group.
     */
    protected void showEmptyView() {
        mEmptyTextView.setVisibility(View.VISIBLE);
        mEmptyTextView.setText(getString(R.string.c_card_holder_reseach_result, mCurrentGroupName));
    }

    /**
     * Outside search, the header shows the sum of processing and failed counts when it is above 0
     * and hides otherwise; in search mode it is left as onLoadFinished set it.
     */
    public void updateHeader() {

        CardUtils.debug(TAG, "ddebug updateHeader " + mInRecogNum + " mFailNum " + mFailNum);
        if (!isInSearchMode()) {
            if (mInRecogNum + mFailNum > 0) {
                mHeaderView.setVisibility(View.VISIBLE);
                mHeaderNum.setText(Integer.toString(mInRecogNum + mFailNum));
            } else {
                mHeaderView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns null for null or empty text, which the loader treats as no filter. Otherwise the
     * text goes through transformSearchText and is matched as a substring of data1 or note, while
     * rows whose content_mimetype is in the listed set are excluded: "((data1 like '%X%' OR note
     * like '%X%') AND (content_mimetype NOT IN(12,13,15,14,19,17,16)))".
     */
    public String getSearchExpr(String searchText) {
        String result = null;

        if (!TextUtils.isEmpty(searchText)) {
            String searchExpr = CardUtils.transformSearchText(searchText);
            StringBuffer sb = new StringBuffer();

            sb.append("((");
            sb.append("data1" + " like '%" + searchExpr + "%'"
                    + " OR " + "note" + " like '%" + searchExpr + "%'") ;

            String exceptDataType = "(12,13,15,14,19,17,16)";
            sb.append(") AND (" + "content_mimetype" + " NOT IN" + exceptDataType + ")");
            sb.append(")");
            result = sb.toString();
        }
        return result;
    }

    /**
     * Static ORDER BY with fixed directions that match the type-to-direction mapping: name or
     * company ascending with newest first among ties, or date descending with name ascending among
     * ties. An unknown type gives "".
     */
    public static String getOrderType(Context context, int pos) {

        CardUtils.debug(TAG, pos + "\t ");
        StringBuffer sb = new StringBuffer();
        switch (pos) {
        case TYPE_TITLE_NAME:
            GAUtil.trackEvent(context, TAG, "Click_on_sort", "sort_by_name", 0l);
            Logger.print(5071);

            sb.append("UPPER(sort_name_pinyin)  ASC , created_date  DESC");
            break;
        case TYPE_CREATE_DATE:
            GAUtil.trackEvent(context, TAG, "Click_on_sort", "sort_by_date", 0l);
            Logger.print(5072);

            sb.append("created_date  DESC, UPPER(sort_name_pinyin) ASC");
            break;
        case TYPE_COMPANY_NAME:
            GAUtil.trackEvent(context, TAG, "Click_on_sort", "sort_by_company", 0l);
            Logger.print(5073);

            sb.append("UPPER(sort_comapny_pinyin)  ASC , created_date  DESC");
            break;
        }

        return sb.toString();
    }

    /**
     * Switches the group. The unconfirmed group shows the confirm bar and hides the add panel;
     * other groups hide the confirm bar and show the add panel on phones only. The search hint is
     * refreshed, then the list reloads.
     */
    public void onGroupSelect(long group_id, String groupName) {
        GAUtil.trackEvent(getActivity(), TAG, "content_select_group", "", 0l);
        Logger.print(5074);

        CardUtils.debug(TAG, "ddebug peoplefragment onGroup select " + group_id);
        mCurrentGroupId = group_id;
        mCurrentGroupName = groupName;
        if (mCurrentGroupId == -4) {
            mConfirmButtonContainer.setVisibility(View.VISIBLE);
            mAddCardView.setVisibility(View.GONE);
        } else {
            mConfirmButtonContainer.setVisibility(View.GONE);
            if (CardUtils.isTabletDevice(getActivity())) {
                mAddCardView.setVisibility(View.GONE);
            } else {
                mAddCardView.setVisibility(View.VISIBLE);
            }
        }
        // An active search keeps the search view expanded so its text stays in sight in the new
        // group.
        if (isInSearchMode()) {
            mSearchView.setIconified(false);
        }
        if (mSearchView != null) {
            mSearchView.setQueryHint(getString(R.string.c_card_holder_reseach_hint, mCurrentGroupName));
        }

        updateCardsList();
    }

    /**
     * Applies a new sort type: stores it, derives direction and ORDER BY, reloads, updates the
     * adapter and redraws the menu so onPrepareOptionsMenu shows the new sort title.
     */
    public void doSort(int pos) {

        // commit writes synchronously, so the menu rebuilt below already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("setting_sort_type", pos).commit();
        Logger.print(pos == 0 ? 1085 : pos == 1 ? 1086 : 1087);
        mCurrentSortType = pos;
        switch (mCurrentSortType) {
        case TYPE_TITLE_NAME:
            mCurrentSortSqu = SORT_ASC;
            break;
        case TYPE_CREATE_DATE:
            mCurrentSortSqu = SORT_DESC;
            break;
        case TYPE_COMPANY_NAME:
            mCurrentSortSqu = SORT_ASC;
            break;
        }

        mCurrentSortOrder = getOrderType(getActivity(), pos);
        updateCardsList();
        mCardListAdapter.setSortTypeAndOrder(pos, mCurrentSortSqu);
        getActivity().supportInvalidateOptionsMenu();
        isInSearchMode();

    }

    /**
     * The dialog receives the ids in its arguments and reports back through mUpdateListener, which
     * reloads and ends multi-select.
     */
    void confirmToDelete(ArrayList<Long> cards) {
        GAUtil.trackEvent(getActivity(), TAG, "multiple_delete_cards", "", 0l);
        Logger.print(5075);
        DeleteConfirmDialogFragment dlg = new DeleteConfirmDialogFragment();
        dlg.setUpdateListener(mUpdateListener);
        Bundle args = new Bundle();
        args.putSerializable("cards", cards);
        dlg.setArguments(args);
        dlg.setTargetFragment(this, 0);
        dlg.show(getFragmentManager(), "Delete_Confirm");

    }

    /**
     * Shared by dialogs and tasks that change cards. updateCards reloads and leaves multi-select
     * unless the fragment is detached; showExportConfirm opens a follow-up dialog wired to the
     * same listener.
     */
    UpdateListener mUpdateListener = new UpdateListener() {

        @Override
        public void updateCards() {
            if (!isDetached()) {
                updateListAndCancelSelection();
            }
        }

        @Override
        public void showExportConfirm(int type, String path, ArrayList<Long> cards) {
            ExportConfirmDialog dialog = new ExportConfirmDialog();
            dialog.setUpdateListener(mUpdateListener);
            dialog.setTargetFragment(PeopleFragment.this, 0);
            Bundle b = new Bundle();
            b.putString("path", path);
            b.putInt("type", type);
            b.putSerializable("cards", cards);
            dialog.setArguments(b);
            dialog.show(getFragmentManager(), "EXPORT_CONFIRM");
        }

    };

    protected void updateListAndCancelSelection() {
        updateCardsList();
        cancelMultiChoiceMode();
    }

    /**
     * Tablets go back to single choice and phones to none, the same modes onDestroyActionMode
     * sets.
     */
    void cancelMultiChoiceMode() {
        if (CardUtils.isTabletDevice(getActivity())) {
            mCardListView.clearActionMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            mCardListView.clearActionMode(ListView.CHOICE_MODE_NONE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; cancelled results fall through to super.
        if (resultCode == android.app.Activity.RESULT_OK) {
            if (requestCode == REQ_ID_EMAIL_SMS_SEND) {
                cancelMultiChoiceMode();
            } else if (requestCode == REQ_ID_CAPTURE_CARD) {

                // The camera wrote to mImageFilePath, so the result intent is not read.
                go2ViewImage(Uri.parse("file://" + mImageFilePath));

            } else if (requestCode == REQ_ID_LOAD_CARD) {

                Uri uri = data.getData();
                // Unsupported picked files get a toast rather than the image viewer.
                if (FileFormatUtil.isSupportedFile(getActivity(), uri)) {
                    go2ViewImage(uri);
                } else {
                    Toast.makeText(getActivity(), R.string.file_format_error, Toast.LENGTH_SHORT).show();
                }

            } else if (requestCode == REQ_ID_SELECT_CARDS) {
                // Chosen cards are added to the current group in the background; an empty or
                // missing array does nothing.
                long[] addMemberCards = data.getLongArrayExtra("SelectGroupMembers.selectIds");
                if (addMemberCards != null && addMemberCards.length > 0) {

                    AddCardsMemberTask task = new AddCardsMemberTask(addMemberCards, mCurrentGroupId, this);
                    task.execute();
                }
            } else if (requestCode == REQUEST_CODE_LOGIN) {
                //go to the mycard page after login or register.
                Intent i = new Intent(getActivity(), MyCardActivity.class);
                startActivity(i);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void go2ViewImage(Uri mPickedImageUri) {
        if (mPickedImageUri != null) {
            Intent intent = new Intent(getActivity(), ViewImageActivity.class);
            intent.setData(mPickedImageUri);
            intent.putExtra("group_id", mCurrentGroupId);
            CardUtils.debug(TAG, "Start viewImage activity by URI:" + mPickedImageUri);
            startActivity(intent);
        }
    }

    /**
     * Acts on the checked cards; item is null when the call comes from the bottom panel, so only
     * the id v is used. With nothing checked it shows a toast and returns. Ids are boxed into an
     * ArrayList<Long> because bundles and intents carry it as a Serializable.
     */
    public void onActionModeItemClicke(MenuItem item, int v) {

        long[] tmp = mCardListView.getCheckedItemIds();
        if (tmp == null || tmp.length < 1) {
            Toast.makeText(getActivity(), R.string.no_card_select, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<Long> list = new ArrayList<Long>(tmp.length);
        for (long i : tmp) {
            list.add(i);
        }

        if (v == R.id.menu_item_regroup) {
            GAUtil.trackEvent(getActivity(), TAG, "multiple_choose_group", "", 0l);
            Logger.print(5076);

            // One card uses the single-id overload of the regroup dialog, several use the array
            // overload.
            if (tmp.length == 1) {
                GroupSelectedDialog groupSelectedDialog = GroupSelectedDialog.newInstance(tmp[0], null, null);
                groupSelectedDialog.setUpdateListener(mUpdateListener);
                groupSelectedDialog.show(getFragmentManager(), "regroupDialog");
            } else {
                GroupSelectedDialog groupSelectedDialog = GroupSelectedDialog.newInstance(tmp, null, null);
                groupSelectedDialog.setUpdateListener(mUpdateListener);
                groupSelectedDialog.show(getFragmentManager(), "regroupDialog");
            }

        } else if (v == R.id.menu_item_sms_share) {
            GAUtil.trackEvent(getActivity(), TAG, "multiple_sms_send", "", 0l);
            Logger.print(5077);
            onEmailSmsSned(list, false);
        } else if (v == R.id.menu_item_email_share) {
            GAUtil.trackEvent(getActivity(), TAG, "multiple_email_send", "", 0l);
            Logger.print(5078);
            onEmailSmsSned(list, true);
        } else if (v == R.id.menu_item_share) {
            ShareCardsTask task = new ShareCardsTask(getActivity(), list);
            task.setUpdateListener(mUpdateListener);
            task.execute();
            Logger.print(4000);
            GAUtil.trackEvent(getActivity(), "MoreOptionDialogFragment", "multiple_share_cards", "", 0l);
        } else if (v == R.id.menu_item_actionmode_more) {
            MoreOptionDialogFragment dlg = new MoreOptionDialogFragment();
            Bundle b = new Bundle();
            b.putLong("gid", mCurrentGroupId);
            b.putSerializable("cards", list);
            dlg.setArguments(b);
            dlg.setTargetFragment(this, 0);
            dlg.show(getFragmentManager(), "MoreOPTION");
        }

    }

    /**
     * Action type 2 means email and 1 means SMS; on RESULT_OK, onActivityResult ends multi-select.
     */
    void onEmailSmsSned(ArrayList<Long> cards, boolean isEmail) {
        Intent intent = new Intent(getActivity(), GroupSendActivity.class);
        intent.putExtra("GroupSendActivity.cardIds", cards);
        intent.putExtra("GroupSendActivity.groupActionType", isEmail ? 2 : 1);

        startActivityForResult(intent, REQ_ID_EMAIL_SMS_SEND);
    }

    /**
     * Export needs more than 1024*1024*8 = 8,388,608 free bytes. For example, 5,000,000 bytes
     * gives the "not enough space" toast, and 0 or less gives the "no storage" toast.
     */
    void onExport(ArrayList<Long> cards) {
        long avail = CardUtils.getAvailableSpace();
        if (avail > 1024 * 1024 * 8) {
            ExportListDialogFragment dialog = new ExportListDialogFragment();
            dialog.setUpdateListener(mUpdateListener);
            Bundle b = new Bundle();

            b.putSerializable("cards", cards);
            dialog.setArguments(b);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "EXPORT");
        } else if (avail > 0) {
            Toast.makeText(getActivity(), R.string.sdcard_not_enough, Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(getActivity(), R.string.sdcard_not_exist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both views are null-checked because the menu may never have been created.
     */
    public void hideMenu() {
        if (mSearchView != null) {
            mSearchView.setVisibility(View.GONE);
        }
        if (mPeopleMenu != null) {
            mPeopleMenu.setGroupVisible(R.id.people_menu_group, false);
        }
    }

    public void showMenu() {
        if (mSearchView != null) {
            mSearchView.setVisibility(View.VISIBLE);
        }
        if (mPeopleMenu != null) {
            mPeopleMenu.setGroupVisible(R.id.people_menu_group, true);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        mHandler.sendEmptyMessage(MSG_SYNC_DATA);
    }
    
    /**
     * Rewrites the stored sort keys for every card: names go through convertJapanPian2Ping and
     * companies through convertJapanPing2Pian. An update is queued only for the fields whose value
     * changed (ignoring case), and all updates run in one applyBatch. It returns false only when
     * the batch throws, which leaves the done flag unset.
     */
    private class UpgradeJapanPYTask extends AsyncTask<Void, Void, Boolean>{
        private ProgressDialogCompat mProgressDialog;

        @Override
        protected void onPreExecute() {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialogCompat(getActivity());
                mProgressDialog.setMessage(getString(R.string.c_tip_update_janpan_pinyin));
            }
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ContentResolver mResolver = getActivity().getContentResolver();
            Cursor cursor = mResolver.query(CardContacts.CardTable.CONTENT_URI, new String[] { "_id", "sort_name_pinyin",
                    "sort_comapny_pinyin" }, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(0);
                        String sortName = cursor.getString(1);
                        String companyName = cursor.getString(2);
                        // Rows with both keys empty are skipped; a null key stays untouched
                        // because its replace flag is false.
                        if (!TextUtils.isEmpty(sortName) || !TextUtils.isEmpty(companyName)) {
                            String newName = CardUtils.convertJapanPian2Ping(sortName);
                            String newCompany = CardUtils.convertJapanPing2Pian(companyName);
                            boolean hasNameReplace = !TextUtils.isEmpty(sortName) && !sortName.equalsIgnoreCase(newName);
                            boolean hasCompanyReplace = !TextUtils.isEmpty(companyName) && !companyName.equalsIgnoreCase(newCompany);
                            if (hasNameReplace || hasCompanyReplace) {
                                Uri uri = ContentUris.withAppendedId(CardContacts.CardTable.CONTENT_URI, id);
                                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
                                if (hasNameReplace) {
                                    builder.withValue("sort_name_pinyin", newName);
                                }
                                if (hasCompanyReplace) {
                                    builder.withValue("sort_comapny_pinyin", newCompany);
                                }

                                ops.add(builder.build());
                            }
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            // With nothing to change there is no batch and the result is still true, so the flag
            // gets set.
            if (ops.size() > 0) {
                try {
                    mResolver.applyBatch(CardContacts.AUTHORITY, ops);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // The flag is stored only on success, which stops onCreate from starting the task
            // again.
            if (result) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                sp.edit().putBoolean("SETTING_UPDATE_JAPAN_PINYIN", true).commit();
            }
        }
    }

}
