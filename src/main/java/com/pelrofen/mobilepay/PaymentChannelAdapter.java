/*
 * Supplies the rows of a payment channel list, each showing an icon, a subject, an optional
 * description and a selected or unselected marker. The adapter keeps one selected position,
 * starting at 0, which getView reads to pick the marker and selectItem changes, redrawing the list
 * only when the value differs.
 */
package com.pelrofen.mobilepay;

import com.pelrofen.camcard.enterprise.R;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.resources.DrawableResIds;

/**
 * The adapter class of display payment channel.
 *
 */
public class PaymentChannelAdapter extends BaseAdapter {

	/**
	 * Raw list of ChannelItem objects; getView casts each element back, so any other element type
	 * fails with a ClassCastException.
	 */
	private List channels;

	private Context context;

	/**
	 * Not checked against getCount, so an out-of-range value leaves every row unselected.
	 */
	private int selectedPosition = 0;

	public PaymentChannelAdapter(Context context, List<ChannelItem> channels) {
		this.context = context;
		this.channels = channels;
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getSelectedItemPostion() {
		return selectedPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A row view is inflated only when none is recycled; its ViewHolder rides in the view tag
		// so findViewById runs once per row view.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.mp_item_channel, null);
			viewHolder = new ViewHolder();
			viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_channel_icon);
			viewHolder.tvChannelSubject = (TextView) convertView.findViewById(R.id.tv_channel_subject);
			viewHolder.tvChannelDescription = (TextView) convertView.findViewById(R.id.tv_channel_description);
			viewHolder.ivSelected = (ImageView) convertView.findViewById(R.id.iv_selected_channel);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ChannelItem item = (PaymentChannelAdapter.ChannelItem) channels.get(position);

		viewHolder.ivIcon.setImageResource(item.iconRes);
		viewHolder.tvChannelSubject.setText(item.channelSubjectRes);

		// A description id of zero or less means none: the view is hidden with GONE, and set
		// VISIBLE again otherwise because a recycled row may have hidden it.
		if (item.channelDescriptionRes <= 0) {
			viewHolder.tvChannelDescription.setVisibility(View.GONE);
		} else {
			viewHolder.tvChannelDescription.setVisibility(View.VISIBLE);
			viewHolder.tvChannelDescription.setText(item.channelDescriptionRes);
		}

		// Each row gets one of the two images, so a recycled row never keeps an old marker.
		if (selectedPosition == position) {
			viewHolder.ivSelected.setImageResource(DrawableResIds.ic_mp_channel_selected);
		} else {
			viewHolder.ivSelected.setImageResource(DrawableResIds.ic_mp_channel_unselected);
		}

		return convertView;
	}



	public void selectItem(int selectedPosition) {
		if (this.selectedPosition != selectedPosition) {
			this.selectedPosition = selectedPosition;
			notifyDataSetChanged();
		}
	}

	public static class ViewHolder {
		public ImageView ivIcon;
		public TextView tvChannelSubject;
		public TextView tvChannelDescription;
		public ImageView ivSelected;
	}

	/**
	 * Plain resource ids; leaving channelDescriptionRes at 0 hides the description.
	 */
	public static class ChannelItem {
		public int iconRes;
		public int channelSubjectRes;
		public int channelDescriptionRes;
	}

}
