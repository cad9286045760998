/*
 * Presents four business-record filter choices and reports which one is picked. onCreateView
 * inflates the layout, and initView binds the rows, sets this fragment as their click listener and
 * highlights the first row. Picking all or my records highlights that row, posts a
 * FilterInfoHolder wrapping a TagInfo on the default EventBus and finishes the host activity.
 * Picking subordinate or department records highlights the row and opens another picker activity
 * instead, leaving this screen open.
 */
package com.pelrofen.camcard.enterprise.fragments.filter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.StaffListFragment;
import com.pelrofen.camcard.sales.api.TagInfo;

import app.cardholder.FilterInfoHolder;

import org.greenrobot.eventbus.EventBus;

/**
 * 商务记录列表筛选
 **/
@Deprecated
public class FilterBusinessRecordFragment extends Fragment implements View.OnClickListener {
    /**
     * 所有商务记录
     */
    public static final int SELECT_ALl_BUSINESS = 0;
    /**
     * 我的商务记录
     */
    public static final int SELECT_MY_BUSINESS = 1;
    /**
     * 我的下属商务记录
     */
    public static final int SELECT_SUBORDINATE_BUSINESS = 2;
    /**
     * 部门商务记录
     */
    public static final int SELECT_DEPARTMENT_BUSINESS = 3;

    /**
     * Row containers that receive clicks; onClick tells them apart by view id, not through these
     * references.
     */
    View allItemView;
    View myItemView;
    View subordinateItemView;
    View departmentItemView;
    TextView allTextView;
    TextView myTextView;
    TextView subordinateTextView;
    TextView departmentTextView;
    /**
     * Only the all and my rows have check icons, so the subordinate and department rows show
     * selection by text color alone.
     */
    ImageView allCheckIcon;
    ImageView myCheckIcon;

    /**
     * Highlights the row for index (one of the SELECT_ constants) with color_1d7ff0, resets the
     * others to color_212121 and shows only the matching check icon. Any other index changes
     * nothing. It must run after initView, because it dereferences the bound views.
     */
    private void setSelectedItem(int index) {
        if (index == SELECT_ALl_BUSINESS) {
            allTextView.setTextColor(getResources().getColor(R.color.color_1d7ff0));
            allCheckIcon.setVisibility(View.VISIBLE);

            myTextView.setTextColor(getResources().getColor(R.color.color_212121));
            myCheckIcon.setVisibility(View.GONE);

            subordinateTextView.setTextColor(getResources().getColor(R.color.color_212121));
            departmentTextView.setTextColor(getResources().getColor(R.color.color_212121));
        } else if (index == SELECT_MY_BUSINESS) {
            allTextView.setTextColor(getResources().getColor(R.color.color_212121));
            allCheckIcon.setVisibility(View.GONE);

            myTextView.setTextColor(getResources().getColor(R.color.color_1d7ff0));
            myCheckIcon.setVisibility(View.VISIBLE);

            subordinateTextView.setTextColor(getResources().getColor(R.color.color_212121));
            departmentTextView.setTextColor(getResources().getColor(R.color.color_212121));
        } else if (index == SELECT_SUBORDINATE_BUSINESS) {
            allTextView.setTextColor(getResources().getColor(R.color.color_212121));
            allCheckIcon.setVisibility(View.GONE);

            myTextView.setTextColor(getResources().getColor(R.color.color_212121));
            myCheckIcon.setVisibility(View.GONE);

            subordinateTextView.setTextColor(getResources().getColor(R.color.color_1d7ff0));
            departmentTextView.setTextColor(getResources().getColor(R.color.color_212121));
        } else if (index == SELECT_DEPARTMENT_BUSINESS) {
            allTextView.setTextColor(getResources().getColor(R.color.color_212121));
            allCheckIcon.setVisibility(View.GONE);

            myTextView.setTextColor(getResources().getColor(R.color.color_212121));
            myCheckIcon.setVisibility(View.GONE);

            subordinateTextView.setTextColor(getResources().getColor(R.color.color_212121));
            departmentTextView.setTextColor(getResources().getColor(R.color.color_1d7ff0));
        }
    }

    /**
     * Binds views from the inflated layout and makes this fragment the listener of all four rows,
     * so onClick is the single dispatch point.
     */
    private void initView(View view){
        allItemView = view.findViewById(R.id.all_business_item);
        allItemView.setOnClickListener(this);
        myItemView = view.findViewById(R.id.my_business_item);
        myItemView.setOnClickListener(this);
        subordinateItemView = view.findViewById(R.id.my_subordinate_business_item);
        subordinateItemView.setOnClickListener(this);
        departmentItemView = view.findViewById(R.id.department_business_item);
        departmentItemView.setOnClickListener(this);

        allTextView = view.findViewById(R.id.tv_all_business_item);
        myTextView = view.findViewById(R.id.tv_my_business_item);
        subordinateTextView = view.findViewById(R.id.tv_my_subordinate_business);
        departmentTextView = view.findViewById(R.id.tv_department_business_item);

        allCheckIcon = view.findViewById(R.id.iv_all_business_item_selected);
        myCheckIcon = view.findViewById(R.id.iv_my_business_item_selected);

        // Starts with SELECT_ALl_BUSINESS (0) highlighted; no earlier selection is read back.
        setSelectedItem(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_business_record, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onClick(View view) {
        int itemId = view.getId();
        if (itemId == R.id.all_business_item) {
            setSelectedItem(0);
            // Posts the all-records label with id -1L. The host is finished only when CardUtils
            // does not report it destroyed, since getActivity may return an activity already torn
            // down.
            EventBus.getDefault().post(new FilterInfoHolder(new TagInfo(getString(R.string.c_all_record), -1L)));
            if (!CardUtils.isActivityDestroyed(getActivity())) {
                getActivity().finish();
            }
        } else if (itemId == R.id.my_business_item) {
            setSelectedItem(1);
            // Same as the all branch, but with the my-records label and id -2L.
            EventBus.getDefault().post(new FilterInfoHolder(new TagInfo(getString(R.string.c_my_record), -2L)));
            if (!CardUtils.isActivityDestroyed(getActivity())) {
                getActivity().finish();
            }
        } else if (itemId == R.id.my_subordinate_business_item) {
            setSelectedItem(2);
            // The subordinate choice is not posted here. The branch launches the StaffListFragment
            // host with the subordinate type, business-activity selection mode and a title, and
            // this screen stays open.
            Intent intent = new Intent(getActivity(), StaffListFragment.Activity.class);
            intent.putExtra("EXTRA_TYPE", StaffListFragment.TYPE_SUBORDINATE);
            intent.putExtra("EXTRA_SELECT_TYPE", StaffListFragment.SELECT_TYPE_BUSINESS_ACTIVITY);
            intent.putExtra("EXTRA_ACTIVITY_TITLE", getString(R.string.label_business_activity_of_subordiante));
            startActivity(intent);
        } else if (itemId == R.id.department_business_item) {
            setSelectedItem(3);
            // Opens the FilterDepartmentFragment host with the business-talk type and the two
            // boolean extras; like the subordinate branch, it neither posts an event nor finishes.
            Intent intent = new Intent(getActivity(), FilterDepartmentFragment.Activity.class);
            intent.putExtra("EXTRA_TYPE", FilterDepartmentFragment.TYPE_FROM_BUSINESS_TALK);
            intent.putExtra("EXTRA_IGNORE_DEFAULT", true);
            intent.putExtra("EXTRA_SELECT_FIRST_ITEM", false);
            startActivity(intent);
        }
    }
}
