package com.pelrofen.camcard.enterprise.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.record.RecordListFragment;
import com.pelrofen.camcard.enterprise.fragments.right.RightMenuFragment;
import com.pelrofen.camcard.enterprise.util.FilterInfo;
import com.pelrofen.camcard.sales.api.DepartmentInfo;
import com.pelrofen.camcard.sales.api.StaffInfo;
import com.pelrofen.camcard.sales.api.TagInfo;

/**
 * The records tab: holds a RecordListFragment of the records the user can see and maps the
 * record filter (all -1 or 0, mine -2 or 1, a subordinate, a department) to its query types.
 */
public class BusinessActivityFragment extends Fragment implements RightMenuFragment.RightMenuCallback {

    private RecordListFragment recordListFragment = null;

    public RecordListFragment getFragment() {
        return recordListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.company_client_list, null);
        recordListFragment = new RecordListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(RecordListFragment.EXTRA_QUERY_TYPE, 0);
        recordListFragment.setArguments(bundle);
        getChildFragmentManager().beginTransaction().replace(android.R.id.content, recordListFragment).commit();
        return v;
    }

    @Override
    public void onTagChange(TagInfo tagInfo) {
        // My records (type 1) are -2 in the filter screen and 1 in the filter sheet; any other tag is all visible records (type 0).
        recordListFragment.onQueryTagChange(tagInfo, tagInfo.getId() == -2 || tagInfo.getId() == 1 ? 1 : 0);
    }

    @Override
    public void onFilterInfoChange(FilterInfo filterInfo) {
    }

    @Override
    public void onSubordinateChange(StaffInfo staff) {
        if (staff.user_id == -1) {
            recordListFragment.onQueryTagChange(new TagInfo(getString(R.string.label_business_activity_of_subordiante), -1), 2);
        } else {
            recordListFragment.onQueryTagChange(new TagInfo(staff.name, staff.user_id), 7);
        }
    }

    @Override
    public void onDepartmentChange(DepartmentInfo department) {
        recordListFragment.onQueryTagChange(new TagInfo(department.toString(), department.id), 12);
    }
}
