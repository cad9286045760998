/*
 * Shows the device's JPEG and PNG images from MediaStore in a three-column grid, filtered by
 * album, and returns the images the user checks to the activity that launched it. onCreate reads
 * the launch extras and builds the shared lists, adapter and album popup, then loadImages queries
 * MediaStore on a pool thread and posts message 0 so the handler publishes the results on the UI
 * thread. Checkbox changes edit selectedImages under the mode rules and refresh the send and
 * preview buttons. Preview runs under request code 1, and its result either replaces the selection
 * or is passed straight back to the caller. The static launchers use the system photo picker on
 * Android 13 and later, and this screen on older versions once storage permission is granted.
 */
package com.pelrofen.camcard.chooseimage;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.Image;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camera.multi.ThreadPoolSingleton;

import image.loader.ImageLoader;

import app.files.PermissionUtils;
import app.files.AndroidVersion;
import app.util2.ImageUtils;
import app.util2.ToastUtils;

import com.pelrofen.log4a.Logger;
import album.AlbumInfo;

import java.util.ArrayList;

/**
 *  选择图片页
 */
public class ChooseImageActivity extends ActionBarActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AlbumPopupWindow.OnAlbumChooseListener {
    /**
     * Result extra holding the selected Image list; onActivityResult reads the same key from the
     * preview screen's result.
     */
    public static final String RESULT_SELECTED_IMAGE = "result_selected_image";
    /**
     * Result extra for the original-image flag; it is written from originalImage on send and read
     * back from the preview result.
     */
    public static final String RESULT_IS_ORG_IMG = "result_is_org_img";

    /**
     * Selection cap, replaced in onCreate by EXTRA_MAX_SIZE; a value of 1 switches
     * onCheckedChanged to single-select mode, where a new check replaces the old one.
     */
    int maxSelectNum = DEFAULT_MAX_SELECT_NUM;
    private boolean originalImage = false;// 是否使用原图
    /**
     * Thumbnail height in pixels, recomputed in onCreate from the screen width and applied only
     * when getView inflates a new cell.
     */
    private int itemHeight = 360;
    private boolean fromAddCard = false;
    /**
     * Cap used when the launching intent has no EXTRA_MAX_SIZE.
     */
    public static final int DEFAULT_MAX_SELECT_NUM = 9; // 最多选择的图片的数量

    /**
     * Button from the options menu action view; it stays null until onCreateOptionsMenu succeeds,
     * so every use checks for null first.
     */
    private Button sendButton;

    private int lastPosition = -1;

    /**
     * Mode flags read from the launch intent; they change the send button text and are forwarded
     * to the preview screen.
     */
    private boolean fromInfoFlow = false; // 信息流图片选择
    private boolean fromReportLog = false; // 埋点日志上传选择图片
    public static final String EXTRA_CHOOSE_IMAGE_BY_INFO_FLOW = "ChooseImageActivity.EXTRA_CHOOSE_IMAGE_BY_INFO_FLOW";
    public static final String EXTRA_CHOOSE_IMAGE_BY_REPORT_LOG =
            "ChooseImageActivity.EXTRA_CHOOSE_IMAGE_BY_REPORT_LOG";

    public static final String EXTRA_IS_FROM_ADD_CARD = "EXTRA_IS_FROM_ADD_CARD";
    /**
     * When true, a checked image must be PNG or JPG and must not be too small.
     */
    public static final String EXTRA_CHOOSE_IMAGE_BY_ADD_CARDS = "ChooseImageActivity.EXTRA_CHOOSE_IMAGE_BY_ADD_CARDS";
    /**
     * Holds the selection cap; onCreate reads it here, and the static launcher copies it to the
     * system picker's limit when it is above 1.
     */
    public static final String EXTRA_MAX_SIZE = "ChooseImageActivity.EXTRA_MAX_SIZE";

    private boolean fromAddCards = false;

    /**
     * Extra carrying an earlier selection to show as checked; onCreate swaps it in for the empty
     * list.
     */
    public static final String EXTRA_REQ_SELECTED_IMAGE = "EXTRA_REQ_SELECTED_IMAGE";

