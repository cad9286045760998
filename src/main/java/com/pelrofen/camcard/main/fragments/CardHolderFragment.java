/*
 * Card holder screen: an action bar drop-down of card groups above a PeopleFragment list.
 * loadGroup builds the drop-down from three count queries plus a loader cursor of custom groups,
 * framed by All, Ungrouped, an Unconfirmed entry when any exist, and a Manage entry. The adapter
 * reports each item's group id, and the navigation listener either opens group management or
 * passes the chosen id and name to PeopleFragment. The group loader runs between onResume and
 * onPause. While the drawer has switched the bar out of list mode, results are deferred until
 * onDrawerClosed restarts the loader.
 */
package com.pelrofen.camcard.main.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.appcompat.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardholder.CardCategoryManage;
import com.pelrofen.camcard.cardinfo.fragments.CardInfoFragment;
import com.pelrofen.camcard.entity.CardUpdateEntity;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import com.pelrofen.util.GAUtil;

import java.util.ArrayList;
import java.util.List;

public class CardHolderFragment extends Fragment implements PeopleFragment.OnCardClickListener{
    public static final String TAG = "CardHolderFragment";
    
    private static final int LOADER_ID_GROUP_LOADER = 1;
    
    public static final String INTETN_FROM_MESSAGE = "CardHolderFragment.intent_from_message";
    
    private GroupLoaderCallback groupLoaderCallback = null;
    
    private ActionBar actionBar;
    ArrayList<GroupItem> mGroups = new ArrayList<CardHolderFragment.GroupItem>();
    
    private CardInfoFragment mCardInfoFragment;
    private PeopleFragment mPeopleFragment;
    
    private GroupAdapter mGroupAdapter;
    private ActionBar.OnNavigationListener mNavigationListener;
    /**
     * Group id of the Manage entry that loadGroup appends; the other fixed entries use -1 for All,
     * -2 for Ungrouped and -4 for Unconfirmed.
     */
    final int GROUP_MANG = -5;
    /**
     * Cursor column indexes that follow the projection order _id, group_name, COUNT built in
     * onCreateLoader, so changing one requires changing the other.
     */
    final int COLOUM_ID = 0;
    final int COLOUM_NAME = 1;
    final int COLOUM_COUNT = 2;
    
