/*
 * Hosts PeoPleListFragment in select-card mode with an action-bar search view. Typing restarts a
 * 500 ms countdown, and when it runs out the fragment is set to type 4 with the current key and
 * refreshed. A typed key is saved to history only when a card is opened from those results, while
 * a submitted key is saved at once. While the query is empty and the search view has focus, a
 * history list is shown, and tapping an entry fills the query again.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.fragments.CacheLoader;
import com.pelrofen.camcard.enterprise.fragments.PeoPleListFragment;
import com.pelrofen.camcard.enterprise.util.SearchInfo;

import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.SearchHistory;
import ui.search.CardDetailCallback;
import ui.search.SearchHistoryAdapter2;

import java.util.ArrayList;

public class SelectCardActivity extends ActionBarActivity implements SearchView.OnQueryTextListener,android.view.View.OnFocusChangeListener {

	private SearchView searchView;
	private PeoPleListFragment peopleListFragment = null;
	private ListView historyList = null;
	/**
	 * The history click handler indexes into this list, so it must be the same list the adapter
	 * holds.
	 */
	private ArrayList searchInfos = new ArrayList();
	
	private boolean historyEnabled = true;
	private SearchHistory searchHistoryStore = null;
	private SearchHistoryAdapter2 historyAdapter = null;

	/**
	 * Each keystroke cancels and restarts this timer, so a search runs 500 ms after the last
	 * change. For example, typing "abc" quickly gives one search, for "abc". onTick does nothing.
	 */
	private CountDownTimer searchDelayTimer = new CountDownTimer(500,100) {
		@Override
		public void onTick(long millisUntilFinished){};

		@Override
		public void onFinish() {
			// The query is read when the timer fires, not when it was started.
			final String key = searchView.getQuery().toString();
			if (!TextUtils.isEmpty(key)) {
				peopleListFragment.setType(4);
				peopleListFragment.setSearchKey(key);
				peopleListFragment.updateList(false);
				// The key is stored in history only if the user opens a card detail from these
				// results.
				peopleListFragment.setmViewCardDetail(new CardDetailCallback() {
					@Override
					public void viewCardDetail() {
						if (!TextUtils.isEmpty(key)) {
							searchHistoryStore.putKey(key);
							searchHistoryStore.commit();
						}
					}
				});
			}
		}
	};
	
	/**
	 * Replaces the field with the store's list and returns it, so callers and the click handler
	 * see the same list.
	 */
	private ArrayList loadSearchInfos() {
		searchInfos = searchHistoryStore.getSearchInfo();
		return searchInfos;
	}

	private void initHistoryList() {
		historyList = (ListView) findViewById(R.id.history_list);
		// The adapter is built with the old list, then given the reloaded one, because
		// loadSearchInfos replaces the field's reference.
		historyAdapter = new SearchHistoryAdapter2(this, searchInfos);
		historyList.setAdapter(historyAdapter);
		loadSearchInfos();
		historyAdapter.setmSearchInfos(searchInfos);
		historyAdapter.notifyDataSetChanged();
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String key = ((SearchInfo)searchInfos.get(position)).key;
				// submit is false, so the key goes through onQueryTextChange and the debounce
				// rather than onQueryTextSubmit.
				searchView.setQuery(key, false);
				
				CCEUtils.hideSoftKeyBoard(SelectCardActivity.this,historyList);
			}
		});
	}
	
	private void quitSearchMode(){
		if(searchView != null){
			searchView.setIconified(true);
			searchView.setQuery("", false);
			searchView.clearFocus();
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// When the search view is expanded and visible, back only collapses it; a further back
		// leaves the activity.
		if((searchView != null) && (!searchView.isIconified()) && searchView.getVisibility() == View.VISIBLE ){
			quitSearchMode();
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_card);
		 setTitle(R.string.c_related_card);
			// The history store must be set before initHistoryList, which reads it.
			searchHistoryStore = SearchHistory.getInstance();
			initHistoryList();
		
		peopleListFragment = new PeoPleListFragment();
		Bundle bundle = null;
		Intent intent = getIntent();
		if(intent != null){
			bundle = intent.getExtras();
		}
		
		if (bundle == null) {
			bundle = new Bundle();
		}
		// These keys overwrite any caller extras with the same names.
		bundle.putInt("EXTRA_TYPE", CacheLoader.TYPE_ALL);
		bundle.putBoolean("EXTRA_IS_SELECT_CARD", true);
		peopleListFragment.setArguments(bundle);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.select_card_container,peopleListFragment).commit();
		
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.company_client_select_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.menu_item_search_cards);

		// If the menu provides no action view, one is created here and attached.
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		if (searchView == null) {
			searchView = new SearchView(this);
			
			MenuItemCompat.setActionView(searchItem, searchView);
		}
		if(searchView != null){
             // The null check covers a SearchView layout without this id.
             ImageView imageView=(ImageView) searchView.findViewById(R.id.search_button);
             if(imageView!=null){
                 imageView.setImageResource(R.drawable.ic_search);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnQueryTextFocusChangeListener(this);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search_contacts));
		}
		return true;
	}


	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// History is shown only while the query is empty and the view has focus.
		String query = searchView.getQuery().toString();
		if (TextUtils.isEmpty(query)) {
			if (hasFocus) {
				historyAdapter.setmSearchInfos(loadSearchInfos());
				historyAdapter.notifyDataSetChanged();
				historyList.setVisibility(View.VISIBLE);
			} else {
				historyList.setVisibility(View.GONE);
			}
		}else{
			historyList.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// The key is set before the debounce, so the fragment already holds the latest text before
		// any search runs.
		peopleListFragment.setSearchKey(newText);
		
		searchDelayTimer.cancel();
		// Empty text cancels any pending search and returns before the timer restarts. If the
		// search view is open, it also resets the fragment to type 0, clears the detail callback,
		// and shows history when focused.
		if (TextUtils.isEmpty(newText)) {
			if ((!searchView.isIconified()) && searchView.getVisibility() == View.VISIBLE) {
				peopleListFragment.setType(0);
				peopleListFragment.updateList(false);
				peopleListFragment.setmViewCardDetail(null);
				
				historyAdapter.setmSearchInfos(loadSearchInfos());
				historyAdapter.notifyDataSetChanged();
				boolean focused = CCEUtils.isFocused(searchView);
				historyList.setVisibility(focused ? View.VISIBLE : View.GONE);
			}
			return true;
		}else{
			historyList.setVisibility(View.GONE);
		}
		searchDelayTimer.start();
		return true;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// A submit saves the key right away and cancels the pending debounced search, so the list
		// is refreshed once.
		peopleListFragment.setSearchKey(query);
		
		if (!TextUtils.isEmpty(query)) {
			searchHistoryStore.putKey(query);
			searchHistoryStore.commit();
			searchDelayTimer.cancel();
			peopleListFragment.setType(4);
			peopleListFragment.setSearchKey(query);
			peopleListFragment.updateList(false);
		}
		
		CCEUtils.hideSoftKeyBoard(SelectCardActivity.this,searchView);
		return true;
	}

}
