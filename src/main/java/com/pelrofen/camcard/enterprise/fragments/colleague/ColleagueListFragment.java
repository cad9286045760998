/*
 * Shows a list of colleagues loaded through a CacheLoader, with pull-to-refresh, keyword filtering
 * and a tap-through to a colleague detail screen. onCreate reads the query type and tag id from
 * the arguments, onActivityCreated builds the adapter over the shared colleagues list, and
 * onResume or updateList starts a load. The loader calls back getCacheFile, parse and
 * loadFromServer, then onLoad. onLoad refills the list and reapplies the current search keyword,
 * and the filter-complete listener picks which empty view to show. A Handler switches between the
 * loading container and the list, and ends the pull-to-refresh and auto-add states.
 */
package com.pelrofen.camcard.enterprise.fragments.colleague;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.InviteColleagueActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.CacheLoader;
import com.pelrofen.camcard.enterprise.fragments.FilterArrayAdapter;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.ColleagueListInfo;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import android.text.TextUtils;
import com.pelrofen.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.List;

import eventlog.EventLogger;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.CorpSettings;
import util.ImageLoader;

public class ColleagueListFragment extends Fragment implements CacheLoader.LoadCallback<ColleagueListInfo>,
        PullToRefreshBase.OnRefreshListener<ListView>, View.OnClickListener {
    private PullToRefreshListView listView = null;
    private ColleagueAdapter adapter = null;
    private Animation fadeAnimation = null;
    /**
     * Stays -1 until updateList sets it to 0. onLoad stamps the refresh time when the offset is <=
     * 0, so both values qualify, and the value is passed as-is to dataLoader.start.
     */
    private long loadOffset = -1L;
    // 0: all colleagues, 7: subordinates, 12: department colleagues
    private int queryType = 0;
    /**
     * Its id is the department or superior id sent to the server for query types 12 and 7. It
     * defaults to -1 when no argument supplies one.
     */
    private TagInfo tagInfo = new TagInfo(null, -1L);
    /**
     * One list is shared with the adapter. onLoad clears and refills it in place and hands it to
     * setFilterObject, so the adapter and the fragment always see the same contents.
     */
    private ArrayList colleagues = new ArrayList();
    private ImageLoader imageLoader = null;
    private CCSAPI ccsApi = null;
    private CacheLoader dataLoader = null;
    private View loadingContainer = null;

    /**
     * These message codes drive the Handler. FAILED and FINISHED end the list's refresh states,
     * and LOADING and LOADING_FINISH swap the loading container with the list.
     */
    private static final int HANDLER_LOAD_COLLEAGUE_FAILED = 110;
    private static final int HANDLER_LOAD_COLLEAGUE_FINISHED = 111;
    private static final int HANDLER_LOADING = 112;
    private static final int HANDLER_LOADING_FINISH = 113;
    
    public static final String IS_NEED_SHOW_INVITE_COLLEAGUE_VIEW = "IS_NEED_SHOW_INVITE_COLLEAGUE_VIEW";
    /**
     * Taken from the arguments in onCreate. onResume combines it with the show_manage permission
     * to decide whether the invite button appears.
     */
    private boolean showInviteView = true;
    
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case HANDLER_LOAD_COLLEAGUE_FAILED:
                // Auto-add is always ended. onRefreshComplete is called only while a
                // pull-to-refresh is actually running.
                listView.OnAutoAddComplete();
                if(listView.isRefreshing()){
                    listView.onRefreshComplete();
                }
                Toast toast = Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            case HANDLER_LOAD_COLLEAGUE_FINISHED:{
                listView.OnAutoAddComplete();
                if(listView.isRefreshing()){
                    listView.onRefreshComplete();
                }
                break;
            }
            // The list is hidden rather than left showing stale rows, so a tag change that clears
            // the data shows only the loading container.
            case HANDLER_LOADING:
                loadingContainer.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                break;
            case HANDLER_LOADING_FINISH:
                loadingContainer.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                break;
            }
        }
    };
    
    /**
     * Holds a recycled row's views, stored as the row's tag so getView skips the findViewById
     * calls on reuse.
     */
    public class ColleagueViewHolder{
        View container;
        RoundRectImageView avatarView;
        TextView nameView;
        TextView positionView;
    }
    
    /**
     * The adapter keeps the item context for inflation. Its items come from the fragment's
     * colleagues list passed to the constructor.
     */
    private class ColleagueAdapter extends FilterArrayAdapter{
        private Context context;
        
        public ColleagueAdapter(Context context, int i, int j, ArrayList arraylist){
            super(context, i, j, arraylist);
            this.context = context;
        }
        
        @Override
        public ColleagueListInfo getItem(int position) {
            // Out-of-range positions give null instead of throwing, and getItemId relies on that
            // to return -1.
            if (position >= 0 && position < getCount()) {
                return (ColleagueListInfo) super.getItem(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int i){
            ColleagueListInfo colleagueinfo = getItem(i);
            if (colleagueinfo != null){
                // Row ids come from the numeric user_id, which is what lets hasStableIds report
                // true. A non-numeric user_id would throw NumberFormatException here.
                return Long.parseLong(colleagueinfo.user_id);
            } else {
                return -1L;
            }
        }
        
        @Override
        public boolean hasStableIds(){
            return true;
        }
        
        public View getView(int i, View view, ViewGroup viewGroup){
            ColleagueViewHolder holder = null;
            // A new row is inflated only when no view is offered for recycling. Otherwise the
            // holder is read back from the tag.
            if (view == null){
                holder = new ColleagueViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.colleague_list_item, null);
                holder.container = view.findViewById(R.id.colleague_container);
                holder.avatarView = (RoundRectImageView) view.findViewById(R.id.img_colleague_item_avatar);
                holder.nameView = (TextView) view.findViewById(R.id.tv_colleague_item_name);
                holder.positionView = (TextView) view.findViewById(R.id.tv_colleague_item_position);
                view.setTag(holder);
            } else {
                holder = (ColleagueViewHolder) view.getTag();
            }
            final ColleagueListInfo info = getItem(i);
            // The cache key joins the upload time and the user id, so a re-uploaded photo gets a
            // new file. For example, upload_time 500 and user_id 42 give DIR_AVATAR + "500_42".
            String cacheFile = Const.DIR_AVATAR+info.upload_time+"_"+info.user_id;
            imageLoader.load(cacheFile, info.photo, holder.avatarView, false, 2, 0, new ImageLoader.ImageLoadListener() {
                @Override
                public void onLoad(Bitmap bitMap, View view, int size) {
                    // When the load yields no bitmap, the default avatar is shown, so a recycled
                    // row never keeps another colleague's photo.
                    if(bitMap != null){
                        ((ImageView)view).setImageBitmap(bitMap);
                    } else { 
                        ((ImageView)view).setImageResource(R.drawable.avatar);
                    }
                }
            });
            holder.nameView.setText(info.name);
            // The position line is collapsed when the title is empty, so the name row closes up.
            if(!TextUtils.isEmpty(info.title)){
                holder.positionView.setText(info.title);
                holder.positionView.setVisibility(View.VISIBLE);
            } else {
                holder.positionView.setVisibility(View.GONE);
            }
            // Subordinate lists (type 7) get a plain background and no click handling. Every other
            // type opens the detail screen.
            if(queryType == 7){
                CardUtils.setBackgroundResource(holder.container, R.drawable.color_light_peoplelist);
                holder.container.setClickable(false);
            } else {
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The detail screen gets the vcf file name and the user id as extras.
                        Intent intent = new Intent(getActivity(), ColleagueInfoFragment.Activity.class);
                        intent.putExtra("EXTRA_VCF_ID", info.file_name);
                        intent.putExtra("EXTRA_COLLEAGUE_ID", info.user_id);
                        startActivity(intent);
                    }
                });
            }
            return view;
        }
    }
    
    /**
     * The host activity passes its intent extras straight through as fragment arguments, so
     * EXTRA_QUERY_TYPE and the others reach onCreate. It sets the title only when
     * EXTRA_ACTIVITY_TITLE is non-empty.
     */
    public static class Activity extends ActionBarActivity{
        private ColleagueListFragment fragment = null;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.empty_content);
            fragment = new ColleagueListFragment();
            fragment.setArguments(getIntent().getExtras());
            
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_fragment, fragment);
            transaction.commit();
            String title = getIntent().getStringExtra("EXTRA_ACTIVITY_TITLE");
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageLoader = ImageLoader.getInstance(new Handler());
        ccsApi = MainApplication.getCCSApi();
        dataLoader = new CacheLoader(this);
        // The adapter wraps the same colleagues list the loader callbacks later fill.
        adapter = new ColleagueAdapter(getActivity(), R.layout.colleague_list_item,
                R.id.tv_colleague_item_name, colleagues);
        adapter.setFilterComplete(new FilterArrayAdapter.FilterCompleteListener() {
            @Override
            public void onFilterComplete(int count) {
                CardUtils.debug("ColleagueListFragment", "count-->" + count);
                // With a keyword, zero matches show the search-empty layout. Without one, zero
                // items show the general empty layout, and any result hides both.
                if (!TextUtils.isEmpty(searchKeyword)) {// 搜索结果
                    if (count > 0) {
                        emptyLayout.setVisibility(View.GONE);
                        searchEmptyLayout.setVisibility(View.GONE);
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                        searchEmptyLayout.setVisibility(View.VISIBLE);
                    }
                } else {// 联系人列表
                    if (count > 0) {
                        emptyLayout.setVisibility(View.GONE);
                        searchEmptyLayout.setVisibility(View.GONE);
                    } else {
                        emptyLayout.setVisibility(View.VISIBLE);
                        searchEmptyLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        // listView was assigned in onCreateView, which runs before onActivityCreated, so it is
        // already set here.
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Only the invite button is handled. It logs the event, opens the invite screen and marks
        // the invite guide as read.
        if (v.getId() == R.id.btn_invite_colleague) {
            EventLogger.print(100040);
            Intent intent = new Intent(getActivity(), InviteColleagueActivity.class);
            startActivity(intent);
            CorpSettings.setInviteColleagueGuideRead(getActivity());
        } 
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the defaults stay in place: all colleagues, tag id -1 and invite view
        // allowed.
        if (bundle != null) {
            queryType = bundle.getInt("EXTRA_QUERY_TYPE", 0);
            long id = bundle.getLong("EXTRA_COLLEAGUE_ID", -1L);
            tagInfo = new TagInfo(null, id);
            showInviteView = bundle.getBoolean(IS_NEED_SHOW_INVITE_COLLEAGUE_VIEW, true);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.colleague_list_fragment, null);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.listview_colleague_list);
        listView.setOnRefreshListener(this);
        
        // Both empty layouts live in one separately inflated empty view. They start hidden until
        // the first filter result decides which one applies.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.colleague_empty, null);
        listView.setEmptyView(view);
        emptyLayout = view.findViewById(R.id.colleague_empty_layout);
        emptyLayout.setVisibility(View.GONE);
        searchEmptyLayout = view.findViewById(R.id.colleague_search_empty_layout);
        searchEmptyLayout.setVisibility(View.GONE);
        
        inviteButton = rootView.findViewById(R.id.btn_invite_colleague);
        // The button stays hidden until onResume has checked the argument and the permission.
        inviteButton.setVisibility(View.GONE);
        inviteButton.setOnClickListener(this);
        
        loadingContainer = rootView.findViewById(R.id.container_loading);
        loadingContainer.setVisibility(View.GONE);
        
        return rootView;
    }
    
    private View emptyLayout;
    private View searchEmptyLayout;
    private View inviteButton;

    @Override
    public void onLoad(List<ColleagueListInfo> list, boolean isLast, final int errorCode, final boolean local) {
        // The callback is dropped once the fragment has left its activity, because the UI steps
        // below need getActivity().
        if (getActivity() == null || !isAdded() || isDetached()) {
            return;
        }
        // The loading container is hidden before the UI work is posted, so the list is visible
        // again even if the load failed.
        handler.sendEmptyMessage(HANDLER_LOADING_FINISH);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a successful load replaces the contents. On any other code the previous
                // rows stay, except code 109, which empties the list.
                if (errorCode == 0) {
                    if (loadOffset <= 0) {
                        listView.setLastSubHeaderText(CCEUtils.getFormatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
                    }
                    colleagues.clear();
                    if (list != null && !list.isEmpty()) {
                        colleagues.addAll(list);
                    }
                    if (queryType == 0) {
                        CorpSettings.setColleagueRefreshTime();
                    }
                    // The filter's source is set again after the refill, so later keyword
                    // filtering works on the new data.
                    adapter.setFilterObject(colleagues);
                } 
                // The filter runs on every outcome so onFilterComplete re-evaluates the empty
                // views even after an error.
                adapter.getFilter().filter(searchKeyword);
                if(errorCode != 0){
                    CardUtils.debug("ColleagueListFragment", "Query Type : " + queryType + "  errorCode : " + errorCode);
                    if(errorCode == 109){
                        colleagues.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
                // The fade plays once after a tag change, and only when rows exist. If the list
                // comes back empty, needAnimate stays true and the next non-empty load animates.
                if(needAnimate && colleagues.size() > 0){
                    // run listview animation
                    listView.clearAnimation();
                    if(fadeAnimation == null){
                        fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade);
                    }
                    listView.startAnimation(fadeAnimation);
                    needAnimate = false;
                }
                // Ends the auto-add and pull-to-refresh indicators after the list has been
                // updated.
                handler.sendEmptyMessage(HANDLER_LOAD_COLLEAGUE_FINISHED);
            }});
    }

    /**
     * Returns false when the application has no base permission object, so the invite button stays
     * hidden.
     */
    private boolean hasManagePermission() {
        Permission mBpermission = ((MainApplication) getActivity().getApplicationContext()).getBasePermission();
        if (mBpermission == null) {
            return false;
        }
        return mBpermission.getPermission("show_manage");
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    public void onQueryTagChange(TagInfo newTag, int type) {
        // Selecting the same type and tag id again does nothing. newTag must not be null.
        if (queryType == type && tagInfo != null && tagInfo.getId() == newTag.getId()) 
            return;
        handler.sendEmptyMessage(HANDLER_LOADING);
        // Old rows are cleared before the new tag is stored, so the previous group's colleagues
        // are not shown while the new query runs.
        clearColleagues();
        needAnimate = true;
        tagInfo = newTag;
        queryType = type;
        updateList();
    }
    
    private void clearColleagues() {
        colleagues.clear();
        adapter.notifyDataSetChanged();
    }
    
    /**
     * A pull always bypasses the cache through updateList.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> pulltorefreshbase) {
        updateList();
    }
    
    /**
     * Set on the first onResume, so only that call forces a refresh regardless of query type.
     */
    boolean firstResume = false;
    private boolean needAnimate = false;

    /**
     * Type 0 reads the cache and refreshes only when CorpSettings asks for it. Other types skip
     * the cache and always refresh. For example, a later resume of type 0 with no refresh pending
     * calls start(loadOffset, true, false).
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean isRefresh = true;
        boolean isUseCache = true;
        if(queryType == 0){
            if(CorpSettings.isNeedColleagueRefresh()){
                isRefresh = true;
                isUseCache = true;
            } else {
                isRefresh = false;
                isUseCache = true;
            }
        } else {
            isRefresh = true;
            isUseCache = false;
        }
        if(!firstResume){
            isRefresh = true;
            firstResume = true;
        } 
        handler.sendEmptyMessage(HANDLER_LOADING);
        // When offline the loader is not started. The failure toast shows and the loading
        // container is hidden directly.
        if(CardUtils.isConnectOk(getActivity())){
            dataLoader.start(loadOffset, isUseCache, isRefresh);
        } else {
            handler.sendEmptyMessage(HANDLER_LOAD_COLLEAGUE_FAILED);
            handler.sendEmptyMessage(HANDLER_LOADING_FINISH);
        }
        // Re-evaluated on each resume, so a permission change shows up the next time the screen
        // returns.
        inviteButton.setVisibility(showInviteView && hasManagePermission() ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getCacheFile() {
        // Only the all-colleagues query has a cache file. Other types return null, matching
        // onResume's choice not to use the cache for them.
        if(queryType == 0){
            return Const.DIR_LIST + "colleague_list.dat";
        }
        return null;
    }

    @Override
    public ArrayList<ColleagueListInfo> parse(String json) {
        return ColleagueListInfo.parse(json);
    }

    /**
     * The choice of call depends on queryType and tagInfo. The field ccsApi is used, and the
     * offset and limit arguments are not passed on. Unrecognised types return null.
     */
    @Override
    public ArrayList<ColleagueListInfo> loadFromServer(CCSAPI api, long offset, int limit) throws BaseException {
        switch (queryType) {
        case 0:
            return ccsApi.getAllColleagues();
        case 12:
            return ccsApi.getDepartmentColleague(tagInfo.getId());
        case 7:
            return ccsApi.getColleagueSubordinate(tagInfo.getId());
        default:
            break;
        }
        return null;
    }
    
    /**
     * Starts empty, which onFilterComplete treats as the plain list rather than a search.
     */
    private String searchKeyword = "";
    /**
     * The keyword is stored so onLoad reapplies it to freshly loaded data.
     */
    public void searchFilter(String keyword) {
        searchKeyword = keyword;
        adapter.getFilter().filter(searchKeyword);
    }
    
    /**
     * Resets the offset to 0 and forces a network refresh without the cache. The null check covers
     * calls made before onActivityCreated has created the loader.
     */
    public void updateList(){
        if(CardUtils.isConnectOk(getActivity())){
            if (dataLoader != null) {
                loadOffset = 0l;
                dataLoader.start(loadOffset, false, true);
            }
        } else {
            handler.sendEmptyMessage(HANDLER_LOAD_COLLEAGUE_FAILED);
            handler.sendEmptyMessage(HANDLER_LOADING_FINISH);
        }
    }
}
