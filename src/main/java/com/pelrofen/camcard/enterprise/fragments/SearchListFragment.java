/*
 * Runs a search screen whose input box lives in the host activity's action bar and whose body
 * switches between three panes: recent contacts, search history with a dismissible hint, and
 * people search results. Typing restarts a 500 ms timer, so the results fragment only gets a key
 * once the text has stopped changing. Submitting searches at once and saves the key to history.
 * History loads on a background thread and reaches the list through the handler. Focus changes, an
 * emptied query and back presses move the screen between panes by toggling visibility and the
 * window's soft-input mode.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBar.LayoutParams;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.util.SearchInfo;
import android.text.TextUtils;

import ui.search.CardDetailCallback;
import ui.search.SearchHistoryAdapter2;

import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.SearchHistory;

import eventlog.EventLogger;

import java.util.ArrayList;

public class SearchListFragment extends Fragment implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, View.OnFocusChangeListener {
    private View recentLayout = null;
    private RecentContactListFragment recentContactFragment = null;
    private View searchContactFrame = null;
    private PeoPleListFragment peopleListFragment = null;
    private ListView historyList = null;
    private SearchHistoryAdapter2 historyAdapter = null;
    private ArrayList<SearchInfo> searchInfos = new ArrayList<SearchInfo>();
    private View searchBoxView = null;
    private SearchView searchView = null;
    private View searchHintContainer = null;
    private SearchHistory searchHistory = null;
    private SharedPreferences preferences = null;
    private boolean isSearching = true;

    // Delays the search until the query has stopped changing for a moment
    private CountDownTimer searchTimer = new CountDownTimer(500, 100) {
        // Only logs; each tick comes every 100 ms while the 500 ms countdown runs.
        @Override
        public void onTick(long milliseconds) {
            CardUtils.debug("SearchListFragment", "mCountDownTimer onTick");
        }

        // Reads the query when the timer ends, not when it started, so a burst of keystrokes like
        // "a", "ab", "abc" ends in one search for "abc". The detail callback saves the query to
        // history only once a result card is opened. The empty check matters because clearing the
        // text does not cancel the timer.
        @Override
        public void onFinish() {
            CardUtils.debug("SearchListFragment", "mCountDownTimer onFinish");

            peopleListFragment.setmViewCardDetail(new CardDetailCallback() {
                @Override
                public void viewCardDetail() {
                    EventLogger.print(5201);
                    String key = searchView.getQuery().toString();
                    if (!TextUtils.isEmpty(key)) {
                        searchHistory.putKey(key);
                        searchHistory.commit();
                    }
                }
            });
            String key = searchView.getQuery().toString();
            if (!TextUtils.isEmpty(key)) {
                EventLogger.print(100002);
                peopleListFragment.setSearchKey(key);
                peopleListFragment.updateList(false);
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so both
     * messages run there and not on the loader thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // The loader thread can finish after the fragment has been removed, so the
                    // adapter is only touched while the fragment is still added.
                    if (isAdded() && !isDetached()) {
                        historyAdapter.setmSearchInfos(searchInfos);
                        historyAdapter.notifyDataSetChanged();
                    }
                    break;
                case 101:
                    if (searchView != null) {
                        searchView.clearFocus();
                    }
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Replaces the shared list reference instead of filling it, so the adapter only sees new data
     * once setmSearchInfos is called again. This is called from the loader thread and from
     * onQueryTextChange on the UI thread.
     */
    private ArrayList<SearchInfo> loadSearchInfos() {
        searchInfos = searchHistory.getSearchInfo();
        return searchInfos;
    }

    /**
     * Once the close button has stored KEY_CLOSED_SEARCH_HINT as true, requests to show the hint
     * are ignored for good.
     */
    private void setSearchHintVisible(boolean visible) {

        if (visible) {
            boolean isClosedHint = preferences.getBoolean("KEY_CLOSED_SEARCH_HINT", false);
            if (isClosedHint) {
                searchHintContainer.setVisibility(View.GONE);
                return;
            }

            searchHintContainer.setVisibility(View.VISIBLE);
        } else {
            searchHintContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        CardUtils.debug("SearchListFragment", "onAttach");
    }

    /**
     * Returns true when the back press was used to leave search mode, which is whenever the recent
     * pane is hidden, and false so the caller can handle back itself. setQuery("") sends
     * onQueryTextChange an empty key, which shows the history list and hint. The lines after it
     * hide them again, so they must stay below it.
     */
    public boolean onBackPressed() {
        if (recentLayout.getVisibility() == View.GONE) {
            searchContactFrame.setVisibility(View.GONE);
            searchView.setQuery("", false);

            if (searchView != null) {
                searchView.clearFocus();
            }
            recentLayout.setVisibility(View.VISIBLE);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            historyList.setVisibility(View.GONE);
            setSearchHintVisible(false);

            return true;
        }

        return false;
    }

    /**
     * Returning true stops the SearchView's own close handling, so the box stays expanded and only
     * loses focus.
     */
    @Override
    public boolean onClose() {
        searchView.setIconified(false);
        searchView.clearFocus();
        return true;
    }

    /**
     * Builds the search box and installs it in the action bar, so the host must be an
     * ActionBarActivity. Setting both iconified flags to false keeps the field always expanded,
     * and clearFocus stops the keyboard opening on entry.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CardUtils.debug("SearchListFragment", "onCreate");

        searchHistory = SearchHistory.getInstance();

        searchBoxView = View.inflate(
                getActivity(), R.layout.search_box, null);

        searchView = (SearchView) searchBoxView.findViewById(R.id.inputbox);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(searchBoxView, params);
        }

        searchView.setQueryHint(getString(R.string.c_search_card_hint));
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();

        searchView.setOnQueryTextFocusChangeListener(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * Both child fragments are kept across view recreations by the null checks and are reattached
     * to the new containers with replace. The history list starts with whatever searchInfos holds,
     * and message 100 refreshes it once the loader thread has read the history.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CardUtils.debug("SearchListFragment", "onCreateView");
        View view = inflater.inflate(R.layout.search_layout, null);

        // The search box lives in the action bar, outside this view, so it is shown here and
        // hidden in onDestroyView.
        if (searchBoxView != null) {
            searchBoxView.setVisibility(View.VISIBLE);
        }

        recentLayout = view.findViewById(R.id.recent_layout);

        if (recentContactFragment == null) {
            recentContactFragment = new RecentContactListFragment();

        }
        getChildFragmentManager().beginTransaction()
                .replace(R.id.rencent_contact_frame, recentContactFragment)
                .commit();

        searchHintContainer = view.findViewById(R.id.container_search_hint);
        searchHintContainer.setVisibility(View.GONE);
        view.findViewById(R.id.img_hint_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchHintContainer.setVisibility(View.GONE);
                preferences.edit()
                        .putBoolean("KEY_CLOSED_SEARCH_HINT", true).commit();
            }
        });

        historyList = (ListView) view.findViewById(R.id.history_list);
        historyAdapter = new SearchHistoryAdapter2(getActivity(), searchInfos);
        historyList.setAdapter(historyAdapter);

        new Thread() {
            @Override
            public void run() {
                loadSearchInfos();
                handler.sendEmptyMessage(100);
            }
        }.start();

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // setQuery without submit still fires onQueryTextChange, so picking a history
                // entry starts the delayed search and does not save the key again.
                String key = searchInfos.get(position).key;

                if (searchView.isIconified()) {
                    searchView.setIconified(false);
                }
                searchView.setQuery(key, false);
                CCEUtils.hideSoftKeyBoard(getActivity(), historyList);
            }
        });

        searchContactFrame = view.findViewById(R.id.search_contact_frame);

        if (peopleListFragment == null) {
            peopleListFragment = new PeoPleListFragment();
            Bundle bundle = new Bundle();
            // The results fragment learns its list type through the EXTRA_TYPE argument.
            bundle.putInt("EXTRA_TYPE", CacheLoader.TYPE_COMPANY_SEARCH);
            peopleListFragment.setArguments(bundle);
        }

        getChildFragmentManager().beginTransaction()
                .replace(R.id.search_contact_frame, peopleListFragment).commit();

        searchContactFrame.setVisibility(View.GONE);

        return view;
    }

    /**
     * Drops pending handler messages and the running timer so neither reaches the fragment after
     * it is destroyed.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        searchTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (searchBoxView != null) {
            searchBoxView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The parameter hides the field, so the query is read through this.searchView. With focus, the
     * recent pane goes away, and an empty query shows history with a resizing window. Losing focus
     * with an empty query brings recent contacts back. With text in the box, the results stay
     * either way.
     */
    @Override
    public void onFocusChange(View searchView, boolean hasFocus) {
        CardUtils.debug("SearchListFragment", "hasFocus:" + hasFocus);

        if (!hasFocus) {
            if (TextUtils.isEmpty(this.searchView.getQuery().toString())) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                historyList.setVisibility(View.GONE);
                setSearchHintVisible(false);

                recentLayout.setVisibility(View.VISIBLE);
            }
        } else {
            recentLayout.setVisibility(View.GONE);

            if (TextUtils.isEmpty(this.searchView.getQuery().toString())) {

                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                historyList.setVisibility(View.VISIBLE);
                setSearchHintVisible(true);
            }
        }
    }

    /**
     * An empty key reloads history on the UI thread, shows it and clears the old results. Any
     * other key shows the results pane and restarts the timer, so each keystroke pushes the search
     * back another 500 ms.
     */
    @Override
    public boolean onQueryTextChange(String key) {
        if (TextUtils.isEmpty(key)) {
            searchContactFrame.setVisibility(View.GONE);
            historyAdapter.setmSearchInfos(loadSearchInfos());
            historyAdapter.notifyDataSetChanged();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            historyList.setVisibility(View.VISIBLE);
            setSearchHintVisible(true);

            peopleListFragment.clearPeoples();
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            historyList.setVisibility(View.GONE);
            setSearchHintVisible(false);
            searchContactFrame.setVisibility(View.VISIBLE);

            searchTimer.cancel();
            searchTimer.start();
        }

        return true;
    }

    /**
     * Cancels the pending timer so the same key is not searched a second time when it fires. Needs
     * getView() to exist because the keyboard is hidden against the history list.
     */
    @Override
    public boolean onQueryTextSubmit(String key) {
        if (!TextUtils.isEmpty(key)) {
            EventLogger.print(5200);

            CCEUtils.hideSoftKeyBoard(getActivity(), getView().findViewById(R.id.history_list));
            searchHistory.putKey(key);
            searchHistory.commit();
            searchTimer.cancel();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            historyList.setVisibility(View.GONE);
            setSearchHintVisible(false);
            searchContactFrame.setVisibility(View.VISIBLE);

            EventLogger.print(100002);
            peopleListFragment.setSearchKey(searchView.getQuery().toString());
            peopleListFragment.updateList(false);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted instead of called directly, so focus is cleared after the current resume pass has
        // finished.
        handler.sendEmptyMessage(101);

        // The static flag is set outside this class and is reset here once the results have been
        // refreshed.
        if (PeoPleListFragment.sNeedUpdate) {
            peopleListFragment.updateList(false);
            PeoPleListFragment.sNeedUpdate = false;
        }
    }

    /**
     * The null check covers calls made before onCreate has built the search box.
     */
    public void showSearchView() {

        if(searchView != null){
            searchView.setVisibility(View.VISIBLE);
            searchView.clearFocus();
        }
    }

    public void hideSearchView(){
        if (searchView != null) {
            searchView.setVisibility(View.GONE);
        }
    }
}
