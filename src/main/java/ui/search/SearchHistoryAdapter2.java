/*
 * Feeds a list of SearchInfo entries to a list view, one inflated search_history_item row per
 * entry showing its key. Rows are reused through a ViewHolder kept in the row's tag. Tapping a
 * row's clear icon removes that key from SearchHistory, commits, reloads the list from
 * SearchHistory and refreshes the view.
 */
package ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.SearchHistory;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.util.SearchInfo;

import java.util.ArrayList;

public class SearchHistoryAdapter2 extends BaseAdapter {
	private Context context = null;
	private ArrayList searchInfos = new ArrayList();
	private class ViewHolder{
		TextView keyText;
		ImageView clearIcon;
	}
	
	public SearchHistoryAdapter2(Context context,ArrayList<SearchInfo> searchInfos){
		this.context = context; 
		this.searchInfos = searchInfos;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty.
		if(searchInfos == null){
			return 0;
		}
		return searchInfos.size();
	}

	@Override
	public Object getItem(int position) {
		if(searchInfos == null){
			return null;
		}
		return searchInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.search_history_item, null);
			holder = new ViewHolder();
			holder.keyText = (TextView) convertView.findViewById(R.id.key_text);
			holder.clearIcon = (ImageView) convertView.findViewById(R.id.iv_clear_key);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final String key = ((SearchInfo)searchInfos.get(position)).key;
		holder.keyText.setText(key);
		// The listener is set on every bind, not only on inflation, so a reused row deletes the
		// key it currently shows.
		holder.clearIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteHistoryKey(key);
			}
		});
		return convertView;
	}

	private void deleteHistoryKey(String key) {
		SearchHistory.getInstance().removeKey(key);
		SearchHistory.getInstance().commit();
		setmSearchInfos(SearchHistory.getInstance().getSearchInfo());
		notifyDataSetChanged();
	}
	
	/**
	 * Only swaps the list; callers other than deleteHistoryKey must call notifyDataSetChanged
	 * themselves.
	 */
	public void setmSearchInfos(ArrayList<SearchInfo> searchInfos) {
		this.searchInfos = searchInfos;
	}
}
