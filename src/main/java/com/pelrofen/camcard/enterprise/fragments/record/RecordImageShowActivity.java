/*
 * Shows a list of image files full screen in a swipeable pager with a position indicator, and can
 * delete the image on show. Paths and starting index come from the launching intent, or from saved
 * state after recreation, so deletions already made survive a restart. Deleting removes the file
 * from storage and the path from imagePaths, then rebuilds the pages; back or the home button
 * returns the remaining paths under EXTRA_ARRAY_DATA with RESULT_OK. Deleting the only image
 * returns at once with an empty list.
 */
package com.pelrofen.camcard.enterprise.fragments.record;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.view.CustomImageView;
import com.pelrofen.view.ImageViewPage;
import com.pelrofen.view.Indicator;

import java.io.File;
import java.util.ArrayList;

import app.res.DialogHelper;
import util.ImageLoader;

public class RecordImageShowActivity extends ActionBarActivity {

	/**
	 * EXTRA_ARRAY_DATA and EXTRA_POSITION serve both as intent extras and as saved-state keys.
	 */
	public static final String EXTRA_ARRAY_DATA = "EXTRA_ARRAY_DATA";
	public static final String EXTRA_POSITION = "EXTRA_POSITION";
    public static final String EXTRA_IS_SHOW_INDEX_TITLE = "EXTAR_SHOW_INDEX_TITLE";
	/**
	 * Read only from the intent, never from saved state; when true the delete menu is inflated.
	 */
	public static final String EXTRA_IS_SHOW_DELETE = "EXTRA_SHOW_TYPE";
	private ImageViewPage viewPager = null;
	private ImagePagerAdapter pagerAdapter = null;
	private ImageLoader imageLoader = null;
	private Indicator indicator = null;
	/**
	 * Raw list of path Strings, replaced in onCreate by the list from the intent or saved state;
	 * that same list is handed back to the caller.
	 */
	private ArrayList imagePaths = new ArrayList();
	/**
	 * Index of the page on show; -1 when no position was supplied.
	 */
	private int currentIndex = -1;
	private boolean showDeleteOption = false;
	
	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			View view = (View)object;
			((ViewGroup) container).removeView(view);
		}

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		/**
		 * POSITION_NONE makes the pager drop and rebuild each page on notifyDataSetChanged, so
		 * after a deletion every page shows the path now at its index.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = View.inflate(RecordImageShowActivity.this, R.layout.cardslideshow_pageitem, null);
			CustomImageView imageView =  (CustomImageView) view.findViewById(R.id.imageview);
			final String imageFullPath = (String) imagePaths.get(position);
			// Loaded asynchronously; the callback falls back to the no_card drawable when no
			// bitmap comes back.
			imageLoader.load(imageFullPath, imageView, true, 1, 0, false, new ImageLoader.ImageLoadListener() {

                @Override
                public void onLoad(Bitmap bitmap,
                        View container, int ind) {
                    if (bitmap == null) {
                        try {
                            bitmap = BitmapFactory
                                    .decodeResource(RecordImageShowActivity.this.getResources(),
                                            R.drawable.no_card);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }

                    }

                    ((CustomImageView) container)
                            .setBitmap(bitmap);		
                }
            });
			// The container is cast to ImageViewPage, so this adapter works only inside that pager
			// class.
			imageView.setListener((ImageViewPage)container);
			((ImageViewPage)container).addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
	}

	@Override
	protected EdgeToEdgeManager.BarStyle getNavigationBarStyle() {
		return EdgeToEdgeManager.BarStyle.BLACK;
	}

	@Override
	protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
		return EdgeToEdgeManager.BarStyle.BLACK;
	}

	@Override
    protected boolean useNewToolBar() {
        return true;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_image_show);
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            // Black toolbar with a white-tinted back arrow, matching the black bar styles returned
            // above.
            toolbar.setBackground(new ColorDrawable(Color.BLACK));
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_left_black);
            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.white));
                toolbar.setNavigationIcon(drawable);
            }
        }
        imageLoader = ImageLoader.getInstance(new Handler());
        Intent intent = getIntent();
        // Saved state wins over the intent, so after recreation the list already reduced by
        // deletions is kept.
        imagePaths = savedInstanceState != null
                ? savedInstanceState.getStringArrayList(EXTRA_ARRAY_DATA)
                : intent.getStringArrayListExtra(EXTRA_ARRAY_DATA);
        currentIndex = savedInstanceState != null
                ? savedInstanceState.getInt(EXTRA_POSITION, -1)
                : intent.getIntExtra(EXTRA_POSITION, -1);
        showDeleteOption = intent.getBooleanExtra(EXTRA_IS_SHOW_DELETE, false);
		indicator = (Indicator) findViewById(R.id.indicator);
		viewPager = (ImageViewPage) findViewById(R.id.viewpager_show_image);
		pagerAdapter = new ImagePagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		// Each swipe updates currentIndex, which the delete action and saved state both rely on.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                currentIndex = arg0;
                indicator.setPosition(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
		viewPager.setCurrentItem(currentIndex);

		int imageCount = imagePaths.size();
		indicator.setCount(imageCount);
		indicator.setPosition(currentIndex);
		// The indicator appears only for two or more images.
		if (imageCount > 1) {
			indicator.setVisibility(View.VISIBLE);
		} else {
			indicator.setVisibility(View.GONE);
		}
    }
    
    @Override
	public void onBackPressed() {
		// Back returns the possibly reduced list rather than cancelling.
		finishWithResult();
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (showDeleteOption) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.record_image_menu, menu);
		}
		return true;
	}
    
    private void finishWithResult() {
		Intent intentResult = new Intent();
		intentResult.putStringArrayListExtra(EXTRA_ARRAY_DATA, imagePaths);
		setResult(RESULT_OK, intentResult);
		finish();
	}
    
    @Override
   	public boolean onOptionsItemSelected(MenuItem item) {
       	// Both cases still go on to super after acting.
       	switch (item.getItemId()) {
           	case android.R.id.home:
				finishWithResult();
           		break;
           		
			case R.id.show_image_delete: {
				showDeleteConfirm();
				break;
			}

       	}
   		return super.onOptionsItemSelected(item);
   	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList(EXTRA_ARRAY_DATA, imagePaths);
		outState.putInt(EXTRA_POSITION, currentIndex);
	}
    
    /**
     * Deletes the file named by the entry at postion, then removes the list entry at currentIndex;
     * both callers pass currentIndex, so one element is affected. currentIndex is an int, so
     * remove(int) removes by index. An empty path skips the file but still drops the entry, and
     * the result of File.delete is not checked.
     */
    private void deleteImageAt(int postion) {
		String delImagePath = (String) imagePaths.get(postion);
		if (!TextUtils.isEmpty(delImagePath)) {
			File img = new File(delImagePath);
			img.delete();
		}
		imagePaths.remove(currentIndex);
	}
    
    private void showDeleteConfirm() {
		DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(this);
		// Not cancelable, so it closes only through its buttons.
		builder.setCancelable(false);
		builder.setTitle(R.string.confirm_delete_title).setMessage(R.string.c_note_delete)
				.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// With one image or fewer, deleting leaves nothing to show, so the emptied
						// list is returned and the screen closes.
						if (imagePaths.size() <= 1) {
							deleteImageAt(currentIndex);
							finishWithResult();
						} else {
							// Keeps the index no larger than the last position of the list as it
							// stands before removal.
							if (currentIndex >= (imagePaths.size() - 1)) {
								currentIndex = imagePaths.size() - 1;
							}
							deleteImageAt(currentIndex);
							// Example: with three images and index 0 on show, deleting leaves two,
							// and index 0 then shows the former second image once the pages
							// rebuild.
							viewPager.setCurrentItem(currentIndex);
							// Rebuilds every page through POSITION_NONE; the indicator's count and
							// position are then reset to match the shorter list.
							pagerAdapter.notifyDataSetChanged();
							indicator.setCount(imagePaths.size());
							indicator.setPosition(currentIndex);
						}
					}
				}).setNegativeButton(R.string.cancle_button, null);
		builder.create().show();
	}
    

}
