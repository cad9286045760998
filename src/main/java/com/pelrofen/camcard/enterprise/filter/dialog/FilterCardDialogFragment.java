/*
 * Shows a bottom sheet with two lists for cardholder filtering. The first holds fixed personal
 * client tags with counts; the second holds the advanced filters from FilterManager, minus ids
 * "0", "1" and "3". Counts come first from the value cached in CorpSettings, then from a server
 * refresh limited per instance to once every 30 seconds. The subordinate count comes from
 * CompanyTagLoader. Tapping tag -4 opens SubordinateDialogFragment, which closes this sheet when
 * it is dismissed. Advanced position 1 opens AdvancedSearchActivity, and the settings text opens
 * FilterManagementActivity. onStart sizes the sheet to 70% of screen height and expands it.
 */
package com.pelrofen.camcard.enterprise.filter.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import datasource.CompanyTagLoader;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.DisplayUtils;
import com.pelrofen.camcard.enterprise.AdvancedSearchActivity;
import com.pelrofen.camcard.enterprise.FilterManagementActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.filter.adapter.AdvancedFilterAdapter;
import com.pelrofen.camcard.enterprise.filter.adapter.CardPersonalAdapter;
import com.pelrofen.camcard.enterprise.util.FilterInfo;
import com.pelrofen.camcard.sales.api.ClientListNum;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.widget.DividerItemDecoration;

import app.cardholder.CardholderSelector;
import app.util.CorpSettings;
import app.util.FilterManager;

import java.util.ArrayList;

public class FilterCardDialogFragment extends BottomSheetDialogFragment {
    public static final String TAG = "dialog_filter_card";

    /**
     * This raw list is filled only on the UI thread by the loadSubordinates callback, and is
     * passed to the subordinate dialog.
     */
    private final ArrayList staffList = new ArrayList<>();

    /**
     * Starting at 0 means the first loadClientListNum call always passes the 30-second check. The
     * field belongs to the instance, so each new sheet may refresh again.
     */
    private long lastRequestTime = 0L;

    private CardPersonalAdapter personalAdapter;

    private AdvancedFilterAdapter advancedAdapter;
    private final CompanyTagLoader repository = new CompanyTagLoader();

    /**
     * This keeps FilterManager's order and drops only the entries whose string id equals "0", "1"
     * or "3".
     */
    private void loadFilterInfo() {
        ArrayList<FilterInfo> fullFilterInfo = FilterManager.getInstance(getActivity()).getFilterInfo();
        ArrayList<FilterInfo> filterInfoList = new ArrayList<>();
        for (FilterInfo filterInfo : fullFilterInfo) {
            if (!filterInfo.id.equals("0") && !filterInfo.id.equals("1") && !filterInfo.id.equals("3")) {
                filterInfoList.add(filterInfo);
            }
        }
        advancedAdapter.setList(filterInfoList);
    }

    /**
     * The tags are shown in list order, not numeric order (-7 sits between -2 and -3). -4 is the
     * only id the click handler treats specially.
     */
    private void loadPersonalTags() {
        ArrayList<TagInfo> list = new ArrayList<>();

        list.add(new TagInfo(getString(R.string.label_client_of_all), -1L));
        list.add(new TagInfo(getString(R.string.label_client_of_mine), -2L));
        list.add(new TagInfo(getString(R.string.label_client_of_my_share), -7L));
        list.add(new TagInfo(getString(R.string.label_client_of_share), -3L));
        list.add(new TagInfo(getString(R.string.ccb117_label_client_save_from_share), -8L));
        list.add(new TagInfo(getString(R.string.ccb_142_label_client_subordinate), -4L));

        personalAdapter.setData(list);
    }

