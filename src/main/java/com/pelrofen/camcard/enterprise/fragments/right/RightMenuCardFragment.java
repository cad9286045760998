/*
 * Builds the card section of the right drawer: a ListView of fixed header rows (client scopes,
 * saved filters, subordinate and advanced-search entries, tag-management separator) above a list
 * of company tags. onCreateView builds the headers through initView and starts TagLoadTask, which
 * shows the tags from the cache file first, then the server list, which it writes back to that
 * file. loadClientListNum puts client counts on the scope headers, first from settings and then
 * from ClientNumTask, with network requests at most once per 30 seconds. Clicks become TagInfo or
 * FilterInfo choices for the RightMenuCallback, and subordinateClickListener must be set before
 * the -4 row is clicked.
 */
package com.pelrofen.camcard.enterprise.fragments.right;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.AdvancedSearchActivity;
import com.pelrofen.camcard.enterprise.FilterManagementActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.StaffListFragment;
import com.pelrofen.camcard.enterprise.fragments.tag.CompanyTagManageFragment;
import com.pelrofen.camcard.enterprise.util.FilterInfo;
import com.pelrofen.camcard.sales.api.ClientListNum;
import com.pelrofen.camcard.sales.api.Permission;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.view.ProgressWheel;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.CorpSettings;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import app.util.FilterManager;

