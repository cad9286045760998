/*
 * Shows a bottom sheet with four fixed business-record filters. Ids 2 and 3 open child dialogs,
 * and any other choice just closes the sheet. Id 2 opens SubordinateDialogFragment with the staff
 * list fetched here. Id 3 opens DepartmentDialogFragment in business-talk mode with ignoreDefault
 * true. Each child is shown through the child fragment manager and receives this sheet's
 * dismissAllowingStateLoss, so a choice in the child closes both sheets.
 */
package com.pelrofen.camcard.enterprise.filter.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import datasource.CompanyTagLoader;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.filter.adapter.BusinessAdapter;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.widget.DividerItemDecoration;

import java.util.ArrayList;

public class FilterBusinessDialogFragment extends BottomSheetDialogFragment {

    public static final String TAG = "dialog_filter_business";

    /**
     * This raw list is filled only on the UI thread by the loadSubordinates callback, and starts
     * empty.
     */
    private final ArrayList staffList = new ArrayList<>();
    private BusinessAdapter adapter;
    private final CompanyTagLoader repository = new CompanyTagLoader();

    /**
     * The ids 0 to 3 are the values the click handler switches on; renumbering them means changing
     * that handler as well.
     */
    private void loadTags() {
        ArrayList<TagInfo> list = new ArrayList<>();

        list.add(new TagInfo(getString(R.string.c_all_record), 0L));
        list.add(new TagInfo(getString(R.string.c_my_record), 1L));
        list.add(new TagInfo(getString(R.string.label_business_activity_of_subordiante), 2L));
        list.add(new TagInfo(getString(R.string.ccb_142_filter_by_department), 3L));

        adapter.setData(list);
    }

    private void loadSubordinates() {
        // The result is copied on the UI thread and is dropped if the fragment has lost its
        // activity; clearing first keeps a repeated load from duplicating entries.
        repository.getSubordinateList(0, 1, list -> {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    staffList.clear();
                    staffList.addAll(list);
                });
            }
        });
    }

    /**
     * Passing true makes DepartmentDialogFragment hand ignoreDefault=true to
     * CompanyTagLoader.getDepartmentList.
     */
    private void showDepartmentDialog() {
        DepartmentDialogFragment departmentDialogFragment = DepartmentDialogFragment.newInstance(DepartmentDialogFragment.TYPE_FROM_BUSINESS_TALK, true);
        departmentDialogFragment.setOnDismissListener(this::dismissAllowingStateLoss);
        departmentDialogFragment.show(getChildFragmentManager(),
                DepartmentDialogFragment.TAG);
    }

    private void showSubordinateDialog() {
        SubordinateDialogFragment subordinateDialogFragment = SubordinateDialogFragment.newInstance(2);
        // staffList is passed as it stands at tap time, which is still empty if the subordinate
        // fetch has not yet called back.
        subordinateDialogFragment.setStaffInfoList(staffList);
        subordinateDialogFragment.setOnDismissListener(this::dismissAllowingStateLoss);
        subordinateDialogFragment.show(getChildFragmentManager(),
                "dialog_subordinate_list");
    }

    public static FilterBusinessDialogFragment newInstance() {
        Bundle args = new Bundle();
        FilterBusinessDialogFragment fragment = new FilterBusinessDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialog_Material3;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This layout is shared with FilterTaskDialogFragment, so it must keep the iv_close and
        // rv_filter ids that both look up.
        return inflater.inflate(R.layout.dialog_filter_task_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView backBtn = view.findViewById(R.id.iv_close);
        backBtn.setOnClickListener((v) -> dismiss());

        RecyclerView rvFilter = view.findViewById(R.id.rv_filter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL,
                ContextCompat.getColor(view.getContext(), R.color.color_e7e7e7), 0.5f, 16, 0, false);
        rvFilter.setLayoutManager(new LinearLayoutManager(getContext()));
        rvFilter.addItemDecoration(itemDecoration);
        adapter = new BusinessAdapter();
        // Only ids 2 and 3 open a child dialog; every other id closes the sheet with plain
        // dismiss.
        adapter.setOnItemClickListener(data -> {
            if (data.getId() == 2L) {
                showSubordinateDialog();
            } else if (data.getId() == 3L) {
                showDepartmentDialog();
            } else {
                dismiss();
            }
        });
        rvFilter.setAdapter(adapter);
        // loadTags runs after the adapter is created, because it calls adapter.setData directly.
        loadTags();
        loadSubordinates();
    }
}
