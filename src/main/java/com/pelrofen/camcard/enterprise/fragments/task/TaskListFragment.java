/*
 * Shows tasks on two pages, unfinished and completed, in a ViewPager with a hand-built tab row,
 * and keeps both pages on the same query. onCreate builds both child fragments from the same
 * arguments and reads the first task type and charge person. onCreateView wires the adapter and
 * tabs. onViewCreated binds the title, add button and no-permission text, which onResume then
 * shows or hides according to the add-task permission. Filter choices arrive through the
 * RightMenuCallback methods, which store the task type, tag and staff in fields and push them to
 * both pages; every page switch pushes the stored query again. The nested Activity hosts the
 * fragment on its own and forwards its add menu item to it.
 */
package com.pelrofen.camcard.enterprise.fragments.task;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.DisplayUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.filter.dialog.FilterTaskDialogFragment;
import com.pelrofen.camcard.enterprise.fragments.right.RightMenuFragment;
import com.pelrofen.camcard.enterprise.util.FilterInfo;
import com.pelrofen.camcard.sales.api.DepartmentInfo;
import com.pelrofen.camcard.sales.api.StaffInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.logagent.LogAgent;

import n6.EnterprisePermissionChecker;
import app.util2.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskListFragment extends Fragment implements RightMenuFragment.RightMenuCallback, ViewPager.OnPageChangeListener {
    /**
     * Raw lists handed to MyFragmentAdapter by reference; index 0 is the unfinished page and index
     * 1 the completed page, in the same order as tabTitles, which addTabViews and onPageSelected
     * rely on.
     */
    private List pageFragments = new ArrayList<>();
    private List tabTitles = new ArrayList<>();

    private LinearLayout tabLayout;
    private ViewPager viewPager;
    private MyFragmentAdapter pagerAdapter;
    private UnFinishedTaskListFragment unfinishedFragment;
    private CompleteTaskListFragment completeFragment;

    private TextView titleView;
    private ImageView addButton;
    private TextView noPermissionView;
    private String relatedId = null;//任务的相关客户ID
    private String relatedName = null;

    /**
     * Current tag filter; its id 0 takes the first branch of onTagChange, so a page switch before
     * any choice sends this tag with type 1.
     */
    private TagInfo tagInfo = new TagInfo(null, 0);
    // 任务类型
    private int taskType = 1;
    //务负责人
    private StaffInfo staffInfo = new StaffInfo("", -1);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogAgent.pageView("CCB_TaskListPage");
        Bundle data = getArguments();
        unfinishedFragment = new UnFinishedTaskListFragment();
        completeFragment = new CompleteTaskListFragment();
        // Both pages get the same Bundle, so they start from the same arguments as this fragment.
        unfinishedFragment.setArguments(data);
        completeFragment.setArguments(data);
        if (data != null) {
            taskType = data.getInt("EXTRA_TASK_TYPE", 1);
            long userId = data.getLong("EXTRA_COLLEAGUE_ID", -1);
            String userName = data.getString("EXTRA_CHARGE_NAME");
            relatedId = data.getString("EXTRA_VCF_ID");
            relatedName = data.getString("EXTRA_NAME");
            // -1 is the getLong default, so staffInfo keeps its ("", -1) placeholder unless a
            // colleague id was passed, and openTaskEditor then sends no charge person.
            if (userId != -1) {
                staffInfo = new StaffInfo(userName, userId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.task_list, null);
        tabLayout = (LinearLayout) rootView.findViewById(R.id.tabLayout);
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        String unfinishString = getString(R.string.c_task_unfinish);
        String completeString = getString(R.string.c_task_complete);
        // The fields outlive the view, so onCreateView can run again on an instance whose lists
        // are already filled; clearing first keeps exactly two titles and two pages.
        tabTitles.clear();
        tabTitles.add(unfinishString);
        tabTitles.add(completeString);
        pageFragments.clear();
        pageFragments.add(unfinishedFragment);
        pageFragments.add(completeFragment);
        pagerAdapter = new MyFragmentAdapter(getChildFragmentManager(), tabTitles, pageFragments);
        viewPager.setAdapter(pagerAdapter);

        // Runs after setAdapter; selectTab(0, true) then finds the first tab by child index, so
        // the tabs must exist before it.
        addTabViews();
        viewPager.addOnPageChangeListener(this);
        selectTab(0, true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a permission change takes effect on return; true shows tabs,
        // pager and title arrow, false shows only the no-permission text.
        boolean showAdd = hasAddPermission();
        tabLayout.setVisibility(showAdd ? View.VISIBLE : View.GONE);
        viewPager.setVisibility(showAdd ? View.VISIBLE : View.GONE);
        noPermissionView.setVisibility(showAdd ? View.GONE : View.VISIBLE);
        if (showAdd) {
            showTitleArrow();
        } else {
            //如果没有权限，隐藏小箭头
            clearTitleDrawable();
        }
    }

    private boolean hasAddPermission() {
        EnterprisePermissionChecker permissionChecker = EnterprisePermissionChecker.INSTANCE;
        return permissionChecker.isAddTask(getActivity().getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reuses the add button's click handler, so logging and the permission check stay in one
        // place.
        if (item.getItemId() == R.id.menu_add) {
            addButton.callOnClick();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout toolBar = (LinearLayout) view.findViewById(R.id.ll_toolbar);
        // The nested Activity puts EXTRA_FROM_ACTIVITY true, which hides this toolbar; with no
        // arguments the toolbar keeps its layout visibility.
        if (getArguments() != null) {
            toolBar.setVisibility(getArguments().getBoolean("EXTRA_FROM_ACTIVITY", false) ? View.GONE : View.VISIBLE);
        }
        titleView = (TextView) view.findViewById(R.id.tv_task_title);
        titleView.setText(R.string.c_my_task);
        //点击标题打开筛选
        titleView.setOnClickListener(v -> {
            //有添加权限就允许筛选
            if (hasAddPermission()) {
                // Without permission the click is ignored without any message.
                LogAgent.action("CCB_TaskListPage", "click_filter_all_tasks", null);
                showFilterDialog();
            }
        });
        addButton = (ImageView) view.findViewById(R.id.iv_bar_add);
        // Logged before the permission check, so a refused attempt is still counted.
        addButton.setOnClickListener(v -> {
            LogAgent.action("CCB_TaskListPage", "click_add_new_task", null);
            if (hasAddPermission()) {
                openTaskEditor();
            } else {
                // 没有添加权限的提示
                String noPermission = getString(R.string.ccb_142_add_task_no_permission);
                ToastUtils.showToastCenter(noPermission);
            }
        });
        noPermissionView = view.findViewById(R.id.tv_no_permission);
    }

    private void showFilterDialog() {
        FilterTaskDialogFragment dialog = FilterTaskDialogFragment.newInstance();
        // The child fragment manager ties the dialog to this fragment's lifetime.
        dialog.show(getChildFragmentManager(), "dialog_filter_task");
    }

    @Override
    public void onSubordinateChange(StaffInfo staffInfo) {
        // user_id -1 selects the subordinates' clients with type 2; any other id selects that
        // person with type 7, e.g. id 42 named "Lee" gives title "Lee" and tag ("Lee", 42).
        titleView.setText(staffInfo.name);
        if (staffInfo.user_id == -1) {
            this.staffInfo = staffInfo;
            this.taskType = 2;
            //在任务tab页，下拉列表选择“下属客户”
            TagInfo tagInfo = new TagInfo(getString(R.string.label_client_of_subordiante), 2);
            notifyQueryChange(tagInfo, 2);
        } else {
            this.staffInfo = staffInfo;
            this.taskType = 7;
            //在任务tab页，下拉列表选择某人
            TagInfo tagInfo = new TagInfo(staffInfo.name, staffInfo.user_id);
            notifyQueryChange(tagInfo, 7);
        }
    }

    @Override
    public void onTagChange(TagInfo tagInfo) {
        // Only tag id 1 gives type 8; id 0 and every other tag give type 1. These branches leave
        // staffInfo as it was, so openTaskEditor can still send an earlier charge person.
        int tag_id = (int) tagInfo.getId();
        titleView.setText(tagInfo.tag_name);
        if (tag_id == 0) {
            //在任务tab页，下拉列表选择“全部客户”
            this.tagInfo = tagInfo;
            this.taskType = 1;
            notifyQueryChange(tagInfo, 1);
        } else {
            if (tag_id == 1) {//包含下属客户 名片夹标签
                //在任务tab页，下拉列表选择“名片夹”标签
                this.tagInfo = tagInfo;
                this.taskType = 8;
                notifyQueryChange(tagInfo, 8);
            } else {//名片夹标签
                //在任务tab页，下拉列表选择普通名片夹标签
                this.tagInfo = tagInfo;
                this.taskType = 1;
                notifyQueryChange(tagInfo, 1);
            }
        }
    }

    @Override
    public void onDepartmentChange(DepartmentInfo dn) {
    }

    @Override
    public void onFilterInfoChange(FilterInfo filterInfo) {

    }

    /**
     * Sends the query only when both pages exist; they are created in onCreate.
     */
    private void notifyQueryChange(TagInfo tagInfo, int taskType) {
        if (null != unfinishedFragment && completeFragment != null) {
            unfinishedFragment.onQueryTagChange(tagInfo, taskType);
            completeFragment.onQueryTagChange(tagInfo, taskType);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // Position 0 logs "unfinished" and any other position logs "finished".
        String status = position == 0 ? "unfinished" : "finished";
        LogAgent.action("CCB_TaskListPage", "switch_status_tab", LogAgent.json().add("status", status).get());
        // Passes false because the pager has already moved; only the tab styles change.
        selectTab(position, false);
        // Types 2 and 7 go back through onSubordinateChange, which also resets the title and
        // rebuilds the tag from staffInfo; other types reuse the stored tag as is.
        if (taskType == 2 || taskType == 7) {
            onSubordinateChange(staffInfo);
        } else {
            notifyQueryChange(tagInfo, taskType);
        }
    }

    /**
     * getItem returns the two fragments built in onCreate each time instead of making new ones, so
     * their arguments and query state carry over.
     */
    public class MyFragmentAdapter extends FragmentStatePagerAdapter {

        private List titles;
        private List fragments;

        public MyFragmentAdapter(FragmentManager fm, List<String> titles, List<Fragment> fragments) {
            super(fm);
            this.titles = titles;
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (CharSequence) titles.get(position);
        }
    }

    /**
     * Width 0 with weight 1 splits the row evenly among the tabs; the 4 dp margins and padding are
     * converted to pixels by DisplayUtils.dip2px.
     */
    private void addTabViews() {
        for (int i = 0; i < tabTitles.size(); i++) {
            final int index = i;
            TextView textView = new TextView(getActivity());
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(14);
            textView.getPaint().setFakeBoldText(true);
            textView.setTextColor(getActivity().getResources().getColor(R.color.color_212121));
            textView.setText((CharSequence) tabTitles.get(i));
            textView.setLineSpacing(1.0f, 1.0f);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            int marginDp = DisplayUtils.dip2px(getActivity(), 4);
            params.setMargins(marginDp, marginDp, marginDp, marginDp);
            int paddingDp = DisplayUtils.dip2px(getActivity(), 4);
            textView.setPadding(0, paddingDp, 0, paddingDp);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes true so the pager moves, which then reaches onPageSelected when the
                    // page actually changes.
                    selectTab(index, true);
                }
            });
            tabLayout.addView(textView, params);

        }
    }

    /**
     * Turns every TextView child grey with no background; highlightTab then styles just the chosen
     * one.
     */
    private void resetTabStyles() {
        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getChildCount(); i++) {
                if (tabLayout.getChildAt(i) instanceof TextView) {
                    TextView textView = (TextView) tabLayout.getChildAt(i);
                    textView.setTextColor(getResources().getColor(R.color.color_5F5F5F));
                    textView.setBackground(null);
                }
            }
        }
    }

    private void highlightTab(int position) {
        if (tabLayout != null && tabLayout.getChildAt(position) instanceof TextView) {
            TextView textView = (TextView) tabLayout.getChildAt(position);
            textView.setTextColor(getResources().getColor(R.color.color_212121));
            textView.setBackgroundResource(R.drawable.shape_bg_white_4);
        }
    }

    /**
     * Reset must come before highlight, or the new highlight would be cleared; control true also
     * moves the pager, false only restyles.
     */
    private void selectTab(int index, boolean control) {
        resetTabStyles();
        highlightTab(index);
        if (viewPager != null && control) {
            viewPager.setCurrentItem(index);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Copies the intent extras, or a new Bundle when there are none, into the fragment arguments
     * with EXTRA_FROM_ACTIVITY set to true, and uses EXTRA_ACTIVITY_TITLE as the title when it is
     * non-empty.
     */
    public static class Activity extends ActionBarActivity {

        private TaskListFragment taskListFragment = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.empty_content);
            taskListFragment = new TaskListFragment();
            Bundle bundle = getIntent().getExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putBoolean("EXTRA_FROM_ACTIVITY", true);
            taskListFragment.setArguments(bundle);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_fragment, taskListFragment).commit();
            String activityTitle = getIntent().getStringExtra("EXTRA_ACTIVITY_TITLE");
            if (!TextUtils.isEmpty(activityTitle)) {
                setTitle(activityTitle);
            }
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.menu_tab_task, menu);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Returns true only when the fragment does; otherwise the Activity's own handling also
            // runs.
            if (taskListFragment != null
                    && taskListFragment.onOptionsItemSelected(item)) {
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    //去除标题图标
    private void clearTitleDrawable() {
        // Leaves the title with no arrow when filtering isn't offered.
        titleView.setCompoundDrawablesRelative(null, null, null, null);
    }

    //界面标题加小箭头图标
    private void showTitleArrow() {
        if (getActivity() != null) {
            // setCompoundDrawablesRelative draws with the drawable's current bounds, so they are
            // set to its intrinsic size first.
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_arrow_down_white);
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            titleView.setCompoundDrawablesRelative(null, null, drawable, null);
        }
    }

    /**
     * The related-customer extras go only with type 11, which can come only from EXTRA_TASK_TYPE
     * since no callback sets it; a charge person goes only when user_id > 0, so the -1 entries
     * send none.
     */
    private void openTaskEditor() {
        Intent addTaskIntent = new Intent(getActivity(), TaskDetailEditActivity.class);
        if (taskType == 11) {
            addTaskIntent.putExtra("EXTRA_RELATED_ID", relatedId);
            addTaskIntent.putExtra("EXTRA_RELATED_NAME", relatedName);
        }
        if (staffInfo != null && staffInfo.user_id > 0) {//用户选择了负责人就带上
            addTaskIntent.putExtra("EXTRA_CHARGE_ID", staffInfo.user_id);
            addTaskIntent.putExtra("EXTRA_CHARGE_NAME", staffInfo.name);
        }
        startActivity(addTaskIntent);
    }
}
