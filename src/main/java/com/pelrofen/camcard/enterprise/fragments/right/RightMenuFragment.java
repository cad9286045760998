/*
 * Hosts the right drawer in two stacked containers. The first level shows the card, task or
 * business menu chosen by update's type. The second level shows a staff or department picker
 * opened from those menus. Only one level is visible at a time, and the pickers report choices
 * through the RightMenuCallback given to update. The card fragment is created in onCreateView, so
 * delegating methods such as loadTags and doSelectDefaultFilter need that to have run.
 */
package com.pelrofen.camcard.enterprise.fragments.right;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.DepartmentListFragment;
import com.pelrofen.camcard.enterprise.fragments.StaffListFragment;
import com.pelrofen.camcard.enterprise.util.FilterInfo;
import com.pelrofen.camcard.sales.api.DepartmentInfo;
import com.pelrofen.camcard.sales.api.StaffInfo;
import com.pelrofen.camcard.sales.api.TagInfo;

import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.CorpSettings;

public class RightMenuFragment extends Fragment {
    /**
     * Latest callback from update. Picker listeners read it when a choice is made, so a later
     * update also redirects pickers already open.
     */
    RightMenuCallback filterChangeListener;

    View primaryLayout;

    View secondaryLayout;

    private RightMenuCardFragment cardFragment;

