/*
 * Shows images full screen in a swipeable pager so the user can pick some and send them back to
 * the caller. onCreate reads the caller's extras and builds an adapter that starts empty. It then
 * fills images in one of two ways: it copies the passed selection, or it queries an album from
 * MediaStore on a worker thread. Either way it ends by sending message 0 to handler, which pushes
 * the list into the adapter and syncs the title and check boxes. Taps on the check boxes change
 * selectedImages. Back, home and send put selectedImages and the original-image flag into the
 * result intent.
 */
package com.pelrofen.camcard.chooseimage;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.Image;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.view.CustomImageView;
import com.pelrofen.view.ImageViewPage;

import app.util2.FileSizeUtils;
import app.util2.FileTypeUtils;
import image.loader.ImageLoader;

import java.util.ArrayList;

/**
 * Acts as its own pager listener and as the click listener for the send button and both check
 * boxes. The images list is only changed on handler's thread; the worker in loadImages fills a
 * local list and posts it back.
 */
public class ImagePreviewActivity extends ActionBarActivity implements ViewPager.OnPageChangeListener,
                                                                       View.OnClickListener {

    /**
     * Every branch works on the image at currentPosition, so it needs the images list to be filled
     * first.
     */
    @Override
    public void onClick(View v) {
        // While the album is still loading there is no current image yet.
        if (images.isEmpty()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_send_image) {
            // Send goes ahead only if the current image passes the file type check; a rejected
            // image leaves the screen open with a toast.
            Image currentImage = (Image) images.get(currentPosition);
            // checkFileType returns true when the image is rejected.
            if (!checkFileType(currentImage)) {
                finishWithResult(RESULT_SEND, true);
                finish();
            }
        } else if (id == R.id.cb_select) {
            // selectCheck has already toggled itself by the time this runs, so isChecked tells the
            // new state the user wants.
            Image image = (Image) images.get(currentPosition);
            boolean checked = selectCheck.isChecked();
            if (checked) {
                // With a limit of one, a new pick replaces the old selection. The adapter is
                // refreshed so that pages reflect the change.
                if (maxSelectCount == 1) {
                    if (checkFileType(image)) {
                        return;
                    }
                    selectedImages.clear();
                    selectedImages.add(image);
                    adapter.notifyDataSetChanged();
                } else if (selectedImages.size() == maxSelectCount) {
                    // The box is unchecked again so it does not show a selection that was refused.
                    // For example, with maxSelectCount 9 and 9 already chosen, a tenth tap is
                    // turned back.
                    selectCheck.setChecked(false);
                    Toast.makeText(this,
                            getString(R.string.ccb130_reach_max_select_num, maxSelectCount),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (checkFileType(image)) {
                        return;
                    }
                    // Guards against a duplicate entry when the image was already in the selection
                    // passed in by the caller.
                    if (!selectedImages.contains(image)) {
                        selectedImages.add(image);
                    }
                }
            } else {
                // Removing an image that is not in the list changes nothing.
                selectedImages.remove(image);
            }
            // The button label shows the new count, so it must be refreshed after every add or
            // remove.
            updateSendButton();
        } else if (id == R.id.cb_orgimg) {
            if (orgImgCheck.isChecked()) {
                // Asking for the original image implies choosing it. The box is checked and the
                // select branch is run, which may uncheck it again if the type is rejected or the
                // limit is reached.
                if (!selectCheck.isChecked()) {
                    selectCheck.setChecked(true);
                    onClick(selectCheck);
                }
            }
            updateOrgImgText(currentPosition);
        }
    }

    /**
     * Builds the send button label from the selection size and the caller mode. For 3 chosen out
     * of 9: normal mode shows the send text plus "(3/9)", add-cards mode shows the OK text plus
     * "(3)", and info-flow mode shows the OK text plus "(3/9)". With nothing chosen, or in single
     * mode, the label carries no count.
     */
    private void updateSendButton() {
        int size = selectedImages.size();
        if (size > 0 && !singleMode && !fromInfoFlow && !fromAddCards) {
            sendButton.setText(getString(R.string.ccb130_0208d) + "(" + size + "/"
                    + maxSelectCount + ")");
        } else if (size > 0 && !singleMode && (fromInfoFlow || fromAddCards)) {
            if (fromAddCards) {
                sendButton.setText(getString(R.string.ok_button) + "(" + size + ")");
            } else {
                sendButton.setText(getString(R.string.ok_button) + "(" + size + "/"
                        + maxSelectCount + ")");
            }
        } else {
            if (fromInfoFlow || fromAddCards) {
                sendButton.setText(getString(R.string.ok_button));
            } else {
                sendButton.setText(getString(R.string.ccb130_0208d));
            }
        }

    }

    /**
     * When the original-image box is checked, its label gets the formatted file size of the image
     * at position appended in parentheses.
     */
    private void updateOrgImgText(int position) {
        if (orgImgCheck.isChecked()) {
            orgImgCheck.setText(getString(R.string.ccb130_0208c) + " ("
                    + FileSizeUtils.formatFileSize(((Image) images.get(position)).getSize()) + ")");
        } else {
            orgImgCheck.setText(getString(R.string.ccb130_0208c));
        }

    }

    private void toggleToolbar(boolean visible) {
        slideToolbar(visible);
    }

    float toolbarHeight = 0;

    /**
     * Slides the toolbar up out of view or back down over 500 ms. The height is read again on
     * every call until it is positive. This matters because the first call, from onCreate, can run
     * before layout, when getHeight is still 0.
     */
    private void slideToolbar(boolean visible) {
        if (toolbarHeight <= 0) {
            toolbarHeight = toolbar.getHeight();
        }

        // Showing animates translationY from minus the height back to 0; hiding animates the
        // reverse.
        if (visible) {
            ObjectAnimator translationY = ObjectAnimator.ofFloat(toolbar, "translationY",
                    -toolbarHeight, 0f);
            translationY.setDuration(500);
            translationY.setRepeatCount(0);
            translationY.setInterpolator(new DecelerateInterpolator());
            translationY.start();
            return;
        }

        ObjectAnimator translationY = ObjectAnimator.ofFloat(toolbar, "translationY", 0f,
                -toolbarHeight);
        translationY.setDuration(500);
        translationY.setRepeatCount(0);
        translationY.setInterpolator(new DecelerateInterpolator());
        translationY.start();
    }

    /**
     * Returns true and unchecks selectCheck when the image may not be used. The add-cards flow
     * allows only PNG or JPG; every other flow accepts whatever FileTypeUtils.isSupportedFile
     * allows.
     */
    private boolean checkFileType(Image image) {
        if (fromAddCards) {
            if (!FileTypeUtils.isPngOrJpgFile(image.getPath())) {
                selectCheck.setChecked(false);
                Toast.makeText(this, getResources().getString(R.string.ccb130_upload_jpg_png),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        } else {
            if (!FileTypeUtils.isSupportedFile(image.getPath())) {
                selectCheck.setChecked(false);
                Toast.makeText(this, getResources().getString(R.string.ccb130_upload_jpg_png),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }

    private View decorView = null;

    /**
     * Must run after toolbar is assigned, because toggleToolbar animates it.
     */
    private void setupDecorView() {
        decorView = getWindow().getDecorView();
        toggleToolbar(true);
    }

    /**
     * A result code apart from RESULT_OK, so the caller can tell a send from a back or home exit.
     */
    public static final int RESULT_SEND = RESULT_FIRST_USER;
    public static final String ALBUM_ALL = "album_all";
    public static final String INTENT_SELECTED_IMAGE = "intent_selected_image";
    public static final String INTENT_POSITION = "intent_position";
    public static final String INTENT_IS_ORG_IMG = "intent_is_org_img";
    public static final String INTENT_ALBUM = "intent_alnum";
    public static final String INTENT_SINGLE = "intent_single";
    /**
     * Despite the key name, this extra holds the maximum number of images that can be selected;
     * onCreate defaults it to 9.
     */
    public static final String INTENT_MAX_IMAGE_SIZE = "intent_max_image_size";

    private ImagePreviewAdapter adapter;
    private ImageViewPage viewPager;
    /**
     * Every image the pager shows, in pager order. It is filled after onCreate, either from the
     * selection or from the album query.
     */
    private ArrayList images;
    /**
     * The chosen images. It starts as the caller's list and is returned unchanged in order, apart
     * from adds and removes.
     */
    private ArrayList selectedImages;
    private int currentPosition = 0;
    private ImageLoader imageLoader;
    private CheckBox selectCheck;
    private CheckBox orgImgCheck;
    private View operView = null;
    private Button sendButton;
    int maxSelectCount = 0;
    private boolean singleMode = false;
    private boolean fromInfoFlow;
    private boolean fromAddCards;
    private Toolbar toolbar = null;

    /**
     * Message 0 means images is ready. It is sent from onCreate or from the post at the end of
     * loadImages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // setDatas appends, so each message 0 adds the whole images list to the
                    // adapter's own copy.
                    adapter.setDatas(images);
                    updateTitle(currentPosition);
                    // Skipped for an empty album, since both helpers index images at
                    // currentPosition.
                    if (!images.isEmpty()) {
                        updateSelectCheck(currentPosition);
                        updateOrgImgText(currentPosition);
                    }
                    // Jumps without animation to the position the caller asked for.
                    viewPager.setCurrentItem(currentPosition, false);
                    break;
            }
        }

        ;
    };

    /**
     * Keeps its own list of items, separate from images, so the page count changes only through
     * setDatas.
     */
    class ImagePreviewAdapter extends PagerAdapter {

        private ArrayList items = new ArrayList();
        private boolean infoVisible = false;
        private Context context;

        public ImagePreviewAdapter(Context context, ArrayList<Image> items) {
            this.items.addAll(items);
            this.context = context;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Shows the cached bitmap for the image id at once if there is one. The async load
            // then replaces it, and falls back to the cached bitmap, or to the download-failed
            // drawable, when the load yields null.
            View root = View.inflate(context, R.layout.item_image_preview, null);
            final CustomImageView imageView = (CustomImageView) root
                    .findViewById(R.id.iv_imageview);
            imageView.setResize(true);
            Bitmap bitmap = imageLoader.getBitmapFromCache(((Image) items.get(position)).getId());
            final Bitmap fallbackBitmap;
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(ImagePreviewActivity.this.getResources(),
                        R.drawable.note_image_download_failed);
                fallbackBitmap = bitmap;
            } else {
                imageView.setBitmap(bitmap);
                fallbackBitmap = bitmap;
            }
            imageView.setOnSingleTapListener(new CustomImageView.SingleTapListener() {

                @Override
                public void onSingleTap() {
                    // infoVisible starts false, so the first tap hides the toolbar and the bottom
                    // bar. The flag then flips, and the next tap shows them again.
                    toggleToolbar(infoVisible);
                    animateOperBar(infoVisible);
                    infoVisible = !infoVisible;
                }
            });
            imageLoader.load(((Image) items.get(position)).getPath(), imageView, new ImageLoader.LoadCallback() {

                @Override
                public void onLoad(Bitmap bitmap, ImageView imageView) {
                    if (bitmap == null) {
                        ((CustomImageView) imageView).setBitmap(fallbackBitmap);
                    } else {
                        ((CustomImageView) imageView).setBitmap(bitmap);
                    }
                }
            }, false);
            // Hands the pager itself to the image view as its listener; the container is assumed
            // to be an ImageViewPage.
            imageView.setListener((ImageViewPage) container);
            container.addView(root);
            return root;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Appends rather than replaces; see the handler's message 0.
         */
        public void setDatas(ArrayList<Image> images) {
            items.addAll(images);
            notifyDataSetChanged();
        }

    }

    /**
     * Only fills the result; it does not finish. onBackPressed finishes through super, and the
     * send branch calls finish itself.
     */
    private void finishWithResult(int resultCode, boolean saveCurrent) {
        Intent data = new Intent();
        data.putExtra("result_is_org_img", orgImgCheck.isChecked());
        if (saveCurrent) {
            // When sending with nothing chosen, the image on screen becomes the single result.
            if (selectedImages == null || selectedImages.size() == 0) {
                selectedImages.add(images.get(currentPosition));
            }
        }
        data.putExtra("result_selected_image", selectedImages);
        setResult(resultCode, data);
    }

    /**
     * One-based title, for example "3/10" for position 2 of ten images.
     */
    private void updateTitle(int position) {
        super.setTitle((position + 1) + "/" + images.size());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar is laid over the content so that it can slide away without resizing the
        // pager.
        setToolbarOverlay(true);
        setContentView(R.layout.ac_image_preview);

        toolbar = getToolbar();
        toolbar.setBackgroundResource(R.color.color_black);
        toolbar.setNavigationIcon(R.drawable.back_white);

        setupDecorView();
        operView = findViewById(R.id.container_oper);
        imageLoader = ImageLoader.getInstance(handler);
        String album = null;

        Intent intent = getIntent();
        boolean orgImg = false;
        if (intent != null) {
            fromInfoFlow = intent.getBooleanExtra(
                    "ChooseImageActivity.EXTRA_CHOOSE_IMAGE_BY_INFO_FLOW", false);
            fromAddCards = intent.getBooleanExtra(
                    "ChooseImageActivity.EXTRA_CHOOSE_IMAGE_BY_ADD_CARDS", false);
            selectedImages = (ArrayList) intent
                    .getSerializableExtra(ImagePreviewActivity.INTENT_SELECTED_IMAGE);
            currentPosition = intent.getIntExtra(INTENT_POSITION, 0);
            orgImg = intent.getBooleanExtra(INTENT_IS_ORG_IMG, false);
            album = intent.getStringExtra(INTENT_ALBUM);
            singleMode = intent.getBooleanExtra(INTENT_SINGLE, false);
            // A missing extra leaves a limit of 9 selectable images.
            maxSelectCount = intent.getIntExtra(INTENT_MAX_IMAGE_SIZE, 9);
        }

        // Both lists are made non-null before any click or handler message uses them.
        if (selectedImages == null) {
            selectedImages = new ArrayList();
        }
        if (images == null) {
            images = new ArrayList();
        }
        orgImgCheck = (CheckBox) findViewById(R.id.cb_orgimg);
        if (orgImg) {
            orgImgCheck.setChecked(true);
        }
        orgImgCheck.setOnClickListener(this);
        // These callers hide the original-image option; its state is still put into the result.
        if (fromInfoFlow || fromAddCards) {
            orgImgCheck.setVisibility(View.GONE);
        }
        selectCheck = (CheckBox) findViewById(R.id.cb_select);
        // In single mode the select box is hidden and gets no listener, so selection changes come
        // only through send.
        if (singleMode) {
            selectCheck.setVisibility(View.GONE);
        } else {
            selectCheck.setOnClickListener(this);
        }
        viewPager = (ImageViewPage) findViewById(R.id.vp_viewpager);
        // images is still empty here, so the adapter starts with no pages until message 0 arrives.
        adapter = new ImagePreviewAdapter(this, images);
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        // With no album, the preview shows exactly the passed selection.
        if (TextUtils.isEmpty(album)) {
             images.addAll(selectedImages);
            handler.sendEmptyMessage(0);
        } else {
            loadImages(album);
        }
    }
    /**
     * Slides the bottom bar by its own height over 500 ms. The two animations are built once,
     * using the height read on the first call.
     */
    private void animateOperBar(boolean isShow) {
        if (operHeight <= 0 && operView != null) {
            operHeight = operView.getHeight();
        }

        if (showOperAnim == null) {
            showOperAnim = new TranslateAnimation(0, 0, operHeight, 0);
            showOperAnim.setDuration(500);

            hideOperAnim = new TranslateAnimation(0, 0, 0, operHeight);
            hideOperAnim.setDuration(500);
        }
        // Visibility is set before the animation starts, so the hide animation plays on a view
        // that is already GONE.
        if (isShow) {
            operView.setVisibility(View.VISIBLE);
            operView.startAnimation(showOperAnim);
        } else {
            operView.setVisibility(View.GONE);
            operView.startAnimation(hideOperAnim);
        }

    }

    private Animation showOperAnim = null;
    private Animation hideOperAnim = null;
    private int operHeight = -1;

    /**
     * Syncs the select box with whether the image at position is in the selection.
     */
    private void updateSelectCheck(int position) {
        Image image = (Image) images.get(position);
        if (selectedImages.contains(image)) {
            selectCheck.setChecked(true);
        } else {
            selectCheck.setChecked(false);
        }
    }

    /**
     * Queries MediaStore off the main thread, then hands the rows back through handler so that
     * images is changed on that thread.
     */
    private void loadImages(final String album) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                final ArrayList loaded = new ArrayList();
                // Column order must match the reads below: index 0 id, 1 size, 2 bucket name, 3
                // file path.
                String[] projection = new String[] {"_id", "_size", "bucket_display_name",
                        "_data"};
                String selection = null;
                String[] selectionArgs = null;
                // ALBUM_ALL means no bucket filter; any other name matches bucket_display_name
                // exactly.
                if (!TextUtils.equals(album, ImagePreviewActivity.ALBUM_ALL)) {
                    selection = "bucket_display_name=?";
                    selectionArgs = new String[] {album};
                }
                // Newest modified images come first. A null cursor just yields an empty list.
                Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
                        "date_modified DESC ");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Image image = new Image(cursor.getLong(0), cursor.getLong(1),
                                cursor.getString(2), cursor.getString(3));
                        loaded.add(image);
                    }
                    cursor.close();
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        images.addAll(loaded);
                        handler.sendEmptyMessage(0);
                    }
                });
            }

        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ac_choose_image, menu);
        LinearLayout actionBtnLayout = (LinearLayout) MenuItemCompat
                .getActionView(menu.findItem(R.id.menu_send_img));
        sendButton = (Button) actionBtnLayout.findViewById(R.id.btn_send_image);
        sendButton.setEnabled(true);
        updateSendButton();
        sendButton.setOnClickListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns RESULT_OK with the current selection, so leaving through home still
                // hands back the choices.
                finishWithResult(RESULT_OK, false);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super finishes the activity.
        finishWithResult(RESULT_OK, false);
        super.onBackPressed();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
    }

}
