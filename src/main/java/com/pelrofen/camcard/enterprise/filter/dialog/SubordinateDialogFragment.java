/*
 * Shows a bottom sheet listing staff members for one of three filter tabs, chosen by the tabType
 * argument: 0 feeds CardholderSelector, 1 feeds TaskSelection and 2 feeds BusinessTalkSelection.
 * The host fills the list through setStaffInfoList, and onViewCreated hands that list to a
 * SubordinateAdapter, wires the keyboard search action to the adapter's filter and sets the
 * initial empty tip. Tapping a row records the chosen user_id in the tab's selection singleton,
 * posts a FilterInfoHolder on the default EventBus, calls the DismissListener and closes the
 * sheet. onStart sizes the sheet to 70 percent of the screen height and opens it expanded.
 */
package com.pelrofen.camcard.enterprise.filter.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.selection.BusinessTalkSelection;
import app.selection.TaskSelection;
import app.cardholder.CardholderSelector;
import app.cardholder.FilterInfoHolder;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.filter.adapter.SubordinateAdapter;
import com.pelrofen.camcard.DisplayUtils;
import com.pelrofen.camcard.sales.api.StaffInfo;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.widget.DividerItemDecoration;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SubordinateDialogFragment extends BottomSheetDialogFragment {

    /**
     * Called after a row is picked, just before the sheet closes itself; the back icon closes the
     * sheet without calling it.
     */
    public interface DismissListener {
        void onDismiss();
    }

    public final static String TAG = "dialog_subordinate_list";

    private RecyclerView recyclerView;
    private TextView emptyTipView;
    private SubordinateAdapter adapter;
    private DismissListener dismissListener;
    /**
     * Read from the arguments in onViewCreated and used to pick the title, the selection singleton
     * and the empty-tip wording. A value outside 0 to 2 leaves the title empty and records no
     * selection, but a row tap still posts the event and closes the sheet.
     */
    private int tabType = 0;
    /**
     * setStaffInfoList replaces this list's contents rather than the reference, and
     * updateEmptyState checks it. updateEmptyState runs only at view creation and when a search is
     * cleared.
     */
    private final ArrayList<StaffInfo> staffInfos = new ArrayList<>();

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialog_Material3;
    }

    /**
     * Stores the tab type in the arguments bundle so it survives fragment re-creation and is read
     * back in onViewCreated.
     */
    public static SubordinateDialogFragment newInstance(int tabType) {
        Bundle args = new Bundle();
        SubordinateDialogFragment dialog = new SubordinateDialogFragment();
        args.putInt("tabType", tabType);
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_subordinate_select_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog, view or activity can be absent, for example during teardown; sizing is then
        // skipped.
        if (getDialog() == null) {
            return;
        }
        View parentView = getView();
        if (parentView == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Sheet height is 70 percent of the screen, truncated, so a 2000 px screen gives 1400 px.
        // Setting it on the content view and forcing STATE_EXPANDED opens the sheet at full size
        // rather than partly collapsed.
        int screenHeight = (int) (DisplayUtils.getScreenHeight(activity) * 0.7);
        // The content view's parent is the bottom-sheet container whose behavior controls the
        // expanded state.
        View parent = (View) parentView.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        parentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            tabType = getArguments().getInt("tabType", 0);
        }
        TextView textTitle = view.findViewById(R.id.tv_title);
        textTitle.setText(getTitleText());

        ImageView backView = view.findViewById(R.id.iv_back);
        backView.setOnClickListener(v -> dismiss());

        recyclerView = view.findViewById(R.id.rv_subordinate);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(view.getContext(), LinearLayout.VERTICAL, ContextCompat.getColor(view.getContext(), R.color.color_e7e7e7), 0.5f, 16, 0, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(dividerItemDecoration);
        adapter = new SubordinateAdapter(tabType);
        adapter.setList(staffInfos);
        // position is the adapter position and t the StaffInfo of the tapped row; only tab 0
        // passes the position along.
        adapter.setOnItemClickListener((position, t) -> {
            switch (tabType) {
                case 0:
                    CardholderSelector.getSingleton().setSelector(CardholderSelector.TYPE_CARDHOLDER, CardholderSelector.CARDHOLDER_SUBTYPE_SUBORDINATE, position, t.user_id);
                    break;
                case 1:
                    LogAgent.action("CCB_TaskListPage", "click_select_subordinate", null);
                    TaskSelection.INSTANCE.setSelect(TaskSelection.TASK_SUBTYPE_SUBORDINATE_TASK, t.user_id);
                    break;
                case 2:
                    BusinessTalkSelection.INSTANCE.setSelect(BusinessTalkSelection.BUSINESS_TALK_SUBTYPE_SUBORDINATE, t.user_id);
                    break;
            }
            // Posted for every tab, after the selection singleton has been updated.
            EventBus.getDefault().post(new FilterInfoHolder(t));
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
            // Allowing state loss lets the sheet close even if the host has already saved its
            // state.
            dismissAllowingStateLoss();
        });
        recyclerView.setAdapter(adapter);

        emptyTipView = view.findViewById(R.id.tv_empty_tip);
        updateEmptyState();

        EditText searchView = view.findViewById(R.id.et_search);
        // Filtering runs only on the keyboard's search action, not while typing; the keyword is
        // trimmed and the callback receives the number of matching rows.
        searchView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String keyword = v.getText().toString().trim();
                adapter.getFilter().filter(keyword, count -> showSearchResult(keyword, count));
                return true;
            }
            return false;
        });
    }

    /**
     * With a keyword or any matches, the list shows only when there are matches and the empty tip
     * otherwise; the tip text, with the keyword in black, is set even when it stays hidden. An
     * empty keyword with zero matches falls back to the default no-subordinates state. Example:
     * keyword "li" with 0 matches hides the list and shows the tab's empty text with "li" in
     * black.
     */
    private void showSearchResult(String keyword, int itemCount) {
        if (!TextUtils.isEmpty(keyword) || itemCount > 0) {
            recyclerView.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
            emptyTipView.setVisibility(itemCount > 0 ? View.GONE : View.VISIBLE);

            String emptyText = getEmptyTipText(keyword);
            SpannableString spannableString = new SpannableString(emptyText);
            // The span covers the first occurrence of the keyword inside the formatted text.
            int start = emptyText.indexOf(keyword);
            int end = start + keyword.length();
            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            emptyTipView.setText(spannableString);
        } else {
            updateEmptyState();
        }
    }

    private String getTitleText() {
        String textTitle = "";
        switch (tabType) {
            case 0:
                textTitle = getString(R.string.ccb_142_label_client_subordinate);
                break;
            case 1:
                textTitle = getString(R.string.c_my_subordiante_task);
                break;
            case 2:
                textTitle = getString(R.string.label_business_activity_of_subordiante);
                break;
        }
        return textTitle;
    }

    /**
     * Tab 2 uses the record wording; tabs 0, 1 and any other value use the card wording, each
     * formatted with the keyword.
     */
    private String getEmptyTipText(String keyword) {
        String emptyContent;
        if (tabType == 2) {
            emptyContent = getString(R.string.ccb_142_filter_search_record_empty_tip, keyword);
        } else {
            emptyContent = getString(R.string.ccb_142_filter_search_card_empty_tip, keyword);
        }
        return emptyContent;
    }

    /**
     * Default state: the empty tip with the no-subordinates text when the full list is empty,
     * otherwise the list. It checks staffInfos, not the adapter's filtered rows.
     */
    private void updateEmptyState() {
        boolean isEmpty = staffInfos.isEmpty();
        emptyTipView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyTipView.setText(R.string.c_you_have_no_sub);
    }

    public void setOnDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Copies the given items into the owned list. The adapter and the empty tip are set up from it
     * when the view is created, so set it before the sheet is shown.
     */
    public void setStaffInfoList(ArrayList<StaffInfo> staffInfos) {
        this.staffInfos.clear();
        this.staffInfos.addAll(staffInfos);
    }
}
