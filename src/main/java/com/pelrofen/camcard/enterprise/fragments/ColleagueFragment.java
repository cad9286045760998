/*
 * Hosts a child ColleagueListFragment and steers it from a toolbar search box and from filter
 * selections. Selections arrive either through the RightMenuCallback methods or as
 * FilterInfoHolder events on the EventBus. onFilterChangeEvent sorts those events by the runtime
 * type of the held object and passes them to the same callbacks. Each callback turns its selection
 * into a TagInfo plus an integer query kind for listFragment.onQueryTagChange. The search view
 * exists only once onCreateOptionsMenu has run, and the EventBus registration lasts from
 * onCreateView until onDestroy. A nested Activity shows the fragment on its own screen.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import app.cardholder.FilterInfoHolder;
import com.pelrofen.camcard.enterprise.util.CCEUtils;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.enterprise.BaseFilterSettingActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.colleague.ColleagueListFragment;
import com.pelrofen.camcard.enterprise.fragments.right.RightMenuFragment;
import com.pelrofen.camcard.enterprise.util.FilterInfo;
import com.pelrofen.camcard.sales.api.DepartmentInfo;
import com.pelrofen.camcard.sales.api.StaffInfo;
import com.pelrofen.camcard.sales.api.TagInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ColleagueFragment extends Fragment implements RightMenuFragment.RightMenuCallback, SearchView.OnQueryTextListener {
    /**
     * Created in onCreateView, so the callbacks that check it for null do nothing before the view
     * exists.
     */
    private ColleagueListFragment listFragment = null;
    /**
     * Assigned in onCreateOptionsMenu; until then the show, hide, back and quit methods do
     * nothing.
     */
    private SearchView searchView = null;

    public void hideSearchView() {
        if (searchView != null) {
            searchView.setVisibility(View.GONE);
            CCEUtils.hideSoftKeyBoard(getActivity(), searchView);
        }
    }

    /**
     * Returns true only when the back press was used to collapse an expanded, visible search box;
     * otherwise false, so the caller handles back itself.
     */
    public boolean onBackPressed() {
        if(searchView != null && !searchView.isIconified() && searchView.getVisibility() == View.VISIBLE) {
            quitSearchMode();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment manager never calls onCreateOptionsMenu, and searchView
        // stays null.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.company_colleague_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_item_search_cards);
        // The menu item may have no action view, so a new SearchView is created and attached to
        // it.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if(searchView == null) {
            searchView = new SearchView(getActivity());
            MenuItemCompat.setActionView(searchItem, searchView);
        }

        if(null != searchView) {
            ImageView magImage = (ImageView) searchView.findViewById(R.id.search_button);
            searchView.setOnQueryTextListener(this);
            // Starting collapsed matters because onQueryTextChange ignores text while the view is
            // iconified.
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.c_search_colleague));
        }

        MenuItem filterItem = menu.findItem(R.id.menu_item_filter);
        if (filterItem != null && filterItem.getIcon() != null) {
            // The icon is wrapped so that the black tint can be applied to it.
            Drawable wrapDrawable = DrawableCompat.wrap(filterItem.getIcon());
            DrawableCompat.setTint(wrapDrawable, Color.BLACK);
            filterItem.setIcon(wrapDrawable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy; while registered, posted FilterInfoHolder
        // events reach onFilterChangeEvent.
        EventBus.getDefault().register(this);
        View v = inflater.inflate(R.layout.colleague_list, null);
        // A new child list is built each time the view is created, and replace swaps it into the
        // colleague_list container.
        listFragment = new ColleagueListFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.colleague_list, listFragment).commit();
        return v;
    }

    @Override
    public void onDepartmentChange(DepartmentInfo departments) {
        if (listFragment != null) {
            // The department's name and id become a TagInfo, which is queried with kind 12.
            TagInfo tagInfo = new TagInfo(departments.name, departments.id);
            listFragment.onQueryTagChange(tagInfo, 12);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is removed before the query is cleared, so clearing the text does not fire
        // onQueryTextChange and start another search.
        if(null != searchView) {
            searchView.setOnQueryTextListener(null);
            searchView.setQuery("", false);
        }
    }

    /**
     * MAIN delivery runs this on the UI thread even when the event was posted from a background
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFilterChangeEvent(FilterInfoHolder holder) {
        // A null holder or null info is ignored, and so is any object that is not one of the four
        // handled types.
        if (holder != null && holder.getFilterInfo() != null) {
            Object info = holder.getFilterInfo();
            if (info instanceof TagInfo) {
                onTagChange((TagInfo) info);
            } else if (info instanceof FilterInfo) {
                onFilterInfoChange((FilterInfo) info);
            } else if (info instanceof StaffInfo) {
                onSubordinateChange((StaffInfo) info);
            } else if (info instanceof DepartmentInfo) {
                onDepartmentChange((DepartmentInfo) info);
            }
        }
    }

    @Override
    public void onFilterInfoChange(FilterInfo filterInfo) {

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_item_filter) {
            Intent intent = new Intent(getActivity(), BaseFilterSettingActivity.class);
            // The filter screen is opened with filter type 9; the filter item still falls through
            // to super below.
            intent.putExtra("EXTRA_CURRENT_FILTER_TYPE", 9);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if(null != listFragment) {
            // Changes made while collapsed are ignored; quitSearchMode collapses the view before
            // emptying it, so that emptying does not trigger a search.
            if(!searchView.isIconified()) {
                listFragment.searchFilter(newText);
            }
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if(null != listFragment) {
            listFragment.searchFilter(query);
        }
        // After a submit the keyboard is hidden but the search view stays expanded.
        CCEUtils.hideSoftKeyBoard(getActivity(), searchView);
        return true;
    }

    @Override
    public void onSubordinateChange(StaffInfo staff) {
        // A user_id of -1 maps to a fixed tag with the subordinate label and id -4, queried with
        // kind 2; any other staff member is queried by name and user_id with kind 7.
        if (staff.user_id == -1) {
            TagInfo info = new TagInfo(getString(R.string.label_client_of_subordiante), -4);
            listFragment.onQueryTagChange(info, 2);
        } else {
            TagInfo info = new TagInfo(staff.name, staff.user_id);
            listFragment.onQueryTagChange(info, 7);
        }
    }

    @Override
    public void onTagChange(TagInfo tagInfo) {
        // Only ids -2 (kind 1) and -1 (kind 0) reach the list; every other tag id is dropped.
        int id = (int) tagInfo.getId();
        switch (id) {
            case -2:
                listFragment.onQueryTagChange(tagInfo, 1);
                break;
            case -1:
                listFragment.onQueryTagChange(tagInfo, 0);
                break;
            default:
                break;
        }

    }

    public void quitSearchMode() {
        if(null != searchView) {
            // The view is collapsed first, then the text is emptied with submit=false so nothing
            // is sent, then focus is released.
            searchView.setIconified(true);
            searchView.setQuery("", false);
            searchView.clearFocus();
        }
    }

    public void showSearchView() {
        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);
            // The view is shown but the keyboard is kept hidden until the user taps into it.
            CCEUtils.hideSoftKeyBoard(getActivity(), searchView);
        }
    }

    /**
     * Minimal host activity that adds a fresh ColleagueFragment into R.id.content_fragment on
     * first creation; a recreated activity keeps the one its fragment manager restores.
     */
    public static class Activity extends ActionBarActivity {

        /**
         * Opens the host Activity from any activity.
         */
        public static void startActivity(android.app.Activity from) {
            from.startActivity(new Intent(from, Activity.class));
        }

        @Override
        protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
            return EdgeToEdgeManager.BarStyle.WHITE;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.empty_content);
            if (savedInstanceState == null) {
                ColleagueFragment fragment = new ColleagueFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_fragment, fragment).commit();
            }
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
        }

        @Override
        protected boolean useNewToolBar() {
            return true;
        }
    }
}
