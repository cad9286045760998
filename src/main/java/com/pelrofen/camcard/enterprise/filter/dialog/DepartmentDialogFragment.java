/*
 * Shows a bottom sheet of departments that CompanyTagLoader loads asynchronously. newInstance
 * stores a source type and an ignore-default flag in the arguments. onViewCreated reads them, then
 * builds the adapter and starts the load, so the flag reaches the loader. Tapping a department
 * records the choice in BusinessTalkSelection or CardholderSelector, depending on the type. It
 * then posts FilterInfoHolder and SelectionDoneEvent on the default EventBus, notifies the
 * optional dismiss listener and closes the sheet. onStart fixes the sheet at 70% of screen height
 * and expands it.
 */
package com.pelrofen.camcard.enterprise.filter.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import datasource.CompanyTagLoader;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelrofen.camcard.DisplayUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.filter.adapter.DepartmentAdapter;
import com.pelrofen.widget.DividerItemDecoration;

import app.cardholder.CardholderSelector;
import app.cardholder.FilterInfoHolder;
import app.cardholder.SelectionDoneEvent;
import app.selection.BusinessTalkSelection;

import org.greenrobot.eventbus.EventBus;

public class DepartmentDialogFragment extends BottomSheetDialogFragment {

    /**
     * The type picks which selector the click handler updates; any other value updates neither,
     * but the events are still posted.
     */
    public static final int TYPE_FROM_COLLEAGUE = 0;
    public static final int TYPE_FROM_BUSINESS_TALK = 1;
    public static final String TAG = "dialog_department_fragment";

    private int departmentType;
    /**
     * Stays false until onViewCreated copies it from the arguments, which happens before
     * loadDepartments reads it.
     */
    private boolean ignoreDefault = false;
    private DepartmentAdapter adapter;
    private CompanyTagLoader repository = new CompanyTagLoader();

    /**
     * The loader's callback is posted to the UI thread before touching the adapter, and it is
     * dropped if the fragment has lost its activity. The adapter must already exist, so this runs
     * only at the end of onViewCreated.
     */
    private void loadDepartments() {
        repository.getDepartmentList(ignoreDefault, list -> {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    adapter.setData(list);
                });
            }
        });
    }

    /**
     * The argument keys written here must match the keys read in onViewCreated, or the defaults
     * apply silently.
     */
    public static DepartmentDialogFragment newInstance(int type, boolean ignoreDefault) {
        Bundle args = new Bundle();
        args.putInt("key_type", type);
        args.putBoolean("key_ignore_default", ignoreDefault);
        DepartmentDialogFragment fragment = new DepartmentDialogFragment();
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
        return inflater.inflate(R.layout.dialog_business_select_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null && getView() != null && getActivity() != null) {
            // The sheet is 70% of screen height, truncated by the cast; for example, a 2000 px
            // screen gives a 1400 px sheet.
            int height = (int) (DisplayUtils.getScreenHeight(getActivity()) * 0.7);
            // BottomSheetBehavior.from needs the sheet container, which is the parent of the
            // inflated content view, not the content itself.
            View parentView = (View) getView().getParent();
            BottomSheetBehavior behavior = BottomSheetBehavior.from(parentView);
            getView().setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    height));
            // Expanding shows the whole fixed height at once, rather than the sheet's default
            // partial state.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments, the type stays TYPE_FROM_COLLEAGUE and ignoreDefault stays false.
        if (getArguments() != null) {
            departmentType = getArguments().getInt("key_type", TYPE_FROM_COLLEAGUE);
            ignoreDefault = getArguments().getBoolean("key_ignore_default", false);
        }

        ImageView backBtn = view.findViewById(R.id.iv_back);
        backBtn.setOnClickListener((v) -> dismiss());
        RecyclerView rvData = view.findViewById(R.id.rv_business);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL,
                ContextCompat.getColor(view.getContext(), R.color.color_e7e7e7), 0.5f, 16, 0, false);
        rvData.setLayoutManager(new LinearLayoutManager(view.getContext()));
        rvData.addItemDecoration(itemDecoration);
        adapter = new DepartmentAdapter(departmentType);
        adapter.setOnItemClickListener((position, data) -> {
            if (departmentType == TYPE_FROM_BUSINESS_TALK) {
                // The business-talk path stores the department's id, while the colleague path
                // below stores the row position instead.
                BusinessTalkSelection.INSTANCE.setSelect(BusinessTalkSelection.BUSINESS_TALK_SUBTYPE_DEPARTMENT, data.id);
            } else if (departmentType == TYPE_FROM_COLLEAGUE) {
                CardholderSelector.getSingleton().setSelector(CardholderSelector.TYPE_COLLEAGUE, -1, position, -1L);
            }
            // Both events are posted before the listener runs and the sheet closes, so subscribers
            // see the selection first.
            EventBus.getDefault().post(new FilterInfoHolder(data));
            EventBus.getDefault().post(new SelectionDoneEvent());
            // A parent that passes its own dismissAllowingStateLoss here, as
            // FilterBusinessDialogFragment does, closes together with this sheet.
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
            // Allowing state loss keeps a click that arrives after the state is saved from
            // throwing IllegalStateException.
            dismissAllowingStateLoss();
        });

        rvData.setAdapter(adapter);

        loadDepartments();
    }


    /**
     * The listener is optional; it runs only after a department is chosen, not when the back
     * button or a swipe closes the sheet.
     */
    private DismissListener dismissListener;

    public void setOnDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public interface DismissListener {
        void onDismiss();
    }
}
