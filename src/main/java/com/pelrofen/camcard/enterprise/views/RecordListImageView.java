/*
 * Shows a record's note images: one path gets a single large image whose size is capped and
 * remembered, while two to four paths fill a thumbnail grid split over two rows. setImageViews
 * stores the path array that the shared click listener later reads, so tapping any image opens the
 * viewer activity at that image's position with the full-size paths. Child views come from the
 * inflated layout, are looked up on first use and are then kept in fields. Images arrive through
 * ImageLoader, whose callbacks update the views and the size cache.
 */
package com.pelrofen.camcard.enterprise.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;

import com.pelrofen.camcard.enterprise.util.Const;
import util.ImageLoader;
import com.pelrofen.camcard.scanner.ImageLoader.ImageLoadListener;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.record.RecordImageShowActivity;

import java.util.ArrayList;
import java.util.Map;

public class RecordListImageView extends LinearLayout {
	
	private Context context = null;
	private ImageView singleImageView;
	private View imageContainer1;
	private View imageContainer2;
	private int[] imageIds = new int[] {
			R.id.img_progress_img_1,
			R.id.img_progress_img_2,
			R.id.img_progress_img_3,
			R.id.img_progress_img_4
	};
	private ImageView[] imageViews = new ImageView[4];
	private ImageLoader imageLoader = null;
	private String[] imagePaths = null;
	private int maxWidth = 0;
	private int maxHeight = 0;
	/**
	 * Maps a full image path to the size computed after its last load, capped to the single view's
	 * max size; a later call for the same path presets the layout params so the view takes that
	 * size before the image arrives.
	 */
	private Map sizeCache = new ArrayMap<String, ImageSize>();
	
	public RecordListImageView(Context context) {
		super(context);
		this.context = context;
		initView();
		
		imageLoader = ImageLoader.getInstance(new Handler());
	}

	public RecordListImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
		
		imageLoader = ImageLoader.getInstance(new Handler());
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public RecordListImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
		
