/*
 * Shows a paged list of client cards that can be sorted, filtered by company tag, tag or
 * colleague, or searched, and acts as the data source for a CacheLoader. CacheLoader asks this
 * fragment for a cache file, a server page (loadFromServer) and a parser, then hands rows back
 * through onLoad, which rebuilds the adapter and picks an empty view. The fields listType,
 * subType, searchKey, tagInfo and filterInfo decide which query runs. lastCreateTime and
 * loadedCount are the paging cursors, and updateList resets them. onCreate reads the arguments,
 * onCreateView and onViewCreated build the views and the adapter, and onResume creates the loader
 * and starts the first load, so the adapter exists before any result arrives. The fragment also
 * shows sync progress from VcfSyncManager and a set of tip banners, and it uses uiHandler messages
 * to switch between the loading view and the list.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import datasource.CompanyTagLoader;

import com.google.android.material.appbar.AppBarLayout;
import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.cytatia.activitys.GiveBackCardListActivity;
import com.pelrofen.camcard.enterprise.InviteColleagueActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.SyncingCardActivity;
import com.pelrofen.camcard.enterprise.filter.CardFilterView;
import com.pelrofen.camcard.enterprise.filter.bean.FilterItemBean;
import com.pelrofen.camcard.enterprise.filter.dialog.FilterCardDialogFragment;
import com.pelrofen.camcard.enterprise.fragments.adapter.PeopleListAdapter;
import com.pelrofen.camcard.enterprise.fragments.client.ClientInfoFragment;
import com.pelrofen.camcard.enterprise.sync.SyncVcfInfo;
import com.pelrofen.camcard.enterprise.util.FilterInfo;
import com.pelrofen.camcard.enterprise.views.Gallery;
import com.pelrofen.camcard.enterprise.views.RightContentTextView;
import com.pelrofen.camcard.LaunchCallback;
import com.pelrofen.camcard.sales.api.AdvanceSearchPostBody;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.ClientListNum;
import com.pelrofen.camcard.sales.api.CreateTimeInfo;
import com.pelrofen.camcard.sales.api.PeopleInfo;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camera.multi.ThreadPoolSingleton;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.widget.FixedSpeedSmoothScroller;
import com.pelrofen.widget.StickyHeaderItemDecoration;

import app.files.ClickThrottle;
import app.files.MessageUtil;
import app.res.DialogHelper;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.CorpSettings;
import app.util2.ToastUtils;
import app.util3.Pair;
import app.addcard.AddCardPopup;
import app.sync.VcfSyncManager;
import app.cytatia.GiveBackEvent;
import eventlog.EventLogger;
import n6.EnterprisePermissionChecker;
import gallery.UploadCardAdapter;
import ui.search.CardDetailCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Has three roles: click listener for the tip banners, load callback for CacheLoader (parse,
 * getCacheFile, loadFromServer, onLoad), and listener for VcfSyncManager count changes, registered
 * in onCreate and removed in onDestroy.
 */
public class PeoPleListFragment extends Fragment implements View.OnClickListener, CacheLoader.LoadCallback<PeopleInfo>, VcfSyncManager.SyncVcfCountListener {
    private static final String TAG = "PeoPleListFragment";

    /**
     * Argument keys read in onCreate and onCreateView; the nested Activity passes its intent
     * extras through as these arguments.
     */
    public static final String EXTRA_IS_SELECT_CARD = "EXTRA_IS_SELECT_CARD";
    public static final String EXTRA_DEFAULT_FILTER_TITLE = "EXTRA_DEFAULT_FILTER_TITLE";
    public static final String EXTRA_COMPANY_CLIENT_ID = "EXTRA_COMPANY_CLIENT_ID";
    public static final String EXTRA_TYPE = "EXTRA_TYPE";

    /**
     * These server sort strings map one to one onto the int sort types below through
     * getSortTypeString; the ints are also the ids of the sort items in the filter bar.
     */
    public static final String TYPE_STRING_CREATE_DATE = "create_time";
    public static final String TYPE_STRING_TITLE_NAME = "namepy";
    public static final String TYPE_STRING_COMPANY_NAME = "corppy";
    public static final int TYPE_CREATE_DATE = 0;
    public static final int TYPE_TITLE_NAME = 1;
    public static final int TYPE_COMPANY_NAME = 2;
    public static final String EXTRA_IS_SHOW_CARD_COUNT = "EXTRA_IS_SHOW_CARD_COUNT";
    /**
     * Static, so any screen can set it; onResume reloads the current list type from the server
     * once and then clears it.
     */
    public static boolean sNeedUpdate = false;
    private boolean showCardCount = false;
    private ArrayList<PeopleInfo> peopleList;
    private RecyclerView recyclerView;
    private PeopleListAdapter peopleAdapter;
    private SwipeRefreshLayout refreshLayout;
    private int sortType;
    private boolean showCreateInfo;
    private AppBarLayout appBarLayout;
    private ImageView searchIcon;
    private ImageView addIcon;

    /**
     * Makes onResume build the loader and run the first load only once per fragment instance,
     * except for TYPE_RECENT, which reloads on every resume.
     */
    private boolean hasLoadedOnce;
    private boolean selectCardMode;
    /**
     * Set when the query changes so that onLoad, after the new rows are in the adapter, posts
     * message 113 to jump the list back to the top.
     */
    private boolean scrollToTopPending;
    /**
     * Set from outside through setNeedRefresh; onQueryFilterInfoChange and onQueryTagChange use it
     * to reload even when the selection is unchanged.
     */
    private boolean needRefresh;
    /**
     * True after the list type changes and until a non-cached result arrives; while it is set,
     * onLoad lets a last page end load-more even if the result came from the cache.
     */
    private boolean typeChanged;
    private boolean fadeAnimPending;
    private String defaultFilterTitle;
    private PeoPleListFragment.CardManagerListener cardManagerListener;
    private CardFilterView cardFilterView;

    /**
     * Cursor for the next page when sorted by create time: the create_time of the last row loaded,
     * or 0 for a fresh load.
     */
    private long lastCreateTime;
    /**
     * Number of rows held after the last successful load; loadFromServer uses it as the page
     * offset when the sort is by name or company.
     */
    private long loadedCount;
    private String searchKey;
    private Animation fadeAnimation;
    private CacheLoader listLoader;
    private int listType;
    /**
     * -1 by default; the search-all button sets it to 0, and a company search then asks
     * getLoadType(0) for its type instead of using subType.
     */
    private int searchMode;
    /**
     * Starts equal to listType; in a company search it selects which scope is searched and whether
     * tagInfo is sent as a tag id or as a friend id.
     */
    private int subType;
    private TagInfo tagInfo;
    /**
     * An empty string means no company tag filter; only then does the first page write its total
     * into the title.
     */
    private String filterTagId = "";
    private String filterTagName = "";
    private FilterInfo filterInfo;

    private LinearLayout toolbarLayout;
    private ConstraintLayout emptyListLayout;
    private ImageView noticeIcon;
    private TextView syncIngCountView;
    private Gallery uploadGallery;
    private View searchAllButton;
    private View emptySearchView;
    private View emptyNormalView;
    private View emptyNormal2View;
    private View loadingView;
    private View emptySearchLayout;
    private RightContentTextView titleTipView;
    private TextView corpSearchHintView;
    private ConstraintLayout homeTipLayout;
    private View exchangeCardLayout;
    private View expireLayout;
    private View inviteLayout;
    private View incomingCallLayout;
    private TextView expireTipView;
    private TextView incomingCallNumView;
    private View messageBadge;
    /**
     * The same list instance is handed to uploadCardAdapter in onViewCreated, so refreshSyncStatus
     * changes it in place and then notifies the adapter.
     */
    private ArrayList uploadCardList;
    private UploadCardAdapter uploadCardAdapter;
    private View syncIngLayout;
    private View corpSearchLayout;
    private View topSearchLayout;
    private int syncCardCount;
    private final CompanyTagLoader companyTagLoader = new CompanyTagLoader();

