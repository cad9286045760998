/*
 * Shows the task filter menu as three CheckedTextView rows that act as one choice group, with My
 * task checked on creation. Clicking My task or My distribution sends a TagInfo with id -2 or -6
 * to the RightMenuCallback. Clicking the subordinate row asks the SubordinateClickListener to open
 * the staff picker for tasks. Both listeners are called without null checks, so
 * RightMenuFragment.update must set them before any row is clicked.
 */
package com.pelrofen.camcard.enterprise.fragments.right;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.StaffListFragment;
import com.pelrofen.camcard.sales.api.TagInfo;

public class RightMenuTaskFragment extends Fragment implements View.OnClickListener {
    RightMenuFragment.RightMenuCallback filterChangeListener;
    CheckedTextView myTaskItem;
    CheckedTextView myDistributionItem;
    CheckedTextView mySubordinateTaskItem;
    RightMenuFragment.SubordinateClickListener subordinateClickListener;

    /**
     * Each branch checks the clicked row and unchecks the other two, so exactly one row appears
     * checked; the check changes after the callback returns.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.my_task_item) {
            filterChangeListener.onTagChange(new TagInfo(getString(R.string.c_my_task), -2L));
            myTaskItem.setChecked(true);
            myDistributionItem.setChecked(false);
            mySubordinateTaskItem.setChecked(false);
        } else if (id == R.id.my_distribution_item) {
            filterChangeListener.onTagChange(
                    new TagInfo(getString(R.string.c_my_distribution_task), -6L));
            myTaskItem.setChecked(false);
            myDistributionItem.setChecked(true);
            mySubordinateTaskItem.setChecked(false);
        } else if (id == R.id.my_subordinate_task_item) {
            subordinateClickListener.onSubordinateClick(StaffListFragment.SELECT_TYPE_TASK);
            myTaskItem.setChecked(false);
            myDistributionItem.setChecked(false);
            mySubordinateTaskItem.setChecked(true);
        }

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.right_menu_fragment_layout_task, container, false);
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        myTaskItem = rootView.findViewById(R.id.my_task_item);
        myTaskItem.setOnClickListener(this);
        myDistributionItem = rootView.findViewById(R.id.my_distribution_item);
        myDistributionItem.setOnClickListener(this);
        mySubordinateTaskItem = rootView.findViewById(R.id.my_subordinate_task_item);
        mySubordinateTaskItem.setOnClickListener(this);
        // This initial state matches the -2 my task choice, but no callback is sent for it here.
        myTaskItem.setChecked(true);
        myDistributionItem.setChecked(false);
        mySubordinateTaskItem.setChecked(false);
    }

    public void setFilterChangeListener(RightMenuFragment.RightMenuCallback listener) {
        this.filterChangeListener = listener;
    }

    public void setSubordinateClickListener(RightMenuFragment.SubordinateClickListener subordinateClickListener) {
        this.subordinateClickListener = subordinateClickListener;
    }
}