		imageLoader = ImageLoader.getInstance(new Handler());
	}
	
	/**
	 * Copies the list into an array and delegates; a null or empty list only hides the view and
	 * leaves the previously stored paths in place.
	 */
	public void setImageViews(final ArrayList<String> imagePaths) {
		if (imagePaths != null && imagePaths.size() > 0) {
			int size = imagePaths.size();
			String[] imgPaths = new String[size];
			for (int i = 0; i < size; i++) {
				imgPaths[i] = imagePaths.get(i);
			}
			
			setImageViews(imgPaths);
		} else {
			setVisibility(View.GONE);
		}
	}
	
	/**
	 * The array is stored before the empty check, so the click listener reads the paths of the
	 * latest call; null or empty hides the whole view and returns before any child lookup.
	 */
	public void setImageViews(final String[] imagePaths) {
		this.imagePaths = imagePaths;
		if (imagePaths != null && imagePaths.length != 0) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
			return;
		}
		
		if (singleImageView == null) {
			singleImageView = (ImageView) findViewById(R.id.img_progress_img);
		}
		if (imageContainer1 == null) {
			imageContainer1 = findViewById(R.id.layout_progress_img_container_1);
		}
		if (imageContainer2 == null) {
			imageContainer2 = findViewById(R.id.layout_progress_img_container_2);
		}
		
		int length = imagePaths.length;
		// 只有一张图片的情况, 显示大图
		if (length == 1) {
			// Read once from the image view's max-size settings and then kept; they bound the size
			// stored in sizeCache.
			if (maxWidth <= 0 || maxHeight <= 0) {
				maxWidth = singleImageView.getMaxWidth();
				maxHeight = singleImageView.getMaxHeight();
			}
			imageContainer1.setVisibility(View.GONE);
			imageContainer2.setVisibility(View.GONE);
			singleImageView.setVisibility(View.VISIBLE);
			
			singleImageView.setTag(0);
			singleImageView.setOnClickListener(clickListener);
			singleImageView.setOnLongClickListener(longClickListener);
			
			String imagePath = Const.DIR_NOTE_IMAGE + imagePaths[0];
			
			// 设置大小
			ViewGroup.LayoutParams layoutParams = singleImageView.getLayoutParams();
			// Size from an earlier load of the same path; with no entry the view wraps its
			// content, so the placeholder shows at its natural size.
			ImageSize imgSaveSize = (ImageSize) sizeCache.get(imagePath);
			if (imgSaveSize != null) {
				layoutParams.width = imgSaveSize.width;
				layoutParams.height = imgSaveSize.height;
			} else  {
				layoutParams.width = LayoutParams.WRAP_CONTENT;
				layoutParams.height = LayoutParams.WRAP_CONTENT;
			}
			singleImageView.setLayoutParams(layoutParams);
			
			// 下载图片
			singleImageView.setImageResource(R.drawable.note_image_downloading);
			imageLoader.load(imagePath, singleImageView, true, 1, 0, true, new ImageLoadListener() {
				
				@Override
				public void onLoad(Bitmap bitmap, View view, int retry) {
					// A failed load shows the failure drawable decoded to a bitmap, and its
					// dimensions are then cached like those of a real image.
					if (bitmap == null) {
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.note_image_download_failed);
					}
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					layoutParams.width = LayoutParams.WRAP_CONTENT;
					layoutParams.height = LayoutParams.WRAP_CONTENT;
					view.setLayoutParams(layoutParams);
					ImageView imageView = (ImageView) view;
					imageView.setImageBitmap(bitmap);
					// 记住图片大小
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					// Fits the bitmap inside maxWidth by maxHeight, keeping its aspect ratio. With
					// a 600 by 400 limit, 1200 by 300 is too wide only: ratio 4 gives 600 by 150.
					// 1200 by 900 exceeds both; its ratio of 1.33 is not above the limit's 1.5, so
					// height is pinned, giving 533 by 400. A bitmap already inside the limit keeps
					// its size.
					if (width > maxWidth && height <= maxHeight) {
						float whProportion = width / (float)height;
						width = maxWidth;
						height = (int) (width / whProportion);
					} else if (width <= maxWidth && height > maxHeight) {
						float whProportion = width / (float)height;
						height = maxHeight;
						width = (int) (height * whProportion);
					} else if (width > maxWidth && height > maxHeight) {
						float whProportion = width / (float)height;
						if (!(whProportion <= maxWidth / (float)maxHeight)) {
							width = maxWidth;
							height = (int) (width / whProportion);
						} else {
							height = maxHeight;
							width = (int) (height * whProportion);
						}
					}
					sizeCache.put(imagePath, new ImageSize(width, height));
				}
			});
		} else {
			singleImageView.setVisibility(View.GONE);
			
			imageContainer1.setVisibility(View.VISIBLE);
			// Three or four paths need the second row; with two, only the first row shows.
			if (length > 2) {
				imageContainer2.setVisibility(View.VISIBLE);
			} else {
				imageContainer2.setVisibility(View.GONE);
			}
			
			// Callers must pass at most four paths, because imageViews and imageIds have four
			// slots. Each tag holds the position that clickListener passes on as the viewer's
			// start index.
			for (int i = 0; i < length; i++) {
				ImageView imageView = imageViews[i];
				if (imageView == null) {
					imageView = (ImageView) findViewById(imageIds[i]);
					imageViews[i] = imageView;
				}
				imageView.setVisibility(View.VISIBLE);
				imageView.setTag(i);
				imageView.setOnClickListener(clickListener);
				imageView.setOnLongClickListener(longClickListener);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageView.setImageResource(R.drawable.note_image_downloading);
				// The grid loads from the thumbnail directory, while the single image and the
				// viewer use full-size paths.
				imageLoader.load(Const.DIR_NOTE_IMAGE_THUMB + imagePaths[i], imageView, 
						false, 1, 0, true, new ImageLoadListener() {
					
					@Override
					public void onLoad(Bitmap bitmap, View view, int retry) {
						ImageView imageView = (ImageView) view;
						if (bitmap == null) {
							imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							imageView.setImageResource(R.drawable.note_image_download_failed);
						} else {
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
			
			// Unused slots become INVISIBLE rather than GONE, so the filled thumbnails keep their
			// place and size in the row.
			for (int i = length; i < 4; i++) {
				ImageView imageView = imageViews[i];
				if (imageView == null) {
					imageView = (ImageView) findViewById(imageIds[i]);
					imageViews[i] = imageView;
				}
				imageView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Builds full-size paths from the stored names and starts the viewer with them and the tapped
	 * position.
	 */
	private void openImageList(int index, String[] imagePaths) {
		
		ArrayList<String> list = new ArrayList<String>();
		for (String path : imagePaths) {
			list.add(Const.DIR_NOTE_IMAGE + path);
		}
		
		Intent intent = new Intent(context, RecordImageShowActivity.class);
		intent.putStringArrayListExtra("EXTRA_ARRAY_DATA", list);
		intent.putExtra("EXTRA_POSITION", index);
		intent.putExtra("EXTRA_SHOW_TYPE", false);
		context.startActivity(intent);
	}
	
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			// Hands the long press to this whole view so a long-click handler set on it runs, and
			// returns true to mark the press as handled.
			RecordListImageView.this.performLongClick();
			return true;
		}
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			openImageList(index, imagePaths);
		}
	};
	
	// 图片保存大小
	private class ImageSize {
		public ImageSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
		int width;
		int height;
	}
	
	private void initView() {
		int layoutId = R.layout.record_list_imageview;
		// Inflating with this view as root attaches the layout's children directly, which the
		// later findViewById calls rely on.
		inflate(context, layoutId, this);
	}
}
