/*
 * Shows the default customer filter and a list of custom filters, and lets the user change the
 * default or open a filter for editing. Filters come from FilterManager; when it returns none,
 * three fixed filters with ids "0", "1" and "3" take their place. Fixed ids are labeled from
 * string resources, and any other id is a custom filter shown by its own name. loadFilterInfos
 * fills the shared filterInfos field and the default-name label. onCreate and onActivityResult
 * pick out the custom filters for the adapter, and the add and edit screens report back through
 * request codes 101 and 102.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.util.FilterInfo;
import com.pelrofen.logagent.LogAgent;

import java.util.ArrayList;
import java.util.List;

import app.res.DialogHelper;
import eventlog.EventLogger;
import app.util.CorpSettings;
import app.util.FilterManager;

public class FilterManagementActivity extends ActionBarActivity implements View.OnClickListener {
    /**
     * Id of the default filter, reloaded from CorpSettings before each use.
     */
    private String defaultFilterId = "0";
    /**
     * Raw filter list shared by the load, dialog and refresh code; each of them reassigns it, and
     * the dialog's click handler indexes it by position.
     */
    private ArrayList filterInfos = null;

    private TextView defaultFilterNameView = null;
    private ListView customFilterListView = null;
    private CustomFilterAdapter customFilterAdapter = null;

    /**
     * load默认的过滤器信息
     */
    private void loadFilterInfos() {
        // Reads the stored default id and the filter list, then writes the default's name into
        // defaultFilterNameView, which must already be set.
        defaultFilterId = CorpSettings.getDefaultFilterId(this);
        filterInfos = FilterManager.getInstance(this).getFilterInfo();
        // A null or empty result falls back to the three fixed filters; their names are null
        // because fixed ids are labeled from resources below.
        if (filterInfos == null || filterInfos.size() == 0) {
            filterInfos = new ArrayList<FilterInfo>();
            filterInfos.add(new FilterInfo(null, "0", null, null));
            filterInfos.add(new FilterInfo(null, "1", null, null));
            filterInfos.add(new FilterInfo(null, "3", null, null));
        }
        //显示默认过滤器的名称
        for (FilterInfo filterInfo : (ArrayList<FilterInfo>) filterInfos) {
            // The first filter whose id matches the stored default sets the label and ends the
            // method.
            if (filterInfo.id.equals(defaultFilterId)) {
                String defaultFilterName = null;
                if (filterInfo.id.equals("0")) {
                    defaultFilterName = getString(R.string.label_client_of_all);
                } else if (filterInfo.id.equals("1")) {
                    defaultFilterName = getString(R.string.label_client_of_mine);
                } else if (filterInfo.id.equals("3")) {
                    defaultFilterName = getString(R.string.label_client_of_share);
                } else {
                    defaultFilterName = filterInfo.name;
                }
                defaultFilterNameView.setText(defaultFilterName);
                return;
            }
        }

        //如果默认过滤器ID不存在，则显示对应的标签
        boolean isJapan = CardUtils.isJapan(this);
        // Reached only when no filter has the stored id, such as an id no longer in the list. The
        // default is reset to "1" when CardUtils.isJapan is true and to "0" otherwise, and it is
        // saved so later reads agree.
        defaultFilterId = isJapan ? "1" : "0";
        CorpSettings.setDefaultFilterId(this, defaultFilterId);
        defaultFilterNameView.setText(getString(isJapan ? R.string.label_client_of_mine : R.string.label_client_of_all));
    }

    /**
     * 显示默认filter的设置dialog
     */
    private void showDefaultFilterDialog() {
        // Rebuilds the list the same way loadFilterInfos does, so the dialog reflects the current
        // stored filters and default.
        defaultFilterId = CorpSettings.getDefaultFilterId(this);
        filterInfos = FilterManager.getInstance(this).getFilterInfo();
        if (filterInfos == null || filterInfos.size() == 0) {
            filterInfos = new ArrayList<FilterInfo>();
            filterInfos.add(new FilterInfo(null, "0", null, null));
            filterInfos.add(new FilterInfo(null, "1", null, null));
            filterInfos.add(new FilterInfo(null, "3", null, null));
        }
        // labels is built in the same order as filterInfos, so the index the dialog reports picks
        // both the filter and its label.
        final List labels = new ArrayList();
        int item_num = 0;
        // Stays 0 when no filter matches the stored default, so the first entry is preselected.
        int sel_item = 0;
        for (FilterInfo filterInfo : (ArrayList<FilterInfo>) filterInfos) {
            if (filterInfo.id.equals("0")) {
                labels.add(getString(R.string.label_client_of_all));
            } else if (filterInfo.id.equals("1")) {
                labels.add(getString(R.string.label_client_of_mine));
            } else if (filterInfo.id.equals("3")) {
                labels.add(getString(R.string.label_client_of_share));
            } else {
                labels.add(filterInfo.name);
            }
            if (filterInfo.id.equals(defaultFilterId)) {
                sel_item = item_num;
            }
            item_num++;
        }
        new DialogHelper.AlertDialogBuilder(this).setTitle(R.string.ccb1_6_33).setSingleChoiceItems((CharSequence[]) labels.toArray(new CharSequence[0]), sel_item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String filterId = ((FilterInfo) filterInfos.get(which)).id;
                CorpSettings.setDefaultFilterId(FilterManagementActivity.this, filterId);
                defaultFilterNameView.setText((CharSequence) labels.get(which));
                dialog.dismiss();
                // The logged value is 1 when the fixed "0" filter is chosen and 0 for any other.
                EventLogger.printValue(100019, filterId.equals("0") ? 1 : 0);
            }
        }).create().show();
    }


    @Override
    protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE;
    }

    /**
     * listView子项目的数据结构
     *
     */
    private class ViewHolder {
        /**
         * Holds the views of one recycled row, so getView skips findViewById when a row is reused.
         */
        View nameLayout;
        TextView nameText;
    }

    /**
     * 自定义过滤器
     *
     */
    private class CustomFilterAdapter extends BaseAdapter {
        private Context context = null;
        /**
         * Only custom filters are passed in; callers remove the fixed ids before the list reaches
         * the adapter.
         */
        private List filters = new ArrayList();

        public CustomFilterAdapter(Context context, List<FilterInfo> zdyFilterInfoArray) {
            this.filters = zdyFilterInfoArray;
            this.context = context;
        }

        @Override
        public int getCount() {
            return filters.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return filters.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A new row is inflated only when the list offers no recycled view; recycled rows
            // carry their holder in the tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.zdy_filter_item, null);

                viewHolder = new ViewHolder();
                viewHolder.nameLayout = convertView.findViewById(R.id.layout_zdy_filter_name);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_zdy_filter_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final FilterInfo filterInfo = (FilterInfo) filters.get(position);
            // The click listener is set again on every bind because a recycled row would otherwise
            // still open the filter it showed before.
            viewHolder.nameText.setText(filterInfo.name);
            //编辑自定义过滤器
            viewHolder.nameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogAgent.action("CCB_FilterSettings", "click_custom_filter_tag", LogAgent.json().add("filter_name", filterInfo.name).get());
                    EventLogger.print(100019);
                    //编辑自定义过滤器
                    Intent intent = new Intent(context, AdvancedSearchActivity.class);
                    // Type 1 opens the filter for editing; request code 102 makes onActivityResult
                    // reload the list when the editor returns RESULT_OK.
                    intent.putExtra("EXTRA_ADVANCE_SEARCH_TYPE", 1);
                    intent.putExtra("EXTRA_ADVANCE_SEARCH_INFO", filterInfo);
                    startActivityForResult(intent, 102);
                }
            });

            return convertView;
        }

        /**
         * 修改数据源
         *
         * @param filterInfos
         */
        public void setZdyFilterInfoArray(List<FilterInfo> filterInfos) {
            // Swaps the list without notifying the view; the caller must call notifyDataSetChanged
            // afterwards, as onActivityResult does.
            this.filters = filterInfos;
        }
    }

    /**
     * 新增或编辑自定义过滤器返回后刷新列表
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // loadFilterInfos replaces filterInfos, so the custom-only list is
        // rebuilt from it.
        if (resultCode == RESULT_OK && ((requestCode == 101) || (requestCode == 102))) {
            //重新获取过滤器信息
            loadFilterInfos();
            //去掉固定的过滤器，把自定义的过滤器传入customFilterAdapter
            List filterInfosExceptFixed = new ArrayList<FilterInfo>();
            // Same split as in onCreate: any id other than "0", "1" or "3" is a custom filter.
            for (FilterInfo filterInfo : (ArrayList<FilterInfo>) filterInfos) {
                if (!filterInfo.id.equals("0") && !filterInfo.id.equals("1") && !filterInfo.id.equals("3")) {
                    filterInfosExceptFixed.add(filterInfo);
                }
            }
            customFilterAdapter.setZdyFilterInfoArray(filterInfosExceptFixed);

            //刷新列表
            customFilterAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View v) {
        //设置默认过滤器
        if (v.getId() == R.id.layout_choose_default_filter) {
            // Only the default-filter row is registered with this listener; the footer and the
            // list rows use their own listeners.
            LogAgent.action("CCB_FilterSettings", "click_default_filter", null);
            EventLogger.print(100017);
            showDefaultFilterDialog();
        }
    }

    /**
     * 页面加载创建
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogAgent.pageView("CCB_FilterSettings");
        setContentView(R.layout.filter_management_layout);
        setTitle(getString(R.string.ccb1_6_19));

        View layout_choose_default_filter = findViewById(R.id.layout_choose_default_filter);
        layout_choose_default_filter.setOnClickListener(this);

        defaultFilterNameView = (TextView) findViewById(R.id.txt_default_filter_name);

        // Must run after defaultFilterNameView is found, because it writes the default name into
        // that view.
        loadFilterInfos();

        //列表里只显示自定义的过滤器
        List filterInfosExceptFixed = new ArrayList<FilterInfo>();
        for (FilterInfo filterInfo : (ArrayList<FilterInfo>) filterInfos) {
            if (!filterInfo.id.equals("0") && !filterInfo.id.equals("1") && !filterInfo.id.equals("3")) {
                filterInfosExceptFixed.add(filterInfo);
            }
        }

        customFilterListView = (ListView) findViewById(R.id.list_zdy_filter);
        //添加自定义过滤器的按钮
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View footerView = layoutInflater.inflate(R.layout.filter_managent_listview_footer_view, null);
        // The footer sits below the custom rows and acts as the add button; type 2 opens an empty
        // search for a new filter, and request code 101 triggers the same reload as an edit.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 新增自定义过滤器
                LogAgent.action("CCB_FilterSettings", "click_new_custom_filter", null);
                EventLogger.print(100018);
                Intent intent = new Intent(FilterManagementActivity.this, AdvancedSearchActivity.class);
                intent.putExtra("EXTRA_ADVANCE_SEARCH_TYPE", 2);
                startActivityForResult(intent, 101);
            }
        });
        // Passing true for isSelectable makes the footer a clickable list item.
        customFilterListView.addFooterView(footerView, null, true);
        customFilterAdapter = new CustomFilterAdapter(this, filterInfosExceptFixed);
        customFilterListView.setAdapter(customFilterAdapter);
    }

    @Override
    protected boolean useNewToolBar() {
        return true;
    }
}
