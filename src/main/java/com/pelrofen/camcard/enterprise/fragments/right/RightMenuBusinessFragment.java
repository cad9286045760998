/*
 * Inflates the business filter panel, hooks each row's click to one handler, and hands each choice
 * to host objects passed in through the three setters. The only state it keeps is the rows'
 * checked flags and the listener references.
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

/**
 * Four mutually exclusive business-record filters: all visible records (tag -1), my records
 * (tag -2), a subordinate's records (staff picker, select type 3) and a department's records
 * (department picker). The checked state is kept by hand in onClick.
 */
public class RightMenuBusinessFragment extends Fragment implements View.OnClickListener {
    /**
     * Receives onTagChange only for the all and mine rows; the subordinate and department rows go
     * through the two click listeners instead.
     */
    RightMenuFragment.RightMenuCallback filterChangeListener;
    CheckedTextView allRecordItem;
    CheckedTextView myRecordItem;
    CheckedTextView subordinateRecordItem;
    CheckedTextView departmentRecordItem;
    RightMenuFragment.SubordinateClickListener subordinateClickListener;
    RightMenuFragment.DepartmentClickListener departmentClickListener;

    /**
     * The listeners must be set before a click; RightMenuFragment.update sets them before showing
     * this fragment.
     */
    @Override
    public void onClick(View v) {
        // The view id alone picks the branch, so one listener serves all four rows.
        int id = v.getId();
        if (id == R.id.all_record_item) {
            filterChangeListener.onTagChange(new TagInfo(getString(R.string.c_all_record), -1L));
        } else if (id == R.id.my_record_item) {
            filterChangeListener.onTagChange(new TagInfo(getString(R.string.c_my_record), -2L));
        } else if (id == R.id.subordinate_record_item) {
            // This only opens the staff picker and reports no subordinate from here, yet the row
            // is still marked checked below.
            subordinateClickListener.onSubordinateClick(StaffListFragment.SELECT_TYPE_BUSINESS_ACTIVITY);
        } else if (id == R.id.department_record_item) {
            // false: the department picker leaves out the default department.
            departmentClickListener.onDepartmentClick(false);
        } else {
            // A click from any other view leaves the check marks as they were.
            return;
        }
        // Each row compares its own id with the clicked one, so exactly one row ends up checked.
        // For example, a click on my_record_item checks that row and clears the other three.
        allRecordItem.setChecked(id == R.id.all_record_item);
        myRecordItem.setChecked(id == R.id.my_record_item);
        subordinateRecordItem.setChecked(id == R.id.subordinate_record_item);
        departmentRecordItem.setChecked(id == R.id.department_record_item);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.right_menu_fragment_layout_business, container, false);
        allRecordItem = rootView.findViewById(R.id.all_record_item);
        allRecordItem.setOnClickListener(this);
        myRecordItem = rootView.findViewById(R.id.my_record_item);
        myRecordItem.setOnClickListener(this);
        subordinateRecordItem = rootView.findViewById(R.id.subordinate_record_item);
        subordinateRecordItem.setOnClickListener(this);
        departmentRecordItem = rootView.findViewById(R.id.department_record_item);
        departmentRecordItem.setOnClickListener(this);
        // Only the visual default; no onTagChange is sent here.
        allRecordItem.setChecked(true);
        return rootView;
    }

    /**
     * Replaces any earlier listener; whichever one was set last gets every later all or mine
     * choice.
     */
    public void setFilterChangeListener(RightMenuFragment.RightMenuCallback listener) {
        this.filterChangeListener = listener;
    }

    public void setSubordinateClickListener(RightMenuFragment.SubordinateClickListener subordinateClickListener) {
        this.subordinateClickListener = subordinateClickListener;
    }

    public void setDepartmentClickListener(RightMenuFragment.DepartmentClickListener departmentClickListener) {
        this.departmentClickListener = departmentClickListener;
    }
}