    /**
     * Besides storing the staff list, this pushes the list's size to the adapter as the
     * subordinate count, on the UI thread, and only while an activity is attached.
     */
    private void loadSubordinates() {
        repository.getSubordinateList(0, 0, list -> {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    staffList.clear();
                    staffList.addAll(list);
                    personalAdapter.setSubordinateNum(list.size());
                });
            }
        });
    }

    private void showSubordinateDialog() {
        SubordinateDialogFragment subordinateDialogFragment = SubordinateDialogFragment.newInstance(0);
        subordinateDialogFragment.setStaffInfoList(staffList);
        subordinateDialogFragment.setOnDismissListener(this::dismissAllowingStateLoss);
        subordinateDialogFragment.show(getChildFragmentManager(),
                "dialog_subordinate_list");
    }

    /**
     * The cached count is shown first so numbers appear without waiting on the network; a null
     * cache leaves the adapter unchanged.
     */
    private void loadClientListNum() {
        ClientListNum clientListNum = CorpSettings.getClientListNum();
        if (clientListNum != null) {
            personalAdapter.setClientNum(clientListNum);
        }
        // Refresh from the server at most once every 30 seconds
        if (CardUtils.isConnectOk(getActivity()) && System.currentTimeMillis() - lastRequestTime > 30000L) {
            repository.getClientListNum(clientListNum1 -> {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> personalAdapter.setClientNum(clientListNum1));
                }
            });
            // The timestamp is set when the request is sent, not when it answers. For example, a
            // call at 0 s sends; one at 20 s is skipped (20000 is not over 30000); one at 31 s
            // sends again. When offline, nothing is sent and the timestamp stays put.
            lastRequestTime = System.currentTimeMillis();
        }
    }

    private void openAdvancedSearch() {
        Intent intent = new Intent(getActivity(), AdvancedSearchActivity.class);
        startActivity(intent);
    }

    private void openFilterManagement() {
        Intent intent = new Intent(getActivity(), FilterManagementActivity.class);
        startActivity(intent);
    }

    public static FilterCardDialogFragment newInstance() {
        Bundle args = new Bundle();
        FilterCardDialogFragment fragment = new FilterCardDialogFragment();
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
        return inflater.inflate(R.layout.dialog_filter_card_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null && getView() != null && getActivity() != null) {
            int height = (int) (DisplayUtils.getScreenHeight(getActivity()) * 0.7);
            View parentView = (View) getView().getParent();
            BottomSheetBehavior behavior = BottomSheetBehavior.from(parentView);
            getView().setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    height));
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        RecyclerView rvPersonal = view.findViewById(R.id.rv_filter_personal);
        // This one decoration instance is added to both RecyclerViews.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL,
                ContextCompat.getColor(getActivity(), R.color.color_e7e7e7), 0.5f, 16, 0, false);
        rvPersonal.setLayoutManager(new LinearLayoutManager(getContext()));
        rvPersonal.addItemDecoration(itemDecoration);
        // The subtype is read once from the CardholderSelector singleton and given to both
        // adapters; later changes show only when the view is recreated.
        int type = CardholderSelector.getSingleton().getSubType();
        personalAdapter = new CardPersonalAdapter(type);
        // The -4 tag keeps the sheet open under the subordinate dialog; every other tag closes it,
        // allowing state loss.
        personalAdapter.setOnItemClickListener(data -> {
            if (data.getId() == -4L) {
                showSubordinateDialog();
            } else {
                dismissAllowingStateLoss();
            }
        });
        rvPersonal.setAdapter(personalAdapter);
        loadPersonalTags();

        RecyclerView rvAdvanced = view.findViewById(R.id.rv_filter_advanced);
        rvAdvanced.setLayoutManager(new LinearLayoutManager(getContext()));
        rvAdvanced.addItemDecoration(itemDecoration);
        advancedAdapter = new AdvancedFilterAdapter(type);
        // Every position closes the sheet; position 1 first starts AdvancedSearchActivity.
        advancedAdapter.setOnItemClickListener(position -> {
            if (position == 1) {
                openAdvancedSearch();
            }
            dismissAllowingStateLoss();
        });
        rvAdvanced.setAdapter(advancedAdapter);

        TextView filterSetting = view.findViewById(R.id.tv_filter_setting);
        // Logs the click, starts FilterManagementActivity, then closes the sheet.
        filterSetting.setOnClickListener((v) -> {
            LogAgent.action("CCB_CmpCardholder", "click_filter_setting", null);
            openFilterManagement();
            dismiss();
        });
        ImageView backBtn = view.findViewById(R.id.iv_close);
        backBtn.setOnClickListener((v) -> dismiss());
        // These loads run last because loadClientListNum and loadSubordinates write to
        // personalAdapter and loadFilterInfo writes to advancedAdapter, so both adapters must
        // exist.
        loadClientListNum();
        loadSubordinates();
        loadFilterInfo();
    }
}
