/*
 * Binds PeopleInfo entries to people_item rows, showing either a card image or a round avatar for
 * each person, with the picture loaded through the shared ImageDownLoader. Rows are recycled
 * through a ViewHolder stored as the view tag, so each row resets its images before starting a
 * load. The list type given at construction changes only the TYPE_RECENT case, which affects the
 * avatar path and an icon beside the name.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.camcard.api.Util;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.ImageDownLoader;
import com.pelrofen.camcard.sales.api.PeopleInfo;
import com.pelrofen.camcard.scanner.AbstractImageLoader;
import com.pelrofen.view.RoundRectImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PeopleListAdapter extends BaseAdapter{

	private static final String TAG = "PeopleInfoAdapter";
	private int mType = LoadTask.TYPE_ALL;
	private Context mContext = null;
	private ImageDownLoader mDownLoader = null;
	private ArrayList<PeopleInfo> mPeoples = new ArrayList<PeopleInfo>();

	/**
	 * Keeps the caller's list rather than a copy, so changes to that list are what getCount and
	 * getView read.
	 */
	public PeopleListAdapter(Context context, ArrayList<PeopleInfo> peoples, int type){
		this.mContext = context;
		this.mPeoples = peoples;
		this.mType = type;
		// A Handler made with no arguments is bound to the looper of the thread that constructs
		// the adapter.
		mDownLoader = ImageDownLoader.getInstance(new Handler());
	}
	
	@Override
	public int getCount() {
		return mPeoples.size();

	}

	@Override
	public Object getItem(int position) {
		return mPeoples.get(position);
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
					R.layout.people_item, null);

			holder = new ViewHolder();
			holder.card = (ImageView) convertView
					.findViewById(R.id.img_people_item_cardview);
			holder.avatar = (RoundRectImageView) convertView
					.findViewById(R.id.img_people_item_avatar);
			holder.name = (TextView) convertView
					.findViewById(R.id.tv_people_item_name);
			holder.position = (TextView) convertView
					.findViewById(R.id.tv_people_item_position);
			holder.company = (TextView) convertView
					.findViewById(R.id.tv_people_item_company);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final PeopleInfo people = mPeoples.get(position);
		
		// A recycled row may still show the previous person's card, so it is set to the template
		// placeholder or cleared before any load.
		if (people.isTemplate()) {
			holder.card.setImageResource(R.drawable.nocard_corp);
		} else {
			holder.card.setImageBitmap(null);
		}

		// The default avatar stays until the download callback supplies a bitmap. On a null bitmap
		// the callback leaves it in place.
		holder.avatar.setImageResource(R.drawable.avatar);
		
		// load img

		if (TextUtils.isEmpty(people.photo)) {
			// No photo, so the card image is shown instead of the avatar.
			holder.avatar.setVisibility(View.GONE);
			holder.card.setVisibility(View.VISIBLE);

			if (people.isTemplate()) {
				holder.card.setImageResource(R.drawable.nocard_corp);
			} else {
				final String card_img;
				int angel = 0;
				if (people.islocal) {
					card_img = people.front_img;
				} else {
					// Server cards use a thumbnail path built from the vcf id and are rotated by
					// people.rotate. For example, id abc gives DIR_IMG_THUMB + "abc_front.jpg".
					// Local cards use front_img with no rotation.
					card_img = Const.DIR_IMG_THUMB
							+ CCEUtils.getVcfId(people.file_name) + "_front.jpg";
					angel = people.rotate;
				}

				mDownLoader.load(card_img, holder.card, false, 0, angel,
						new AbstractImageLoader.LoadCallback() {
							@Override
							public void onLoad(Bitmap bmp, View iv,
									int errorCode) {

								// On failure the card falls back the same way as the reset above:
								// the template placeholder or an empty image.
								if (bmp != null) {
									((ImageView) iv).setImageBitmap(bmp);
								} else {
									if (people.isTemplate()) {
										((ImageView) iv)
												.setImageResource(R.drawable.nocard_corp);
									} else {
										((ImageView) iv).setImageBitmap(null);
									}
								}
							}
						});
			}

		} else {
			holder.card.setVisibility(View.GONE);
			holder.avatar.setVisibility(View.VISIBLE);

			String avatar_img = null;
			String avatar_url = null;
			// Recent entries read the avatar from a file named by the vcf id and pass no URL.
			// Other remote entries download from the photo URL and are stored under the MD5 of
			// that URL.
			if(mType == LoadTask.TYPE_RECENT){
				avatar_img = Const.DIR_AVATAR + CCEUtils.getVcfId(people.file_name);
			}else{
				if(people.islocal){
					avatar_img = people.photo;
				}else{
					avatar_url = people.photo;
					avatar_img = Const.DIR_AVATAR + Util.stringMD5(people.photo.getBytes());
				}
			}
			mDownLoader.load(avatar_img, avatar_url, holder.avatar,
					false, 2, 0, 
					new AbstractImageLoader.LoadCallback() {
						@Override
						public void onLoad(Bitmap bmp, View iv, int errorCode) {
							if (bmp != null) {
								((ImageView) iv).setImageBitmap(bmp);
							}
						}
					});
		}

		// Only recent lists set this icon: local entries clear it and server entries show the
		// company-card icon. Rows in other list types never change it.
		if(mType == LoadTask.TYPE_RECENT){
			if(people.islocal){
				holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}else{
				holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.ic_company_card, 0);
			}
		}
		
		String name = people.name;
		// A null, empty or whitespace-only name displays the no-name label.
		if(TextUtils.isEmpty(people.name)){
			name = mContext.getString(R.string.no_name_label);
		}else{
        	if(TextUtils.isEmpty(name.trim())){
        		name = mContext.getString(R.string.no_name_label);
        	}
        }
		holder.name.setText(name);
		holder.position.setText(people.title);
		holder.company.setText(people.company);
		return convertView;
	}

	private class ViewHolder {
		ImageView card;
		RoundRectImageView avatar;
		TextView name;
		TextView position;
		TextView company;
	}
	
	
	/**
	 * Transform timestamp to date
	 */
	private String getDate(long timestmap) {
		// Formats as year-month-day in the default time zone and locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(new Date(timestmap));
	}

}
