/*
 * Shows one side of a business card image, either the user's own card or a contact's card, and
 * lets the user rotate a side, delete the back, retake the front, swap the sides or add a back
 * image. onCreate reads the card identity, permission, template and angles from the launching
 * intent and builds relative image file names. loadCardImage then draws the chosen side and posts
 * message 1 so refreshButtons can update the two buttons. Each edit runs as an AsyncTask that
 * rewrites the vCard, sends it through the CCS API, saves it locally and copies, renames or
 * deletes image files. The task then updates the shared path, angle and back-image fields on the
 * UI thread and reloads the image. New images come back from SwitchCardImage, either straight from
 * the camera or after a gallery pick, and onActivityResult passes them to the upload tasks.
 */
package com.pelrofen.camcard.enterprise;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.SwitchCardImage;
import com.pelrofen.camcard.enterprise.fragments.PeoPleListFragment;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.CardPermission;
import com.pelrofen.camcard.sales.api.PeopleInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.view.CustomImageView;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import app.files.AndroidVersion;
import app.files.FileTypeChecker;
import app.files.PermissionUtils;
import app.files.PhotoIntents;

import java.io.File;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.CorpSettings;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import util.ImageLoader;
import app.util.CardEntryLoader;

public class ShowImageActivity extends Activity implements View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Created in onCreate, used by loadCardImage to decode the visible side, and asked in
     * onDestroy to recycle the bitmaps it cached under the same path keys.
     */
    private ImageLoader imageLoader = null;
    /**
     * Overlay shown when a side failed to load while offline; tapping it reloads whichever side
     * showingBack names.
     */
    private TextView reloadImageText = null;
    /**
     * Per-side load state written by the image load listener; a side is set false only when its
     * bitmap came back null, the network was down and the card is not the user's own.
     */
    private boolean frontImageOk = true;
    private boolean backImageOk = true;
    /**
     * Relative file names, not full paths: loadCardImage, onDestroy and the tasks prefix them with
     * DIR_PRIVATE for the own card or DIR_IMG_TRIM for a contact. For a contact whose vcf id maps
     * to "abc" the front is "abc_front.jpg"; null means the side has no image and a placeholder is
     * drawn.
     */
    private String frontImagePath = null;
    private String backImagePath = null;
    /**
     * Name of the contact's vCard file under DIR_VCF; for a contact card onCreate finishes the
     * activity when it is empty.
     */
    private String contactVcfId = null;
    /**
     * Side currently on screen; set at the start of every loadCardImage call and read by
     * refreshButtons, showMoreOptions, the rotate option and the reload overlay.
     */
    private boolean showingBack = false;
    /**
     * Starts from the intent's EXTRA_HAS_BACK and is then kept current by loadMyCardImages, the
     * load listener and the upload and remove tasks; it decides the back button's label and which
     * menu options appear.
     */
    private boolean hasBackImage = false;
    /**
     * Selects the own-card branch everywhere: files under DIR_PRIVATE, mycard.vcf, uploadFileV1
     * with true and no id, and unconditional edit rights in canEditCard.
     */
    private boolean isMyCard = false;
    /**
     * When set, onCreate hides the whole button panel so the card can only be viewed.
     */
    private boolean fromGiveBackCard = false;
    /**
     * Display rotation in degrees for each side, stepped by 90 and kept in 0..359 by the modulo in
     * the rotate task; swapped together with the files by the swap task.
     */
    private int frontAngle = 0;
    private int backAngle = 0;
    /**
     * Non-null restricts the menu to "retake" on the front side; a successful front upload clears
     * it.
     */
    private String templateId = null;
    /**
     * List entry from the intent that the contact-card tasks update (template, rotation, upload
     * counter) before refreshing the local list cache.
     */
    private PeopleInfo peopleInfo = null;
    /**
     * Replaced in onCreate by the intent's EXTRA_PERMISSION extra, which can be absent;
     * canEditCard checks for null before using it.
     */
    private CardPermission cardPermission = new CardPermission();
    private CustomImageView cardImageView = null;
    private TextView moreOptionButton = null;
    private TextView backImageButton = null;
    private View buttonPanel;

    /**
     * Message 1 runs refreshButtons; loadCardImage sends it at the end of every load so the
     * buttons follow the new showingBack and hasBackImage values.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshButtons();
                    break;

            }
        }
    };
    /**
     * Copy of a gallery image in DIR_TMP that is handed to SwitchCardImage for trimming.
     */
    private File tempFile = null;
    /**
     * Holds the gallery request code (3025 for back, 3042 for front) across the storage permission
     * request, so onRequestPermissionsResult can open the gallery with the right code.
     */
    public int side = 0;
    private final int noneMode = -1, frontMode = 0, backMode = 1;

    /**
     * Opens the image source dialog in front-replacement mode.
     */
    private void showFrontImageDialog() {
        showImageSourceDialog(false);
    }

    /**
     * Label for each menu option code: index 0 rotate, 1 delete, 2 retake, 3 exchange;
     * showMoreOptions passes these codes and showMoreOptionsDialog maps them back here.
     */
    private static final int[] optionLabelIds = new int[]{
            R.string.ccb1_8_1_rotate,
            R.string.c_card_holder_menu_delete,
            R.string.ccb1_8_2_retake,
            R.string.ccb1_8_3_exchange
    };

    /**
     * Builds the label list from the given option codes and dispatches on the code, not the row
     * position. Example: for options {0, 2, 3}, tapping the second row gives options[1] = 2, which
     * runs the retake flow.
     */
    private void showMoreOptionsDialog(final int[] options) {
        String[] optionsLabel = new String[options.length];
        for (int i = 0; i < optionsLabel.length; i++) {
            optionsLabel[i] = getString(optionLabelIds[options[i]]);
        }
        new DialogHelper.Builder(this)
                .setItems(optionsLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Each case matches one code from optionLabelIds; the codes are
                        // independent of where the row appears in the dialog.
                        switch (options[item]) {
                            // Rotate acts on the side now showing, passed to RotateCardTask as its
                            // only argument.
                            case 0:
                                LogAgent.action("CCB_PersonalCenter", "click_image_more_rotate", null);
                                new RotateCardTask().execute(showingBack);
                                break;
                            // Delete (offered only while the back is shown) asks a second time;
                            // only row 0 starts RemoveBackImageTask, and cancel or dismissal does
                            // nothing.
                            case 1:
                                new DialogHelper.Builder(ShowImageActivity.this)
                                        .setItems(new String[]{
                                                        getString(R.string.ccb1_8_20_delete_backside_image),
                                                        getString(R.string.cancle_button)
                                                }, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (which == 0) {
                                                            new RemoveBackImageTask().execute();
                                                        }
                                                    }
                                                }
                                        )
                                        .create()
                                        .show();
                                break;
                            // Retake always replaces the front image, through the same camera or
                            // gallery choice used for adding a back.
                            case 2:
                                LogAgent.action("CCB_PersonalCenter", "click_image_more_remake", null);
                                showFrontImageDialog();
                                break;
                            case 3:
                                new SwapFrontBackTask().execute();
                                break;
                            default:
                                break;
                        }
                    }
                }).create().show();
    }


    /**
     * Reads the private mycard.vcf and sets a side's file name and angle only when the vCard names
     * a photo for that side; otherwise the path stays null and a placeholder is shown.
     * hasBackImage is only ever set true here, so a false intent value stays false when no back
     * photo exists.
     */
    private void loadMyCardImages() {
        final String mycardPath = Const.DIR_PRIVATE + "mycard.vcf";
        VCardEntry entry = CardEntryLoader.loadCardEntry(mycardPath);
        if (!TextUtils.isEmpty(entry.getCardPhoto())) {
            frontImagePath = "mycard_front.jpg";
            frontAngle = entry.getAngle();
        }
        if (!TextUtils.isEmpty(entry.getBackPhoto())) {
            backImagePath = "mycard_back.jpg";
            backAngle = entry.getBackAngle();
            hasBackImage = true;
        }
    }

    /**
     * The own card is always editable; a contact card needs the "edit_contact" permission, and a
     * missing permission object means no editing.
     */
    private boolean canEditCard() {
        if (isMyCard) {
            return true;
        }
        return cardPermission != null && cardPermission.getCardPermission("edit_contact");
    }

    /**
     * Each path falls back to the other when empty, so the task gets both paths whenever at least
     * one was supplied.
     */
    private void uploadFrontImage(String orgImagePath, String trimImagePath) {
        if (TextUtils.isEmpty(orgImagePath))
            orgImagePath = trimImagePath;
        if (TextUtils.isEmpty(trimImagePath))
            trimImagePath = orgImagePath;

        new UploadFrontTask(orgImagePath, trimImagePath)
                .execute();
    }

    /**
     * Runs the front upload behind a non-cancelable progress dialog; the background step returns 0
     * on success or 1 when the API throws BaseException, and the UI step reloads or reports the
     * failure.
     */
    private class UploadFrontTask extends AsyncTask<Void, Void, Integer> {

        private ProgressDialogCompat progressDialog = null;
        private String imagePath;
        private String trimmedPath;

        public UploadFrontTask(String orgImagePath, String trimImagePath) {
            this.imagePath = orgImagePath;
            this.trimmedPath = trimImagePath;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialogCompat(ShowImageActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return uploadCard();
        }

        /**
         * Picks MODIFY when the stored vCard already names a front photo and ADD when it does not,
         * and leaves the operation null when there is no image path. The vCard front name is
         * rewritten, the template cleared and the angle reset to 0 because the new trimmed image
         * is shown unrotated. The upload happens before the local save and copy, so a
         * BaseException leaves the local files unchanged.
         */
        protected Integer uploadCard(Void... params) {
            try {
                if (!isMyCard) {
                    final VCardEntry entry = CardEntryLoader.loadCardEntry(Const.DIR_VCF + contactVcfId);
                    CCSAPI.UPLOAD_FILE_OPERATION imageOper = null;
                    if (imagePath != null) {
                        if (!TextUtils.isEmpty(entry.getCardPhoto())) {//有正面图片
                            imageOper = CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY;
                        } else {
                            imageOper = CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_ADD;
                        }
                    }

                    // Derives the id used for image file names and the API call from the vcf file
                    // name.
                    String id = CCEUtils.getVcfId(contactVcfId);
                    entry.addPhoto(id + "_front.jpg");
                    entry.setCardTemplate(null);
                    entry.setAngle(0);
                    String vcardString = CardEntryLoader.getVCardContentFromVCardEntry(entry);
                    // False plus the contact id addresses a contact card; the vCard itself is
                    // always sent as a modification and the front image uses the operation chosen
                    // above.
                    MainApplication.getCCSApi().uploadFileV1(false, id, vcardString, CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY,
                            imagePath, imageOper, null, null);
                    FileUtil.saveFile(vcardString,
                            Const.DIR_VCF + contactVcfId, false);
                    // The trimmed image is copied to the exact file name loadCardImage will read
                    // after showUploadResult updates frontImagePath.
                    CardUtils.copyFile(trimmedPath, Const.DIR_IMG_TRIM + id + "_front.jpg");

                    // Mirrors the change in the list entry: no template, a bumped upload counter,
                    // then the list cache is rewritten and the list is flagged to reload.
                    peopleInfo.templateid = null;
                    peopleInfo.upload_time += 1;
                    CCEUtils.updateLocalListCacheFile(peopleInfo, 0);
                    PeoPleListFragment.sNeedUpdate = true;
                } else {
                    // Own-card branch: same steps, but the vCard photo name comes from
                    // CorpSettings.getMyCardVcfId while the displayed copy is always stored as
                    // mycard_front.jpg under DIR_PRIVATE.
                    final VCardEntry entry = CardEntryLoader.loadCardEntry(Const.DIR_PRIVATE + "mycard.vcf");

                    CCSAPI.UPLOAD_FILE_OPERATION imageOper = null;
                    if (imagePath != null) {
                        if (!TextUtils.isEmpty(entry.getCardPhoto())) {//有正面图片
                            imageOper = CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY;
                        } else {
                            imageOper = CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_ADD;
                        }
                    }
                    entry.addPhoto(CorpSettings.getMyCardVcfId()+"_front.jpg");
                    entry.setCardTemplate(null);
                    entry.setAngle(0);
                    String vcardString = CardEntryLoader.getVCardContentFromVCardEntry(entry);
                    MainApplication.getCCSApi().uploadFileV1(true, null, vcardString, CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY,
                            imagePath, imageOper, null, null);
                    FileUtil.saveFile(vcardString,
                            Const.DIR_PRIVATE + "mycard.vcf", false);
                    CardUtils.copyFile(trimmedPath, Const.DIR_PRIVATE + "mycard_front.jpg");
                }
                return 0;
            } catch (BaseException e) {
                e.printStackTrace();
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer res) {
            showUploadResult(res);
        }

        /**
         * Runs on the UI thread. On success it resets frontAngle to 0 to match the vCard, points
         * frontImagePath at the new trimmed file, drops the template restriction and reloads the
         * front. On failure the toast depends on connectivity: "save failed" when connected,
         * "network error" otherwise.
         */
        protected void showUploadResult(Integer res) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (res == 0) {
                frontAngle = 0;
                frontImagePath = isMyCard ? "mycard_front.jpg" : CCEUtils.getVcfId(contactVcfId) + "_front.jpg";
                templateId = null;
                reloadCardImage(false);
            } else {
                if (CardUtils.isConnectOk(ShowImageActivity.this)) {
                    Toast.makeText(ShowImageActivity.this,
                            R.string.c_msg_save_failed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ShowImageActivity.this,
                            R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Records the side first so the listener and refreshButtons see it. It resolves the full path
     * from the relative name and the card type, then loads it through imageLoader with that side's
     * angle. With no path it draws the placeholder right away, and in every case it ends by
     * posting message 1 to refresh the buttons.
     */
    private void loadCardImage(final boolean back) {
        showingBack = back;
        String path;
        if (back)
            path = backImagePath;
        else
            path = frontImagePath;

        if (!TextUtils.isEmpty(path)) {
            final String imagePath;
            if (!isMyCard) {
                imagePath = Const.DIR_IMG_TRIM + path;
            } else {
                imagePath = Const.DIR_PRIVATE + path;
            }
            // Rotation passed to the loader: frontAngle by default, backAngle for the back side.
            int degrees = frontAngle;
            if (back) {
                degrees = backAngle;
            }
            imageLoader.load(imagePath, cardImageView, true, 0, degrees, false,
                    new com.pelrofen.camcard.scanner.ImageLoader.ImageLoadListener() {

                        @Override
                        public void onLoad(Bitmap bitmap, View imageView, int key) {
                            // A null bitmap while connected, or for the own card, is not treated
                            // as a download failure, so no reload prompt appears. Offline, the
                            // side is marked failed and the reload text is shown only if that side
                            // is still the one displayed, since the user may have switched sides
                            // during the load.
                            if (bitmap == null) {
                                if (CardUtils.isConnectOk(ShowImageActivity.this) || isMyCard) {
                                    if (back) {
                                        backImageOk = true;
                                    } else {
                                        frontImageOk = true;
                                    }
                                } else {
                                    if (back) {
                                        backImageOk = false;
                                        if (showingBack && !backImageOk) {
                                            reloadImageText.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        frontImageOk = false;
                                        if (!showingBack && !frontImageOk) {
                                            reloadImageText.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    Toast.makeText(ShowImageActivity.this, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
                                }

                                // A back image that cannot be shown counts as no back image, and
                                // tapping the image view then opens the add-back dialog instead.
                                if (back) {
                                    hasBackImage = false;
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showBackImageDialog();
                                        }
                                    });
                                }
                                // Placeholder decode; if memory runs out the bitmap stays null and
                                // setBitmap receives null.
                                Bitmap drawable = null;
                                try {
                                    drawable = BitmapFactory.decodeResource(getResources(), R.drawable.no_card);
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                }
                                ((CustomImageView) imageView).setBitmap(drawable);
                            } else {
                                // A loaded back confirms the back exists; a loaded front hides any
                                // reload prompt left from an earlier failure.
                                if (back) {
                                    backImageOk = true;
                                    hasBackImage = true;
                                } else {
                                    frontImageOk = true;
                                    reloadImageText.setVisibility(View.GONE);
                                }
                                ((CustomImageView) imageView).setBitmap(bitmap);
                            }
                        }
                    });
        } else {
            // An empty back path means there is nothing to show, so the back is treated as absent
            // before the placeholder is drawn.
            if (back)
                hasBackImage = false;
            Bitmap drawable = null;
            try {
                drawable = BitmapFactory.decodeResource(getResources(), R.drawable.no_card);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            cardImageView.setBitmap(drawable);
        }
        handler.sendEmptyMessage(1);
    }

    /**
     * Back shown: the back button always offers "view front", and more options appears only for an
     * editable card that still has a back. Front shown: more options follows edit rights alone,
     * and the back button offers "view back" when a back exists; otherwise it offers "add back",
     * which is hidden when the card cannot be edited.
     */
    private void refreshButtons() {
        boolean canEdit = canEditCard();
        if (showingBack) {
            backImageButton.setText(R.string.view_frontside_card_hint);
            backImageButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_view_other_image, 0, 0);
            backImageButton.setVisibility(View.VISIBLE);
            if (!canEdit) {
                moreOptionButton.setVisibility(View.GONE);
            } else {
                moreOptionButton.setVisibility(hasBackImage ? View.VISIBLE : View.GONE);
            }
        } else {
            if (!canEdit) {
                moreOptionButton.setVisibility(View.GONE);
            } else {
                moreOptionButton.setVisibility(View.VISIBLE);
            }
            if (hasBackImage) {
                backImageButton.setText(R.string.view_backside_card_hint);
                backImageButton.setCompoundDrawablesWithIntrinsicBounds(0, R
                        .drawable.ic_view_other_image, 0, 0);
                backImageButton.setVisibility(View.VISIBLE);
            } else {
                backImageButton.setText(R.string.add_backside_card_hint);
                backImageButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_other_image, 0, 0);
                if (!canEdit) {
                    backImageButton.setVisibility(View.GONE);
                } else {
                    backImageButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * @param addBackImage true if add back-side image, false if change front-side
     *                     image
     */
    private void showImageSourceDialog(boolean addBackImage) {
        // Row 0 starts SwitchCardImage in photo-taking mode; row 1 goes through the gallery; both
        // first check free storage and show a toast instead when space is short.
        new DialogHelper.Builder(this)
                .setTitle(addBackImage ? R.string.load_other_side_image : R.string.ccb1_8_19_change_front_image)
                .setItems(R.array.a_add_contact_backside_img_options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                LogAgent.action("CCB_PersonalCenter", "click_image_bgi_photo", null);
                                if (CardUtils.hasEnoughSpace()) {
                                    Intent intent = new Intent(getApplicationContext(), SwitchCardImage.class);
                                    intent.putExtra("add_my_card", isMyCard);
                                    intent.putExtra("EXTRA_IS_TAKE_PHOTO", true);
                                    // 3024 marks a back-side result and 3041 a front-side result;
                                    // onActivityResult uses the code to choose the upload task.
                                    startActivityForResult(intent,
                                            addBackImage ?
                                                    3024 :
                                                    3041);
                                } else {
                                    Toast.makeText(ShowImageActivity.this, R.string.sdcard_not_enough,
                                            Toast.LENGTH_LONG).show();
                                }
                                break;
                            case 1:
                                LogAgent.action("CCB_PersonalCenter", "click_image_bgi_album", null);
                                if (CardUtils.hasEnoughSpace()) {
                                    // Gallery request codes are 3025 for back and 3042 for front,
                                    // kept in side. Android 13 and later use the photo picker
                                    // directly; earlier versions request read storage permission
                                    // under code 1324, and onRequestPermissionsResult opens the
                                    // gallery with side once that request comes back granted.
                                    side = addBackImage ? 3025 :
                                            3042;
                                    if (AndroidVersion.isGteAndroidTiramisu()) {
                                        PhotoIntents.goPhotoPicker(ShowImageActivity.this, side);
                                    } else {
                                        PermissionUtils.checkPermission(ShowImageActivity.this, AndroidVersion.getReadStoragePermission(), 1324);
                                    }
                                } else {
                                    Toast.makeText(ShowImageActivity.this, R.string.sdcard_not_enough, Toast.LENGTH_LONG).show();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }).create().show();
    }


    /**
     * Chooses menu option codes from the current state. Back shown: rotate and delete. Front with
     * a template: retake only. Otherwise: rotate and retake, plus exchange when a back image
     * exists, since swapping needs both sides.
     */
    private void showMoreOptions() {
        if (showingBack) {
            showMoreOptionsDialog(
                    new int[]{
                            0,// 图像编辑
                            1 // 删除
                    }
            );
            return;
        }
        if (templateId != null) {
            showMoreOptionsDialog(
                    new int[]{
                            2 // 名片模板用户可以“重新拍摄”
                    }
            );
        } else {
            if (hasBackImage)
                showMoreOptionsDialog(
                        new int[]{
                                0,// 图像编辑
                                2, // 重新拍摄
                                3// 交换正反面
                        }
                );
            else
                showMoreOptionsDialog(
                        new int[]{
                                0,
                                2
                        });
        }

    }

    /**
     * Reloads a side through the same path as the first load, including the button refresh.
     */
    private void reloadCardImage(boolean back) {
        loadCardImage(back);
    }

    private void showBackImageDialog() {
        showImageSourceDialog(true);
    }

    /**
     * Same fallback as the front upload: an empty original or trimmed path takes the other one.
     */
    private void uploadBackImage(String orgImagePath, String trimImagePath) {
        if (TextUtils.isEmpty(orgImagePath))
            orgImagePath = trimImagePath;
        if (TextUtils.isEmpty(trimImagePath))
            trimImagePath = orgImagePath;

        new UploadBackTask(orgImagePath, trimImagePath)
                .execute();

    }

    /**
     * Back-side counterpart of UploadFrontTask with the same progress dialog and 0/1 result
     * convention.
     */
    private class UploadBackTask extends AsyncTask<Void, Void, Integer> {

        private ProgressDialogCompat progressDialog = null;
        private String imagePath;
        private String trimmedPath;

        public UploadBackTask(String orgImagePath, String trimImagePath) {
            this.imagePath = orgImagePath;
            this.trimmedPath = trimImagePath;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialogCompat(ShowImageActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return uploadBackCard();
        }

        /**
         * Only the back image is sent, always with ADD, and the front image arguments stay null.
         * The back angle in the vCard is left as loaded. Upload comes before the local save and
         * copy, so a BaseException leaves local files unchanged. peopleInfo is not touched for a
         * back change.
         */
        protected Integer uploadBackCard(Void... params) {
            try {
                // Filled only in the contact branch, where it names the image files and addresses
                // the card in the API call.
                String id = "";
                if (isMyCard) {
                    final VCardEntry entry = CardEntryLoader.loadCardEntry(Const.DIR_PRIVATE + "mycard.vcf");
                    entry.addBackPhoto(CorpSettings.getMyCardVcfId()+"_back.jpg");
                    String vcardString = CardEntryLoader.getVCardContentFromVCardEntry(entry);
                    MainApplication.getCCSApi().uploadFileV1(true, null, vcardString, CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY,
                            null, null, imagePath, CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_ADD);
                    FileUtil.saveFile(vcardString,
                            Const.DIR_PRIVATE + "mycard.vcf", false);
                    CardUtils.copyFile(trimmedPath, Const.DIR_PRIVATE + "mycard_back.jpg");
                } else {
                    final VCardEntry entry = CardEntryLoader.loadCardEntry(Const.DIR_VCF + contactVcfId);
                    id = CCEUtils.getVcfId(contactVcfId);
                    entry.addBackPhoto(id + "_back.jpg");
                    String vcardString = CardEntryLoader.getVCardContentFromVCardEntry(entry);
                    MainApplication.getCCSApi().uploadFileV1(false, id, vcardString, CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY,
                            null, null, imagePath, CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_ADD);
                    FileUtil.saveFile(vcardString,
                            Const.DIR_VCF + contactVcfId, false);
                    CardUtils.copyFile(trimmedPath, Const.DIR_IMG_TRIM + id + "_back.jpg");
                }
                return 0;
            } catch (BaseException e) {
                e.printStackTrace();
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer res) {
            showBackUploadResult(res);
        }

        /**
         * On success it marks the back as present, points backImagePath at the copied trimmed file
         * and switches the display to the back side; failures produce the same
         * connectivity-dependent toasts as the front upload.
         */
        protected void showBackUploadResult(Integer res) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (res == 0) {
                hasBackImage = true;
                backImagePath = isMyCard ? "mycard_back.jpg" : CCEUtils.getVcfId(contactVcfId) + "_back.jpg";
                reloadCardImage(true);
            } else {
                if (CardUtils.isConnectOk(ShowImageActivity.this)) {
                    Toast.makeText(ShowImageActivity.this,
                            R.string.c_msg_save_failed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ShowImageActivity.this,
                            R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Opens an image picker on the internal media store; the chosen image returns to
     * onActivityResult under the given request code.
     */
    protected void pickImageFromGallery(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("image/*");
        CCEUtils.startActivityIntentForResult(this, intent, requestCode);
    }

    /**
     * Non-OK results are ignored. Codes 3024 and 3041 are SwitchCardImage results whose image_path
     * and trimed_image_path extras go to the back or front upload. Codes 3025 and 3042 are gallery
     * picks: the image is checked, copied to a temp file, its rotation is read, and
     * SwitchCardImage is started again to trim it, with 3025 mapped to 3024 and 3042 to 3041.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        boolean isPhoto = false;
        switch (requestCode) {
            // Falls through on purpose: 3024 sets isPhoto and then shares the 3041 code, so
            // isPhoto true means a back-side upload.
            case 3024:
                isPhoto = true;
            case 3041:
                if (data != null) {
                    String orgImage = data.getStringExtra("image_path");
                    String trimImage = data.getStringExtra("trimed_image_path");
                    CardUtils.debug("ShowImageActivity", "ddebug org_img " + orgImage + " trim_img " + trimImage);
                    if (isPhoto) {
                        uploadBackImage(orgImage, trimImage);
                    } else {
                        uploadFrontImage(orgImage, trimImage);
                    }
                }
                break;

            case 3025:
            case 3042:
                if (data != null) {
                    Uri mImageCaptureUri = data.getData();
                    if (mImageCaptureUri != null) {
                        final String HEAD = "ShowImageActivity";
                        CardUtils.debug(HEAD, "TRIM_BACK_SIDE mime " + mImageCaptureUri);
                        mImageCaptureUri.getScheme();
                        try {
                            // A result of 0 or -1 shows its own error toast and stops; any other
                            // value continues to trimming.
                            int checkResult = FileTypeChecker.isSupportedFile(ShowImageActivity.this, mImageCaptureUri);
                            if (checkResult == 0) {
                                Toast.makeText(ShowImageActivity.this, R.string.CC61_jpeg_error, Toast.LENGTH_SHORT).show();
                                return;
                            } else if (checkResult == -1) {
                                Toast.makeText(ShowImageActivity.this, R.string.CC61_pic_error, Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                // The temp copy gets a date-based name so that separate picks do
                                // not reuse the same file.
                                tempFile = new File(Const.DIR_TMP + CardUtils.getDateAsName()
                                        + ".jpg");
                                // 检查原始图片是否旋转
                                int rotation = 0;
                                // The original is resolved to a file path, copied, and its EXIF
                                // rotation is read from that original; if reading fails, rotation
                                // stays 0.
                                String filePath = CardUtils.getPathFromUri(ShowImageActivity.this, mImageCaptureUri);
                                CardUtils.copyFile(filePath, tempFile.getAbsolutePath());
                                try {
                                    rotation = CardUtils.readPictureDegree(filePath);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Intent mIntent = new Intent(getApplicationContext(), SwitchCardImage.class);
                                mIntent.putExtra("add_my_card", isMyCard);
                                mIntent.putExtra("EXTRA_RAW_IMAGE_ROTATION", rotation);
                                mIntent.putExtra("EXTRA_IS_TAKE_PHOTO", false);
                                mIntent.putExtra("EXTRA_PHOTO_PATH", tempFile.getAbsolutePath());
                                startActivityForResult(
                                        mIntent,
                                        requestCode == 3025 ?
                                                3024 :
                                                3041);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                break;
            // Unknown codes go to the superclass and return here, so super.onActivityResult runs
            // once per result.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * More options opens the option menu. The back button flips to the back when one exists.
     * Without a back it offers to add one, but only while connected; otherwise it shows a network
     * toast. While the back is shown, the button returns to the front.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_more_option) {
            LogAgent.action("CCB_PersonalCenter", "click_image_more", null);
            showMoreOptions();
        } else if (id == R.id.btn_back_image) {
            LogAgent.action("CCB_PersonalCenter", "click_image_bgi", null);
            if (!showingBack) {
                if (hasBackImage) {
                    loadCardImage(true);
                } else {
                    if (CardUtils.isConnectOk(ShowImageActivity.this)) {
                        showBackImageDialog();
                    } else {
                        Toast.makeText(ShowImageActivity.this,
                                R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                loadCardImage(false);
            }
        }
    }

    /**
     * Wires the views, then reads the card identity from the intent. The own card takes its paths
     * and angles from mycard.vcf. A contact card needs a vcf id and gets its paths from that id
     * and its angles from the intent. The front side is always shown first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_image);
        reloadImageText = (TextView) findViewById(R.id.tv_reload_image);
        // Raised above the image so the reload prompt stays visible over the card.
        reloadImageText.bringToFront();
        reloadImageText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reloadCardImage(showingBack);
            }
        });
        buttonPanel = findViewById(R.id.buttonPanel);
        cardImageView = (CustomImageView) findViewById(R.id.card_image);
        moreOptionButton = (TextView) findViewById(R.id.btn_more_option);
        backImageButton = (TextView) findViewById(R.id.btn_back_image);
        moreOptionButton.setOnClickListener(this);
        backImageButton.setOnClickListener(this);

        // The loader gets a Handler created on the main thread for delivering its results.
        imageLoader = ImageLoader.getInstance(new Handler());

        Intent intent = getIntent();
        if (intent != null) {
            contactVcfId = intent.getStringExtra("EXTRA_VCF_ID");
            isMyCard = intent.getBooleanExtra("add_my_card", false);
            cardPermission = (CardPermission) intent.getSerializableExtra("EXTRA_PERMISSION");
            hasBackImage = intent.getBooleanExtra("EXTRA_HAS_BACK", false);
            templateId = intent.getStringExtra("EXTRA_TEMLATE_ID");
            peopleInfo = (PeopleInfo) intent.getSerializableExtra("EXTRA_PEOPLE_INFO");
            fromGiveBackCard = intent.getBooleanExtra("from_give_back_card", false);

            if (isMyCard) {
                loadMyCardImages();
            } else {
                // Without a vcf id no image path can be built, so the activity closes before any
                // view state is used.
                if (TextUtils.isEmpty(contactVcfId)) {
                    finish();
                    return;
                }
                String id = CCEUtils.getVcfId(contactVcfId);
                frontImagePath = id + "_front.jpg";
                // The back path is set only when the intent says a back exists, leaving it null
                // otherwise so the back button offers "add" instead.
                if (hasBackImage)
                    backImagePath = id + "_back.jpg";
                frontAngle = intent.getIntExtra("EXTRA_FRONT_ANGEL", 0);
                backAngle = intent.getIntExtra("EXTRA_BACK_ANGEL", 0);
            }
            // Given back cards are view-only, so both action buttons go with the panel.
            if (fromGiveBackCard) {
                buttonPanel.setVisibility(View.GONE);
            }

            loadCardImage(false);
        } else {
            // With no intent, nothing can be shown and the activity closes.
            finish();
        }
    }

    /**
     * Pending refresh messages are dropped so refreshButtons cannot run after destruction. Cached
     * bitmaps are then released under the same directory-plus-name keys that loadCardImage used.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        String key;
        if (frontImagePath != null) {
            if (!isMyCard)
                key = Const.DIR_IMG_TRIM + frontImagePath;
            else {
                key = Const.DIR_PRIVATE + frontImagePath;
            }
            imageLoader.recycle(key);
        }
        if (backImagePath != null) {
            if (!isMyCard)
                key = Const.DIR_IMG_TRIM + backImagePath;
            else {
                key = Const.DIR_PRIVATE + backImagePath;
            }
            imageLoader.recycle(key);
        }
        super.onDestroy();
    }

    /**
     * Rotates one side by 90 degrees. The result is -1 when offline (nothing changed), 1 when the
     * API throws, and 0 on success. The background step writes the new angle only into the vCard,
     * and the angle fields are advanced later on the UI thread, so both steps compute from the
     * same old value. Example: 270 becomes (270 + 90) % 360 = 0.
     */
    private class RotateCardTask extends
            AsyncTask<Boolean, Void, Integer> {


        ProgressDialogCompat progressDialog;
        boolean backSide;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialogCompat(ShowImageActivity.this);
            progressDialog.setTitle(R.string.save_patch_result);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.save_patch_result));
            progressDialog.show();

        }

        @Override
        protected Integer doInBackground(Boolean... backs) {
            return rotateCard(backs);
        }

        protected Integer rotateCard(Boolean... backs) {
            if (!CardUtils.isConnectOk(ShowImageActivity.this)) {
                return -1;
            }
            // The side is remembered so the result step knows which angle to advance and which
            // file to redraw.
            backSide = backs[0];
            VCardEntry entry = CardEntryLoader.loadCardEntry(isMyCard ? Const.DIR_PRIVATE + "mycard.vcf" : Const.DIR_VCF
                    + contactVcfId);
            if (backs[0])
                entry.setBackAngle((backAngle + 90) % 360);
            else
                entry.setAngle((frontAngle + 90) % 360);
            String vcardString = CardEntryLoader
                    .getVCardContentFromVCardEntry(entry);
            try {
                // Only the vCard is uploaded; all image arguments are null because the rotation is
                // stored as an angle, not as new pixels.
                if (isMyCard) {
                    MainApplication.getCCSApi().uploadFileV1(true, null, vcardString, CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY,
                            null, null, null, null);
                    FileUtil.saveFile(vcardString,
                            Const.DIR_PRIVATE + "mycard.vcf", false);
                } else {
                    String id = CCEUtils.getVcfId(contactVcfId);
                    MainApplication.getCCSApi().uploadFileV1(false, id, vcardString, CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY,
                            null, null, null, null);
                    FileUtil.saveFile(vcardString,
                            Const.DIR_VCF + contactVcfId, false);
                    // A front rotation of a contact card is also copied into the list entry, with
                    // the counter bumped and the list flagged to reload.
                    if (!backs[0]) {
                        peopleInfo.rotate = (frontAngle + 90) % 360;
                        peopleInfo.upload_time += 1;
                        CCEUtils.updateLocalListCacheFile(peopleInfo, 0);
                        PeoPleListFragment.sNeedUpdate = true;
                    }
                }
            } catch (BaseException e) {
                e.printStackTrace();
                return 1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer rec) {
            showRotateResult(rec);
        }

        /**
         * Advances the side's angle with the same formula used in the background, then decodes the
         * file directly with the new degrees and shows it, falling back to the placeholder when
         * decoding returns null. Offline and failure cases only show a toast and leave the angles
         * unchanged.
         */
        protected void showRotateResult(Integer rec) {
            super.onPostExecute(rec);
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (rec == -1) {
                Toast.makeText(ShowImageActivity.this.getBaseContext(),
                        R.string.c_web_page_eror, Toast.LENGTH_SHORT).show();
            } else if (rec == 0) {

                int degrees;
                String path;
                if (backSide) {
                    backAngle = (backAngle + 90) % 360;
                    degrees = backAngle;
                    path = isMyCard ? "mycard_back.jpg" : CCEUtils.getVcfId(contactVcfId) + "_back.jpg";
                } else {
                    frontAngle = (frontAngle + 90) % 360;
                    degrees = frontAngle;
                    path = isMyCard ? "mycard_front.jpg" : CCEUtils.getVcfId(contactVcfId) + "_front.jpg";
                }
                Bitmap drawable = CardUtils.loadBitmap((isMyCard ? Const.DIR_PRIVATE : Const.DIR_IMG_TRIM) + path, new BitmapFactory.Options(), degrees);
                if (drawable == null) {
                    try {
                        drawable = BitmapFactory.decodeResource(getResources(), R.drawable.no_card);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                CardUtils.debug("ShowImageActivity", "cardslide rotate degree is " + degrees);
                cardImageView.setBitmap(drawable);
                cardImageView.invalidate();
            } else if (rec == 1) {
                Toast.makeText(ShowImageActivity.this.getBaseContext(),
                        R.string.c_msg_save_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Exchanges front and back. Offline returns -1 before anything changes. For a contact, it
     * first downloads the back image if it is not stored locally, asks the server to swap, swaps
     * the two local files and angles, and then rewrites the list entry and the vCard. The own card
     * follows the same steps under DIR_PRIVATE without a list entry.
     */
    private class SwapFrontBackTask extends AsyncTask<Void, Void, Integer> {

        ProgressDialogCompat progressDialog;
        boolean backSide;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialogCompat(ShowImageActivity.this);
            progressDialog.setTitle(R.string.save_patch_result);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.save_patch_result));
            progressDialog.show();

        }

        @Override
        protected Integer doInBackground(Void... params) {
            return swapFrontBack(params);
        }

        protected Integer swapFrontBack(Void... params) {
            if (!CardUtils.isConnectOk(ShowImageActivity.this)) {
                return -1;
            }
            try {
                File ftemp;
                File frontFile;
                File backFile;
                if (!isMyCard) {
                    if (!(new File(Const.DIR_IMG_TRIM + backImagePath)).exists()) {
                        MainApplication.getCCSApi().loadPeople(new String[]{backImagePath}, "clientjpg");
                    }
                    MainApplication.getCCSApi().swapFrontBackImg(contactVcfId);
                    frontFile = new File(Const.DIR_IMG_TRIM + frontImagePath);
                    ftemp = new File(Const.DIR_TMP + "temp.jpg");
                    backFile = new File(Const.DIR_IMG_TRIM + backImagePath);

                    // A third name, temp.jpg, carries the front file so neither image overwrites
                    // the other during the exchange; the temp file is deleted afterwards.
                    frontFile.renameTo(ftemp);
                    backFile.renameTo(frontFile);
                    ftemp.renameTo(backFile);

                    // The angles move with their images. Example: front 90 and back 0 become front
                    // 0 and back 90, and the list entry takes the new front value 0.
                    int tempD = frontAngle;

                    frontAngle = backAngle;
                    backAngle = tempD;
                    peopleInfo.rotate = frontAngle;
                    peopleInfo.upload_time += 1;
                    CCEUtils.updateLocalListCacheFile(peopleInfo, 0);
                    VCardEntry entry = CardEntryLoader.loadCardEntry(Const.DIR_VCF + contactVcfId);
                    entry.setBackAngle(backAngle);
                    entry.setAngle(frontAngle);
                    String vcardString = CardEntryLoader
                            .getVCardContentFromVCardEntry(entry);
                    FileUtil.saveFile(vcardString, Const.DIR_VCF + contactVcfId, false);
                    PeoPleListFragment.sNeedUpdate = true;
                } else {
                    // The own card is addressed by its vcf id plus the ".vcf" extension, whereas
                    // the contact branch passes contactVcfId as stored.
                    MainApplication.getCCSApi().swapFrontBackImg(CorpSettings.getMyCardVcfId()+".vcf");
                    frontFile = new File(Const.DIR_PRIVATE + frontImagePath);
                    ftemp = new File(Const.DIR_TMP + "temp.jpg");
                    backFile = new File(Const.DIR_PRIVATE + backImagePath);

                    frontFile.renameTo(ftemp);
                    backFile.renameTo(frontFile);
                    ftemp.renameTo(backFile);

                    int tempD = frontAngle;

                    frontAngle = backAngle;
                    backAngle = tempD;
                    VCardEntry entry = CardEntryLoader.loadCardEntry(Const.DIR_PRIVATE + "mycard.vcf");
                    entry.setBackAngle(backAngle);
                    entry.setAngle(frontAngle);
                    String vcardString = CardEntryLoader
                            .getVCardContentFromVCardEntry(entry);
                    FileUtil.saveFile(vcardString, Const.DIR_PRIVATE + "mycard.vcf", false);
                }
                CardUtils.deleteFile(Const.DIR_TMP + "temp.jpg");
            } catch (BaseException e) {
                e.printStackTrace();
                return 1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer rec) {
            showSwapResult(rec);
        }

        /**
         * Redraws the side chosen by backSide with its current path and angle, which the
         * background step has already exchanged, using the placeholder when the decode returns
         * null.
         */
        protected void showSwapResult(Integer rec) {
            super.onPostExecute(rec);
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (rec == -1) {
                Toast.makeText(ShowImageActivity.this.getBaseContext(),
                        R.string.c_web_page_eror, Toast.LENGTH_SHORT).show();
            } else if (rec == 0) {

                int degrees;
                String path;
                if (backSide) {
                    degrees = backAngle;
                    path = backImagePath;
                } else {
                    degrees = frontAngle;
                    path = frontImagePath;
                }
                Bitmap drawable = CardUtils.loadBitmap((isMyCard ? Const.DIR_PRIVATE : Const.DIR_IMG_TRIM) + path, new BitmapFactory.Options(), degrees);
                if (drawable == null) {
                    try {
                        drawable = BitmapFactory.decodeResource(getResources(), R.drawable.no_card);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                CardUtils.debug("ShowImageActivity", "cardslide rotate degree is " + degrees);
                cardImageView.setBitmap(drawable);
                cardImageView.invalidate();
            } else if (rec == 1) {
                Toast.makeText(ShowImageActivity.this.getBaseContext(),
                        R.string.c_msg_save_failed, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Deletes the back image. The result is -1 when offline, 1 when the API throws, and 0 on
     * success, after which the UI resets the back state and returns to the front.
     */
    private class RemoveBackImageTask extends AsyncTask<Void, Void, Integer> {

        ProgressDialogCompat progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialogCompat(ShowImageActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected Integer doInBackground(Void... params) {
            return removeBackImage(params);
        }

        /**
         * Clears the back photo name and angle in the vCard and sends it with REMOVE for the back
         * image, then saves the vCard and deletes the local back file. Because the upload comes
         * first, a BaseException keeps the local back image.
         */
        protected Integer removeBackImage(Void... params) {
            if (!CardUtils.isConnectOk(ShowImageActivity.this)) {
                return -1;
            }
            try {
                if (!isMyCard) {
                    VCardEntry entry = CardEntryLoader.loadCardEntry(Const.DIR_VCF + contactVcfId);
                    entry.addBackPhoto(null);
                    entry.setBackAngle(0);
                    String vcardString = CardEntryLoader
                            .getVCardContentFromVCardEntry(entry);
                    String id = CCEUtils.getVcfId(contactVcfId);
                    MainApplication.getCCSApi().uploadFileV1(false, id, vcardString, CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY, null, null,
                            null, CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_REMOVE);
                    FileUtil.saveFile(vcardString, Const.DIR_VCF + contactVcfId, false);
                    CardUtils.deleteFile(Const.DIR_IMG_TRIM + id + "_back.jpg");
                } else {
                    VCardEntry entry = CardEntryLoader.loadCardEntry(Const.DIR_PRIVATE + "mycard.vcf");
                    entry.addBackPhoto(null);
                    entry.setBackAngle(0);
                    String vcardString = CardEntryLoader
                            .getVCardContentFromVCardEntry(entry);
                    MainApplication.getCCSApi().uploadFileV1(true, null, vcardString, CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY,
                            null, null, null, CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_REMOVE);
                    FileUtil.saveFile(vcardString,
                            Const.DIR_PRIVATE + "mycard.vcf", false);
                    CardUtils.deleteFile(Const.DIR_PRIVATE + "mycard_back.jpg");
                }
            } catch (BaseException e) {
                e.printStackTrace();
                return 1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer rec) {
            showRemoveResult(rec);
        }

        protected void showRemoveResult(Integer rec) {
            super.onPostExecute(rec);
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (rec == -1) {
                Toast.makeText(ShowImageActivity.this.getBaseContext(),
                        R.string.c_web_page_eror, Toast.LENGTH_SHORT).show();
            } else if (rec == 0) {
                // All three back fields are reset together, so refreshButtons shows "add back" and
                // onDestroy skips recycling a back key.
                hasBackImage = false;
                backAngle = 0;
                backImagePath = null;
                reloadCardImage(false);
            } else if (rec == 1) {
                Toast.makeText(ShowImageActivity.this.getBaseContext(),
                        R.string.c_msg_save_failed, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Handles only request 1324. An empty result array, such as from an interrupted request, is
     * ignored. If permission is denied and the system will not show a rationale again, a dialog
     * points the user to settings; otherwise a short toast explains the denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1324) {
            // Once granted, the gallery opens with the request code
            // stored in side.
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImageFromGallery(side);
            } else {
                if (!shouldShowRequestPermissionRationale(AndroidVersion.getReadStoragePermission())) {
                    CCEUtils.showPermissionDeniedNeverAskAgainDialog(this, "android.permission.READ_EXTERNAL_STORAGE");

                } else {
                    Toast.makeText(this, getString(R.string.ccb_permission_denied, getString(R.string.ccb_storage)), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
