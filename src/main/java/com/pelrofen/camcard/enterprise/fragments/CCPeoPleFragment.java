/*
 * Shows the card list in one of two modes picked by the EXTRA_TYPE argument: search mode, with its
 * own empty view and no options menu, or normal mode, with a keyword history list under the search
 * view. Opening a card starts ClientInfoFragment.Activity and then runs an IViewCardDetail
 * callback, which while a query is typed saves that query to the history store. SyncService
 * progress reaches mSyncListener, goes through updateSyncStatus to the UI thread, and mHandler
 * ends the pull-to-refresh. An optional multi-choice mode offers group email or SMS sending and
 * finishes the host activity when it ends. The nested Activity hosts the fragment and passes its
 * intent extras as arguments.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import androidx.appcompat.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.client.ClientInfoFragment;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.SaveKeyWordsHistoryTask;
import com.pelrofen.camcard.enterprise.util.SearchInfo;
import com.pelrofen.camcard.main.fragments.PeopleFragment;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.tsapp.sync.SyncService;
import com.pelrofen.tsapp.sync.SyncServiceBinder;
import com.pelrofen.tsapp.sync.SyncStatus;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CCPeoPleFragment extends PeopleFragment implements View.OnFocusChangeListener {
	
	private static final String TAG = "CCPeoPleFragment";
	/**
	 * Read from arguments in onCreate; TYPE_SEARCH selects search mode in onCreateView and
	 * showEmptyView, any other value gives normal mode.
	 */
	private int mType = 0;
	public static final String EXTRA_TYPE = "extra_type";
	public static final int TYPE_SEARCH= 1;
	public static final String GROUP_SEND_TYPE= "group_send_type";
	public static final int GROUP_SEND_EMAIL= 0;
	public static final int GROUP_SEND_SMS= 1;
	public static final String IS_CHOICE_MODE_MULTIPLE = "is_choice_mode_multiple";
	
	private View mEmptySearchLayout;
	/**
	 * Run by go2CardView after the detail screen starts; onQueryTextChange installs a
	 * history-saving callback for non-empty text and clears it for empty text.
	 */
	private IViewCardDetail mViewCardDetail;
	
	/**
	 * Both set from arguments in onActivityCreated; groupSendType decides which send item
	 * onCreateActionMode reveals.
	 */
	private boolean isChoiceModeMultiple = false;
	private int groupSendType = GROUP_SEND_EMAIL;
	private static final int SHOW_SEARCH_WORD_HISTORY = 100;
	private static final int MSG_SYNC_COMPLETE = 1;
    
	private ListView searchHistoryList = null;
	private SearchWordHistoryAdapter mAdapter = null;
	/**
	 * Written by the background thread through getHistory and read by the handler and click
	 * listener on the UI thread; getHistory replaces the reference, so the adapter has to be
	 * handed the new list with setmSearchInfos.
	 */
	private ArrayList<SearchInfo> mSearchInfoArray = new ArrayList<SearchInfo>();
	private SaveKeyWordsHistoryTask mSaveKeyWordsHistoryTask = null;
	
	public void setmViewCardDetail(IViewCardDetail viewCardDetail) {
		this.mViewCardDetail = viewCardDetail;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mType = args.getInt(EXTRA_TYPE, 0);
		}
		CardUtils.debug(TAG, "mType:" + mType);
		// History store used by onQueryTextSubmit and the search callback, which both call putKey
		// and then commit.
		mSaveKeyWordsHistoryTask = SaveKeyWordsHistoryTask.getInstance();
	}
	
	@Override
	public void go2CardView(long id, int rank_id, long categoryId, String keywords, String from) {
		// Only id is forwarded, as EXTRA_CARD_ID with load type 1; rank_id, categoryId, keywords
		// and from are not used here.
		Intent intent = new Intent(getActivity(), ClientInfoFragment.Activity.class);
		intent.putExtra("EXTRA_CARD_ID", id);
		intent.putExtra("EXTRA_LOADTYPE", 1);
		startActivity(intent);
		if (mViewCardDetail != null) {
			mViewCardDetail.viewCardDetail();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Clears the query and collapses the search view so a later attach starts from an empty
		// search, then drops the query listener.
		if (mSearchView != null) {
			mSearchStr = null;
			mSearchView.setIconified(true);
			mSearchView.setQuery(mSearchStr, false);
			mSearchView.clearFocus();
			mSearchView.setOnQueryTextListener(null);
		}
	}

	@Override
	protected void showEmptyView() {
		// mEmptySearchLayout is assigned only in the search branch of onCreateView, so that method
		// must have run first.
		if (mType == TYPE_SEARCH) {
			mEmptySearchLayout.setVisibility(View.VISIBLE);
		} else {
			super.showEmptyView();
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		// With no options menu, onCreateOptionsMenu does not run, so the focus listener is not
		// registered, and searchHistoryList and mAdapter stay null in this mode.
		if (mType == TYPE_SEARCH) 
		{
			setHasOptionsMenu(false);
			// Inflated without a parent and kept hidden until showEmptyView makes it visible.
			View view = inflater.inflate(R.layout.company_search_empty, null);
			getCardListView().setEmptyView(view);
			mEmptySearchLayout = view.findViewById(R.id.empty_search_layout);
			mEmptySearchLayout.setVisibility(View.GONE);
		}
		else
		{
			setHasOptionsMenu(true);
			// init search History
			searchHistoryList = (ListView) rootView.findViewById(R.id.history_list);
			mAdapter = new SearchWordHistoryAdapter(getActivity(), mSearchInfoArray);
			searchHistoryList.setAdapter(mAdapter);
			// Loads history off the main thread, then posts SHOW_SEARCH_WORD_HISTORY so the
			// handler gives the new list to the adapter on the UI thread.
			new Thread() {
				public void run() 
				{
					getHistory();
					mHandler.sendEmptyMessage(SHOW_SEARCH_WORD_HISTORY);
				};
			}.start();
			
			// history item clicked
			searchHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// The position indexes mSearchInfoArray, which must match the list the adapter
					// shows; submit=false only fills the box.
					String keystr = mSearchInfoArray.get(position).key;
					mSearchView.setQuery(keystr, false);
				}
			});			
		}
		
		return rootView;
	}
	
	private ArrayList<SearchInfo> getHistory() 
	{
		mSearchInfoArray = mSaveKeyWordsHistoryTask.getSearchInfo();
		return mSearchInfoArray;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Lets focus changes on the search box show or hide the history list through
		// onFocusChange.
		mSearchView.setOnQueryTextFocusChangeListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			isChoiceModeMultiple = args.getBoolean(IS_CHOICE_MODE_MULTIPLE, false);
			// Multi-choice mode makes this fragment the list's action mode listener and reads
			// which group send to offer.
			if (isChoiceModeMultiple) {
				getCardListView().setMultiChoiceModeListener(this);
				
				groupSendType = args.getInt(GROUP_SEND_TYPE, GROUP_SEND_EMAIL);
				getCardListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			}

			
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A stored 0 means no sync yet and gives an empty header; otherwise the time is shown as,
		// for example, "2-line text with yyyy-MM-dd HH:mm".
		long last_sync_time = sp.getLong("last_sync_time", 0l);
		Date date = new Date(last_sync_time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String timeStr = last_sync_time == 0 ? "" : getString(R.string.sumary_last_sync_time_2line, sdf.format(date));
		getCardListView().setLastSubHeaderText(timeStr);
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) 
	{
		super.onCreateActionMode(mode, menu);
		
		// Hides the bottom panel and shows only the item for groupSendType; GROUP_SEND_SMS (1)
		// shows ic_card_send_group_SMS.
		if (isChoiceModeMultiple) {
			getView().findViewById(R.id.bottom_actionmode_panel).setVisibility(View.GONE);
			if (groupSendType == GROUP_SEND_EMAIL) {
				menu.findItem(R.id.ic_card_send_group_email).setVisible(true);
			} else if (groupSendType == GROUP_SEND_SMS) {
				menu.findItem(R.id.ic_card_send_group_SMS).setVisible(true);
			}
		}
		
		return true;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		super.onDestroyActionMode(mode);
		
        // In group send mode, leaving action mode closes the host activity.
        if (isChoiceModeMultiple) {
			getActivity().finish();
        }
	}
	
	@Override
	protected void doCardViewListener(View rootView) {
	}	
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		super.onActionItemClicked(mode, item);
		
        if (isChoiceModeMultiple) {
        	// Maps each group send item to the base class's share action id, email or SMS.
        	if (item.getItemId() == R.id.ic_card_send_group_email) {
        		onActionModeItemClicke(item, R.id.menu_item_email_share);
        	} else if (item.getItemId() == R.id.ic_card_send_group_SMS) {
        		onActionModeItemClicke(item, R.id.menu_item_sms_share);
        	}
		}
        
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Bound while resumed; onPause unbinds and sends MSG_SYNC_COMPLETE so a running refresh
		// indicator is stopped.
		SyncServiceBinder.bindToService(getActivity(), mSyncListener);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SyncServiceBinder.unbindFromService(getActivity());
		mHandler.sendEmptyMessage(MSG_SYNC_COMPLETE);
	}

	@Override
	public void onDestroy() {
		// Drops pending messages first so the handler does not touch the list view after
		// destruction.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}


    SyncService.SyncListener mSyncListener = new SyncService.SyncListener() {
    	// Free space is captured at onBegin; needToast limits the low-space toast to one per sync.
    	long available_space = 0;
    	boolean needToast = false;

		@Override
		public void onBegin(int status) {
			CardUtils.debug(TAG, "_onBegin " + status);
			// A logged-out account is reported as -1, which updateSyncStatus treats as finished.
			updateSyncStatus(CardUtils.isAccountLogOut(getActivity()) ? -1 : status, null);
			available_space = CardUtils.getAvailableSpace();
			needToast = true;
		}

		@Override
		public void onProgress(SyncStatus status) {
			CardUtils.debug(TAG, "_onProgress " + status.getProgress());
			// Once the update size exceeds the captured space, the toast is posted and needToast
			// stays false until the next onBegin.
			if (needToast && status.getUpdateSize() > available_space) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity().getBaseContext(),
								R.string.sdcard_not_enough,
								Toast.LENGTH_SHORT).show();
					}
				});
				needToast = false;
			}
            if (CardUtils.isAccountLogOut(getActivity())) {
                updateSyncStatus(-1f, null);
                return;
            }
			updateSyncStatus(status.getProgress(), status);
		}

		@Override
		public void onEnd(final SyncStatus status) {
			CardUtils.debug(TAG, "_onEnd " + status.getErrorCode());
			// 101 is at least 100, so updateSyncStatus refreshes the header time and ends the
			// refresh.
			updateSyncStatus(101.0f, status);
			// Codes 103 and 206 are passed on as 103 to the application, cast to
			// FatalErrorListener; the other groups show network, sync-failed or database-full
			// toasts; 200 shows a completion toast only while visible, then falls into default.
			switch(status.getErrorCode()) {
			case 103:
			case 206:
				((CCSAPI.FatalErrorListener)getActivity().getApplication()).onError(103);
				break;
			case -103:
			case -102:
			case -101:
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity().getBaseContext(), R.string.c_global_toast_network_error,
								Toast.LENGTH_SHORT).show();
					}
				});
				break;
			case -303:
			case -304:
			case -105:
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        Toast.makeText(getActivity().getBaseContext(), R.string.c_common_sync_failed,
                                Toast.LENGTH_SHORT).show();
					}
				});
				break;
			case -104:
			case -301:
			case -302:
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity().getBaseContext(), R.string.db_full,
								Toast.LENGTH_SHORT).show();
					}
				});
				break;
			case 200:
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        if (isVisible()) {
						    Toast.makeText(getActivity().getBaseContext(), R.string.c_ts_sync_complete, 
                                Toast.LENGTH_SHORT).show();
                        }
						CardUtils.debug(TAG, "code " + status.getErrorCode());
					}
				});
			default:
				break;
			}
			mOldProgress = -1f;
		}};
		
	float mOldProgress = -1f;
	/**
	 * Progress below 0 or at least 100 counts as done; 42 only logs, while -1 or 101 stamps the
	 * current time in the header and ends the refresh.
	 */
	void updateSyncStatus(final float progress, final SyncStatus status) {
		mOldProgress = progress;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progress >= 100f || progress < 0) {
					// isAdded guards getString and getCardListView once the fragment is no longer
					// attached.
					if (isAdded()) {
						long last_sync_time = System.currentTimeMillis();
						Date date = new Date(last_sync_time);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String timeStr = last_sync_time == 0 ? "" : getString(R.string.sumary_last_sync_time_2line, sdf.format(date));
						getCardListView().setLastSubHeaderText(timeStr);
					}
					mHandler.sendEmptyMessage(MSG_SYNC_COMPLETE);
				}
				CardUtils.debug(TAG, "status.getProgress()"+progress);
			}
		});
	}	

    /**
     * finishes list refresh and shows the loaded search history
     */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// SHOW_SEARCH_WORD_HISTORY is skipped if the fragment has left its activity by the
			// time the background load finishes.
			switch (msg.what) {
			case MSG_SYNC_COMPLETE:
						getCardListView().onRefreshComplete();
						break;
			case SHOW_SEARCH_WORD_HISTORY:
				if (isAdded() && !isDetached()) {
					mAdapter.setmSearchInfos(mSearchInfoArray);
					mAdapter.notifyDataSetChanged();
				}
				
						break;
			default:
				break;
			}
		};
	};
	
	public void showSearchView()
	{
		if (mSearchView != null)
		{
			mSearchView.setVisibility(View.VISIBLE);
			// Both show and hide also dismiss the soft keyboard.
			CCEUtils.hideSoftKeyBoard(getActivity(), mSearchView);
		}
	}

	public void hideSearchView()
	{
		if (mSearchView != null)
		{
			mSearchView.setVisibility(View.GONE);
			CCEUtils.hideSoftKeyBoard(getActivity(), mSearchView);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) 
	{
		// Empty text with the search view expanded and visible reloads history on this thread and
		// shows it; non-empty text hides history and makes opening a card save the current query.
		if (TextUtils.isEmpty(newText)) {
			if (!mSearchView.isIconified() && (mSearchView.getVisibility() == View.VISIBLE))
			{
				setmViewCardDetail(null);
				mAdapter.setmSearchInfos(getHistory());
				mAdapter.notifyDataSetChanged();
				searchHistoryList.setVisibility(View.VISIBLE);
			}
        } else {
        	
        	setmViewCardDetail(new IViewCardDetail() {

				@Override
				public void viewCardDetail() 
				{
					String searchtext = mSearchView.getQuery().toString();
					if (!TextUtils.isEmpty(searchtext)) {
						mSaveKeyWordsHistoryTask.putKey(searchtext);
			        	mSaveKeyWordsHistoryTask.commit();
					}
				}
			});
        	searchHistoryList.setVisibility(View.GONE);
        }
			
		return super.onQueryTextChange(newText);
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Empty queries are not stored; a query is saved either here or when a result card is
		// opened.
		if (!TextUtils.isEmpty(query)) {
			mSaveKeyWordsHistoryTask.putKey(query);
        	mSaveKeyWordsHistoryTask.commit();
		}
		CCEUtils.hideSoftKeyBoard(getActivity(), mSearchView);
		return super.onQueryTextSubmit(query);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) 
	{
		// History shows only while the box is empty and focused; any text hides it.
		String cotent = mSearchView.getQuery().toString();
		if (TextUtils.isEmpty(cotent)) {
			if (hasFocus) {
				searchHistoryList.setVisibility(View.VISIBLE);
			}
			else
			{
				searchHistoryList.setVisibility(View.GONE);
			}
		}
		else
		{
			searchHistoryList.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Intent extras become the fragment's arguments, so EXTRA_TYPE, IS_CHOICE_MODE_MULTIPLE and
	 * GROUP_SEND_TYPE can be set by the caller's intent.
	 */
	public static class Activity extends ActionBarActivity {
		CCPeoPleFragment fragment = null;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.new5d_layout);

			// Added only on first creation; on recreation the fragment manager restores the
			// fragment and this field stays null.
			if (savedInstanceState == null) {
				this.fragment = new CCPeoPleFragment();
				Intent intent = getIntent();
				this.fragment.setArguments(intent.getExtras());
				
				getSupportFragmentManager().beginTransaction()
						.add(R.id.content, this.fragment).commit();
			}
		}
		
	}
	}