import eventlog.EventLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RightMenuCardFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Kept so cancelAsyncTaskWhenRunning can stop it; replaced on each loadTags call.
     */
    private TagLoadTask tagLoadTask = null;
    private ClientNumTask clientNumTask = null;
    /**
     * Progress view inside the tag separator header. It is null until addHeaders first runs and is
     * reassigned on every rebuild, hence the null checks in TagLoadTask.
     */
    private View tagLoadingView = null;
    /**
     * Backing list of tagAdapter. TagLoadTask replaces its contents on the UI thread and then
     * calls notifyDataSetChanged, so changes belong on that thread.
     */
    ArrayList tagList = new ArrayList();
    ArrayAdapter tagAdapter;
    /**
     * Receives tag and filter choices; onItemClick does nothing while it is null.
     */
    RightMenuFragment.RightMenuCallback filterChangeListener;
    RightMenuFragment.SubordinateClickListener subordinateClickListener;

    /**
     * Every header view added by addHeaders, in insertion order. loadHeadView uses it to remove
     * them, and updateClientNums scans it for count rows. Its size also bounds the search in
     * doSelectDefaultFilter.
     */
    ArrayList<View> headerViews = new ArrayList<View>();
    ListView tagListView;
    private ProgressWheel clientNumProgress;
    
    private long lastClickedId = -1;
    /**
     * Time of the last network count request. Starting at 0 lets the first loadClientListNum call
     * always pass the 30 second check.
     */
    private long lastNumLoadTime = 0;
    
    /**
     * Adapter over tagList that shows each tag's toString in R.id.textView1 of tag_list_item.
     */
    private class TagAdapter extends ArrayAdapter {
        public TagAdapter(Context context, int resource, int textViewResourceId,
                List objects) {
            super(context, resource, textViewResourceId, objects);
        }
        
        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
    
    /**
     * Takes the cache file path as params[0] and may publish twice: first the tags parsed from
     * that file (skipped if it can't be read), then the server list after saving it to the same
     * file. Each publish replaces the shown list, so cached tags appear at once and are then
     * superseded. If listAllTags throws, only the cached tags remain. The result is 0 in every
     * case.
     */
    private class TagLoadTask extends AsyncTask<String, ArrayList, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            
            String tagFilename = params[0];
            String tagFileJsonStr = FileUtil.readFileString(tagFilename);
            if (tagFileJsonStr != null) {
                ArrayList tagFileTagList = TagInfo.parse(tagFileJsonStr);
                publishProgress(tagFileTagList);
            }
            try {
                ArrayList tagList = MainApplication.getCCSApi().listAllTags();
                String tagListJsonStr = tagsToJson(tagList);
                FileUtil.saveFile(tagListJsonStr, tagFilename, false);
                publishProgress(tagList);
            } catch (BaseException e) {
                e.printStackTrace();
            }
            return 0;
        }
        
        /**
         * Only forwards to the base onPostExecute; no UI work happens when loading ends.
         */
        protected void onTagsLoaded(Integer ret) {
            super.onPostExecute(ret);
        }
        
        @Override
        protected void onProgressUpdate(ArrayList... values) {
            updateTagList(values);
        }
        
        /**
         * Runs on the UI thread through onProgressUpdate. Only the first list passed is used, and
         * a null list leaves the tag section empty.
         */
        protected void updateTagList(ArrayList... tagsList) {
            if (tagLoadingView != null) {
                tagLoadingView.setVisibility(View.GONE);
            }
            // Clearing first makes the server list replace the cached one instead of being
            // appended to it.
            tagList.clear();
            ArrayList listData = tagsList[0];
            if (listData != null) {
                tagList.addAll(listData);
            }
            
            tagAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Integer ret) {
            onTagsLoaded(ret);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (tagLoadingView != null) {
                tagLoadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * cancel(true) may also interrupt the worker thread, and a cancelled task gets onCancelled
     * instead of onPostExecute, so its UI callbacks are skipped.
     */
    public void cancelAsyncTaskWhenRunning() {
        if (tagLoadTask != null) {
            tagLoadTask.cancel(true);
        }
        if (clientNumTask != null) {
            clientNumTask.cancel(true);
        }
    }
    
    /**
     * Fetches client counts off the UI thread and stores them in CorpSettings, where later
     * loadClientListNum calls read them. It returns 0 on success or the BaseException code on
     * failure.
     */
    private class ClientNumTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Written on the worker thread and read in onPostExecute. It may stay null even when 0 is
         * returned, and updateClientNums ignores null.
         */
        private ClientListNum result;

        @Override
        protected Integer doInBackground(Void... params) {
            int ret;
            try {
                result = MainApplication.getCCSApi().getClientListNum();
                if (result != null) {
                    CorpSettings.saveClientListNum(result);
                }
                ret = 0;
            } catch (BaseException e) {
                e.printStackTrace();
                ret = e.code;
            }
            return ret;
        }
        
        /**
         * The spinner is hidden on any result. Counts change only when ret is 0, so a failure
         * keeps whatever was shown from settings.
         */
        protected void onClientNumFetched(Integer ret) {
            clientNumProgress.setVisibility(View.GONE);
            if(ret == 0) {
                updateClientNums(result);
            }
        }

        @Override
        protected void onPostExecute(Integer ret) {
            onClientNumFetched(ret);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            clientNumProgress.setVisibility(View.VISIBLE);
        }
        
    }
    
    /**
     * Empties the shown tags at once, then starts a new TagLoadTask on taglist.dat under
     * Const.DIR_LIST.
     */
    public void loadTags() {
        if (tagList != null) {
            tagList.clear();
        }
        if (tagAdapter != null) {
            tagAdapter.notifyDataSetChanged();
        }
        tagLoadTask = new TagLoadTask();
        tagLoadTask.execute(Const.DIR_LIST + "taglist.dat");
    }
    
    /**
     * Converts each TagInfo with toJSONObject into one JSON array string for the cache file. A tag
     * whose conversion throws is left out, and a null list gives null.
     */
    private String tagsToJson(ArrayList tagList) {
        if (tagList == null) {
            return null;
        } else {
            JSONArray tagsArray = new JSONArray();
            Iterator itr = tagList.iterator();
            while (itr.hasNext()) {
                TagInfo ti = (TagInfo) itr.next();
                try {
                    tagsArray.put(ti.toJSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return tagsArray.toString();
        }
    }
    
    /**
     * Rebuilds all headers in a fixed order that doSelectDefaultFilter relies on. The order is:
     * the management row (position 0, not selectable), the -1, -2, -3 and -7 scope rows (positions
     * 1 to 4), the displayable saved filters, the -8, -4 and -5 rows, and finally the separator,
     * which is not selectable.
     */
    private void addHeaders(ListView listview) {
        headerViews.clear();
        View headerViewGo = View.inflate(getActivity(), R.layout.company_right_header, null);
        clientNumProgress = (ProgressWheel) headerViewGo.findViewById(R.id.progress_load_client_num);
        // Stays hidden until ClientNumTask starts.
        clientNumProgress.setVisibility(View.GONE);
        headerViewGo.findViewById(R.id.tv_filter_manage).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                EventLogger.print(100016);
                Intent mIntent = new Intent(getActivity(), FilterManagementActivity.class);
                startActivity(mIntent);
            }
        });
        listview.addHeaderView(headerViewGo, null, false);
        headerViews.add(headerViewGo);
        
        ArrayList<FilterInfo> filterInfos = FilterManager.getInstance(getActivity()).getFilterInfo();
        ArrayList<FilterInfo> displayFilterInfos = new ArrayList<FilterInfo>();
        // Filters with ids 0, 1 and 3 get no row of their own; doSelectDefaultFilter maps those
        // ids to the fixed positions 1 to 3.
        for(FilterInfo fi : filterInfos) {
            if(fi.id.equals("0") || fi.id.equals("1") || fi.id.equals("3")) {
                continue;
            }
            displayFilterInfos.add(fi);
        }
        // tag headers
        TagInfo tag = null;
        tag = new TagInfo(getString(R.string.label_client_of_all), -1L);
        headerViews.add(addTagHeader(listview, tag));
        
        tag = new TagInfo(getString(R.string.label_client_of_mine), -2L);
        headerViews.add(addTagHeader(listview, tag));
        
        tag = new TagInfo(getString(R.string.label_client_of_share), -3L);
        headerViews.add(addTagHeader(listview, tag));
        
        tag = new TagInfo(getString(R.string.label_client_of_my_share), -7L);
        headerViews.add(addTagHeader(listview, tag));

        // filter headers
        for(FilterInfo fi : displayFilterInfos) {
            headerViews.add(addFilterHeader(listview, fi));
        }
        
        // share views header
        tag = new TagInfo(getString(R.string.ccb117_label_client_save_from_share), -8L);
        headerViews.add(addTagHeader(listview, tag));

        tag = new TagInfo(getString(R.string.label_client_of_subordiante), -4L);
        headerViews.add(addTagHeader(listview, tag));

        tag = new TagInfo(getString(R.string.label_advance_search), -5L);
        headerViews.add(addTagHeader(listview, tag));
        
        
        
        // The separator holds the tag loading indicator and, when permitted, the entry to tag
        // management.
        View headerViewSeparator = View.inflate(getActivity(), R.layout.tag_list_separator, null);
        TextView tvTagManage = (TextView) headerViewSeparator.findViewById(R.id.tv_tag_manage);
        tagLoadingView = headerViewSeparator.findViewById(R.id.pb_loading);
        if (canManageTags()) {
            tvTagManage.setVisibility(View.VISIBLE);
            tvTagManage.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), CompanyTagManageFragment.Activity.class);
                    startActivity(i);
                }
            });
        } else {
            tvTagManage.setVisibility(View.GONE);
        }
        listview.addHeaderView(headerViewSeparator, null, false);
        headerViews.add(headerViewSeparator);
    }

    /**
     * Returns false while the application holds no base permission; otherwise CCEUtils decides
     * from that permission.
     */
    private boolean canManageTags() {
        MainApplication mainApp = (MainApplication) getActivity().getApplicationContext();
        Permission basePermission = mainApp.getBasePermission();
        if (basePermission == null) {
            return false;
        }
        return CCEUtils.isHaveCompanyTagManagementPermission(basePermission);
    }

    /**
     * Headers are added before setAdapter because older ListView versions reject addHeaderView
     * once an adapter is set.
     */
    private void initView(View rootView) {
        tagListView = (ListView) rootView.findViewById(R.id.tag_list);
        tagListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        tagListView.setOnItemClickListener(this);
        tagAdapter = new TagAdapter(getActivity(), R.layout.tag_list_item,
                R.id.textView1, tagList);
        addHeaders(tagListView);
        tagListView.setAdapter(tagAdapter);
    }
    
    /**
     * Rebuilds the headers, for example after the saved filters change. The adapter is detached
     * first so new headers can be added, then attached again.
     */
    public void loadHeadView() {
    	for(View view : headerViews) {
    		tagListView.removeHeaderView(view);
    	}
    	tagListView.setAdapter(null);
    	addHeaders(tagListView);
    	tagListView.setAdapter(tagAdapter);
    }

    /**
     * Checks the header row for a default filter id. Ids 0, 1 and 3 map to positions 1, 2 and 3.
     * Other ids are searched from position 4 up to the header count, and position 4 is skipped
     * because it holds the -7 TagInfo. With two saved filters there are 11 headers, so the filters
     * at positions 5 and 6 are compared with the id. An unknown id falls back to position 1.
     */
    public void doSelectDefaultFilter(String id) {
        int pos = 1;
        if (id.equals("0")) {
        	pos = 1;
        } else if(id.equals("1")) {
        	pos = 2;
        } else if(id.equals("3")) {
            pos = 3;
        } else {
            for (int i = 4; i < headerViews.size(); i++) {
                Object h = tagListView.getItemAtPosition(i);
                if (h instanceof FilterInfo) {
                   FilterInfo fi = (FilterInfo) h;
                   if (fi.id.equals(id)) {
                       pos = i;
                       break;
                   }
                }
            }
        }
        if (tagListView != null) {
        	tagListView.setItemChecked(pos, true);
        }
    }
    
    /**
     * Passing the FilterInfo as the header's data makes getItemAtPosition return it in onItemClick
     * and doSelectDefaultFilter. The row is selectable.
     */
    View addFilterHeader(ListView lv, FilterInfo fi) {
        TextView titleView = null;
        View textv = View.inflate(getActivity(), R.layout.tag_list_item, null);
        titleView = (TextView) textv.findViewById(R.id.textView1);
        titleView.setText(fi.name);
        lv.addHeaderView(textv, fi, true);
        return textv;
    }
    
    /**
     * The id is stored as a view tag under R.id.type_filt_all so updateClientNums can find the
     * scope rows. Ids -1, -2, -3, -7 and -8 use the layout with a count field. The -4 and -5 rows,
     * which open other screens, get an arrow instead.
     */
    View addTagHeader(ListView lv, TagInfo ti) {
    	View textv = null;
    	// headers that can show a client count
    	if(ti.getId() == -1L
    			|| ti.getId() == -2L
    			|| ti.getId() == -3L
    			|| ti.getId() == -7L
    			|| ti.getId() == -8L) {
    		textv = View.inflate(getActivity(), R.layout.tag_list_num_item, null);
    	}else {
    		textv = View.inflate(getActivity(), R.layout.tag_list_item, null);
    	}
        
    	textv.setTag(R.id.type_filt_all, Long.valueOf(ti.getId()));
        TextView tv = (TextView) textv.findViewById(R.id.textView1);
        tv.setText(ti.toString());
        if (ti.getId() == -4L
                || ti.getId() == -5L) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow, 0);
        }else if(ti.getId() == -1L
    			|| ti.getId() == -2L
    			|| ti.getId() == -3L
    			|| ti.getId() == -7L) {
        	// The count stays hidden until showClientNum gets a positive number. For -8 it is not
        	// hidden here and keeps the layout's default.
        	textv.findViewById(R.id.tv_client_list_num).setVisibility(View.GONE);
        }
        
        lv.addHeaderView(textv, ti, true);
        return textv;
    }

    /**
     * initView must run before loadTags, because the task's updates use tagAdapter and the header
     * views it creates.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.right_menu_fragment_layout_card, container, false);
        initView(rootView);
        loadTags();
        return rootView;
    }

    /**
     * Nothing happens until a RightMenuCallback is set. Positions include headers, so the row's
     * data decides the action. -5 and -4 open other screens and leave the filter unchanged.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (filterChangeListener!=null) {
            Object itemAtPosition = tagListView.getItemAtPosition(position);
            if(itemAtPosition instanceof TagInfo) {
                TagInfo ti = (TagInfo) itemAtPosition;
                lastClickedId = ti.getId();
                if(lastClickedId == -5L) { // 打开高级筛选
                    EventLogger.print(100014);
                    Intent intent = new Intent(getActivity(), AdvancedSearchActivity.class);
                    startActivity(intent);
                    return;
                }
                if(lastClickedId == -4L) { // 选择下属
                    EventLogger.print(100012);
                    subordinateClickListener.onSubordinateClick(StaffListFragment.SELECT_TYPE_CARD);
                    return;
                }
                // Only the -1, -2 and -3 scopes log an event; -7, -8 and loaded tags change the
                // filter without one.
                int eventId = -1;
                if(lastClickedId == -1L) {
                    eventId = 100009;
                } else if(lastClickedId == -2L) {
                    eventId = 100010;
                } else if(lastClickedId == -3L) {
                    eventId = 100011;
                }
                if(eventId >= 0) {
                    EventLogger.print(eventId);
                }
                filterChangeListener.onTagChange(ti);
            } else if(itemAtPosition instanceof FilterInfo){
                EventLogger.print(100013); // 普通的筛选记录事件
                FilterInfo fi = (FilterInfo) itemAtPosition;
                filterChangeListener.onFilterInfoChange(fi);
            }
        }
    }

    /**
     * Shows the counts stored in CorpSettings first. It requests fresh ones only when the device
     * is online and more than 30000 ms have passed since the last request. Example: calls at 0 s
     * and 20 s start one request, and a call at 31 s starts another.
     */
    public void loadClientListNum(){
        ClientListNum listNum = CorpSettings.getClientListNum();
        if(listNum != null) {
            updateClientNums(listNum);
        }

        if (CardUtils.isConnectOk(getActivity())
                && System.currentTimeMillis() - lastNumLoadTime > 30000L) {
            clientNumTask = new ClientNumTask();
            clientNumTask.execute();
            // Stamped when the request starts, not when it ends, so a failed request also blocks
            // another request for 30 seconds.
            lastNumLoadTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Matches each header's stored id to a ClientListNum field: -1 to icansee, -2 to icreate, -3
     * to shared2me, -7 to shared and -8 to ccbshared2me. Headers without an id tag, and the -4 and
     * -5 rows, are left unchanged.
     */
    private void updateClientNums(ClientListNum listNum) {
        if(listNum == null || headerViews == null) {
            return;
        }
        for(View view : headerViews) {
            if(view.getTag(R.id.type_filt_all) != null) {
                Long id = (Long) view.getTag(R.id.type_filt_all);
                if(id == -1L) {
                    showClientNum(view, listNum.icansee);
                } else if(id == -2L) {
                    showClientNum(view, listNum.icreate);
                } else if(id == -3L) {
                    showClientNum(view, listNum.shared2me);
                } else if(id == -7L) {
                    showClientNum(view, listNum.shared);
                } else if(id == -8L) { // 客户中的 share views
                    showClientNum(view, listNum.ccbshared2me);
                }
            } else {
                continue;
            }
        }
    }
    
    /**
     * A zero or negative number hides the count instead of showing 0.
     */
    private void showClientNum(View view, int number) {
        if(number > 0) {
          view.findViewById(R.id.tv_client_list_num).setVisibility(View.VISIBLE);
          TextView numText = (TextView) view.findViewById(R.id.tv_client_list_num);
          numText.setText(number + "");
        } else {
            view.findViewById(R.id.tv_client_list_num).setVisibility(View.GONE);
        }
    }
    
    /**
     * RightMenuFragment.update sets this on each type 1 update.
     */
    public void setFilterChangeListener(RightMenuFragment.RightMenuCallback listener) {
        this.filterChangeListener = listener;
    }
    
    public void setSubordinateClickListener(RightMenuFragment.SubordinateClickListener listener) {
        this.subordinateClickListener = listener;
    }
}
