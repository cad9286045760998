/*
 * Shows the company cardholder list by hosting a PeoPleListFragment whose starting mode comes from
 * a filter id in the arguments. onCreate reads that id and starts a background ClientListNumTask.
 * onCreateView maps the id to a CacheLoader list type, a TagInfo, a title and a CardholderSelector
 * selection, and passes the type and title to the child. Later RightMenuCallback selections update
 * tagInfo and clientType, which startCardSearch forwards to CompanySearchActivity. The public
 * static mNeedUpdate flag forces a refresh on the next onResume and is cleared there.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.cardholder.CardholderSelector;
import app.util.CorpSettings;
import app.util.FilterManager;

import com.pelrofen.camcard.enterprise.CompanySearchActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.right.RightMenuFragment;
import com.pelrofen.camcard.enterprise.util.FilterInfo;
import com.pelrofen.camcard.sales.api.ClientListNum;
import com.pelrofen.camcard.sales.api.DepartmentInfo;
import com.pelrofen.camcard.sales.api.StaffInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.logagent.LogAgent;

import eventlog.EventLogger;

import java.util.ArrayList;

public class CompanyClientListFragment extends Fragment implements RightMenuFragment.RightMenuCallback {
	
	/**
	 * Static, so it is shared by every instance; whichever instance resumes first performs the
	 * refresh and resets the flag.
	 */
	public static boolean mNeedUpdate = false; 
	
	private PeoPleListFragment peopleListFragment = null;

	public static final String KEY_DEFAULT_FILTER_ID = "KEY_DEFAULT_FILTER_ID";
	/**
	 * Stays "0" (all clients) when there are no arguments; with arguments it takes whatever the
	 * bundle holds under KEY_DEFAULT_FILTER_ID.
	 */
	private String defaultFilterId = "0";
	/**
	 * The current selection, sent with the search intent as EXTRA_TAG_INFO.
	 */
	private TagInfo tagInfo = null;
	/**
	 * Decides which event code startCardSearch logs and which EXTRA_TAG_TYPE it sends.
	 */
	private int clientType = CacheLoader.TYPE_ALL;


	public PeoPleListFragment getPeopleListFragment() {
		return peopleListFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	/**
	 * This fragment never consumes the back press.
	 */
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		
		// Started on every onCreate, whatever the arguments; the count is saved and logged without
		// touching the list.
		new ClientListNumTask().execute();
		if (bundle != null)
			defaultFilterId = bundle.getString(KEY_DEFAULT_FILTER_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.company_client_list, null);
		
		peopleListFragment = new PeoPleListFragment();
		Bundle bundle = new Bundle();
		String title = getString(R.string.label_client_of_all);
		// The ids "0", "1", "3" and "13" pick fixed list types; any other id is treated as a saved
		// advanced filter.
		if (defaultFilterId.equals("0")) {
			bundle.putInt("EXTRA_TYPE", CacheLoader.TYPE_ALL);
			clientType = CacheLoader.TYPE_ALL;
			tagInfo = new TagInfo(getString(R.string.label_client_of_all), -1);
			CardholderSelector.getSingleton().setSelector(CardholderSelector.TYPE_CARDHOLDER, CardholderSelector.CARDHOLDER_SUBTYPE_ALL_CARDS, 0, -1);
			title = getString(R.string.label_client_of_all);
		} else if (defaultFilterId.equals("1")) {
			bundle.putInt("EXTRA_TYPE", CacheLoader.TYPE_MYSELF);
			clientType = CacheLoader.TYPE_MYSELF;
			CardholderSelector.getSingleton().setSelector(CardholderSelector.TYPE_CARDHOLDER, CardholderSelector.CARDHOLDER_SUBTYPE_ME_CREATE, 1, -1);
			tagInfo = new TagInfo(getString(R.string.label_client_of_mine), -2);
			title = getString(R.string.label_client_of_mine);
		} else if(defaultFilterId.equals("3")) {
			bundle.putInt("EXTRA_TYPE", CacheLoader.TYPE_SHARED);
			clientType = CacheLoader.TYPE_SHARED;
			CardholderSelector.getSingleton().setSelector(CardholderSelector.TYPE_CARDHOLDER, 3, 2, -1);
			tagInfo = new TagInfo(getString(R.string.label_client_of_share), -3);
			title = getString(R.string.label_client_of_share);
		} else if (defaultFilterId.equals("13")) {
			bundle.putInt("EXTRA_TYPE", CacheLoader.TYPE_MY_SHARED);
			clientType = CacheLoader.TYPE_MY_SHARED;
			CardholderSelector.getSingleton().setSelector(CardholderSelector.TYPE_CARDHOLDER, 2, 3, -1);
			tagInfo = new TagInfo(getString(R.string.label_client_of_my_share), -7);
			title = getString(R.string.label_client_of_my_share);
		} else {
			bundle.putInt("EXTRA_TYPE", CacheLoader.TYPE_ADVANCE_SEARCH);
			clientType = CacheLoader.TYPE_ADVANCE_SEARCH;
			tagInfo = new TagInfo(getString(R.string.label_client_of_all), -1);
			// The index is counted only among saved filters other than 0, 1 and 3. For example,
			// with saved ids 0, 1, 3, A, B and defaultFilterId B, nflist is [A, B] and
			// selectedIndex is 1.
			final ArrayList<FilterInfo> infos = FilterManager.getInstance(getActivity()).getFilterInfo();
			ArrayList<FilterInfo> nflist = new ArrayList<FilterInfo>();
			for (FilterInfo filterInfo : infos) {
				if (filterInfo.id.equals("0")
						|| filterInfo.id.equals("1") || filterInfo.id.equals("3"))
					continue;
				else {
					nflist.add(filterInfo);
				}
			}
			// If no saved filter matches, the index stays 0, the title stays the all-clients
			// label, and no EXTRA_SEARCH_KEY is added.
			int selectedIndex = 0;
			for(int i = 0; i < nflist.size(); i++) {
				FilterInfo info = nflist.get(i);
				if(info.id.equals(defaultFilterId)) {
					title = info.name;
					// The matched filter's data string becomes the child's search key.
					bundle.putString("EXTRA_SEARCH_KEY", info.data);
					selectedIndex = i;
					break;
				}
			}
			CardholderSelector.getSingleton().setSelector(CardholderSelector.TYPE_CARDHOLDER, CardholderSelector.CARDHOLDER_SUBTYPE_ADVANCED, selectedIndex, -1);
		}
		bundle.putString("EXTRA_DEFAULT_FILTER_TITLE",  title);
		peopleListFragment.setArguments(bundle);
		
		// The child's search button is routed to startCardSearch, which carries this fragment's
		// current selection.
		peopleListFragment.setOnCardManagerListener(new PeoPleListFragment.CardManagerListener() {
			@Override
			public void onClickSearch() {
				startCardSearch();
			}
		});
		
		// Child transactions look up the container id inside this fragment's view, so
		// company_client_list must contain a view with android.R.id.content.
		getChildFragmentManager().beginTransaction().replace(android.R.id.content, peopleListFragment).commit();

		return v;
	}

	/**
	 * Department selections do not affect this list.
	 */
	@Override
	public void onDepartmentChange(DepartmentInfo department) {
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onFilterInfoChange(FilterInfo filterInfo) {
		// Switching to advanced search also means a later card search sends TYPE_ALL as its tag
		// type.
		clientType  = CacheLoader.TYPE_ADVANCE_SEARCH;
		peopleListFragment.onQueryFilterInfoChange(filterInfo);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The refresh only runs once the view, and with it peopleListFragment, has been created.
		if(mNeedUpdate) {
			updateList();
		}
		mNeedUpdate = false;
	}

	@Override
	public void onSubordinateChange(StaffInfo staff) {
		// Same mapping as the colleague screen: user_id -1 becomes the fixed subordinate tag (-4,
		// TYPE_MYSUB), and any other staff member becomes a colleague tag.
		if (staff.user_id == -1) {
			TagInfo info = new TagInfo(getString(R.string.label_client_of_subordiante), -4);
			tagInfo = info;
			peopleListFragment.onQueryTagChange(tagInfo, CacheLoader.TYPE_MYSUB);
			clientType = CacheLoader.TYPE_MYSUB;
		} else {
			tagInfo = new TagInfo(staff.name, staff.user_id);
			peopleListFragment.onQueryTagChange(tagInfo, CacheLoader.TYPE_COLLEAGUE);
			clientType = CacheLoader.TYPE_COLLEAGUE;
		}
	}

	@Override
	public void onTagChange(TagInfo tagInfo) {
		this.tagInfo = tagInfo;
		int id = (int) tagInfo.getId();
		// Each known id has its own list type; ids -7 and -8 log no event, and any unlisted id is
		// treated as a user tag with TYPE_TAG.
		switch (id) {
		case -3:// share
			EventLogger.print(5206);
			peopleListFragment.onQueryTagChange(tagInfo, CacheLoader.TYPE_SHARED);
			clientType = CacheLoader.TYPE_SHARED;
			break;

		case -2:// my cards
			EventLogger.print(5205);
			peopleListFragment.onQueryTagChange(tagInfo,CacheLoader.TYPE_MYSELF);
			clientType = CacheLoader.TYPE_MYSELF;
			break;
		case -7://my share
			peopleListFragment.onQueryTagChange(tagInfo,CacheLoader.TYPE_MY_SHARED);
			clientType = CacheLoader.TYPE_MY_SHARED;
			break;
		case -8:
			peopleListFragment.onQueryTagChange(tagInfo,CacheLoader.TYPE_SHARE_SAVED);
			clientType = CacheLoader.TYPE_SHARE_SAVED;
			break;
		case -4:
			EventLogger.print(5207);
			peopleListFragment.onQueryTagChange(tagInfo, CacheLoader.TYPE_MYSUB);
			clientType =CacheLoader.TYPE_MYSUB;
			break;
		case -1:// all cards
			EventLogger.print(5204);
			peopleListFragment.onQueryTagChange(tagInfo,CacheLoader.TYPE_ALL);
			clientType = CacheLoader.TYPE_ALL;
			break;

		default:
			EventLogger.print(5208);
			peopleListFragment.onQueryTagChange(tagInfo,CacheLoader.TYPE_TAG);
			clientType = CacheLoader.TYPE_TAG;
			break;
		}
	}

	/**
	 * Does nothing before onCreateView has created the child list.
	 */
	public void updateList() {
		if(peopleListFragment != null) {
        	peopleListFragment.updateListForce();
        }
	}
	
	private void startCardSearch() {
		LogAgent.action("CCB_CmpCardholder", "click_card_search", null);
		int type = this.clientType;
		switch (type) {
		// TYPE_ALL logs 100003, TYPE_MYSELF logs 100004, and every other type logs 100005.
		case CacheLoader.TYPE_ALL:
			EventLogger.print(100003);
			break;
		case CacheLoader.TYPE_MYSELF:
			EventLogger.print(100004);
			break;
		default:
			EventLogger.print(100005);
			break;
		}
		// The filter id and name are read from the child, which holds the active filter.
		String filterId = peopleListFragment.getFilterTagId();
		String defaultFilter = peopleListFragment.getFilterTagName();
		Intent intent = new Intent(getActivity(), CompanySearchActivity.class);
		intent.putExtra("EXTRA_TAG_INFO", tagInfo);
		// An advanced search is sent as TYPE_ALL; the filter itself travels in
		// EXTRA_COMPANY_TAG_ID and EXTRA_COMPANY_TAG_NAME.
		if (type == CacheLoader.TYPE_ADVANCE_SEARCH) {
			intent.putExtra("EXTRA_TAG_TYPE",
					CacheLoader.TYPE_ALL);
		} else {
			intent.putExtra("EXTRA_TAG_TYPE",
					type);
		}
		intent.putExtra("EXTRA_COMPANY_TAG_ID",
				filterId);
		intent.putExtra("EXTRA_COMPANY_TAG_NAME",
				defaultFilter);
		startActivity(intent);
		// The fade replaces the default activity transition.
		getActivity().overridePendingTransition(
				android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Fetches the client count off the UI thread and saves it to CorpSettings. A page view is
	 * logged only when the call succeeded and returned data. A BaseException's code becomes the
	 * result; a result of 105, for example, skips the logging.
	 */
	private class ClientListNumTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible
         * to onPostExecute.
         */
        private ClientListNum clientListNum;

        @Override
        protected Integer doInBackground(final Void... params) {
            int result = 0;
            try {
                clientListNum = MainApplication.getCCSApi().getClientListNum();
                // A null response still gives result 0, but nothing is saved and onPostExecute
                // skips logging.
                if (clientListNum != null) {
                    CorpSettings.saveClientListNum(clientListNum);
                }
            } catch (BaseException e) {
                e.printStackTrace();
                result = e.code;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                if (clientListNum != null) {
                    LogAgent.pageView("CCB_CmpCardholder", LogAgent.json().add("card_num",
                            clientListNum.icansee).get());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
