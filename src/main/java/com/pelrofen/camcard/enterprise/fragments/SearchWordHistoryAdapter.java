/*
 * Shows saved search terms as a list, one search_history_item row per SearchInfo, displaying its
 * key text. Rows reuse a ViewHolder stored as the view tag, and the whole list can be swapped with
 * setmSearchInfos.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.util.SearchInfo;

import java.util.ArrayList;

public class SearchWordHistoryAdapter extends BaseAdapter{

	@SuppressWarnings("unused")
	private static final String TAG = "SearchWordHistoryAdapter";
	private Context mContext = null;
	private ArrayList<SearchInfo> mSearchInfos = new ArrayList<SearchInfo>();

	public SearchWordHistoryAdapter(Context context, ArrayList<SearchInfo> searchInfos){
		this.mContext = context;
		this.mSearchInfos = searchInfos;
	}
	
	/**
	 * Replaces the list reference only. notifyDataSetChanged is not called here.
	 */
	public void setmSearchInfos(ArrayList<SearchInfo> mSearchInfos) {
		this.mSearchInfos = mSearchInfos;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view requests no rows and never reaches
		// getView, which has no null check.
		return (mSearchInfos != null) ? mSearchInfos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (mSearchInfos != null) ? mSearchInfos.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.search_history_item, null);

			holder = new ViewHolder();
			holder.key = (TextView) convertView
					.findViewById(R.id.key_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SearchInfo searchInfo = mSearchInfos.get(position);
		
		holder.key.setText(searchInfo.key);
		return convertView;	
	}
	
	private class ViewHolder {
		TextView key;
	}
}