    /**
     * -1 means All is selected. The navigation listener, selectAllGroup and loadGroup's fallback
     * set it; only the listener also sets mCurrentGroupName.
     */
    private long mCurrentGid = -1;
    private String mCurrentGroupName = null;
    /**
     * Set when group data arrives while the drawer has the bar in standard mode; onDrawerClosed
     * restarts the loader and clears the flag.
     */
    private boolean needReLoadGroup = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cardholder, container, false);
        return v ;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        actionBar = ((ActionBarActivity) getActivity()).getActionBarHelper();
        initGroup();
        // 直接通过tag查找当前已经创建的fragment
        mPeopleFragment = (PeopleFragment) getFragmentManager().findFragmentByTag("CardHolderFragmentPeopleFragment");
        // Looking the fragment up by tag first reuses the instance the fragment manager restored
        // after recreation, instead of adding a second one into R.id.fragment_people.
        if (mPeopleFragment == null) {
            mPeopleFragment = new PeopleFragment();
            mPeopleFragment.setTargetFragment(this, 0);
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_people, mPeopleFragment, "CardHolderFragmentPeopleFragment")
                    .commit();
        }
    }
     
    public void setIfshowMenu(boolean isshow) {
        if (mPeopleFragment != null) {
            mPeopleFragment.setIfshowMenu(isshow);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Created once and reused by onDrawerClosed's restartLoader.
        if(groupLoaderCallback == null)
            groupLoaderCallback = new GroupLoaderCallback();
        LoaderManager mgr = getActivity().getSupportLoaderManager();
        mgr.initLoader(LOADER_ID_GROUP_LOADER, null, groupLoaderCallback);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Destroying the loader on pause means a fresh load runs in onResume, which picks up group
        // changes made elsewhere, such as in the manage screen.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID_GROUP_LOADER);
    }
    
    public boolean onBackPressed() {
        return mPeopleFragment.onBackPressed();
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only request code 10 returning RESULT_OK is handled; contact_id falls back to -1
            // when the extra is absent.
            if (requestCode == 10) {
            long contactId = data.getLongExtra("contact_id", -1);
            mPeopleFragment.setOnCardClickListener(this, contactId);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onItemClick(int currentViewPosition, long currentContactId,
            long gid, String searchStr, String arrangeOrder) {

        // When mCardInfoFragment is null, clicks, mode and parameter callbacks are dropped.
        if (mCardInfoFragment != null) {
            mCardInfoFragment.refreshData(currentContactId, currentViewPosition, searchStr, arrangeOrder, gid, true);
        }
    }
    
    @Override
    public void onSingalMode(boolean isSingal) {

        if (mCardInfoFragment != null) {
            mCardInfoFragment.setActionMode(isSingal);
        }
    }

    @Override
    public void onParametersChange(int currentPosition, String searchKey,
            String arrangeOrder, long gid) {

        if (mCardInfoFragment != null) {
            mCardInfoFragment.refreshParameters(currentPosition, searchKey, arrangeOrder, gid);
        }
    }
    
    void initGroup(){
        // Fills the list once with the fixed entries (loadGroup with no cursor), so the bar has
        // items before the loader delivers custom groups.
        mGroupAdapter = new GroupAdapter(getActivity(), mGroups);
        loadGroup(null);
        
        mNavigationListener= new ActionBar.OnNavigationListener() {
            // Position of the last real group selection, used to restore the bar when Manage is
            // picked.
            int prepos=0;
            @Override
            public boolean onNavigationItemSelected(int itemPosition,
                    long itemId) {
                // itemId is the gid from GroupAdapter.getItemId, not a position, so Manage is
                // recognised by its id. Reselecting prepos keeps Manage from staying shown as the
                // current group.
                if(itemId == GROUP_MANG){
                    actionBar.setSelectedNavigationItem(prepos);
                    goToGroupManage();
                }else{
                    mCurrentGid = itemId;
                    prepos = itemPosition;
                    // Reads the name by position from mGroups, the list the adapter is bound to,
                    // so position and list index agree.
                    String currentGroupName = mGroups.get(itemPosition).name;
                    mCurrentGroupName = currentGroupName;
                    mPeopleFragment.onGroupSelect(itemId, currentGroupName);
                    
                }
                
                return true;
            }
        };
        actionBar.setListNavigationCallbacks(mGroupAdapter, mNavigationListener);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setSelectedNavigationItem(0);
    }

    public void selectAllGroup() {
        mCurrentGid = -1;
        actionBar.setSelectedNavigationItem(0);
    }

    void loadGroup(Cursor cursor) {
        // Rebuilds mGroups in place; the adapter holds this same list, which is why
        // notifyDataSetChanged at the end is enough.
        mGroups.clear();
        int count_all = 0, count_no_group = 0, count_unconfirm = 0;
        
        BcrApplication application = (BcrApplication) getActivity().getApplicationContext();
        
        long aid = application.getCurrentAccountId();
        // Subquery for the current account's def_mycard id, so the All and Unconfirmed counts
        // leave out that card; the Ungrouped query gets no such filter.
        String mycardIdString = "(select def_mycard from accounts where _id=" + aid + ")";
        String where = "(_id NOT IN " + mycardIdString + ")";
        Cursor c = getActivity().getContentResolver().query(CardContacts.CardWithDataTable.CONTENT_URI,
                new String[] {"_id"}, where, null, null);
        if (c != null) {
            count_all = c.getCount();
            c.close();
        }
        
        c = getActivity().getContentResolver().query(CardContacts.CardWithDataTable.CONTENT_URI_NOTIN_GROUP,
                new String[] {"_id"}, null, null, null);
        if (c != null) {
            count_no_group = c.getCount();
            c.close();
        }
        
        c = getActivity().getContentResolver().query(CardContacts.CardWithDataTable.CONTENT_URI_UNCONFIRM,
                new String[] {"_id"}, where, null, null);
        if (c != null) {
            count_unconfirm = c.getCount();
            c.close();
        }

        CardUtils.info("MainActivity", "count_all==" + count_all + " count_no_group=" + count_no_group + "  count_unconfirm=" + count_unconfirm);
        mGroups.add(new GroupItem(getString(R.string.all_cards_category), count_all, -1));
        mGroups.add(new GroupItem(getString(R.string.ungrouped_label), count_no_group, -2));        
        // index counts custom groups from the cursor; desIndex records where the current group
        // sits among them.
        int index = 0;
        int desIndex = 0;
        boolean matchCurrent = false;
        boolean matchCurrentName = false;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(COLOUM_NAME);
                long id = cursor.getLong(COLOUM_ID);
                int count = cursor.getInt(COLOUM_COUNT);
                mGroups.add(new GroupItem(name, count, id));
                // A match on id with a differing name means the current group was renamed, which
                // is handled after the loop.
                if (id == mCurrentGid) {
                    matchCurrent = true;
                    matchCurrentName = mCurrentGroupName.equals(name);
                    desIndex = index;
                }
                index++;
            }
        }
        if (count_unconfirm > 0) {
            mGroups.add(new GroupItem(getString(R.string.unconfirm_label), count_unconfirm, -4));
        }
        mGroups.add(new GroupItem(getString(R.string.manage_category), 0, -5));
        
        // Renamed current group: the callbacks are set again so the bar redraws the new name, then
        // the same group is reselected at 2 + desIndex, e.g. desIndex 1 gives position 3.
        if (matchCurrent && !matchCurrentName) {
            actionBar.setListNavigationCallbacks(mGroupAdapter, mNavigationListener);
            // 自定义分组排在“全部”和“未分组”之后
            actionBar.setSelectedNavigationItem(2 + desIndex);
        } else if (!matchCurrent && mCurrentGid != -1 && mCurrentGid != -2 && mCurrentGid != -4) {
            // The current custom group is gone from the cursor, so selection falls back to All;
            // the fixed entries -1, -2 and -4 are exempt.
            mCurrentGid = -1;
            actionBar.setSelectedNavigationItem(0);
        }

        mGroupAdapter.notifyDataSetChanged();
    }
    
    private void goToGroupManage() {
        GAUtil.trackEvent(getActivity(), "MainActivity", "click_on_group", "", 0);
        Logger.print(1070);
        Intent intent = new Intent(getActivity(), CardCategoryManage.class);
        startActivity(intent);
    }
    
    static class GroupItem{
        int name_res_id;
        String name;
        
        int count;
        long gid;
        
        public GroupItem(String name, int count, long gid) {
            this.name = name;
            this.count = count;
            this.gid = gid;
        }
        
        public GroupItem(int name_res_id, int count, long gid) {
            this.name_res_id = name_res_id;
            this.count = count;
            this.gid = gid;
        }

        @Override
        public String toString() {
            return name;
        }
    }
    
    static class GroupAdapter extends ArrayAdapter<GroupItem>{

        LayoutInflater inflater;
        public GroupAdapter(Context context, List<GroupItem> objects) {
            super(context, R.layout.main_group_list_item, objects);
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so the background and text2 visibility are set on every call,
            // not only after inflating.
            if(convertView == null)
                convertView = inflater.inflate(
                        R.layout.main_group_list_item, parent, false);
            convertView.setBackgroundColor(Color.TRANSPARENT);
            GroupItem item = getItem(position);
            TextView groupText = (TextView) convertView.findViewById(android.R.id.text1);
            groupText.setText(item.name);
            // The closed bar shows only the name; counts appear only in the drop-down.
            convertView.findViewById(android.R.id.text2).setVisibility(View.GONE);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                ViewGroup parent) {
            if(convertView == null)
                convertView = inflater.inflate(
                        R.layout.main_group_list_item, parent, false);
            
            
            GroupItem item = getItem(position);
            TextView groupText = (TextView) convertView.findViewById(android.R.id.text1);
            groupText.setText(item.name);
            
            // Style and color are reset for every row because a recycled view may come from the
            // last row, which is turned blue below.
            groupText.setTypeface(null, Typeface.NORMAL);
            groupText.setTextColor(getContext().getResources().getColor(R.color.color_black));
            
            ((TextView)convertView.findViewById(android.R.id.text2)).setText("(" + item.count + ")");
            // The last row is the Manage entry, since loadGroup appends it last; it shows no count
            // and is drawn in blue.
            if(getCount() == position+1){
                CardUtils.info("CardHolderFragment", "getDropDownView position="+position);
                convertView.findViewById(android.R.id.text2).setVisibility(View.INVISIBLE);
                groupText.setTextColor(getContext().getResources().getColor(R.color.color_blue));
                
            }else{
                convertView.findViewById(android.R.id.text2).setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Returning gid makes the navigation listener's itemId the group id, e.g. -5 for
            // Manage.
            return getItem(position).gid;
        }
    }
    
    public void onDownloadNewCardOver(long contactId, CardUpdateEntity cardUpdateEntity) {
        if (mCardInfoFragment != null) {
            mCardInfoFragment.onDownloadNewCardOver(contactId, cardUpdateEntity);
        }
    }

    public void onDrawerClosed() {
        mPeopleFragment.showMenu();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Applies an update that onLoadFinished deferred while the drawer was open.
        if (needReLoadGroup) {
            LoaderManager mgr = getActivity().getSupportLoaderManager();
            mgr.restartLoader(LOADER_ID_GROUP_LOADER, null, groupLoaderCallback);
            needReLoadGroup = false;
        }
    }

    public void onDrawerOpened() {
        mPeopleFragment.hideMenu();
        mPeopleFragment.cancelMultiChoiceMode();
        // Standard mode hides the group drop-down while the drawer is open, which also makes
        // onLoadFinished defer reloads.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    class GroupLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
            String[] PROJECTION_CATE = { "_id",
                    "group_name", "COUNT" };
            // Rows are filtered on sync_state through a groups subquery and sorted by
            // group_view_index, which fixes the position each custom group takes after All and
            // Ungrouped.
            String selection = "_id IN( SELECT _id FROM groups WHERE sync_state!=2)";
            return new CursorLoader(getActivity(),
                    CardContacts.GroupsWithCount.CONTENT_URI,
                    PROJECTION_CATE, selection, null,
                    "group_view_index ASC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cl, Cursor c) {

            // Rebuilds only while the drop-down is visible; otherwise the flag makes
            // onDrawerClosed restart the loader for fresh data.
            if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
                loadGroup(c);
            } else {
                needReLoadGroup = true;
            }
        }

        /**
         * The cursor is not kept anywhere, because loadGroup copies rows into GroupItem objects,
         * so there is nothing to release on reset.
         */
        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {

        }
    }

    public void onDrawerStateChanged() {
        if (mPeopleFragment != null) {
            mPeopleFragment.quitSearchMode();
        }
    }
}
