/*
 * Hosts two tag-management tabs, company and private, in a FragmentTabHost, and keeps the tab
 * indicators and the activity title in step with the selected tab. onCreate reads the initial tab
 * tag from the TAB_SELECTED argument and falls back to private. onCreateView then builds both tabs
 * with custom indicator views, selects that tag, colors the indicators and sets the title and
 * action bar background. onTabChanged repeats the title and color steps on every switch. The
 * nested Activity wraps the fragment and passes its intent extras on as the fragment's arguments.
 */
package com.pelrofen.camcard.enterprise.fragments.tag;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;

import java.lang.reflect.Field;

public class TagManagementFragment extends Fragment implements TabHost.OnTabChangeListener {

    private static final String TAG = "TagManagementFragment";

    /**
     * Argument key whose value should be TAB_COMPANY or TAB_PRIVATE; those two strings are also
     * the tags the tabs are registered under.
     */
    public static final String TAB_SELECTED = "TAB_SELECTED";
    public static final String TAB_COMPANY = "company";
    public static final String TAB_PRIVATE = "private";

    private FragmentTabHost mTabHost = null;
    private View mDivider = null;

    /**
     * Tag of the tab on screen; written in onCreate and onTabChanged and read to choose the title.
     */
    private String mCurrentTabId = TAB_PRIVATE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCurrentTabId = bundle.getString(TAB_SELECTED);
        }
        // Null both when there are no arguments and when the key is absent; defaulting here keeps
        // setCurrentTabByTag and the equals call in onCreateView off null.
        if (mCurrentTabId == null) {
            mCurrentTabId = TAB_PRIVATE;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tag_management, null);

        mTabHost = (FragmentTabHost) view.findViewById(R.id.tab_host_tag_management);
        // Setup must come before any addTab; child tab fragments go into tag_management_content
        // through this fragment's child fragment manager.
        mTabHost.setup(getActivity(), getChildFragmentManager(),
                R.id.tag_management_content);
        mDivider = view.findViewById(R.id.divider);
        Bundle companyArgs = null;
        Bundle privateArgs = null;
        // With arguments, both tabs share this one Bundle instance, so each child fragment sees
        // the same extras, TAB_SELECTED included; without them, each tab gets its own empty
        // Bundle.
        Bundle args_part = getArguments();
        if (args_part != null) {
            companyArgs = args_part;
            privateArgs = args_part;
        } else {
            companyArgs = new Bundle();
            privateArgs = new Bundle();
        }

        mTabHost.addTab(mTabHost.newTabSpec(TAB_COMPANY).setIndicator(createView(getString(
                R.string.c_company_tag_management))), CompanyTagManageFragment.class, companyArgs);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_PRIVATE).setIndicator(createView(getString(
                R.string.c_private_tag_management))), PrivateTagManageFragment.class, privateArgs);

        // Must follow both addTab calls so the tag can be resolved to a tab.
        mTabHost.setCurrentTabByTag(mCurrentTabId);
        // Runs before the listener is registered, so the first coloring is done here rather than
        // through onTabChanged.
        setTabSelector();
        mTabHost.setOnTabChangedListener(this);
        // Any tag other than "private" gets the company title.
        getActivity().setTitle(
                mCurrentTabId.equals(TAB_PRIVATE) ? R.string.c_private_tag_management
                        : R.string.c_company_tag_management);
        // The cast requires the host to be an ActionBarActivity, as the nested Activity is.
        Drawable bg = getResources().getDrawable(R.drawable.actionbar_background_company);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(bg);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // After detaching, clears the private mChildFragmentManager field of the Fragment
            // superclass through reflection; any exception, such as the field not being found, is
            // printed and otherwise ignored.
            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tab indicator built from search_tab; setTabSelector relies on that layout holding both a
     * title view and a select view.
     */
    private View createView(String title) {

        View view = View.inflate(getActivity(), R.layout.search_tab, null);
        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText(title);
        return view;
    }

    /**
     * Walks every indicator: the selected one gets a blue select background and blue title, all
     * others a transparent background and black title. For example, with two tabs and current
     * index 1, tab 0 turns black and tab 1 blue.
     */
    private void setTabSelector() {
        TabWidget tabWidget = mTabHost.getTabWidget();
        int count = tabWidget.getChildCount();
        int selectedIndex = mTabHost.getCurrentTab();
        CardUtils.debug(TAG,"CurrentTab : "+selectedIndex);
        for (int tabIndex = 0; tabIndex < count; tabIndex++) {
            if (selectedIndex == tabIndex) {

                int txtTitleId = R.id.title;
                tabWidget.getChildAt(tabIndex).findViewById(R.id.select)
                        .setBackgroundResource(R.color.color_blue_ccs);
                ((TextView) tabWidget.getChildAt(tabIndex).findViewById(txtTitleId))
                        .setTextColor(getResources().getColor(R.color.color_blue_ccs));
            } else {
                int txtTitleId = R.id.title;
                tabWidget.getChildAt(tabIndex).findViewById(R.id.select)
                        .setBackgroundResource(R.color.color_transparent);
                ((TextView) tabWidget.getChildAt(tabIndex).findViewById(txtTitleId))
                        .setTextColor(getResources().getColor(R.color.color_black));
            }
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        mCurrentTabId = tabId;
        // Only the two known tags change the title; for any other tag the title stays as it was,
        // and the indicators are still recolored.
        if (mCurrentTabId == TAB_COMPANY) {
            getActivity().setTitle(R.string.c_company_tag_management);
        } else if (mCurrentTabId == TAB_PRIVATE) {
            getActivity().setTitle(R.string.c_private_tag_management);
        }
        setTabSelector();
    }

    public static class Activity extends ActionBarActivity {

        private TagManagementFragment mFragment = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.empty_content);
            mFragment = new TagManagementFragment();
            // Intent extras become the fragment's arguments, so a caller chooses the opening tab
            // with a TAB_SELECTED extra; with no extras the fragment opens on the private tab.
            mFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, mFragment).commit();
            // The fragment sets this same background again when its view is created.
            Drawable bg = getResources().getDrawable(R.drawable.actionbar_background_company);
            getSupportActionBar().setBackgroundDrawable(bg);

            String title = getIntent().getStringExtra("EXTRA_ACTIVITY_TITLE");
            // Only a non-empty EXTRA_ACTIVITY_TITLE replaces the title; otherwise the fragment's
            // own tab title applies.
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
        }
    }
}
