/*
 * Shows company clients in a pull-to-refresh list with a search box; tapping a row opens the
 * client's URL in ShowWebDataActivity. updateList starts the CacheLoader when the network is
 * available, and otherwise posts message 110 to show an error toast. The loader answers through
 * onLoad, which replaces items on the UI thread, picks the plain or search empty view, and posts
 * 111 to end the refresh spinner. Typing restarts a one-second CountDownTimer so the list reloads
 * only after a pause, while submitting cancels the timer and reloads at once.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.enterprise.util.CCEUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.ShowWebDataActivity;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.CompanyClientList;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomerFragment extends Fragment 
					implements CacheLoader.LoadCallback<CompanyClientList.CompanyClient>, AdapterView.OnItemClickListener,
							SearchView.OnQueryTextListener, PullToRefreshBase.OnRefreshListener<ListView> {
	PullToRefreshListView listView;
	BaseAdapter adapter;
	CacheLoader loader;
	/**
	 * Backs the ArrayAdapter; changes show only after notifyDataSetChanged, and onLoad replaces
	 * the contents on the UI thread.
	 */
	ArrayList<CompanyClientList.CompanyClient> items = new ArrayList<CompanyClientList.CompanyClient>();
	String query;
	
	private View emptyView;
	private View searchEmptyView;
	private SearchView searchView = null;

    /**
     * Decides in onLoad whether an empty result shows the search-empty view or the plain empty
     * view.
     */
    private boolean hasSearchQuery() {
        // False until onCreateOptionsMenu has set searchView.
        return searchView != null && !TextUtils.isEmpty(searchView.getQuery());
    }

	@Override
	public String getCacheFile() {
		return null;
	}

	public void hideSearchView() {
		if (searchView != null) {
			searchView.setVisibility(View.GONE);
			CCEUtils.hideSoftKeyBoard(getActivity(), searchView);
		}
	}
	
	@Override
	public ArrayList<CompanyClientList.CompanyClient> loadFromServer(CCSAPI api, long pos, int count) {
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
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
		setHasOptionsMenu(true);
		// The loader must exist before onCreateView calls updateList; with a null loader,
		// updateList does nothing while online.
		loader = new CacheLoader(this);
		query = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.company_client_menu, menu);
		MenuItem item = menu.findItem(R.id.menu_item_search_cards);
		searchView = (SearchView) MenuItemCompat.getActionView(item);
		
		if (searchView == null) {
			searchView = new SearchView(getActivity());
			MenuItemCompat.setActionView(item, searchView);
		}
		if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        	searchView.setIconifiedByDefault(true);
        	searchView.setQueryHint(getString(R.string.c_search_customer));
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_customer_list, null);
		listView = (PullToRefreshListView)rootView.findViewById(R.id.customer_listView);
		listView.setOnRefreshListener(this);
		
		View emptyLayout = LayoutInflater.from(getActivity()).inflate(R.layout.customer_empty, null);
		
		listView.setEmptyView(emptyLayout);
		
		emptyView = emptyLayout.findViewById(R.id.customer_empty_layout);
		// The plain empty view starts hidden so it does not flash before the first load; onLoad
		// sets both empty views afterwards.
		emptyView.setVisibility(View.GONE);
		
		searchEmptyView = emptyLayout.findViewById(R.id.customer_search_empty_layout);
		
		// ArrayAdapter shows each client's toString() in the staff_item TextView.
		adapter = new ArrayAdapter<CompanyClientList.CompanyClient>(getActivity(), R.layout.staff_item, R.id.staff_item, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// items belongs to the fragment, not the view, so leftover rows from an earlier view are
		// cleared before reloading.
		items.clear();
		updateList();
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(null != searchView) {
			searchView.setOnQueryTextListener(null);
			searchView.setQuery("", false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), ShowWebDataActivity.class);
		intent.putExtra("EXTRA_TYPE", ShowWebDataActivity.TYPE_COMPANY_CLIENT);
		// The list position includes header rows, so headers are subtracted; with one header,
		// position 3 is item 2.
		CompanyClientList.CompanyClient client = (CompanyClientList.CompanyClient)adapter.getItem(position - listView.getHeaderViewsCount());
		Uri uri = Uri.parse(client.url);
		intent.setData(uri);
		startActivity(intent);
	}

	@Override
	public void onLoad(final List<CompanyClientList.CompanyClient> data, boolean isLast,
			int status, final boolean fromCache) {
		// Views and the adapter are updated only on the UI thread, and only while the fragment is
		// attached; message 111 is still posted either way.
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					items.clear();
					items.addAll(data);
					// Non-empty data hides both empty views; empty data shows the search-empty
					// view while a query is present, and the plain one otherwise.
					if (hasSearchQuery()) {
				        if (items.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                            searchEmptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            searchEmptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (items.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                            searchEmptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            searchEmptyView.setVisibility(View.GONE);
                        }
                    }

					adapter.notifyDataSetChanged();
				}
			});

		}
		messageHandler.sendEmptyMessage(111);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Text changes while collapsed are ignored. Otherwise cancel-then-start restarts the
		// countdown, so typing "a", "ab", "abc" 300 ms apart gives one reload about a second after
		// "abc".
		if(!searchView.isIconified()) {
			searchDelayTimer.cancel();
			searchDelayTimer.start();
		}
		return true;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
			// Cancelling the pending timer stops a second reload from firing after this immediate
			// one.
			searchDelayTimer.cancel();
			this.query = searchView.getQuery().toString().trim();
			updateList();
			CCEUtils.hideSoftKeyBoard(getActivity(), searchView);
		return true;
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		updateList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Runs for 1000 ms with 100 ms ticks; the ticks do nothing, and only onFinish reloads, using
	 * the trimmed query.
	 */
	CountDownTimer searchDelayTimer = new CountDownTimer(1000, 100) {
		
		@Override
		public void onTick(long millisUntilFinished) {
		}
		
		@Override
		public void onFinish() {
			query = searchView.getQuery().toString().trim();
			updateList();
		}
	}; 
	
	@Override
	public ArrayList<CompanyClientList.CompanyClient> parse(String text) {
		return null;
	}
	
	public void quitSearchMode() {
		if(null != searchView) {
			searchView.setIconified(true);
			searchView.setQuery("", false);
			searchView.clearFocus();
		}
	}

	public void showSearchView() {
		if (searchView != null) {
			searchView.setVisibility(View.VISIBLE);
			CCEUtils.hideSoftKeyBoard(getActivity(), searchView);
		}
	}
	
	public void updateList() {
		// With no connection, the loader is not started and message 110 ends the spinner and shows
		// the network error toast.
		if (CardUtils.isConnectOk(getActivity())) {
			if (loader != null) {
				loader.start(-1,false, true);
			}
		} else {
			messageHandler.sendEmptyMessage(110);
		}
	}
	
	/**
	 * Created with the fragment, so it uses that thread's Looper; 110 reports a network failure
	 * and 111 marks a finished load.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 110:
				// The spinner is stopped first so a failed pull-to-refresh does not keep spinning.
				if (listView.isRefreshing()) {
					listView.onRefreshComplete();
				}
				Toast toast = Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			case 111:
				if (listView.isRefreshing()) {
					listView.onRefreshComplete();
				}

			// Case 111 falls through to default, which only breaks.
			default:
				break;
			}

		}

	};
}
