/*
 * Shows a bottom sheet with three fixed task filters. Id 2 opens SubordinateDialogFragment with a
 * staff list fetched from CompanyTagLoader when the view is created, and this sheet closes when
 * that child is dismissed. Ids 0 and 1 close the sheet straight away. The layout and
 * subordinate-loading flow match FilterBusinessDialogFragment.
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
import com.pelrofen.camcard.enterprise.filter.adapter.TaskAdapter;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.widget.DividerItemDecoration;

import java.util.ArrayList;

public class FilterTaskDialogFragment extends BottomSheetDialogFragment {

    public static final String TAG = "dialog_filter_task";
    /**
     * This raw list is filled only on the UI thread by the loadSubordinates callback, and is empty
     * until the first result arrives.
     */
    private final ArrayList staffList = new ArrayList<>();
    private TaskAdapter adapter;
    private final CompanyTagLoader repository = new CompanyTagLoader();

    /**
     * Id 2 is the only one the click handler checks; keep the ids in step with it.
     */
    private void loadTags() {
        ArrayList<TagInfo> list = new ArrayList<>();

        list.add(new TagInfo(getString(R.string.c_my_task), 0L));
        list.add(new TagInfo(getString(R.string.c_my_distribution_task), 1L));
        list.add(new TagInfo(getString(R.string.c_my_subordiante_task), 2L));
        adapter.setData(list);
    }

    /**
     * The result is copied on the UI thread, and clearing first avoids duplicates; it is dropped
     * if the fragment has lost its activity.
     */
    private void loadSubordinates() {
        repository.getSubordinateList(0, 1, list -> {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    staffList.clear();
                    staffList.addAll(list);
                });
            }
        });
    }

    private void showSubordinateDialog() {
        SubordinateDialogFragment subordinateDialogFragment = SubordinateDialogFragment.newInstance(1);
        // The list is handed over as it stands when tapped, so it may still be empty if the fetch
        // has not yet called back.
        subordinateDialogFragment.setStaffInfoList(staffList);
        // Passing this sheet's dismissAllowingStateLoss makes a choice in the child close both
        // sheets.
        subordinateDialogFragment.setOnDismissListener(this::dismissAllowingStateLoss);
        subordinateDialogFragment.show(getChildFragmentManager(),
                "dialog_subordinate_list");
    }

    public static FilterTaskDialogFragment newInstance() {
        Bundle args = new Bundle();
        FilterTaskDialogFragment fragment = new FilterTaskDialogFragment();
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
        // This layout is shared with FilterBusinessDialogFragment and must provide iv_close and
        // rv_filter.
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
        adapter = new TaskAdapter();
        adapter.setOnItemClickListener(data -> {
            if (data.getId() == 2L) {
                showSubordinateDialog();
            } else {
                // Plain dismiss closes the sheet without recording anything; the chosen tag is not
                // used here.
                dismiss();
            }
        });
        rvFilter.setAdapter(adapter);
        // loadTags needs the adapter created above, and loadSubordinates starts the fetch early so
        // the list may be ready before id 2 is tapped.
        loadTags();
        loadSubordinates();
    }
}
