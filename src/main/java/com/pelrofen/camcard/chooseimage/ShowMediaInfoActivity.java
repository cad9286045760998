/*
 * Shows a list of Image objects from the intent in a full-screen pager, opened at the given index.
 * The user can delete images or save the current one to the system album. A single tap toggles the
 * action bar and dims the system bars, and a page change hides them when they are showing. Each
 * deletion removes the image from the shared list and records its index at that moment. On back or
 * home, the recorded indexes are returned with RESULT_OK; with no deletions the activity finishes
 * without setting a result.
 */
package com.pelrofen.camcard.chooseimage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.Image;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.view.CustomImageView;
import com.pelrofen.view.ImageViewPage;

import java.io.File;
import java.util.ArrayList;

import image.loader.ImageLoader;
import com.pelrofen.camcard.enterprise.util.FileUtil;

public class ShowMediaInfoActivity extends ActionBarActivity implements ViewPager.OnPageChangeListener,
                                                                        CustomImageView.SingleTapListener, View.OnClickListener {

    private final int fixedValue = 1;
    public static final String INFO_FLOW_IMAGE_PATH = "infoFlowImagePath";
    public static final String INFO_FLOW_IMAGE_INDEX = "infoFlowImageIndex";
    public static final String TAG = "ShowMediaInfoActivity";
    private ActionBar actionBar;
    private ImageViewPage viewPager;
    private ImageInfoAdapter adapter;
    /**
     * Despite its name, it holds Image objects. The adapter shares this same list, so removals
     * here change its page count directly.
     */
    private ArrayList imagePaths;
    private ImageLoader imageLoader;
    private Handler handler = new Handler();

    /**
     * LAYOUT_STABLE keeps the content layout the same in both states, and LOW_PROFILE dims the
     * system bars while hidden. The title is refreshed on show so that it matches the current
     * page.
     */
    private void setBarsVisible(boolean isShow) {
        if (isShow) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            actionBar.show();
            if (viewPager != null) {
                updateTitle(viewPager.getCurrentItem() + 1, imagePaths.size());
            }
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            actionBar.hide();
        }
    }

    private View decorView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ColorDrawable colorDrawable = new ColorDrawable(
                getResources().getColor(com.pelrofen.camera.R.color.color_212121));
        setToolbarOverlay(true);
        setContentView(R.layout.ac_viewpager_image_infoflow);
        actionBar = getActionBarHelper();
        actionBar.setBackgroundDrawable(colorDrawable);
        decorView = getWindow().getDecorView();
        actionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // The flag must match the bars' first state, because onSingleTap and onPageSelected flip
        // it.
        barVisible = true;
        setBarsVisible(true);
        imageLoader = ImageLoader.getInstance(handler);
        imagePaths = (ArrayList) getIntent().getSerializableExtra(INFO_FLOW_IMAGE_PATH);
        int currentItem = getIntent().getIntExtra(INFO_FLOW_IMAGE_INDEX, 0);
        viewPager = (ImageViewPage) findViewById(R.id.viewpager_image_info);
        adapter = new ImageInfoAdapter(this, imagePaths);
        viewPager.setAdapter(adapter);
        // setCurrentItem runs before the page listener is attached, so opening at an index does
        // not trigger onPageSelected.
        viewPager.setCurrentItem(currentItem);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(this);
        // Titles are one-based: index 0 of 5 gives current 1 and total 5.
        updateTitle(viewPager.getCurrentItem() + 1, imagePaths.size());
        findViewById(R.id.pic_save_to_local).setOnClickListener(this);
    };

    private boolean barVisible;

    /**
     * Holds the activity's list by reference rather than a copy, so a deletion in onClick shows up
     * here after notifyDataSetChanged.
     */
    private final class ImageInfoAdapter extends PagerAdapter {

        private ArrayList imagePaths;
        private Context context;

        public ImageInfoAdapter(Context context, ArrayList<Image> imagePaths) {
            super();
            this.imagePaths = imagePaths;
            this.context = context;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // so a removed image vanishes and the later pages shift into place.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            View root = View.inflate(context, R.layout.item_image_preview, null);
            final CustomImageView imageView = (CustomImageView) root.findViewById(R.id.iv_imageview);
            imageView.setResize(true);
            // Shows the cached bitmap for the id at once if there is one. The async load then
            // replaces it, and falls back to that bitmap, or to the download-failed drawable, if
            // the load yields null.
            Bitmap bitmap = imageLoader.getBitmapFromCache(((Image) imagePaths.get(position)).getId());
            final Bitmap fallbackBitmap;
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.note_image_download_failed);
                fallbackBitmap = bitmap;
            } else {
                imageView.setBitmap(bitmap);
                fallbackBitmap = bitmap;
            }
            imageLoader.load(((Image) imagePaths.get(position)).getPath(), imageView, new ImageLoader.LoadCallback() {

                @Override
                public void onLoad(Bitmap bitmap, ImageView imageView) {
                    if (bitmap == null) {
                        ((CustomImageView) imageView).setBitmap(fallbackBitmap);
                    } else {
                        ((CustomImageView) imageView).setBitmap(bitmap);
                    }
                }
            }, false);
            imageView.setOnSingleTapListener(ShowMediaInfoActivity.this);
            ((ImageViewPage) container).addView(root);
            return root;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    ;

    @Override
    public void onSingleTap() {
        barVisible = !barVisible;
        setBarsVisible(barVisible);
    }

    /**
     * Saves the file behind the current page. An empty path does nothing; a missing file or a
     * failed save shows the failure toast.
     */
    private void saveCurrentImage() {
        int index = viewPager.getCurrentItem();
        String path = ((Image) imagePaths.get(index)).getPath();
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                boolean ret = FileUtil.savePictureFileToSysAlbum(this, file);
                if (ret) {
                    Toast.makeText(this, R.string.ccb130_save_success_tip, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(this, R.string.ccb130_failed_msg, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.ccb130_failed_msg, Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void updateTitle(int current, int total) {
        String title = getResources().getString(R.string.ccb130_show_media_info_title, current,
                total);
        actionBar.setTitle(title);

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        if (barVisible) {
            barVisible = !barVisible;
            if (actionBar.isShowing()) {
                updateTitle(viewPager.getCurrentItem() + 1, imagePaths.size());
            }
            setBarsVisible(barVisible);

        }
    }

    /**
     * Key for the result list of deleted indexes; see the onClick delete branch for how the
     * indexes are recorded.
     */
    public static final String EXTRA_DELETE_POSITON_LIST = "CreatedInfoFlowActivity.extraDeletePositionList";
    private ArrayList deletedPositions;
    MenuItem deleteItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_infoflow_delete_image, menu);
        deleteItem = menu.findItem(R.id.menu_delete_info_media);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (deleteItem != null) {
            View actionView = this.getLayoutInflater().inflate(R.layout.show_image_menu, null);
            actionView.setOnClickListener(this);
            deleteItem.setActionView(actionView);
            deleteItem.setEnabled(true);
            return true;
        }

        return super.onPrepareOptionsMenu(menu);
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_delete) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.dlg_title)
                    .setMessage(getResources().getString(R.string.ccb130_image_delete_hint_msg))
                    .setPositiveButton(getResources().getString(R.string.ccb130_delete),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The index is recorded in the list as it stands after earlier
                                    // deletions. For example, deleting index 1 from A, B, C and
                                    // then index 1 again (now C) gives 1, 1.
                                    if (deletedPositions == null) {
                                        deletedPositions = new ArrayList();
                                    }
                                    int position = viewPager.getCurrentItem();
                                    deletedPositions.add(position);
                                    int size = imagePaths.size();
                                    // Deleting the last image calls finishWithResult, which sets
                                    // the result and calls finish; the removal below still runs.
                                    if (size <= 1) {
                                        finishWithResult();
                                    }
                                    // The listener is detached while the list shrinks, so page
                                    // changes caused by the removal do not reach onPageSelected
                                    // and hide the bars.
                                    viewPager.setOnPageChangeListener(null);
                                    imagePaths.remove(position);
                                    adapter.notifyDataSetChanged();
                                    // The title is only updated when at least one image remains
                                    // and the bar is showing.
                                    if (actionBar.isShowing() && size > 1) {
                                        updateTitle(viewPager.getCurrentItem() + 1,
                                                imagePaths.size());
                                    }
                                    viewPager.setOnPageChangeListener(ShowMediaInfoActivity.this);
                                    Toast.makeText(
                                            ShowMediaInfoActivity.this,
                                            getResources().getString(
                                                    R.string.ccb130_image_delete_toast_msg),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }).setNegativeButton(getResources().getString(R.string.cancle_button), null)
                    .create().show();
        } else if (id == R.id.pic_save_to_local) {
            saveCurrentImage();
        }
    }

    /**
     * With no deletions, no result is set, so the caller gets its default cancel code.
     */
    private void finishWithResult() {
        if (deletedPositions == null) {
            finish();
            return;
        }

        Intent intent = new Intent();
        intent.putIntegerArrayListExtra(EXTRA_DELETE_POSITON_LIST, deletedPositions);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // finishWithResult already calls finish; super.onBackPressed then runs its own default
        // back handling.
        finishWithResult();
        super.onBackPressed();
    }

}
