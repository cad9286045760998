/*
 * Shows the header of one card (name, job title, company and photo) and the actions for that card:
 * edit, save to the system contacts, share and delete. Two cursor loaders keyed by the card id
 * fill the header and read the card's recognition state and system-contact link; that state
 * decides which actions the menu shows. On phones the actions live in the options menu, and on
 * tablets in a popup anchored to a panel in the header. Both paths share the same menu resource,
 * the same preparation step and the same click dispatcher. Saving to the system contacts runs on a
 * background task that shows a progress dialog.
 */
package com.pelrofen.camcard.cardinfo.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.EditContactActivity2;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.entity.AccountData;
import com.pelrofen.camcard.fragment.CardDetailFragment;
import com.pelrofen.camcard.mycard.ShareCardFragmentDialog;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import com.pelrofen.util.ContactManager;
import com.pelrofen.util.GAUtil;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.view.AccountSelectedDialog;

import java.util.ArrayList;
import java.util.List;

public class CardInfoHeadFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "CardInfoImageFragment";
    /**
     * Request code for the edit screen; onActivityResult reacts only to this code combined with
     * RESULT_OK.
     */
    private static final int REQ_EDIT = 0x1;

    /**
     * Tablet-only anchor for the popup menu. It is hidden on phones, and hidden for any card whose
     * state puts it in the 1000–1009 range.
     */
    private View mMenuPanel = null;
    /**
     * The card's recognize_state column, copied in by the state loader; prePareMenu reads it to
     * choose which actions are offered.
     */
    private int mState = 0;
    /**
     * Stays at -1 unless the arguments or freshData give an id; loaders are started only for ids
     * greater than zero.
     */
    private long mCardId = -1;
    /**
     * Derived from the sys_contact_id column by the state loader. It switches the save item's
     * title and decides whether saving asks for accounts first.
     */
    private boolean mIsCardSavedToSystem = false;
    /**
     * Read from the arguments with a default of 11 when the key is absent, which is the case for
     * fragments built by newInstance.
     */
    private int mLableFrom = 11;

    private static final int LOADER_CARD_IMAGE = 0;
    private static final int LOADER_CARD_STATE = 1;
    private LoaderManager.LoaderCallbacks<Cursor> mCardImageLoaderCallbacks = null;
    private LoaderManager.LoaderCallbacks<Cursor> mCardStateCallBackers = null;

    /**
     * The arguments are read here rather than in onCreate, so the loaders start only once the
     * activity exists, since they build CursorLoaders from getActivity().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            mCardId = b.getLong("contact_id", -1);
            mLableFrom = b.getInt("EXTRA_LABEL_FROM", 11);
            if (mCardId > 0) {

                initCardDetailLoader();
                initCardStateLoader();
            }
        }
    }

    /**
     * The view is inflated with a null root, so layout parameters from a container are not
     * applied. The menu panel becomes clickable only on tablets, where it opens the popup in
     * onClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_cardinfo_head, null);
        mMenuPanel = view.findViewById(R.id.img_cardinfo_menu_field);
        if (CardUtils.isTabletDevice(getActivity())) {
            mMenuPanel.setOnClickListener(this);
            mMenuPanel.setVisibility(View.VISIBLE);
        } else {
            mMenuPanel.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Phones get their actions through the options menu, so only they register for menu callbacks;
     * tablets use the popup instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!CardUtils.isTabletDevice(getActivity())) {
            this.setHasOptionsMenu(true);
        }
    }

    /**
     * Both loader ids are destroyed so their callbacks, which touch this fragment's views, stop
     * receiving cursors.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(LOADER_CARD_IMAGE);
        getLoaderManager().destroyLoader(LOADER_CARD_STATE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        prePareMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shared by the phone options menu and the tablet popup, so both show the same items for a
     * given state. A state from 1000 to 1009 (integer division by 10 gives 100) hides every
     * action. States 3 and 2003 keep only delete and edit, and relabel edit as confirm. Every
     * other state shows all four items with the normal edit title.
     */
    private void prePareMenu(Menu menu) {
        if (mIsCardSavedToSystem) {
            menu.findItem(R.id.card_detail_save_to_system).setTitle(R.string.a_label_sync_to_system);
        } else {
            menu.findItem(R.id.card_detail_save_to_system).setTitle(R.string.c_cardview_save_to_local);
        }
        if (mState / 10 == 100) {
            menu.findItem(R.id.card_detail_delete).setVisible(false);
            menu.findItem(R.id.card_detail_edit).setVisible(false);
            menu.findItem(R.id.card_detail_share).setVisible(false);
            menu.findItem(R.id.card_detail_save_to_system).setVisible(false);
        } else if (mState == 3 || mState == 2003) {
            menu.findItem(R.id.card_detail_delete).setVisible(true);
            menu.findItem(R.id.card_detail_edit).setVisible(true);
            menu.findItem(R.id.card_detail_edit).setTitle(R.string.a_label_confirm);
            menu.findItem(R.id.card_detail_share).setVisible(false);
            menu.findItem(R.id.card_detail_save_to_system).setVisible(false);
        } else {
            menu.findItem(R.id.card_detail_delete).setVisible(true);
            menu.findItem(R.id.card_detail_edit).setVisible(true);
            menu.findItem(R.id.card_detail_edit).setTitle(R.string.card_edit);
            menu.findItem(R.id.card_detail_share).setVisible(true);
            menu.findItem(R.id.card_detail_save_to_system).setVisible(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.card_info_menu_2, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Every item id goes to perFormClick, which ignores ids it does not know; the result still
     * comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        perFormClick(itemId);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the card id is stored, so the label-from value falls back to 11 in onActivityCreated.
     */
    public static CardInfoHeadFragment newInstance(long cardid) {
        CardInfoHeadFragment fragmeng = new CardInfoHeadFragment();
        Bundle b = new Bundle();
        b.putLong("contact_id", cardid);
        fragmeng.setArguments(b);
        return fragmeng;
    }

    /**
     * The callbacks object is kept in a field because freshData later passes it to restartLoader.
     */
    private void initCardStateLoader() {
        mCardStateCallBackers = new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                Uri uri = CardContacts.CardTable.CONTENT_URI;
                // Column positions matter: onLoadFinished reads index 1 (recognize_state) and
                // index 3 (sys_contact_id) by position.
                String[] projects = new String[] { "_id", "recognize_state", "sync_state", "sys_contact_id" };
                String seletion = "_id=" + mCardId;
                return new CursorLoader(getActivity(), uri, projects, seletion, null, null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // An empty cursor leaves the state, the panel and the saved flag unchanged.
                if (cursor != null && cursor.moveToFirst()) {
                    mState = cursor.getInt(1);
                    // Phones are not touched in the else branch, so the panel stays GONE there as
                    // set in onCreateView.
                    if (mState / 10 == 100) {
                        mMenuPanel.setVisibility(View.GONE);
                    } else if (CardUtils.isTabletDevice(getActivity())) {
                        mMenuPanel.setVisibility(View.VISIBLE);
                    }
                    String syscontactIds = cursor.getString(3);
                    // The card counts as linked to a system contact only when the id text is
                    // non-empty, contains a colon and does not end with an asterisk; for example
                    // "12:3" is linked while "12:3*" and "12" are not.
                    if (TextUtils.isEmpty(syscontactIds) || syscontactIds.endsWith("*") || !syscontactIds.contains(":")) {
                        mIsCardSavedToSystem = false;
                    } else {
                        mIsCardSavedToSystem = true;
                    }
                    // Invalidating makes the host rebuild the menu, so onPrepareOptionsMenu runs
                    // prePareMenu again with the new state. The getActivity null check guards
                    // against the fragment having been detached.
                    if (getActivity() != null && !CardUtils.isTabletDevice(getActivity())) {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        };
        getLoaderManager().initLoader(LOADER_CARD_STATE, null, mCardStateCallBackers);
    }

    private void initCardDetailLoader() {
        mCardImageLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
                String mSelectionID;
                String[] projection = new String[] { "content_mimetype", "data1", "data4", "data6", "is_primary" };
                // name, company and image rows
                mSelectionID = "contact_id=" + mCardId + " AND content_mimetype IN(1,4,15)";
                return new CursorLoader(getActivity(), CardContacts.CardContent.CONTENT_URI, projection, mSelectionID,
                        null, null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                loadCardInfo(cursor);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        };
        getLoaderManager().initLoader(LOADER_CARD_IMAGE, null, mCardImageLoaderCallbacks);
    }

    /**
     * The views are reset to the default avatar and empty text first, so a reload after freshData
     * never shows data from the previous card. Rows are then applied in cursor order, each case
     * keyed on the mimetype code.
     */
    private void loadCardInfo(Cursor cursor) {
        TextView tv_name = (TextView) getView().findViewById(R.id.tv_cardinfo_name);
        TextView tv_title = (TextView) getView().findViewById(R.id.tv_cardinfo_title);
        TextView tv_company = (TextView) getView().findViewById(R.id.tv_cardinfo_company);
        ImageView img_head = (ImageView) getView().findViewById(R.id.img_cardinfo__head);
        img_head.setImageResource(R.drawable.avatar);
        tv_title.setText(null);
        tv_company.setText(null);
        tv_name.setText(null);
        if (cursor != null) {
            int columnType = cursor.getColumnIndex("content_mimetype");
            int columnData = cursor.getColumnIndex("data1");
            boolean hasOrg = false;
            String tvcompany = null;
            String tvtitle = null;
            // Rewinding to before the first row lets the loop read every row, even if the cursor
            // was moved by an earlier delivery.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                int type = cursor.getInt(columnType);
                String data = cursor.getString(columnData);
                switch (type) {
                    case 1: {
                        String displayName = cursor.getString(cursor.getColumnIndex("data1"));
                        tv_name.setText(displayName);
                        if (!CardUtils.isTabletDevice(getActivity())) {
                            // On phones the activity title mirrors the name; tablets show it only
                            // in the header view.
                            getActivity().setTitle(displayName);
                        }
                    }
                        break;
                    case 4: {
                        String title = cursor.getString(cursor.getColumnIndex("data4"));
                        String company = cursor.getString(cursor.getColumnIndex("data6"));
                        // A primary organization row writes its title and company directly and
                        // sets hasOrg, which makes later non-primary rows skip the candidate
                        // logic. A primary row arriving after a complete candidate still
                        // overwrites the header, because this check does not look at hasOrg.
                        boolean primary = (cursor.getInt(cursor.getColumnIndex("is_primary")) > 0);
                        if (primary) {
                            ((TextView) getView().findViewById(R.id.tv_cardinfo_title)).setText(title);

                            ((TextView) getView().findViewById(R.id.tv_cardinfo_company)).setText(company);
                            hasOrg = true;
                        }
                        // Without a primary row, the best candidate is kept across rows. Example:
                        // row A has title "" and company "X", so it is taken because nothing is
                        // held yet. Row B has title "Mgr" and company "Y"; it replaces A because
                        // the held title is empty, and since both fields are now filled hasOrg
                        // stops further changes. The header shows "Mgr" and "Y".
                        if (!hasOrg) {
                            if (TextUtils.isEmpty(tvcompany) && !TextUtils.isEmpty(company) && TextUtils.isEmpty(tvtitle)) {
                                tvtitle = cursor.getString(cursor.getColumnIndex("data4"));
                                tvcompany = cursor.getString(cursor.getColumnIndex("data6"));
                            }
                            if (TextUtils.isEmpty(tvtitle) && !TextUtils.isEmpty(title)) {
                                tvtitle = cursor.getString(cursor.getColumnIndex("data4"));
                                tvcompany = cursor.getString(cursor.getColumnIndex("data6"));
                            }
                            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(company)) {
                                tvtitle = cursor.getString(cursor.getColumnIndex("data4"));
                                tvcompany = cursor.getString(cursor.getColumnIndex("data6"));
                            }
                            if (!TextUtils.isEmpty(tvtitle) && !TextUtils.isEmpty(tvcompany)) {
                                hasOrg = true;
                            }
                            tv_title.setText(tvtitle);
                            tv_company.setText(tvcompany);
                        }
                    }
                        break;
                    case 15: {
                        // For this mimetype data1 is used as an image file path. If decoding
                        // fails, the avatar set at the top stays.
                        if (!TextUtils.isEmpty(data)) {
                            Bitmap bmp = BitmapFactory.decodeFile(data);
                            if (bmp != null) {
                                img_head.setImageBitmap(bmp);
                            }
                        }
                    }
                        break;
                }
            }
        }
    }

    /**
     * The card id is switched and both loaders are restarted with the callbacks made in the init
     * methods, so those must already have run (they do when the arguments held a positive id). An
     * id of zero or less only updates the field.
     */
    public void freshData(long cardid) {
        this.mCardId = cardid;
        if (mCardId > 0) {
            getLoaderManager().restartLoader(LOADER_CARD_IMAGE, null, mCardImageLoaderCallbacks);
            getLoaderManager().restartLoader(LOADER_CARD_STATE, null, mCardStateCallBackers);
        }

    }

    /**
     * This has an effect only on tablets; on phones the panel stays hidden regardless of the
     * argument.
     */
    public void setActionMode(boolean isSingal) {
        if (CardUtils.isTabletDevice(getActivity())) {
            if (isSingal) {
                mMenuPanel.setVisibility(View.VISIBLE);
            } else {
                mMenuPanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_cardinfo_menu_field) {
            // The popup is a local variable, so a new one is built and prepared on every click.
            // Each popup therefore reflects the current state and saved flag.
            PopupMenu mPopupMenu = null;
            if (mPopupMenu == null) {
                mPopupMenu = new PopupMenu(getActivity(), mMenuPanel);
                mPopupMenu.getMenuInflater().inflate(R.menu.card_info_menu_2, mPopupMenu.getMenu());
                prePareMenu(mPopupMenu.getMenu());
                mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        perFormClick(item.getItemId());
                        return true;
                    }
                });
            }
            mPopupMenu.show();
        }
    }

    /**
     * Each action first records an analytics event and a numbered log entry, then runs. Ids that
     * match none of the four items do nothing.
     */
    private void perFormClick(int itemId) {
        if (itemId == R.id.card_detail_edit) {
            GAUtil.trackEvent(getActivity(), TAG, "menu_edit", "", 0l);
            Logger.print(5014);
            go2Edit();
        } else if (itemId == R.id.card_detail_save_to_system) {
            GAUtil.trackEvent(getActivity(), TAG, "save_to_local_contact", "", 0l);
            Logger.print(5015);
            doSave2SysContacts();
        } else if (itemId == R.id.card_detail_share) {
            GAUtil.trackEvent(getActivity(), TAG, "menu_share_card", "", 0l);
            Logger.print(5016);
            go2Share();
        } else if (itemId == R.id.card_detail_delete) {
            GAUtil.trackEvent(getActivity(), TAG, "menu_delete", "", 0l);
            Logger.print(5017);
            showDeleteHintDlg();
        }
    }

    /**
     * The "no" button has no listener, so it only dismisses the dialog.
     */
    private void showDeleteHintDlg() {
        DialogHelper.Builder b = new DialogHelper.Builder(getActivity());
        b.setTitle(R.string.confirm_delete_title);
        b.setMessage(R.string.confirm_delete_message);
        b.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int x) {
                GAUtil.trackEvent(getActivity(), TAG, "menu_delete", "delete_yes", 0l);
                Logger.print(5018);
                // The flag is written with commit, which writes it synchronously, so it is stored
                // before the delete call and before the activity may finish.
                SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = pre.edit();
                editor.putBoolean("detail_isDelete", true);
                editor.commit();

                CardDetailFragment.onDelete(false, mCardId, getActivity());
                // On phones the detail activity closes after deleting; on tablets it stays open.
                if (!CardUtils.isTabletDevice(getActivity())) {
                    getActivity().finish();
                }
            }
        });
        b.setNegativeButton(R.string.alert_dialog_no, null);
        b.create().show();
    }

    /**
     * A card that is already linked is re-saved without choosing accounts: the task runs with no
     * parameters, so doInBackground passes null as the account list. Otherwise the user picks
     * accounts in a dialog first.
     */
    private void doSave2SysContacts() {
        if (mIsCardSavedToSystem) {
            SaveSystemContactTask task = new SaveSystemContactTask(getActivity(), mCardId, "", null, false);
            task.execute();
        } else {
            ArrayList<AccountData> tmpList = AccountSelectedDialog.getAccountsInfo(getActivity().getApplicationContext(),
                    true, false);
            // If accounts exist but none is checked, the first is pre-checked so the dialog opens
            // with a selection. An empty list goes to the dialog as it is.
            if (tmpList.size() > 0) {
                boolean isEmpty = true;
                for (AccountData accountData : tmpList) {
                    if (accountData.isAccountChecked()) {
                        isEmpty = false;
                        break;
                    }
                }
                if (isEmpty) {
                    tmpList.get(0).setAccountCheck(true);
                }
            }
            AccountSelectedDialog dialog = AccountSelectedDialog.newInstance(true, false, tmpList, true, false,
                    null, false);
            dialog.setOnChooseClickListener(new AccountSelectedDialog.OnChooseClickListener() {
                @Override
                public void onOkBtnClick(List<AccountData> checkedAccounts, boolean isBeforeSave) {
                    new SaveSystemContactTask(getActivity(), mCardId, "", null, false).execute(checkedAccounts);
                    // The flag is set as soon as the task starts, without waiting for its result;
                    // the next state-loader delivery computes it again from the database.
                    mIsCardSavedToSystem = true;
                }

                @Override
                public void onChildItemClick() {
                }

                @Override
                public void onCancelBtnClick() {
                }
            });
            dialog.show(getChildFragmentManager(), "unziper");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The target fragment must be set and must be a CardInfoFragment; otherwise the cast
        // fails.
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_EDIT) {
            CardInfoFragment cardInfoFragment = (CardInfoFragment) getTargetFragment();
            cardInfoFragment.changeGroup();
        }

    }

    /**
     * The request code ties the edit result back to onActivityResult in this fragment, rather than
     * in the host activity, because the fragment's own startActivityForResult is used.
     */
    private void go2Edit() {
        Intent intent = new Intent(getActivity(), EditContactActivity2.class);
        intent.putExtra("edit_contact_from", 6);
        intent.putExtra("contact_id", mCardId);
        this.startActivityForResult(intent, REQ_EDIT);
    }

    private void go2Share() {
        ShareCardFragmentDialog shareDialog = ShareCardFragmentDialog.getInstance(false, mCardId);

        shareDialog.show(getChildFragmentManager(), "CardInfoImageFragment_Share");
    }

    /**
     * Static, so it holds no reference to the fragment, only the context it is given. The result
     * string is not used beyond dismissing the dialog.
     */
    public static class SaveSystemContactTask extends AsyncTask<List<AccountData>, Void, String> {
        private Context context;
        private ProgressDialogCompat dialog;
        private Long cardId;
        /**
         * When true, the save uses mEntry and mSysId instead of cardId; this fragment always
         * passes false.
         */
        private boolean isVcard = false;
        private String mSysId = "";
        private VCardEntry mEntry = null;

        public SaveSystemContactTask(Context context, long cardId, String sysid, VCardEntry entry, boolean isvcard) {
            this.context = context;
            this.cardId = cardId;
            mSysId = sysid;
            mEntry = entry;
            isVcard = isvcard;
        }

        private String saveToSystemContact(List<AccountData> accountDatas) {
            ContactManager cm = new ContactManager(context);
            String syscontatId;
            if (isVcard) {
                syscontatId = cm.replaceCamCardContact2SystemContact(mEntry, mSysId, accountDatas);
            } else {
                syscontatId = cm.replaceCamCardContact2SystemContact(cardId.longValue(), accountDatas);
            }
            return syscontatId;
        }

        /**
         * Only the first account list is used; a call with no arguments saves with a null list.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected String doInBackground(List<AccountData>... params) {
            if (params != null && params.length > 0) {
                return saveToSystemContact(params[0]);
            }
            return saveToSystemContact(null);
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog != null) {
                dialog.dismiss();
            }
            super.onPostExecute(result);
        }

        /**
         * The dialog is created lazily and shown on the UI thread before the background save
         * starts; onPostExecute dismisses it when the save returns.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog == null) {
                dialog = new ProgressDialogCompat(context);
                dialog.setMessage(context.getString(R.string.save_patch_result));
            }
            dialog.show();
        }
    }

}