    /**
     * Last type passed to update, or -1 before any call; onActionFilterPressed uses it to decide
     * whether back returns to the first level.
     */
    int currentType = -1;
    private RightMenuTaskFragment taskFragment;
    private RightMenuBusinessFragment businessFragment;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_right_drawer, null);
        primaryLayout = rootView.findViewById(R.id.first_level_fragment_container);
        secondaryLayout = rootView.findViewById(R.id.second_level_fragment_container);
        cardFragment = new RightMenuCardFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.first_level_fragment_container, cardFragment).commit();
        return rootView;
    }

    /**
     * Type 1 shows the card menu, 7 the task menu, 8 the business menu, and 9 opens the department
     * picker straight away with its first item selected. Any other type changes no view but is
     * still stored in currentType.
     */
    public void update(RightMenuCallback filterChangedListener, int type) {
        this.filterChangeListener = filterChangedListener;
        if (type == 1) {
            primaryLayout.setVisibility(View.VISIBLE);
            cardFragment.cancelAsyncTaskWhenRunning();
            if (cardFragment == null) {
                cardFragment = new RightMenuCardFragment();
            }
            cardFragment.setFilterChangeListener(filterChangedListener);
            // Hides the second level and reloads tags before counts and the default selection are
            // applied to the card menu.
            loadTags();
            cardFragment.loadClientListNum();
            // Reapplies the stored default so the checked row matches it after each update.
            doSelectDefaultFilter(CorpSettings.getDefaultFilterId(getActivity()));
            cardFragment.setSubordinateClickListener(new SubordinateClickListener() {
                @Override
                public void onSubordinateClick(int type) {
                    showStaffList(type);
                }
            });
            getChildFragmentManager().beginTransaction().replace(R.id.first_level_fragment_container, cardFragment)
                    .commit();
        } else if (type == 7) {
            primaryLayout.setVisibility(View.VISIBLE);
            secondaryLayout.setVisibility(View.GONE);
            if (taskFragment == null) {
                taskFragment = new RightMenuTaskFragment();
            }
            taskFragment.setFilterChangeListener(filterChangedListener);
            taskFragment.setSubordinateClickListener(new SubordinateClickListener() {
                @Override
                public void onSubordinateClick(int type) {
                    showStaffList(type);
                }
            });
            getChildFragmentManager().beginTransaction().replace(R.id.first_level_fragment_container, taskFragment)
                    .commit();
        } else if (type == 8) {
            primaryLayout.setVisibility(View.VISIBLE);
            secondaryLayout.setVisibility(View.GONE);
            if (businessFragment == null) {
                businessFragment = new RightMenuBusinessFragment();
            }
            businessFragment.setFilterChangeListener(filterChangedListener);
            businessFragment.setSubordinateClickListener(new SubordinateClickListener() {
                @Override
                public void onSubordinateClick(int type) {
                    showStaffList(type);
                }
            });
            businessFragment.setDepartmentClickListener(new DepartmentClickListener() {
                @Override
                public void onDepartmentClick(boolean selectFirst) {
                    showDepartmentList(selectFirst);
                }
            });
            getChildFragmentManager().beginTransaction().replace(R.id.first_level_fragment_container, businessFragment)
                    .commit();
        } else if (type == 9) {
            showDepartmentList(true);
        }
        currentType = type;
    }

    /**
     * Covers the first level with a subordinate StaffListFragment. selectType tells it which menu
     * asked, and the chosen staff goes to onSubordinateChange.
     */
    private void showStaffList(int selectType) {
        secondaryLayout.setVisibility(View.VISIBLE);
        primaryLayout.setVisibility(View.GONE);
        StaffListFragment fragment = new StaffListFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_TYPE", StaffListFragment.TYPE_SUBORDINATE);
        args.putInt("EXTRA_SELECT_TYPE", selectType);
        fragment.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(R.id.second_level_fragment_container, fragment)
                .commit();
        fragment.setSelectSubordinateListener(new StaffListFragment.OnSubordinateSelectListener() {
            @Override
            public void onSubordinateSelect(StaffInfo staff) {
                if (filterChangeListener != null) {
                    filterChangeListener.onSubordinateChange(staff);
                }
            }
        });
    }

    /**
     * When selectFirst is true, the list is asked to select its first item; when it is false,
     * EXTRA_IGNORE_DEFAULT is also set. The chosen department goes to onDepartmentChange.
     */
    private void showDepartmentList(boolean selectFirst) {
        secondaryLayout.setVisibility(View.VISIBLE);
        primaryLayout.setVisibility(View.GONE);
        DepartmentListFragment fragment = new DepartmentListFragment();
        fragment.setSelectDepartmentListener(new DepartmentListFragment.OnDepartmentSelectListener() {
            @Override
            public void onDepartmentSelect(DepartmentInfo department) {
                if (filterChangeListener != null) {
                    filterChangeListener.onDepartmentChange(department);
                }
            }
        });
        Bundle arguments = new Bundle();
        if (!selectFirst) {
            arguments.putBoolean("EXTRA_IGNORE_DEFAULT", true);
        }
        arguments.putBoolean("EXTRA_SELECT_FIRST_ITEM", selectFirst);
        fragment.setArguments(arguments);
        getChildFragmentManager().beginTransaction().replace(R.id.second_level_fragment_container, fragment)
                .commit();
    }

    public void hideSecondaryLayout() {
        if (secondaryLayout.getVisibility() == View.VISIBLE) {
            primaryLayout.setVisibility(View.VISIBLE);
            secondaryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With a picker open under type 1, 7 or 8, this returns to the first-level menu; in every
     * other case it closes the drawer. Example: after update(9) the department picker is open, so
     * back closes the drawer.
     */
    public void onActionFilterPressed(DrawerLayout drawerLayout) {
        if (secondaryLayout.getVisibility() == View.VISIBLE) {
            if (currentType != 1 && currentType != 7
                    && currentType != 8) { // 二级界面不保留
                drawerLayout.closeDrawers();
            } else { // 返回一级界面
                primaryLayout.setVisibility(View.VISIBLE);
                secondaryLayout.setVisibility(View.GONE);
            }
        } else {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Back behaves the same as the filter action.
     */
    public void onBackPressed(DrawerLayout drawerLayout) {
        onActionFilterPressed(drawerLayout);
    }

    public void loadHeadView() {
        cardFragment.loadHeadView();
    }

    public void loadTags() {
        secondaryLayout.setVisibility(View.GONE);
        cardFragment.loadTags();
    }

    public void loadClientListNum() {
        cardFragment.loadClientListNum();
    }

    public void doSelectDefaultFilter(String id) {
        cardFragment.doSelectDefaultFilter(id);
    }

    public interface RightMenuCallback {
        void onTagChange(TagInfo ti);

        void onFilterInfoChange(FilterInfo fi);

        void onSubordinateChange(StaffInfo staff);

        void onDepartmentChange(DepartmentInfo departmentInfo);
    }

    public interface SubordinateClickListener {
        void onSubordinateClick(int type);
    }

    public interface DepartmentClickListener {
        /**
         * The listener given in update passes this value on as selectFirst.
         */
        void onDepartmentClick(boolean finish);
    }
}