    /**
     * Fields declared further down have no initializer, so this constructor gives them their
     * defaults and builds uiHandler and the search-all listener before any lifecycle callback
     * runs.
     */
    public PeoPleListFragment() {
        showCardCount = false;
        hasLoadedOnce = false;
        scrollToTopPending = false;
        needRefresh = false;
        typeChanged = false;
        fadeAnimPending = false;
        lastCreateTime = 0L;
        loadedCount = 0L;
        fadeAnimation = null;
        listType = CacheLoader.TYPE_ALL;
        subType = CacheLoader.TYPE_ALL;
        searchMode = -1;
        tagInfo = new TagInfo(null, -1L);
        filterInfo = null;
        peopleList = new ArrayList();
        listLoader = null;
        searchKey = null;
        emptySearchView = null;
        searchAllButton = null;
        emptyNormalView = null;
        emptyNormal2View = null;
        emptySearchLayout = null;
        corpSearchLayout = null;
        loadingView = null;
        selectCardMode = false;
        uploadCardList = new ArrayList();
        syncCardCount = 0;
        pendingCompanyRefresh = false;
        enableAutoLoadMore = true;
        // The no-argument Handler binds to the Looper of the thread that builds the fragment; the
        // other methods post only numeric codes, and each code is handled below.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages that arrive after the activity is gone are dropped, so they never touch
                // stale views.
                if (CardUtils.isActivityDestroyed(getActivity())) {
                    return;
                }
                switch (msg.what) {
                    // Code 110 is sent when there is no network: it stops the pull-to-refresh
                    // spinner and shows a centred error toast.
                    case 110:
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                        Toast toast = Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;
                    // Code 111 is sent at the end of each onLoad and only stops the refresh
                    // spinner.
                    case 111:
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                        break;
                    // Code 113 jumps straight to the first row; scrollToTop scrolls there smoothly
                    // instead.
                    case 113:
                        if (recyclerView != null) {
                            recyclerView.scrollToPosition(0);
                        }
                        break;
                    // Code 114 is sent before each new query: it shows the loading view in place
                    // of the list. Code 115, sent from onLoad and from an offline updateList,
                    // reverses this.
                    case 114:
                        loadingView.setVisibility(View.VISIBLE);
                        if (recyclerView != null) {
                            recyclerView.setVisibility(View.GONE);
                        }
                        break;
                    case 115:
                        loadingView.setVisibility(View.GONE);
                        if (recyclerView != null) {
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        };

        cardDetailListener = null;

        // Widens an empty search: it clears the rows, sets searchMode to 0 so the next company
        // search uses getLoadType(0), and reloads without forcing, which starts the loader only
        // when the network is up.
        searchAllClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiHandler.sendEmptyMessage(114);
                EventLogger.print(100006);
                resetList();
                searchMode = 0;
                updateList(false);
            }
        };
    }

    /**
     * Clears the fragment's rows and the adapter's rows together, then sets the sort type on the
     * adapter again; it needs peopleAdapter, which exists only after onViewCreated.
     */
    private void resetList() {
        peopleList.clear();
        peopleAdapter.clear();
        refreshAdapterSort();
    }

    /**
     * Picking the current sort again does nothing. Otherwise the choice is saved as the default
     * and the list is cleared and reloaded with force. For example, going from 0 (create date) to
     * 1 (name) makes loadFromServer page by loadedCount instead of by create_time.
     */
    private void setSortType(int sortType) {
        if (sortType == this.sortType) {
            return;
        }
        uiHandler.sendEmptyMessage(114);
        this.sortType = sortType;
        CorpSettings.setDefaultSortType(getActivity(), sortType);
        updateListForce();
    }

    /**
     * Select mode shows no sync status. When at least one card is pending, the count label is
     * shown and pendingCompanyRefresh is set, so that when the count later drops to zero,
     * hideSyncIngLayout asks a parent CompanyClientListFragment to reload once.
     */
    private void refreshSyncStatus() {
        if (selectCardMode) {
            return;
        }
        VcfSyncManager vcfSyncManager = VcfSyncManager.getInstance();
        Vector<SyncVcfInfo> vcfInfoVector = vcfSyncManager.getAllValueCreateTimeDecreased();
        syncCardCount = vcfInfoVector.size();
        if (syncCardCount > 0) {
            pendingCompanyRefresh = true;
            String showText = getResources().getQuantityString(R.plurals.c_label_sync_ing_count, syncCardCount, syncCardCount);
            syncIngCountView.setText(showText);
            syncIngLayout.setVisibility(View.VISIBLE);
        } else {
            hideSyncIngLayout();
        }

        // 更新头上上传的卡片数据
        ArrayList<UploadCardAdapter.UploadCardItem> uploadCardSyncList = new ArrayList<>();
        // Keeps the first three entries of the vector, which is ordered by decreasing create time,
        // as gallery thumbnails at DIR_IMG_THUMB + vcfId + ".jpg". For example, five pending cards
        // give three items, and the loop breaks after the third.
        int count = 0;
        int maxCount = 3;
        for (SyncVcfInfo item : vcfInfoVector) {
            UploadCardAdapter.UploadCardItem card = new UploadCardAdapter.UploadCardItem();
            card.vcfId = item.vcfId;
            card.path = Const.DIR_IMG_THUMB + item.vcfId + ".jpg";
            uploadCardSyncList.add(card);
            if (++count >= maxCount) {
                break;
            }
        }

        // When both lists are empty the method returns here, so an idle sync manager does not
        // notify the gallery again on each resume.
        if (uploadCardList.size() == uploadCardSyncList.size() && (uploadCardList.size() <= 0 || uploadCardList
                .contains(uploadCardSyncList))) {
            return;
        }
        // The list is changed in place instead of replaced, because the adapter holds this same
        // instance.
        uploadCardList.clear();
        uploadCardList.addAll(uploadCardSyncList);
        uploadCardAdapter.notifyDataSetChanged();
    }

    private long getLoadedCount() {
        return loadedCount;
    }

    /**
     * Called by CacheLoader to turn a JSON body, such as cached list content, into rows.
     */
    @Override
    public ArrayList<PeopleInfo> parse(String json) {
        return PeopleInfo.parse(json);
    }

    // 专门为公司搜索使用的，跳转到公司列表
    private void openCompanyClients() {
        CCEUtils.goToOneCompany(getActivity(), searchKey);
    }

    /**
     * Set by refreshSyncStatus while cards are still syncing, and cleared by hideSyncIngLayout
     * after it has asked the parent to reload.
     */
    private boolean pendingCompanyRefresh;

    /**
     * Hides the sync banner only when it is visible. The parent reload happens only when a sync
     * was seen since the last hide and the parent is a CompanyClientListFragment.
     */
    private void hideSyncIngLayout() {
        if (syncIngLayout.getVisibility() == View.VISIBLE) {
            syncIngLayout.setVisibility(View.GONE);
        }
        if (pendingCompanyRefresh) {
            if (getParentFragment() != null && getParentFragment() instanceof CompanyClientListFragment) {
                ((CompanyClientListFragment)getParentFragment()).updateList();
            }
            pendingCompanyRefresh = false;
        }
    }

    /**
     * Public clear for callers outside the fragment; unlike resetList it notifies the adapter
     * itself and does not set the sort type again.
     */
    public void clearPeoples() {
        peopleList.clear();
        peopleAdapter.clear();
        peopleAdapter.notifyDataSetChanged();
    }

    /**
     * The type and cursor parameters are not used; each list type is parsed the same way.
     */
    protected ArrayList parseResult(String content, int type, String nextCursor) {
        return PeopleInfo.parse(content);
    }

    /**
     * List types with no name here (4 to 7, 14) return null. Each named list type has its own file
     * name.
     */
    @Override
    public String getCacheFile() {
        String cacheFileName = null;

        // Only these six list types have a cache file; each one has its own name, so cached pages
        // of different lists do not mix.
        switch (listType) {
            case CacheLoader.TYPE_ALL:
                cacheFileName = "allclientlist";
                break;
            case CacheLoader.TYPE_MYSELF:
                cacheFileName = "contributeclientlist.dat";
                break;
            case CacheLoader.TYPE_MYSUB:
                cacheFileName = "subordinateclientlist.dat";
                break;
            case CacheLoader.TYPE_SHARED:
                cacheFileName = "sharedclientlist.dat";
                break;
            case CacheLoader.TYPE_RECENT:
                cacheFileName = "recentclientlist.dat";
                break;
            case CacheLoader.TYPE_MY_SHARED:
                cacheFileName = "mysharedclientlist.dat";
                break;
        }

        // A type with no matching case leaves the name null, and TextUtils.isEmpty turns that into
        // a null return; for example, TYPE_SHARED gives Const.DIR_LIST + "sharedclientlist.dat".
        return TextUtils.isEmpty(cacheFileName) ? null : Const.DIR_LIST + cacheFileName;
    }

    public String getFilterTagId() {
        return filterTagId;
    }

    public String getFilterTagName() {
        return filterTagName;
    }

    /**
     * Any sort value other than 1 or 2, including an unexpected one, falls back to the create-time
     * string.
     */
    public String getSortTypeString() {
        if (TYPE_CREATE_DATE == sortType) {
            return TYPE_STRING_CREATE_DATE;
        } else if (TYPE_TITLE_NAME == sortType) {
            return TYPE_STRING_TITLE_NAME;
        } else if (TYPE_COMPANY_NAME == sortType) {
            return TYPE_STRING_COMPANY_NAME;
        }
        return TYPE_STRING_CREATE_DATE;
    }

    public int getSubType() {
        return subType;
    }

    /**
     * Picks one API call by listType, sends it the current sort string and cursor, posts the total
     * count to the UI, and parses the first element of the response into rows. Pages are keyed by
     * create_time when sorted by date and by row offset otherwise.
     */
    @Override
    public ArrayList<PeopleInfo> loadFromServer(CCSAPI ccsapi, long start, int pageSize)
            throws BaseException {
        String[] res = null;
        ArrayList<PeopleInfo> list = null;
        String content = null;
        String nextCursor = null;
        long maxCount = 0;

        // When the sort is by name or company the server pages by offset, so any start other than
        // -1 is replaced by loadedCount. For example, with 40 rows loaded under name sort, a
        // load-more that passes lastCreateTime asks for start 40. A start of -1, sent from
        // onResume when sNeedUpdate is set, is passed through unchanged.
        String sortTypeString = getSortTypeString();
        boolean createTime = TYPE_STRING_CREATE_DATE.equals(sortTypeString);
        if (!createTime && start != -1) {
            start = getLoadedCount();
        }

        // There is no default case: a list type without a case here, such as TYPE_RECENT, leaves
        // res null, so content is null when it reaches parseResult.
        switch (listType) {
            case CacheLoader.TYPE_ALL:
                res = ccsapi.loadAllClientICanSee(
                        start,
                        pageSize,
                        filterTagId,
                        true,
                        sortTypeString);
                break;
            case CacheLoader.TYPE_MYSELF:
                res = ccsapi.loadMyClient(
                        0,
                        start,
                        pageSize,
                        filterTagId,
                        true,
                        sortTypeString);
                break;
            case CacheLoader.TYPE_MYSUB:
                res = ccsapi.loadSubClient(
                        start,
                        pageSize,
                        filterTagId,
                        true,
                        sortTypeString);
                break;
            case CacheLoader.TYPE_SHARED:
                res = ccsapi.loadShared2MeClient(
                        start,
                        pageSize,
                        filterTagId,
                        true,
                        sortTypeString);
                break;
            case CacheLoader.TYPE_COMPANY_SEARCH:
                // The type comes from subType unless search-all set searchMode to 0. For a
                // colleague scope tagInfo's numeric id goes out as tagId; for a tag scope its
                // tag_id goes out as the friendId argument.
                String type = CacheLoader.getLoadType(subType);
                long tagId = -1L;
                String friendId = null;

                if (searchMode == 0) {
                    type = CacheLoader.getLoadType(searchMode);
                } else if (subType == CacheLoader.TYPE_COLLEAGUE) {
                    if (tagInfo != null) {
                        tagId = tagInfo.getId();
                    }
                } else if (subType == CacheLoader.TYPE_TAG) {
                    if (tagInfo != null) {
                        friendId = tagInfo.tag_id;
                    }
                }

                res = ccsapi.searchClient(
                        searchKey,
                        type,
                        tagId,
                        sortTypeString,
                        friendId,
                        start,
                        pageSize);

                // The search event is logged only when the response has a second element. A
                // failure while logging is printed and does not stop the search result from being
                // parsed.
                try {
                    if (res != null) {
                        if (res.length >= 2) {
                            // 搜索 KPI
                            LogAgent.action("CCB_SearchView", "click_search", LogAgent
                                    .json().add("keywd", searchKey).get());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case CacheLoader.TYPE_TAG:
                res = ccsapi.loadAllClientICanSee(
                        start,
                        pageSize,
                        tagInfo != null ? tagInfo.tag_id : "",
                        true,
                        sortTypeString);
                break;
            case CacheLoader.TYPE_ADVANCE_SEARCH:
                // 高级搜索，提供时间查询关键字处理
                // 如果长度大于0 则表示是上拉加载第二页
                try {
                    // Only the first page (start <= 0) turns relative time types 1, 2 and 3 into a
                    // concrete start and end from getCreateTimeInfoWithType. searchKey is then
                    // overwritten with the rewritten JSON, so later pages reuse the same fixed
                    // range. If parsing fails, the error is printed and the original searchKey is
                    // sent unchanged.
                    if (start <= 0) {
                        AdvanceSearchPostBody postBody = AdvanceSearchPostBody.parse(searchKey);
                        int timeType = postBody.sql_query.time.extra_time_type;
                        if (timeType == 1) {
                            CreateTimeInfo createTimeInfo = CCEUtils
                                    .getCreateTimeInfoWithType(1);
                            postBody.sql_query.time.start_time = createTimeInfo.start_time;
                            postBody.sql_query.time.end_time = createTimeInfo.end_time;
                            searchKey = postBody.toJSONObject().toString();
                        } else if (timeType == 2) {
                            CreateTimeInfo createTimeInfo = CCEUtils
                                    .getCreateTimeInfoWithType(2);
                            postBody.sql_query.time.start_time = createTimeInfo.start_time;
                            postBody.sql_query.time.end_time = createTimeInfo.end_time;
                            searchKey = postBody.toJSONObject().toString();
                        } else if (timeType == 3) {
                            CreateTimeInfo createTimeInfo = CCEUtils
                                    .getCreateTimeInfoWithType(3);
                            postBody.sql_query.time.start_time = createTimeInfo.start_time;
                            postBody.sql_query.time.end_time = createTimeInfo.end_time;
                            searchKey = postBody.toJSONObject().toString();
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

                // This endpoint takes an int offset, so the long start is narrowed with a cast.
                res = ccsapi.advancedsearchClient(
                        searchKey,
                        (int)start,
                        pageSize,
                        sortTypeString);
                break;
            case CacheLoader.TYPE_COLLEAGUE:
                res = ccsapi.loadMyClient(
                        tagInfo != null ? tagInfo.getId() : 0,
                        start,
                        pageSize,
                        null,
                        true,
                        sortTypeString);
                break;
            case CacheLoader.TYPE_MY_SHARED:
                res = ccsapi.loadMySharedClient(
                        start,
                        pageSize,
                        filterTagId,
                        true,
                        sortTypeString);
                break;
            case CacheLoader.TYPE_SHARE_SAVED:
                res = ccsapi.loadClientsFromShare(
                        start,
                        pageSize,
                        filterTagId,
                        true,
                        sortTypeString);
        }

        // The first element is the JSON list. A second, when present, is the total count as
        // decimal text; when it is missing or empty the total is 0. For example, a response of a
        // body and "57" gives a maxCount of 57.
        if (res != null) {
            content = res[0];
            if (res.length >= 2) {
                nextCursor = res[1];
            }
        }
        maxCount = !TextUtils.isEmpty(nextCursor)? Long.parseLong(nextCursor):0;
        // The title total is updated only for the first page of an unfiltered list; later pages
        // and company-tag-filtered loads leave it as it is.
        if (start == 0 && TextUtils.isEmpty(filterTagId)) {
            showTotalCount(maxCount);
        }

        // Every page, filtered or not, updates the empty layout and the optional header count.
        updateCardCount(maxCount);

        list = parseResult(content, listType, nextCursor);

        return list;
    }

    /**
     * The work is done on the UI thread. A total of 0 shows the empty layout and any positive
     * total hides it, whatever rows the adapter holds.
     */
    private void updateCardCount(long maxCount) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (emptyListLayout != null) {
                emptyListLayout.setVisibility(maxCount > 0 ? View.GONE : View.VISIBLE);
            }

            updateHeaderCount(maxCount);
        });
    }


    /**
     * Plain lists load their next page from lastCreateTime. Search, tag and colleague lists clear
     * enableAutoLoadMore first, so onLoad appends the page instead of clearing the list. Tag and
     * colleague lists still page by lastCreateTime, while company and advanced search page by
     * offset; for example, 20 shown rows give start 20. Offline, only the error toast is shown.
     */
    public void onAutoLoadMore() {
        if (CardUtils.isConnectOk(getActivity())) {
            if (listLoader != null) {
                if (listType != CacheLoader.TYPE_COMPANY_SEARCH
                        && listType != CacheLoader.TYPE_TAG
                        && listType != CacheLoader.TYPE_ADVANCE_SEARCH
                        && listType != CacheLoader.TYPE_COLLEAGUE) {
                    listLoader.start(lastCreateTime, false, true);
                } else {
                    enableAutoLoadMore = false;
                    if (listType == CacheLoader.TYPE_TAG
                            || listType == CacheLoader.TYPE_COLLEAGUE) {
                        listLoader.start(lastCreateTime, false, true);
                    }else {
                        listLoader.start(peopleList.size(), false, true);
                    }
                }
            }
        } else {
            uiHandler.sendEmptyMessage(110);
        }
    }

    /**
     * Built in the constructor so that initEmptyViews can attach it to the search-all button.
     */
    private View.OnClickListener searchAllClickListener;

    /**
     * Handles the banner buttons wired in onViewCreated. Both invite buttons mark the guide as
     * read, so refreshInviteLayout keeps the banner hidden afterwards; opening the exchange list
     * also hides its banner and updates the status of the related messages.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_invite_close) {
            inviteLayout.setVisibility(View.GONE);
            CorpSettings.setInviteColleagueGuideRead(getActivity());

        } else if (id == R.id.tv_invite) {
            EventLogger.print(100039);
            LogAgent.action("CCB_CmpCardholder", "click_invite_colleague", null);
            Intent intent = new Intent(getActivity(), InviteColleagueActivity.class);
            startActivity(intent);
            CorpSettings.setInviteColleagueGuideRead(getActivity());

        } else if (id == R.id.tv_exchange_card) {
            LogAgent.action("CCB_CmpCardholder", "click_deal_exchange",
                    null);
            Intent intent = new Intent(getActivity(), GiveBackCardListActivity.class);
            startActivity(intent);
            exchangeCardLayout.setVisibility(View.GONE);
            MessageUtil.updateMessageStatusByType(getActivity(), "10");

        } else if (id == R.id.iv_exchange_close) {
            LogAgent.action("CCB_CmpCardholder", "click_close_hints",
                    null);
            exchangeCardLayout.setVisibility(View.GONE);

        } else if (id == R.id.iv_expire_close) {
            expireLayout.setVisibility(View.GONE);

        } else if (id == R.id.sync_ing_layout) {
            openSyncingCards();

        } else if (id == R.id.iv_call_close) {
            // The close event is logged with the current successful incoming call count before the
            // banner is hidden.
            int num = CorpSettings.getIncomingCallSuccessNum(getActivity()); // 成功来电数
            LogAgent.action("CCB_CmpCardholder", "click_customer_calls_times_close",
                    LogAgent.json().add("call_times", num).get());
            incomingCallLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Registration with EventBus and the sync manager is undone in onDestroy. The arguments set
     * listType, and subType starts equal to it. When no EXTRA_TAG_INFO is given, tagInfo is built
     * from EXTRA_COLLEAGUE_ID, which defaults to -1. Without arguments the constructor defaults
     * stay, so the list is TYPE_ALL.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        VcfSyncManager.getInstance().addSyncVcfCountChangedListener(this);

        Bundle arguments = getArguments();
        if (arguments != null) {
            listType = arguments.getInt(EXTRA_TYPE, 0);
            subType = listType;
            searchKey = arguments.getString("EXTRA_SEARCH_KEY");
            selectCardMode = arguments.getBoolean(EXTRA_IS_SELECT_CARD, false);
            long colleagueId = arguments
                    .getLong("EXTRA_COLLEAGUE_ID", -1);
            tagInfo = (TagInfo) arguments.getSerializable("EXTRA_TAG_INFO");
            if (tagInfo == null) {
                tagInfo = new TagInfo(null, colleagueId);
            }
            showCardCount = arguments.getBoolean(EXTRA_IS_SHOW_CARD_COUNT, false);
        }

        CardUtils.debug(TAG, "show type : " + listType + " isSelectCard:" + selectCardMode)
        ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.people_list_fragment, null);

        // Sort type and creator display are read here because onViewCreated builds the adapter and
        // the filter bar from them.
        sortType = CorpSettings.getDefaultSortType();
        showCreateInfo = CorpSettings.getFilterShowCreateInfo();

        Bundle arguments = getArguments();
        if (arguments != null) {
            defaultFilterTitle = arguments
                    .getString(EXTRA_DEFAULT_FILTER_TITLE,
                            getString(R.string.label_client_of_all));
        }
        emptyListLayout = view.findViewById(R.id.cl_list_empty);
        // Normal lists get the people_list_empty views, except TYPE_RECENT and
        // TYPE_COMPANY_CLIENT, which get no empty views at all. Advanced search inside
        // MainFrameActivity also gets them. Company search, and advanced search hosted elsewhere,
        // get the company_search_empty layout, which sets emptySearchLayout instead of the three
        // empty views that onLoad checks.
        if (listType != CacheLoader.TYPE_COMPANY_SEARCH && listType != CacheLoader.TYPE_ADVANCE_SEARCH) {
            if (listType != CacheLoader.TYPE_RECENT && listType != CacheLoader.TYPE_COMPANY_CLIENT) {
                initEmptyViews();
            }
        } else if (listType == CacheLoader.TYPE_ADVANCE_SEARCH && getActivity() instanceof MainFrameActivity) {
            initEmptyViews();
        } else {
            View searchEmptyView = LayoutInflater.from(getActivity()).inflate(R.layout.company_search_empty, emptyListLayout, false);
            emptyListLayout.addView(searchEmptyView);
            emptySearchLayout = searchEmptyView.findViewById(R.id.empty_search_layout);
            emptySearchLayout.setVisibility(View.GONE);
            corpSearchLayout = searchEmptyView.findViewById(R.id.empty_search_corp_info);
            corpSearchLayout.setVisibility(View.GONE);
            corpSearchLayout.findViewById(R.id.ll_go_2_search_company).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCompanyClients();
                }
            });
            corpSearchHintView = corpSearchLayout.findViewById(R.id.tv_search_corp_with_keyword);
        }
        loadingView = view.findViewById(R.id.container_loading);
        loadingView.setVisibility(View.GONE);

        return view;
    }

    /**
     * Pending handler messages are removed first, so none is handled while or after the fragment
     * is torn down.
     */
    @Override
    public void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        VcfSyncManager.getInstance().removeSyncVcfCountChangedListener(this);
    }

    /**
     * CacheLoader result callback. It hides the loading view, then does all list and view work on
     * the UI thread, checking isAdded again because the fragment can be detached before the
     * runnable runs. Rows are changed only when errorCode is 0.
     */
    @Override
    public void onLoad(final List<PeopleInfo> data, final boolean isLast, final int errorCode, boolean cached) {
        if (getActivity() == null || !isAdded() || isDetached()) {
            return;
        }
        uiHandler.sendEmptyMessage(115);
        getActivity().runOnUiThread(() -> {
            if (!isAdded()) {
                return;
            }
            int oldSize = peopleList.size();
            if (errorCode == 0) {
                // lastCreateTime is at most 0 only for a fresh load, so the refresh time for this
                // list type is saved once per fresh load, not for each page.
                if (lastCreateTime <= 0) {
                    CorpSettings.setRefreshTime(listType);
                }

                // For search, tag and colleague lists, enableAutoLoadMore is true only on a fresh
                // load, so the old rows are cleared; after a load-more has set it to false, the
                // new page is appended to the rows already shown. Other list types are cleared
                // each time, so their data replaces the whole list.
                if (listType == CacheLoader.TYPE_COMPANY_SEARCH || listType == CacheLoader.TYPE_ADVANCE_SEARCH
                        || listType == CacheLoader.TYPE_TAG || listType == CacheLoader.TYPE_COLLEAGUE) {
                    if (enableAutoLoadMore) {
                        peopleList.clear();
                        peopleAdapter.clear();
                        refreshAdapterSort();
                    }
                } else {
                    peopleList.clear();
                    peopleAdapter.clear();
                }
                if (data != null && !data.isEmpty()) {

                    peopleList.addAll(data);
                    // The create_time of the last row becomes the cursor for the next page, and
                    // loadedCount becomes the offset used when sorting by name or company. An
                    // empty result sets loadedCount to the rows kept and keeps the previous
                    // lastCreateTime.
                    lastCreateTime = peopleList.get(peopleList.size() - 1)
                            .create_time;
                    loadedCount = peopleList.size();
                } else {
                    loadedCount = peopleList.size();
                }
                // The adapter gets the fragment's own list; both are cleared together elsewhere,
                // which keeps them in step.
                peopleAdapter.setData(peopleList);
            }
            // These three views exist only when initEmptyViews ran. Rows hide them all. With no
            // rows, the choice depends on add permission, select mode, whether there is a search
            // key and the host activity. For example, in MainFrameActivity with add permission and
            // no key, TYPE_ALL shows emptyNormalView, while TYPE_SHARED shows emptyNormal2View and
            // clears the capture-guide callback.
            if (emptyNormalView != null && emptyNormal2View != null && emptySearchView != null) {
                if (peopleList.size() > 0) {
                    emptySearchView.setVisibility(View.GONE);
                    emptyNormalView.setVisibility(View.GONE);
                    emptyNormal2View.setVisibility(View.GONE);
                } else {
                    // The link to a company search appears only for a company search whose key has
                    // a Chinese character, and only when CardUtils reports the device is in China.
                    if (listType == CacheLoader.TYPE_COMPANY_SEARCH
                            && CardUtils.hasChineseCharacter(searchKey)
                            && CardUtils.isInChina()) {
                        corpSearchLayout.setVisibility(View.VISIBLE);
                        corpSearchHintView.setText(getString(R.string.ccb1_9_search_corp_info_with_keyword, searchKey));
                    } else {
                        corpSearchLayout.setVisibility(View.GONE);
                    }
                    if (hasAddContactPermission() && !selectCardMode) {
                        if (TextUtils.isEmpty(searchKey)) {
                            if (getActivity() instanceof MainFrameActivity) {
                                MainFrameActivity activity = (MainFrameActivity) getActivity();
                                if (listType == CacheLoader.TYPE_ALL || listType == CacheLoader.TYPE_MYSELF) {
                                    emptySearchView.setVisibility(View.GONE);
                                    emptyNormalView.setVisibility(View.VISIBLE);
                                    emptyNormal2View.setVisibility(View.GONE);
                                } else {
                                    emptySearchView.setVisibility(View.GONE);
                                    emptyNormalView.setVisibility(View.GONE);
                                    emptyNormal2View.setVisibility(View.VISIBLE);
                                    activity.setISetCaptureCardGuideReadCallBack(null);
                                }
                            } else {
                                emptySearchView.setVisibility(View.GONE);
                                emptyNormalView.setVisibility(View.GONE);
                                emptyNormal2View.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (listType == CacheLoader.TYPE_ADVANCE_SEARCH
                                    && (getActivity() instanceof MainFrameActivity)) {
                                emptySearchView.setVisibility(View.GONE);
                                emptyNormalView.setVisibility(View.GONE);
                                emptyNormal2View.setVisibility(View.VISIBLE);
                            } else {
                                emptySearchView.setVisibility(View.VISIBLE);
                                searchAllButton.setVisibility(View.GONE);
                                emptyNormalView.setVisibility(View.GONE);
                                emptyNormal2View.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(searchKey)) {
                            if (listType == CacheLoader.TYPE_ADVANCE_SEARCH
                                    && (getActivity() instanceof MainFrameActivity)) {
                                emptySearchView.setVisibility(View.GONE);
                                emptyNormalView.setVisibility(View.GONE);
                                emptyNormal2View.setVisibility(View.VISIBLE);
                            } else {
                                emptySearchView.setVisibility(View.VISIBLE);
                                searchAllButton.setVisibility(View.GONE);
                                emptyNormalView.setVisibility(View.GONE);
                                emptyNormal2View.setVisibility(View.GONE);
                            }
                        } else {
                            emptySearchView.setVisibility(View.GONE);
                            emptyNormalView.setVisibility(View.GONE);
                            emptyNormal2View.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // emptySearchLayout exists only for the company_search_empty layout, so this block and
            // the one above never both run for the same fragment.
            if (emptySearchLayout != null) {
                if (peopleList.size() > 0) {
                    emptySearchLayout.setVisibility(View.GONE);
                } else {
                    emptySearchLayout.setVisibility(View.VISIBLE);
                    if (listType == CacheLoader.TYPE_COMPANY_SEARCH
                            && CardUtils.hasChineseCharacter(searchKey)
                            && CardUtils.isInChina()) {
                        corpSearchLayout.setVisibility(View.VISIBLE);
                        corpSearchHintView.setText(getString(R.string.ccb1_9_search_corp_info_with_keyword, searchKey));
                    } else {
                        corpSearchLayout.setVisibility(View.GONE);
                    }
                }
            }

            refreshAdapterSort();

            // Load-more is marked ended only on a last page that came from the server, or came
            // after a type change, or changed the row count compared with the loader's count. For
            // example, a cached last page with oldSize equal to getNumOfData and no type change
            // leaves load-more open so the server can still be asked. TYPE_RECENT never changes
            // this flag.
            if (listType != CacheLoader.TYPE_RECENT) {
                // 和本地数据不一致
                if (isLast && (!cached || typeChanged || oldSize != listLoader.getNumOfData())) {
                    if (peopleAdapter != null) {
                        peopleAdapter.setLoadMoreEnd(true);
                    }
                } else {
                    if (peopleAdapter != null) {
                        peopleAdapter.setLoadMoreEnd(false);
                    }
                }
            }

            // typeChanged lasts until the first server result after the change, so cached pages
            // before that still end load-more correctly.
            if (!cached) {
                typeChanged = false;
            }

            if (errorCode != 0) {
                CardUtils.debug(TAG, "Query Type : " + listType + "  errorCode : " + errorCode);

                // Code 109 empties the list whatever the type; for a colleague list it also shows
                // a dialog that sends the user back to the main screen.
                if (errorCode == 109) {
                    peopleList.clear();
                    peopleAdapter.clear();
                    refreshAdapterSort();
                    if (listType == CacheLoader.TYPE_COLLEAGUE) {
                        showNoPermissionDialog();
                    }
                }
            }

            // The fade animation is loaded once and kept in fadeAnimation; the pending flag clears
            // only after a load that produced rows.
            if (fadeAnimPending && peopleList.size() > 0) {
                if (fadeAnimation == null) {
                    fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade);
                }
                fadeAnimPending = false;
            }
            uiHandler.sendEmptyMessage(111);

            // The jump to the top is queued after the new rows are set, so it applies to the new
            // list and not to the old one.
            if (scrollToTopPending) {
                uiHandler.sendEmptyMessage(113);
                scrollToTopPending = false;
            }
        });
    }

    private void refreshAdapterSort() {
        peopleAdapter.changeSortType(sortType);
    }

    /**
     * The unread lookup runs on the shared thread pool and the banner is shown on the UI thread.
     * This only ever shows the banner; hiding it is left to the close and open buttons.
     */
    private void checkUnreadExchangeMsg() {
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                if (CardUtils.isActivityDestroyed(getActivity())) {
                    return;
                }
                if (!MessageUtil.getExchangeUnreadMsgIdArray(getActivity()).isEmpty() && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (exchangeCardLayout != null) {
                                exchangeCardLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Works only inside MainFrameActivity: reachLimit decides through a callback whether the
     * add-card menu opens or a limit toast is shown.
     */
    private void onAddCardClicked() {
        if (getActivity() == null) {
            return;
        }

        if(getActivity() instanceof MainFrameActivity) {
            ((MainFrameActivity) getActivity()).reachLimit(reachLimit -> {
                if (!reachLimit) {
                    EventLogger.print(5202);
                    LogAgent.action("CCB_CmpCardholder", "click_add_card", null);
                    showAddCardDialog();
                } else {
                    LogAgent.trace("CCB_RecogResultEdit", "show_upload_card_failed_limit", null);
                    Toast.makeText(getActivity(), R.string.ccb_135_upload_card_limit_toast, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Selecting the same filter, with the same id and data, reloads only when needRefresh was set.
     * A different filter switches to advanced search with the filter data as searchKey, clears
     * tagInfo, marks the type as changed, reloads without force (so only when online) and then
     * scrolls to the top. It needs the title and filter views, so it must be called after
     * onViewCreated.
     */
    public void onQueryFilterInfoChange(FilterInfo filterInfo) {
        titleTipView.setTextContent(filterInfo.name, "");
        cardFilterView.setFilterTagVisible(false);
        if (this.filterInfo != null && this.filterInfo.id.equals(filterInfo.id) && TextUtils.equals(this.filterInfo.data, filterInfo.data)) {
            if (needRefresh) {
                uiHandler.sendEmptyMessage(114);
                enableAutoLoadMore = true;
                updateList(true);
                needRefresh = false;
            }
        } else {
            uiHandler.sendEmptyMessage(114);
            resetList();
            tagInfo = null;
            this.filterInfo = filterInfo;
            fadeAnimPending = true;
            needRefresh = false;
            typeChanged = true;
            listType = CacheLoader.TYPE_ADVANCE_SEARCH;
            subType = CacheLoader.TYPE_ADVANCE_SEARCH;
            searchKey = filterInfo.data;
            updateList(false);
            scrollToTopPending = true;
        }
    }

    /**
     * Selecting the same type and tag id reloads with force when needRefresh is set. Otherwise it
     * returns, unless the tag was renamed; for example, id 7 going from name A to name B falls
     * through and reloads. A real change resets the search key, and when the type changes it also
     * drops the company tag filter back to the default item.
     */
    public void onQueryTagChange(TagInfo tagInfo, int type) {
        titleTipView.updateTextContent(tagInfo.tag_name);
        cardFilterView.setFilterTagVisible(true);
        boolean shouldRefresh = false;
        if (listType == type && this.tagInfo != null && this.tagInfo.getId() == tagInfo.getId()) {
            if (needRefresh) {
                uiHandler.sendEmptyMessage(114);
                enableAutoLoadMore = true;
                updateList(true);
                needRefresh = false;
                return;
            }
            String originTagName = this.tagInfo.tag_name;
            if (originTagName == null) {
                return;
            }
            String refreshTagName = tagInfo.tag_name;
            if (refreshTagName == null || originTagName.equals(refreshTagName)) {
                return;
            }
        }

        uiHandler.sendEmptyMessage(114);
        resetList();
        filterInfo = null;
        fadeAnimPending = true;
        needRefresh = false;
        this.tagInfo = tagInfo;
        typeChanged = listType != type;
        listType = type;

        subType = listType;

        searchKey = null;
        if (typeChanged) {
            filterTagId = "";
            if (cardFilterView != null) {
                cardFilterView.changeCompanyTag(new FilterItemBean(-1, getString(R.string.ccb_142_filter_type_company_tag), ""), false);
            }
        }

        // These plain list types reload with force, so updateList starts the loader even when
        // offline; tag, colleague and search types load only when online.
        if (listType == CacheLoader.TYPE_ALL
                || listType == CacheLoader.TYPE_MYSELF
                || listType == CacheLoader.TYPE_MYSUB
                || listType == CacheLoader.TYPE_SHARED
                || listType == CacheLoader.TYPE_MY_SHARED
                || listType == CacheLoader.TYPE_RECENT) {
            shouldRefresh = true;
        }
        updateList(shouldRefresh);
        scrollToTopPending = true;
        CardUtils.debug(TAG, "PeopleListFragment onQueryTagChange : type "
                + listType + ", Tag : " + this.tagInfo);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The loader is created once, on the first resume, or on every resume for TYPE_RECENT,
        // which passes shouldUpdate as false. Search types start only when a key is already set.
        // Tag and colleague lists set enableAutoLoadMore so the first result replaces the list.
        // The other types pass true as the second start argument.
        if (!hasLoadedOnce || listType == CacheLoader.TYPE_RECENT) {
            boolean shouldUpdate = (listType != CacheLoader.TYPE_RECENT);
            listLoader = new CacheLoader(this);
            if (listType == CacheLoader.TYPE_COMPANY_SEARCH || listType == CacheLoader.TYPE_ADVANCE_SEARCH) {
                if (!TextUtils.isEmpty(searchKey)) {
                    uiHandler.sendEmptyMessage(114);
                    enableAutoLoadMore = true;
                    listLoader.start(lastCreateTime, false, shouldUpdate);
                }
            } else if (listType == CacheLoader.TYPE_TAG || listType == CacheLoader.TYPE_COLLEAGUE) {
                uiHandler.sendEmptyMessage(114);
                enableAutoLoadMore = true;
                listLoader.start(lastCreateTime, false, shouldUpdate);
            } else {
                uiHandler.sendEmptyMessage(114);
                listLoader.start(lastCreateTime, true, shouldUpdate);
            }

            hasLoadedOnce = true;
        }

        // A pending global update reloads from start -1, which loadFromServer passes through
        // unchanged even under name sort. Search types go through updateList, so they reload only
        // when online.
        if (sNeedUpdate) {
            CardUtils.debug(TAG, "mType-->" + listType);
            if (listType == CacheLoader.TYPE_ALL
                    || listType == CacheLoader.TYPE_MYSELF
                    || listType == CacheLoader.TYPE_SHARED
                    || listType == CacheLoader.TYPE_MYSUB) {

                if (listLoader != null) {
                    uiHandler.sendEmptyMessage(114);
                    listLoader.start(-1, false, true);
                }
            } else if (listType == CacheLoader.TYPE_TAG || listType == CacheLoader.TYPE_COLLEAGUE) {
                if (listLoader != null) {
                    uiHandler.sendEmptyMessage(114);
                    listLoader.start(-1, false, true);
                }

            } else if (listType == CacheLoader.TYPE_COMPANY_SEARCH
                    || listType == CacheLoader.TYPE_ADVANCE_SEARCH) {
                uiHandler.sendEmptyMessage(114);
                updateList(false);
            }

            sNeedUpdate = false;
        }
        // The invite banner and the sync status are checked again on every resume, because they
        // can change while another screen is showing.
        refreshInviteLayout();
        refreshSyncStatus();
    }

    /**
     * Inflates the normal empty views into the empty layout. The search-all button stays hidden
     * and onLoad keeps it hidden, and the company search link starts hidden until onLoad decides
     * to show it.
     */
    private void initEmptyViews() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.people_list_empty, emptyListLayout, false);
        emptyListLayout.addView(v);
        emptySearchView = v.findViewById(R.id.empty_search);
        searchAllButton = v.findViewById(R.id.text_search_in_all_cards);
        emptyNormalView = v.findViewById(R.id.empty_normal);
        emptyNormal2View = v.findViewById(R.id.empty_normal_2);

        emptyNormalView.setVisibility(View.GONE);
        emptyNormal2View.setVisibility(View.GONE);
        searchAllButton.setVisibility(View.GONE);
        searchAllButton.setOnClickListener(searchAllClickListener);

        corpSearchLayout = v.findViewById(R.id.empty_search_corp_info);
        corpSearchLayout.setVisibility(View.GONE);
        corpSearchLayout.findViewById(R.id.ll_go_2_search_company).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCompanyClients();
            }
        });
        corpSearchHintView = corpSearchLayout.findViewById(R.id.tv_search_corp_with_keyword);
    }

    /**
     * The popup is anchored to the toolbar add icon, and each option is passed on to
     * MainFrameActivity only if the fragment is still attached to one.
     */
    private void showAddCardDialog() {
        AddCardPopup addCardPopup = new AddCardPopup(getActivity());
        addCardPopup.setListener(new AddCardPopup.AddCardListener() {
            @Override
            public void onHand() {
                if (getActivity() == null) {
                    return;
                }
                if (getActivity() instanceof MainFrameActivity) {
                    ((MainFrameActivity) getActivity()).addFromHand();
                }
            }

            @Override
            public void onScanner() {
                if (getActivity() == null) {
                    return;
                }
                if (getActivity() instanceof MainFrameActivity) {
                    ((MainFrameActivity) getActivity()).addFromScanner();
                }
            }

            @Override
            public void onContact() {
                if (getActivity() == null) {
                    return;
                }
                if (getActivity() instanceof MainFrameActivity) {
                    ((MainFrameActivity) getActivity()).addFromContacts();
                }
            }
        });
        addCardPopup.show(addIcon);
    }

    /**
     * ClickThrottle stops a quick second tap from opening a second dialog; the dialog is a child
     * fragment of this one.
     */
    private void showFilterDialog() {
        if (ClickThrottle.getInstance().isClick()) {
            LogAgent.action("CCB_CmpCardholder", "click_card_filter", null);
            FilterCardDialogFragment filterCardDialogFragment = FilterCardDialogFragment.newInstance();
            filterCardDialogFragment.show(getChildFragmentManager(), "dialog_filter_card");
        }
    }


    private boolean hasAddContactPermission() {
        return EnterprisePermissionChecker.INSTANCE.isAddContact(getActivity().getApplicationContext());
    }

    /**
     * A missing base permission counts as no manage permission, which hides the invite banner.
     */
    private boolean hasManagePermission() {
        MainApplication mainApplication = (MainApplication) getActivity().getApplicationContext();
        Permission permission = mainApplication.getBasePermission();
        if (permission == null) {
            return false;
        }
        return permission.getPermission("show_manage");
    }

    // 列表头部显示名片数量
    private void updateHeaderCount(long total) {
        if (showCardCount) {
            View header = LayoutInflater.from(getActivity()).inflate(R.layout.item_home_card_count,
                    recyclerView, false);
            ((TextView) header.findViewById(R.id.tv_card_count)).setText(
                    getString(R.string.c_search_card_num, total));
            peopleAdapter.setHeaderView(header);
        }
    }

    /**
     * The dialog cannot be cancelled. Its only button restarts MainFrameActivity with CLEAR_TOP
     * and item 1 selected, then finishes the current activity.
     */
    private void showNoPermissionDialog() {
        new DialogHelper.AlertDialogBuilder(getActivity()).setTitle(R.string.dlg_title).setCancelable(false).setMessage(R.string.s_no_permission).setPositiveButton(R.string.mycard_first_time_iknow,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), MainFrameActivity.class);
                        intent.putExtra("EXTRA_SELECTED_ITEM", 1);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }).create().show();
    }

    /**
     * Normally opens the card detail screen with the row's fields. In select mode it returns name,
     * company and vcf id as the result and finishes. cardDetailListener is told in both cases, and
     * also when the item is null.
     */
    private void openCardDetail(PeopleInfo item) {
        if (item != null) {
            LogAgent.action("CCB_CmpCardholder", "click_card_detail", LogAgent.json()
                    .add("card_id", item.file_name)
                    .add("card_name", item.name).get());

            if (!selectCardMode) {
                Intent intent = new Intent(getActivity(), ClientInfoFragment.Activity.class);
                intent.putExtra("EXTRA_NAME", item.name);
                intent.putExtra("EXTRA_TITLE", item.title);
                intent.putExtra("EXTRA_COMPANY", item.company);
                intent.putExtra("EXTRA_VCF_ID", item.file_name);
                intent.putExtra("EXTRA_PHOTO", item.photo);
                intent.putExtra("EXTRA_LOADTYPE", 0);
                intent.putExtra("EXTRA_MODIFY_TIME", item.upload_time);
                intent.putExtra("EXTRA_CARD_ID", item.id);
                intent.putExtra("EXTRA_TEMLATE_ID", item.templateid);
                intent.putExtra("EXTRA_ROTATION", item.rotate);

                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.putExtra("EXTRA_NAME", item.name);
                intent.putExtra("EXTRA_COMPANY", item.company);
                intent.putExtra("EXTRA_VCF_ID", item.file_name);
                getActivity().setResult(Activity.RESULT_OK, intent);

                getActivity().finish();
            }
        }
        if (cardDetailListener != null) {
            cardDetailListener.viewCardDetail();
        }
    }

    /**
     * Sets the static mNeedUpdate flag on CompanyClientListFragment as the syncing screen opens.
     */
    private void openSyncingCards() {
        startActivity(new Intent(getActivity(), SyncingCardActivity.class));
        CompanyClientListFragment.mNeedUpdate = true;
    }

    /**
     * The badge follows the notification count. The invite banner shows only for users with manage
     * permission who have not yet dismissed the guide.
     */
    private void refreshInviteLayout() {
        if (messageBadge != null) {
            if (getActivity() != null) {
                if (MessageUtil.getNotifyNum(getActivity()) > 0) {
                    messageBadge.setVisibility(View.VISIBLE);
                } else {
                    messageBadge.setVisibility(View.GONE);
                }
            }
        }

        if (hasManagePermission()) {
            if (CorpSettings.getInviteColleagueGuideReadEver(getActivity())) {
                inviteLayout.setVisibility(View.GONE);
            } else {
                // 同事管理权限显示邀请同事
                LogAgent.trace("CCB_CmpCardholder", "show_invite_colleague", null);
                inviteLayout.setVisibility(View.VISIBLE);
            }
        } else {
            inviteLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Posted to the title view so it runs on the UI thread. The tip stays blank for a zero total
     * and for colleague, subordinate and advanced search lists; any exception while formatting
     * also blanks it.
     */
    private void showTotalCount(final long count) {
        if (titleTipView != null) {
            titleTipView.post(new Runnable() {
                @Override
                public void run() {
                    if (CardUtils.isActivityDestroyed(getActivity())) {
                        return;
                    }
                    try {
                        if (count > 0 && listType != CacheLoader.TYPE_COLLEAGUE
                                && listType != CacheLoader.TYPE_MYSUB
                                && listType != CacheLoader.TYPE_ADVANCE_SEARCH) {

                            titleTipView.updateTipContent(getString(
                                    R.string.card_total_count_label, "" + count));
                        } else {
                            titleTipView.updateTipContent("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        titleTipView.updateTipContent("");
                    }
                }
            });
        }
    }

    /**
     * The sync manager can call this from any thread, so the refresh is moved onto the UI thread,
     * and it is skipped once detached.
     */
    @Override
    public void onSyncVcfCountChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshSyncStatus();
                }
            });
        }
    }

    /**
     * EventBus delivers this on the main thread. A give-back event shows the exchange banner and
     * rechecks the badge and the invite banner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMessageEvent(GiveBackEvent event) {
        if (CardUtils.isActivityDestroyed(getActivity())) {
            return;
        }

        if (exchangeCardLayout != null) {
            exchangeCardLayout.setVisibility(View.VISIBLE);
        }
        refreshInviteLayout();
    }

    /**
     * Offline, the error toast is shown and the loading view is hidden. The loader starts when the
     * network is up or when the caller forces it; it starts from cursor 0 with enableAutoLoadMore
     * set, so onLoad replaces the list. For example, offline with force false, only the toast
     * appears. Nothing loads before onResume has created listLoader.
     */
    public synchronized void updateList(boolean forceUpdate) {
        boolean connected = false;
        if (CardUtils.isConnectOk(getActivity())) {
            connected = true;
        } else {
            uiHandler.sendEmptyMessage(110);

            uiHandler.sendEmptyMessage(115);
        }
        if (forceUpdate || connected) {
            if (listLoader != null) {
                lastCreateTime = 0;
                loadedCount = 0;
                enableAutoLoadMore = true;
                listLoader.start(lastCreateTime, forceUpdate, connected);
            }
        }
    }

    /**
     * Clears the rows first, so the forced reload starts from an empty adapter, and does not fade
     * in the result.
     */
    public synchronized void updateListForce() {
        resetList();
        fadeAnimPending = false;
        updateList(true);
    }

    private Handler uiHandler;

    private CardDetailCallback cardDetailListener;

    /**
     * True means the next search, tag or colleague result replaces the list; false, set by
     * onAutoLoadMore, means it is appended.
     */
    private boolean enableAutoLoadMore;

    public void setOnCardManagerListener(CardManagerListener listener) {
        cardManagerListener = listener;
    }

    /**
     * Builds the list, its adapter and sticky headers, the toolbar, the filter bar and the
     * banners. It runs before onResume starts any load, so onLoad can rely on peopleAdapter.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.swiper_refresh_layout);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(requireActivity(), R.color.color_theme));
        // Pull-to-refresh reloads without force, so offline it only shows the network error.
        refreshLayout.setOnRefreshListener(() -> {
            updateList(false);
        });

        recyclerView = view.findViewById(R.id.listview_people_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        peopleAdapter = new PeopleListAdapter(sortType, showCreateInfo, true);
        peopleAdapter.setOnItemClickListener(this::openCardDetail);
        recyclerView.setAdapter(peopleAdapter);

        StickyHeaderItemDecoration itemDecoration = new StickyHeaderItemDecoration(new StickyHeaderItemDecoration.HeaderCallbacks() {
            @Override
            public int getHeaderId() {
                return R.id.container_item_header;
            }

            // Decides which adapter positions draw a sticky section header. The optional count
            // header at position 0 and the final adapter position are excluded. The position is
            // then shifted past the count header; for example, with the header present, position 3
            // maps to list index 2.
            @Override
            public boolean isHeader(int itemPosition) {
                if (peopleAdapter.hasHeaderView() && itemPosition == 0) {
                    return false;
                }
                if (itemPosition >= peopleAdapter.getItemCount() - 1) {
                    return false;
                }
                if (peopleAdapter.hasHeaderView()) {
                    itemPosition--;
                }
                if (itemPosition < 0 || itemPosition >= peopleAdapter.getListCount()) {
                    return false;
                }
                return peopleAdapter.isHeaderPosition(itemPosition);
            }
        });
        recyclerView.addItemDecoration(itemDecoration);
        // Only downward scrolling that shows the last item asks for the next page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    int lastPos = linearLayoutManager.findLastVisibleItemPosition();
                    int itemCount = linearLayoutManager.getItemCount();
                    if (lastPos >= itemCount - 1) {
                        onAutoLoadMore();
                    }
                }
            }
        });

        searchIcon = view.findViewById(R.id.iv_bar_search);
        searchIcon.setOnClickListener(v -> {
            if (cardManagerListener != null) {
                cardManagerListener.onClickSearch();
            }
        });

        appBarLayout = view.findViewById(R.id.app_bar_layout);
        // The search icon appears only when the app bar is fully collapsed; at that point its
        // alpha, change / total, is 1.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (layout, i) -> {
            int total = layout.getTotalScrollRange();
            int change = Math.abs(i);
            if (change == total) {
                searchIcon.setVisibility(View.VISIBLE);
                searchIcon.setAlpha(change / (float) total);
            } else {
                searchIcon.setVisibility(View.GONE);
            }
        });
        // Select mode hides the app bar and, further down, the home tips.
        appBarLayout.setVisibility(selectCardMode ? View.GONE : View.VISIBLE);

        noticeIcon = view.findViewById(R.id.iv_bar_notice);
        noticeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogAgent.action("CCB_CmpCardholder", "click_message_center",
                        null);
                CCNotificationFragment.Activity.startNotificationActivity(getActivity());
            }
        });

        messageBadge = view.findViewById(R.id.v_message_badge);

        addIcon = view.findViewById(R.id.iv_bar_add);
        addIcon.setOnClickListener(v -> {
            if (hasAddContactPermission()) {
                onAddCardClicked();
            } else {
                ToastUtils.showToastCenter(getString(R.string.ccb_142_add_contact_no_permission));
            }
        });

        toolbarLayout = view.findViewById(R.id.ll_toolbar);

        titleTipView = view.findViewById(R.id.rtv_card_holder_title);
        titleTipView.updateTextContent(defaultFilterTitle);
        titleTipView.setOnClickListener(v -> {
            LogAgent.action("CCB_CmpCardholder", "click_filter_panel", null);
            showFilterDialog();
        });

        // Fetches the client counts in the background and stores them in settings; nothing on
        // screen is updated when it finishes.
        new ClientListNumTask().execute();

        cardFilterView = view.findViewById(R.id.card_filter_view);
        cardFilterView.changSort(sortType, false);
        cardFilterView.changeCreator(showCreateInfo, false);
        // Type 0 changes the sort: the sticky header cache is cleared first because the section
        // headers depend on the sort. Type 1 sets the company tag filter and reloads. Type 2
        // toggles the creator line, shown when the item id is 0; it is saved and the adapter is
        // updated without a reload.
        cardFilterView.setListener((type, bean) -> {
            if (type == 0) {
                itemDecoration.invalidateCache();
                recyclerView.invalidateItemDecorations();
                setSortType(bean.getId());
                String sortType;
                if (bean.getId() == PeoPleListFragment.TYPE_CREATE_DATE) {
                    sortType = "time";
                } else if (bean.getId() == PeoPleListFragment.TYPE_TITLE_NAME) {
                    sortType = "name";
                } else {
                    sortType = "company";
                }
                LogAgent.action("CCB_CmpCardholder", "click_card_rank", LogAgent.json()
                        .add("order_type", sortType).get());
            } else if (type == 1) {
                filterTagId = bean.getTagId();
                filterTagName = bean.getTitle();
                updateList(false);
                LogAgent.action("CCB_CmpCardholder", "click_filter_company", LogAgent.json()
                        .add("tag_name", bean.getTitle()).get());
            } else if (type == 2) {
                int showCreate = 1;
                if (bean.getId() != 0) {
                    showCreate = 0;
                }
                CorpSettings.setFilterShowCreateInfo(getActivity(), showCreate != 0);
                peopleAdapter.changeShowCreator(showCreate != 0);
                LogAgent.action("CCB_CmpCardholder", "click_creator_display", LogAgent
                        .json().add("show_type", showCreate).get());
            }
        });
        cardFilterView.setFilterTagVisible(listType != CacheLoader.TYPE_ADVANCE_SEARCH);
        // The tag loader returns a pair of result code and tags. Code 0 fills the company tag
        // list, code 109 passes null, and any other code leaves the list as it is.
        companyTagLoader.getCompanyTagList(given -> {
            Pair result = (Pair) given;
            Integer code = (Integer) result.item1;
            List tags = (List) result.item2;
            if (code == 0) {
                cardFilterView.initCompanyTagList(tags);
            } else if (code == 109) {
                cardFilterView.initCompanyTagList(null);
            }
        });

        topSearchLayout = view.findViewById(R.id.card_manager_top_search_layout);
        topSearchLayout.setOnClickListener(v -> {
            if (cardManagerListener != null) {
                cardManagerListener.onClickSearch();
            }
        });

        homeTipLayout = view.findViewById(R.id.cl_home_tip);
        homeTipLayout.setVisibility(selectCardMode ? View.GONE : View.VISIBLE);

        exchangeCardLayout = view.findViewById(R.id.in_exchange_card);
        exchangeCardLayout.findViewById(R.id.tv_exchange_card).setOnClickListener(this);
        exchangeCardLayout.findViewById(R.id.iv_exchange_close).setOnClickListener(this);

        expireLayout = view.findViewById(R.id.in_expire);
        expireTipView = expireLayout.findViewById(R.id.tv_expire_tip);
        expireLayout.findViewById(R.id.iv_expire_close).setOnClickListener(this);

        inviteLayout = view.findViewById(R.id.in_invite_colleague);
        inviteLayout.findViewById(R.id.tv_invite).setOnClickListener(this);
        inviteLayout.findViewById(R.id.iv_invite_close).setOnClickListener(this);
        // 成功来电数不少于3时显示来电提示条
        incomingCallLayout = view.findViewById(R.id.in_incoming_call_num);
        incomingCallNumView = incomingCallLayout.findViewById(R.id.tv_call_num);
        // The count is read once when the view is built; closing the banner hides it until the
        // view is built again.
        int num = CorpSettings.getIncomingCallSuccessNum(getActivity()); // 成功来电数
        if (num >= 3) {
            LogAgent.trace("CCB_CmpCardholder", "show_customer_calls_times",
                    LogAgent.json().add("call_times", num).get());
            incomingCallLayout.setVisibility(View.VISIBLE);
            incomingCallNumView.setText(getString(R.string.ccb_143_home_incoming_call_tip, num));
            // Runs only when the banner is shown, so the event is reported at most once per view
            // creation.
            reportCallNotificationMatch();
        }
        incomingCallLayout.findViewById(R.id.iv_call_close)
                .setOnClickListener(this);

        // The same empty layout id is looked up again here.
        emptyListLayout = view.findViewById(R.id.cl_list_empty);

        refreshInviteLayout();

        checkUnreadExchangeMsg();

        syncIngLayout = view.findViewById(R.id.sync_ing_layout);
        syncIngCountView = view.findViewById(R.id.tv_sync_ing_count);
        uploadGallery = view.findViewById(R.id.gridview_upload_card_gallery);
        // The adapter is given uploadCardList itself, which refreshSyncStatus later fills in
        // place. The gallery is disabled, so it only displays thumbnails; taps on the sync banner
        // go through onClick.
        uploadCardAdapter = new UploadCardAdapter(getActivity(), uploadCardList);
        uploadGallery.setAdapter(uploadCardAdapter);
        uploadGallery.setEnabled(false);
        syncIngLayout.setOnClickListener(this);
    }

    /**
     * The report call runs on the shared thread pool, and any failure is printed and ignored.
     */
    private void reportCallNotificationMatch() {
        ThreadPoolSingleton.getInstance()
                .executeTask(() -> {
                    try {
                        TianShuAPI.getAccountAPI().reportUserEvent("click_app_call_notification_match");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Smoothly scrolls to the first row at a fixed speed; the scroll is skipped when the view or
     * the activity is not there yet.
     */
    public void scrollToTop() {
        if (recyclerView != null) {
            if (getActivity() == null) {
                return;
            }
            FixedSpeedSmoothScroller scroller = new FixedSpeedSmoothScroller(getActivity());
            scroller.setTargetPosition(0);
            if (recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().startSmoothScroll(scroller);
            }
        }
    }

    /**
     * Hosts a single fragment and passes all intent extras to it as arguments, so the EXTRA_* keys
     * are set by whoever launches this activity. An optional EXTRA_ACTIVITY_TITLE replaces the
     * title.
     */
    public static class Activity extends ActionBarActivity {
        private PeoPleListFragment fragment = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.empty_content);
            fragment = new PeoPleListFragment();

            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();

            LogAgent.pageView("CCB_CmpCardholder");

            String title = getIntent().getStringExtra("EXTRA_ACTIVITY_TITLE");
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
        }
    }

    /**
     * Read by onQueryFilterInfoChange and onQueryTagChange, which reload when the selection is
     * unchanged and then clear this flag.
     */
    public void setNeedRefresh(boolean need) {
        needRefresh = need;
    }

    /**
     * Only records the type and whether it changed; no load starts until updateList or onResume.
     */
    public void setType(int type) {
        typeChanged = listType != type;
        listType = type;
    }

    public void setSearchKey(String searchKey) {
        PeoPleListFragment.this.searchKey = searchKey;
    }

    public void setmViewCardDetail(CardDetailCallback cb) {
        cardDetailListener = cb;
    }

    public void setICardLoadCompleteListener(LaunchCallback cb) {
    }

    /**
     * Does nothing before onViewCreated has found the expire views; visible takes a View
     * visibility constant.
     */
    public void setExpireTipVisible(int visible, String expireDate) {
        if (expireLayout != null && expireTipView != null) {
            expireTipView.setText(expireDate);
            expireLayout.setVisibility(visible);
        }
    }

    /**
     * Loads the client list counts off the main thread and saves them through CorpSettings. The
     * result is 0 on success or the code of the BaseException thrown.
     */
    private class ClientListNumTask extends AsyncTask<Void, Void, Integer> {
        private ClientListNum clientListNum;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return loadClientListNum(voids);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onNumLoaded(result);
        }

        protected void onNumLoaded(Integer result) {

        }

        protected Integer loadClientListNum(Void... voids) {
            int result = 0;
            try {
                clientListNum = MainApplication.getCCSApi().getClientListNum();
                if (clientListNum != null) {
                    CorpSettings.saveClientListNum(clientListNum);
                }
            } catch (BaseException e) {
                e.printStackTrace();
                result = e.code;
            }
            return result;
        }
    }

    /**
     * Called when the toolbar search icon or the top search bar is tapped; a null listener means
     * taps do nothing.
     */
    public interface CardManagerListener {
        void onClickSearch();
    }
}
