/*
 * Shows a three-page tips walkthrough: a ViewPager displays pages of a label and an image while an
 * Indicator marks the selected page. Tapping a page moves to the next one, and tapping the last
 * page closes the activity. The page count comes from the label array, so the pager and the
 * indicator always agree.
 */
package com.pelrofen.camcard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.view.Indicator;

public class CaptureTipsActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_tips); 
		
		
		ViewPager pager = (ViewPager)findViewById(R.id.guide_pages);
		   
		CaptureTipsPagerAdapter adapter = new CaptureTipsPagerAdapter(this);
		pager.setAdapter(adapter);
		final Indicator indicator = (Indicator)findViewById(R.id.indicator);
		// Sized from the adapter's count so there is one indicator position per page.
		indicator.setCount(adapter.getCount());
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int pos) {
				indicator.setPosition(pos);
			}
			
		});
	} 
	
	class CaptureTipsPagerAdapter extends PagerAdapter {
		
		/**
		 * labelIds and iconIds are paired by index, and getCount uses labelIds alone, so iconIds
		 * needs at least as many entries.
		 */
		int[] labelIds = {R.string.a_capture_tips1, R.string.a_capture_tips2, R.string.a_capture_tips3};
		int[] iconIds = {R.drawable.action1, R.drawable.action2, R.drawable.action3};
		Context context;
		
		public CaptureTipsPagerAdapter(Context context) { 
			this.context = context;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return labelIds.length;
		}

		@Override
		public Object instantiateItem(View arg0, int pos) {
			View page = View.inflate(context, R.layout.tips_page, null);
			TextView label = (TextView)page.findViewById(R.id.tip_label);
			label.setText(labelIds[pos]);
			ImageView icon = (ImageView)page.findViewById(R.id.tip_icon);
			icon.setImageResource(iconIds[pos]);
			ViewGroup container = (ViewGroup)arg0;
			container.addView(page);
			page.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Example with three pages: tapping page 1 moves to page 2, while tapping page
					// 2 gives 3, which equals the count, so the activity finishes.
					int nextPos = pos + 1;
					int count = getCount();
					if(nextPos >= count) {
						CaptureTipsActivity.this.finish();
						return;
					}
					((ViewPager)container).setCurrentItem(nextPos); 
				}
			});
			return page; 
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The page view itself is the key object returned by instantiateItem, so an identity
			// check is enough.
			return (arg0 == arg1);
		} 

	}
}