    public static final int PERMISSION_REQ_PICK_PHOTO_IMAGE = 9999;
    private LinearLayout permissionLayout;
    private TextView permissionStateHint;
    private ImageView permissionWarningIcon;
    private TextView permissionButton;

    // 静态方法 start ===================================================
    public static void startPage(Object context, Intent intent, int requestCode){
        // Only an Activity or a Fragment can start for a result, so any other object, including
        // null, makes this return without doing anything.
        if (context == null || !(context instanceof Activity || context instanceof Fragment)) {
            return;
        }
        // Launch failures, such as ActivityNotFoundException, are logged and swallowed, so the
        // caller then gets no result callback.
        try {
            Logger.LOGI("startPage",
                    context.toString() + "---requestCode:" + requestCode);
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.startActivityForResult(intent, requestCode);
            } else if (context instanceof Fragment) {
                Fragment fragment = (Fragment) context;
                fragment.startActivityForResult(intent, requestCode);
            }
        } catch (Exception e) {
            Logger.LOGE("ChooseImageActivity", e.toString());
        }
    }

    /**
     * Picks the launch path by API level. From 13 (Tiramisu) the system picker replaces the passed
     * intent and needs no storage permission; only EXTRA_MAX_SIZE is carried over. On Q through 12
     * one read permission is checked; below Q both read and write are checked. When permission is
     * missing, only the request is made, under permissionReqCode, so the caller must launch again
     * from its permission callback.
     */
    public static void startPageWithPermissionCheck(Object context, Intent intent,
                                                    boolean isActivityContext,
                                                    int permissionReqCode,
                                                    int requestCode) {
        if (context == null || !(context instanceof Activity || context instanceof Fragment)) {
            return;
        }
        try {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (AndroidVersion.isGteAndroidTiramisu()) {
                    Intent photoListIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                    photoListIntent.setType("image/*");
                    if (intent.hasExtra(EXTRA_MAX_SIZE)) {
                        int maxSelectSize = intent.getIntExtra(EXTRA_MAX_SIZE, 1);
                        // A cap of 1 or less leaves the extra off, so the picker opens in its
                        // default single-image mode; e.g. a cap of 5 allows up to 5 picks.
                        if (maxSelectSize > 1) {
                            photoListIntent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxSelectSize);
                        }
                    }
                    startPage(activity, photoListIntent, requestCode);
                } else if (AndroidVersion.isGteAndroidQ()) {
                    // AndroidVersion chooses the read permission name that fits this API range.
                    if (PermissionUtils.isAppHasPermission(activity, AndroidVersion.getReadStoragePermission())) {
                        startPage(activity, intent, requestCode);
                    } else {
                        // Nothing is launched on this path; PermissionUtils gets the request code
                        // and the storage warning text.
                        PermissionUtils.checkPermission(activity,
                                AndroidVersion.getReadStoragePermission(), permissionReqCode,
                                false, activity.getString(com.pelrofen.camera.R.string.cc659_open_storage_permission_warning));
                    }
                } else {
                    if (PermissionUtils.isAppHasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                            && PermissionUtils.isAppHasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        startPage(activity, intent, requestCode);
                    } else {
                        // Both permissions are requested together, even when one of them is
                        // already granted.
                        activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionReqCode);
                    }
                }
            } else if (context instanceof Fragment) {
                Fragment fragment = (Fragment) context;
                if (AndroidVersion.isGteAndroidTiramisu()) {
                    Intent photoListIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                    photoListIntent.setType("image/*");
                    if (intent.hasExtra(EXTRA_MAX_SIZE)) {
                        int maxSelectSize = intent.getIntExtra(EXTRA_MAX_SIZE, 1);
                        if (maxSelectSize > 1) {
                            photoListIntent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxSelectSize);
                        }
                    }
                    // With isActivityContext true the result goes to the host activity's
                    // onActivityResult instead of the fragment's.
                    startPage(isActivityContext ? fragment.getActivity() : fragment, photoListIntent, requestCode);
                } else if (AndroidVersion.isGteAndroidQ()) {
                    // Permission state is checked through the host activity, but the request below
                    // goes through the fragment so that the fragment receives the callback.
                    if (PermissionUtils.isAppHasPermission(fragment.getActivity(), AndroidVersion.getReadStoragePermission())) {
                        startPage(isActivityContext ? fragment.getActivity() : fragment, intent,
                                requestCode);
                    } else {
                        PermissionUtils.checkPermission(fragment, AndroidVersion.getReadStoragePermission(),
                                permissionReqCode, false,
                                fragment.getActivity().getString(com.pelrofen.camera.R.string.cc659_open_storage_permission_warning));
                    }
                } else {
                    if (PermissionUtils.isAppHasPermission(fragment.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            && PermissionUtils.isAppHasPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        startPage(isActivityContext ? fragment.getActivity() : fragment, intent,
                                requestCode);
                    } else {
                        // Requesting through the fragment sends the permission result to the
                        // fragment's onRequestPermissionsResult.
                        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionReqCode);
                    }
                }
            }
        } catch (Exception e) {
            Logger.LOGE("ChooseImageActivity", e.toString());
        }
    }
    // 静态方法 end ===================================================

    private ImageAdapter gridAdapter;

    private ImageLoader imageLoader;

    /**
     * Images in cursor order, newest modified first; album index lists hold positions in this
     * list.
     */
    private ArrayList allImages; // 所有的图片
    /**
     * The list the grid shows; the tags that onCheckedChanged and onClick read are positions in
     * this list, not in allImages.
     */
    private ArrayList visibleImages; // 当前可见的图片
    /**
     * Images sent back to the caller and passed to preview; contains and remove match entries
     * through Image equality.
     */
    private ArrayList selectedImages; // 已经选中的图片

    private TextView albumNameView; // 专辑名称
    private TextView previewButton;
    // 预览按钮
    private ArrayList albums; // 所有的专辑
    /**
     * loadImages sets this to the all-images entry, and onChooseAlbum sets it afterwards.
     */
    private AlbumInfo currentAlbum; // 当前专辑

    private AlbumPopupWindow albumPopup;

    /**
     * Built on the main thread, so handleMessage runs on the UI thread; ImageLoader also receives
     * this handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // visibleImages is empty before this message, so the grid first shows every image;
                // the popup gets its albums at the same moment.
                visibleImages.addAll(allImages);
                gridAdapter.setDatas(visibleImages);
                albumPopup.setDatas(albums);
            }
        }
    };

    @Override
    public void onChooseAlbum(AlbumInfo album, int position) {
        // Picking the album already shown returns early, leaving the grid and scroll state
        // unchanged.
        boolean isSame = currentAlbum.equals(album);
        if (isSame) {
            return;
        }
        currentAlbum = album;
        albumNameView.setText(album.getName());
        visibleImages.clear();
        // Position 0 is the all-images entry added first in loadImages, and its index list is
        // never filled, so allImages is copied directly.
        if (position == 0) {
            visibleImages.addAll(allImages);
        } else {
            visibleImages.addAll(getAlbumImages(album));
        }
        gridAdapter.setDatas(visibleImages);
    }

    /**
     * Turns the album's stored cursor positions back into Image objects; e.g. indexes [0, 2] give
     * the first and third loaded images. The local list is new and does not touch the
     * selectedImages field.
     */
    private ArrayList getAlbumImages(AlbumInfo album) {
        ArrayList selectedImages = new ArrayList();
        ArrayList indexs = album.getImageIndexs();
        for (int i = 0; i < indexs.size(); i++) {
            int position = (int) indexs.get(i);
            selectedImages.add(allImages.get(position));
        }
        return selectedImages;
    }

    /**
     * 加载图片
     */
    private void loadImages() {
        // The MediaStore query runs on a pool thread at background priority; its results reach the
        // views only through the handler message.
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                String[] projection = {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATA,
                };
                // The three MIME types are matched with OR, and rows come back newest modified
                // first.
                String[] selectionArgs = {"image/jpeg", "image/png", "image/jpg"};
                String orderBy = MediaStore.Images.Media.DATE_MODIFIED + " DESC ";
                String selection = MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?";
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        selection, selectionArgs, orderBy);
                // With a null cursor nothing is added, but the message is still sent, so the grid
                // is published empty.
                if (cursor != null) {
                    int position = 0;
                    while (cursor.moveToNext()) {
                        // Rows are appended in order, so the cursor position is also this image's
                        // index in allImages, and that index is what the album records.
                        position = cursor.getPosition();
                        long id = cursor.getLong(0);
                        long size = cursor.getLong(1);
                        String display_name = cursor.getString(2);
                        String path = cursor.getString(3);
                        Image image = new Image(id, size, display_name, path);
                        allImages.add(image);
                        // A candidate album is built from the bucket name and the row id; contains
                        // and indexOf decide, through AlbumInfo equality, whether an equal album
                        // already exists.
                        AlbumInfo album = new AlbumInfo(display_name, id, false);
                        // The first row also creates the all-images entry from the newest image's
                        // id. Example: A in X, B in Y, C in X gives [all, X{0,2}, Y{1}].
                        if (albums.size() == 0) {
                            currentAlbum = new AlbumInfo(getString(R.string.ccb130_0208a), id, true);
                            albums.add(currentAlbum);
                        }

                        if (albums.contains(album)) {
                            AlbumInfo tempAlbum = (AlbumInfo) albums.get(albums.indexOf(album));
                            tempAlbum.addImageIndex(position);
                        } else {
                            album.addImageIndex(position);
                            albums.add(album);
                        }
                    }
                    cursor.close();
                }
                // Sent whether or not the query returned rows, so the UI always gets exactly one
                // publish.
                handler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * 更新发送按钮
     */
    private void updateSendButton(int size) {
        // A finishing activity keeps its current labels.
        if (isFinishing()) {
            return;
        }
        if (fromInfoFlow || fromAddCards || fromReportLog) {
            // In these modes, 2 selected with a cap of 9 shows "(2/9)" for info flow or report
            // log, and "(2)" with no cap for add-cards.
            String text = fromAddCards ? "(" + size + ")" : "(" + size + "/" + maxSelectNum + ")";
            if (size > 0) {
                if (sendButton != null) {
                    sendButton.setText(getString(R.string.ok_button) + text);
                    sendButton.setEnabled(true);
                }
                previewButton.setText(getString(R.string.ccb130_0208b) + "(" + size + ")");
                previewButton.setEnabled(true);
            } else {
                if (sendButton != null) {
                    sendButton.setText(getString(R.string.ok_button));
                    sendButton.setEnabled(false);
                }
                previewButton.setText(getString(R.string.ccb130_0208b));
                previewButton.setEnabled(false);
            }
            return;
        }
        // Default mode uses its own send label with count and cap, e.g. "(3/9)".
        if (size > 0) {
            if (sendButton != null) {
                sendButton.setText(getString(R.string.ccb130_0208d) + "(" + size + "/" + maxSelectNum + ")");
                sendButton.setEnabled(true);
            }
            previewButton.setText(getString(R.string.ccb130_0208b) + "(" + size + ")");
            previewButton.setEnabled(true);
        } else {
            if (sendButton != null) {
                sendButton.setText(getString(R.string.ccb130_0208d));
                sendButton.setEnabled(false);
            }
            previewButton.setText(getString(R.string.ccb130_0208b));
            previewButton.setEnabled(false);
        }
    }

    /**
     * The listener is removed while the state is set, so binding a recycled cell does not run
     * onCheckedChanged and change selectedImages; it is then put back.
     */
    private void setCheckedSilently(CheckBox cb, boolean checked) {
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(checked);
        cb.setOnCheckedChangeListener(this);
    }

    /**
     * 设置窗口透明度
     */
    private void setWindowAlpha(float alpha) {
        // Dims the window to 0.3 while the album popup is open; onDismiss sets it back to 1.0.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1, the preview screen started in onClick, is handled.
        switch (requestCode) {
            case 1: // ImagePreview
                if (resultCode == RESULT_OK) {// OK 预览页点击了发送
                    // The preview's list replaces the selection as a whole, so any images
                    // unchecked in preview also appear unchecked here after the grid refreshes.
                    originalImage = data.getBooleanExtra(RESULT_IS_ORG_IMG, false);
                    ArrayList selectedImages = (ArrayList) data.getSerializableExtra(RESULT_SELECTED_IMAGE);
                    this.selectedImages.clear();
                    this.selectedImages.addAll(selectedImages);
                    gridAdapter.notifyDataSetChanged();
                    updateSendButton(this.selectedImages.size());
                } else if (resultCode == ImagePreviewActivity.RESULT_SEND) {
                    // 直接发送图片后，在PARENT处也终止掉
                    setResult(RESULT_OK, data);
                    // The preview's data is passed on unchanged, so the caller gets the preview's
                    // result directly.
                    finish();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the adapter position set in getView, an index into visibleImages.
        int position = (int) buttonView.getTag();
        Image image = (Image) visibleImages.get(position);
        int size = selectedImages.size();
        if (isChecked) {
            boolean isJpgOrPng = false;
            boolean isImgTooSmall = false;
            // Only add-cards mode checks the size; otherwise isImgTooSmall stays false and only
            // isSupportedFile decides.
            if (fromAddCards) {
                isJpgOrPng = ImageUtils.isPngOrJpgFile(image.getPath());
                isImgTooSmall = ImageUtils.isImageTooSmall(image.getPath());
            } else {
                isJpgOrPng = ImageUtils.isSupportedFile(image.getPath());
            }
            // Single-select skips the cap check. A valid check replaces the previous image, and
            // notifyDataSetChanged rebinds cells so the old box is unchecked silently.
            if (maxSelectNum == 1) { // 如果只有一个可选
                if (!isJpgOrPng) {
                    // Unchecking here runs this listener again with isChecked false; that removes
                    // the image, which is not in the list, and refreshes the buttons before this
                    // call returns.
                    buttonView.setChecked(false);
                    ToastUtils.showToast(R.string.ccb130_upload_jpg_png, false);
                    return;
                } else {
                    if (isImgTooSmall) {
                        buttonView.setChecked(false);
                        ToastUtils.showToast(R.string.ccb130_image_small_tips, false);
                        return;
                    }
                }
                selectedImages.clear();
                selectedImages.add(image);
                gridAdapter.notifyDataSetChanged();
            } else {
                // The cap is checked before file type; e.g. with a cap of 9 and 9 selected, the
                // tenth box is unchecked and the toast names 9.
                if (size == maxSelectNum) {
                    buttonView.setChecked(false);
                    ToastUtils.showToast(getString(R.string.ccb130_reach_max_select_num, maxSelectNum), false);
                    return;
                }
                if (!isJpgOrPng) {
                    buttonView.setChecked(false);
                    ToastUtils.showToast(R.string.ccb130_upload_jpg_png, false);
                    return;
                } else {
                    if (isImgTooSmall) {
                        buttonView.setChecked(false);
                        ToastUtils.showToast(R.string.ccb130_image_small_tips, false);
                        return;
                    }
                }
                // The guard keeps the list free of duplicates when an equal image is already
                // selected, such as one from the pre-selected list.
                if (!selectedImages.contains(image)) {
                    selectedImages.add(image);
                }
            }
        } else {
            // Removal goes by equality; removing an absent image changes nothing.
            selectedImages.remove(image);
        }
        updateSendButton(selectedImages.size());
    }

    @Override
    public void onClick(View v) {
        // One listener serves the send button, preview text, album header, thumbnails and
        // permission button, told apart by view id.
        int id = v.getId();
        if (id == R.id.btn_send_image) {
            Logger.LOGI("ChooseImageActivity", "btn_send_img");
            Intent intent = new Intent();
            // The caller reads the whole selection under RESULT_SELECTED_IMAGE, along with the
            // original-image flag.
            intent.putExtra(RESULT_IS_ORG_IMG, originalImage);
            intent.putExtra(RESULT_SELECTED_IMAGE, selectedImages);
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == R.id.tv_preview) {
            Intent intent = new Intent(this, ImagePreviewActivity.class);
            // Only the first set flag is forwarded, checked in the order add-cards, info flow,
            // report log.
            if (fromAddCards) {
                intent.putExtra(EXTRA_CHOOSE_IMAGE_BY_ADD_CARDS, true);
            } else if (fromInfoFlow) {
                intent.putExtra(EXTRA_CHOOSE_IMAGE_BY_INFO_FLOW, true);
            } else if (fromReportLog) {
                intent.putExtra(EXTRA_CHOOSE_IMAGE_BY_REPORT_LOG, true);
            }
            intent.putExtra("intent_selected_image", selectedImages);
            intent.putExtra("intent_is_org_img", originalImage);
            intent.putExtra("intent_max_image_size", maxSelectNum);
            startActivityForResult(intent, 1);
        } else if (id == R.id.rl_choose_album_layout) {
            // The popup is anchored under the header's parent and the window stays dimmed until
            // onDismiss.
            albumPopup.showAsDropDown((View) v.getParent());
            setWindowAlpha(0.3f);
        } else if (id == R.id.iv_image) {
            Intent intent = new Intent(this, ImagePreviewActivity.class);
            // The preview gets "album_all" for the all-images entry and otherwise the album name,
            // plus the tapped position in that album's list.
            String albumName = this.currentAlbum.isAllImages() ? "album_all" : this.currentAlbum.getName();
            intent.putExtra("intent_alnum", albumName);
            intent.putExtra("intent_selected_image", selectedImages);
            if (fromAddCards) {
                intent.putExtra(EXTRA_CHOOSE_IMAGE_BY_ADD_CARDS, true);
            } else if (fromInfoFlow) {
                intent.putExtra(EXTRA_CHOOSE_IMAGE_BY_INFO_FLOW, true);
            } else if (fromReportLog) {
                intent.putExtra(EXTRA_CHOOSE_IMAGE_BY_REPORT_LOG, true);
            }
            intent.putExtra("intent_is_org_img", originalImage);
            intent.putExtra("intent_position", (int) v.getTag());
            intent.putExtra("intent_max_image_size", maxSelectNum);
            startActivityForResult(intent, 1);
        } else if (id == R.id.manage_image_permission_btn) {
            openAppSettings();
        }
    }

    public void openAppSettings(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's system settings page, where the user can grant storage access.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_chooseimage);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Three columns with four spacings; e.g. width 1080 and spacing 12 give (1080 - 48) / 3 =
        // 344 pixels.
        itemHeight = (dm.widthPixels -
                (getResources().getDimensionPixelSize(R.dimen.im_gridview_verticalSpacing) * 4)) / 3;
        fromAddCard = getIntent().getBooleanExtra(EXTRA_IS_FROM_ADD_CARD, false);
        maxSelectNum = getIntent().getIntExtra(EXTRA_MAX_SIZE, DEFAULT_MAX_SELECT_NUM);
        fromInfoFlow = getIntent().getBooleanExtra(EXTRA_CHOOSE_IMAGE_BY_INFO_FLOW, false);
        fromAddCards = getIntent().getBooleanExtra(EXTRA_CHOOSE_IMAGE_BY_ADD_CARDS, false);
        fromReportLog = getIntent().getBooleanExtra(EXTRA_CHOOSE_IMAGE_BY_REPORT_LOG, false);

        imageLoader = ImageLoader.getInstance(handler);
        allImages = new ArrayList();
        albums = new ArrayList();
        // These instances are handed to the adapter and the popup below and filled later by
        // loadImages.
        this.selectedImages = new ArrayList();
        visibleImages = new ArrayList();
        if (getIntent().hasExtra(EXTRA_REQ_SELECTED_IMAGE)) {
            // A non-null pre-selection replaces the empty list, so matching images appear checked
            // when their cells are bound.
            ArrayList selectedImages = (ArrayList) getIntent().getSerializableExtra(EXTRA_REQ_SELECTED_IMAGE);
            if (selectedImages != null) {
                this.selectedImages = selectedImages;
            }
        }

        GridView imagesView = (GridView) findViewById(R.id.gv_images);
        gridAdapter = new ImageAdapter(this, visibleImages);
        imagesView.setAdapter(gridAdapter);

        permissionLayout = findViewById(R.id.image_permission_manage_ll);
        permissionButton = findViewById(R.id.manage_image_permission_btn);
        permissionButton.setOnClickListener(this);
        permissionStateHint = findViewById(R.id.permission_state_hint);
        permissionWarningIcon = findViewById(R.id.permission_wran_ic);

        previewButton = (TextView) findViewById(R.id.tv_preview);
        previewButton.setOnClickListener(this);

        albumNameView = (TextView) findViewById(R.id.tv_choose_album);
        findViewById(R.id.rl_choose_album_layout).setOnClickListener(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View popView = inflater.inflate(R.layout.pw_choose_album, null);
        // The popup is 70% of the screen height; e.g. 2400 pixels gives 1680.
        albumPopup = new AlbumPopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (dm.heightPixels * 0.7), albums,
                imageLoader, this);
        // Loading starts last because the handler message uses the adapter and popup built above.
        loadImages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ac_choose_image, menu);
        // 添加发送按钮
        try {
            // If the item, its action view or the button is missing, the stack trace is printed
            // and sendButton stays null, which every user of it allows for.
            MenuItem sendImage = menu.findItem(R.id.menu_send_img);
            View sendImageActionView = sendImage.getActionView();
            Button sendButton = (Button) sendImageActionView
                    .findViewById(R.id.btn_send_image);
            sendButton.setOnClickListener(this);
            this.sendButton = sendButton;
            // Shows the count for a pre-selected list; with no selection the layout's default
            // label stays.
            if (selectedImages.size() > 0) {
                updateSendButton(selectedImages.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDismiss() {
        // Called by AlbumPopupWindow when the popup closes; it restores full window opacity.
        setWindowAlpha(1.0f);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 信息流、添加名片、埋点日志选择图片时，去掉后面的数字
        if (fromInfoFlow || fromAddCards ||
                fromReportLog) {
            if (sendButton != null) {
                sendButton.setText(R.string.ok_button);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds a list of Image objects to grid cells; setDatas swaps the list.
     */
    class ImageAdapter extends BaseAdapter {

        private ArrayList items;

        private ContentResolver resolver = null;

        public ImageAdapter(Context context, ArrayList<Image> list) {
            items = list;
            // The application's ContentResolver is what ImageLoader uses for every thumbnail.
            resolver = context.getApplicationContext().getContentResolver();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            Image image = (Image) items.get(position);
            // Item ids are MediaStore row ids, so they match the image rather than its position.
            return image.getId();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // New cells get their height and checkbox listener once; recycled cells reuse the
            // cached holder.
            if (view == null) {
                view = LayoutInflater.from(ChooseImageActivity.this).inflate(R.layout.item_choose_image, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.iv_image);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
                params.height = itemHeight;
                holder.imageView.setLayoutParams(params);
                holder.checkBox = (CheckBox) view.findViewById(R.id.cb_checkbox);
                holder.checkBox.setOnCheckedChangeListener(ChooseImageActivity.this);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Image image = (Image) items.get(position);
            // The placeholder is set before the load starts, so a recycled cell does not show its
            // previous image in the meantime.
            holder.imageView.setImageResource(R.drawable.hints_no_pic);
            imageLoader.load(image.getId(), image.getPath(),
                    resolver, holder.imageView, new ImageLoader.LoadCallback() {

                        @Override
                        public void onLoad(Bitmap bitmap, ImageView imageView) {
                            // A failed load leaves the placeholder.
                            if (bitmap == null) {
                                imageView.setImageResource(R.drawable.hints_no_pic);
                            } else {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
            // Tags are set again on every bind because a recycled view now stands for a different
            // position.
            holder.imageView.setTag(position);
            holder.imageView.setOnClickListener(ChooseImageActivity.this);
            holder.checkBox.setTag(position);
             // The checked state comes only from selectedImages and is set without running the
             // listener.
             if (selectedImages.contains(image)) {
                setCheckedSilently(holder.checkBox, true);
            } else {
                setCheckedSilently(holder.checkBox, false);
            }
            return view;
        }

        /**
         * Replaces the list reference and redraws the grid; synchronized locks only this adapter.
         */
        public synchronized void setDatas(ArrayList<Image> datas) {
            this.items = datas;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the thumbnail and checkbox of a cell, stored as the cell's tag.
     */
    class ViewHolder {
        public ImageView imageView;

        public CheckBox checkBox;
    }
}
