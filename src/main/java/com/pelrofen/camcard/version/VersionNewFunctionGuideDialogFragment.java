/*
 * Shows a centred dialog with a swipeable banner of three new-feature pages and a close button.
 * The static show methods create the fragment with an empty argument bundle and show it under a
 * fixed tag. The lifecycle then drives setup: onCreate sets the style, onViewCreated finds the
 * views and fills the banner, and onStart sizes the window and the banner. The bannerViewPager
 * field set in onViewCreated is shared with adjustWindowSize, which relies on it already being
 * assigned by the time onStart runs.
 */
package com.pelrofen.camcard.version;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.card.CardItem;

import com.pelrofen.camcard.DisplayUtils;
import com.pelrofen.camcard.enterprise.R;
import com.zhpan.bannerview.BannerViewPager;

import java.util.ArrayList;
import java.util.List;

public class VersionNewFunctionGuideDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final int SHOW_GUIDE_VERSION = 8;
    private LinearLayout closeLayout;
    private BannerViewPager bannerViewPager;
    private int orientation;

    /**
     * These three arrays are parallel, so entry i of each makes page i. initBanner loops over the
     * length of descriptionResIds, so the other two arrays must be at least as long.
     */
    int[] imageResIds = new int[]{R.drawable.guide_version_img_1, R.drawable.guide_version_img_2, R.drawable.guide_version_img_3};
    int[] titleResIds = new int[]{R.string.cc_new_function_title_1,
            R.string.cc_new_function_title_2, R.string.cc_new_function_title_3};
    int[] descriptionResIds = new int[]{R.string.cc_new_function_describe_1,
            R.string.cc_new_function_describe_2, R.string.cc_new_function_describe_3};


    /**
     * Builds a new dialog with an empty argument bundle and shows it under the fixed tag through
     * the one-argument show.
     */
    public static void show(@NonNull FragmentManager manager, boolean typeGuide) {
        VersionNewFunctionGuideDialogFragment dialog = new VersionNewFunctionGuideDialogFragment();
        Bundle bundle = new Bundle();
        dialog.setArguments(bundle);
        dialog.show(manager);
    }

    public static void show(@NonNull FragmentManager manager, boolean typeGuide, boolean rewardPointSlotEnableTime) {
        VersionNewFunctionGuideDialogFragment dialog = new VersionNewFunctionGuideDialogFragment();
        Bundle bundle = new Bundle();
        dialog.setArguments(bundle);
        dialog.show(manager);
    }

    boolean guideShown = false;
    @Override
    public void show(@NonNull final FragmentManager manager, @Nullable String tag) {
        // A destroyed manager cannot show fragments, so the call is skipped. Any exception from
        // super.show, such as one thrown after state has been saved, is swallowed, and the only
        // result is that no dialog appears.
        if (!manager.isDestroyed()) {
            try {
                super.show(manager, tag);
            } catch (Exception e) {
            }
        }
    }

    public void show(FragmentManager manager) {
        show(manager, "VersionNewFunctionGuideDialogFragment");
    }

    private void dismissDialog() {
        // Allowing state loss lets the close button work even if the host has already saved its
        // state.
        this.dismissAllowingStateLoss();
    }

    /**
     * Turns the resource arrays into one CardItem per page, with the title and description
     * resolved to strings. It sets the adapter and lifecycle before create receives the list. The
     * indicator radii are converted from 3 dp for normal dots and 4 dp for the selected dot.
     */
    private void initBanner() {
        Bundle bundle = getArguments();
        List<CardItem> mDatas = new ArrayList<>();
        for (int i = 0; i < descriptionResIds.length; i++) {
            CardItem cardItem = new CardItem();

            cardItem.setTitle(getString(titleResIds[i]));
            cardItem.setDescription(getString(descriptionResIds[i]));
            cardItem.setImgRes(imageResIds[i]);
            mDatas.add(cardItem);
        }
        GuideNewFunctionAdapter guideNewFunctionAdapter = new GuideNewFunctionAdapter(getActivity());
        bannerViewPager.setAdapter(guideNewFunctionAdapter);
        bannerViewPager.setLifecycleRegistry(getLifecycle());
        bannerViewPager.create(mDatas);
        bannerViewPager.setIndicatorSliderRadius(DisplayUtils.dip2px(getActivity(), 3.0F),
                DisplayUtils.dip2px(getActivity(), 4.0F));
    }

    /**
     * Runs from onStart, when the dialog window exists. The dialog is 80% of the screen width, and
     * the banner height is that width scaled by 352/303. For a 1080 px screen the width is 864 and
     * the height is 352*864/303 = 1003, because of integer division. Multiplying before dividing
     * keeps that precision.
     */
    private void adjustWindowSize() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Touches outside the dialog do not dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.CENTER);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                Activity activity = getActivity();
                if (activity != null) {
                    int screenWidth = (int) (DisplayUtils.getScreenWidth(getActivity()) * 0.8);
                    layoutParams.width = screenWidth;
                    LinearLayout.LayoutParams bannerViewPagerParams=(LinearLayout.LayoutParams)bannerViewPager.getLayoutParams();
                    bannerViewPagerParams.height=352*screenWidth/303;
                    bannerViewPager.setLayoutParams(bannerViewPagerParams);
                }
                // Attributes are written back even when there is no activity, so the centred
                // gravity still applies.
                window.setAttributes(layoutParams);
            }
        }
    }

    private void initView(View view) {
        closeLayout = view.findViewById(R.id.ll_close);
        bannerViewPager = view.findViewById(R.id.banner_view);

        // Clicks go to onClick, which dismisses the dialog only for the ll_close id.
        closeLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ll_close) {
            dismissDialog();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the no-title style with the dialog theme; setStyle has to be called before the
        // dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.UpdateFragmentDialogTheme);

        orientation = getResources().getConfiguration().orientation;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_version_new_function_guide, container);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing waits until onStart because the dialog window only exists once the dialog has
        // been created.
        adjustWindowSize();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first, because initBanner and later adjustWindowSize use the
        // bannerViewPager it assigns.
        initView(view);
        initBanner();
    }


}
