/*
 * Shows the user's own card: the cached entry in the private "mycard.vcf" file is rendered as soon
 * as the view is built, and the fields, avatar, card image and a completeness bar are refreshed
 * whenever onResult receives an entry from MyCardSyncTask. onResume starts that sync, unless an
 * avatar upload is running, and always starts GradeInfoLoader to fill in supervisor and
 * subordinate info. Changing the avatar runs through several steps: a source dialog, a permission
 * request, the camera (3023) or gallery (3022), a crop (3021), then uploadCardPhoto, which starts
 * a fresh sync on success. The isReady flag is shared state that keeps onResume from syncing
 * during an upload. photoFile and tempImagePath go into the saved instance state so camera results
 * can still be handled after the activity is recreated.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.ShareMyCardFragmentDialog;
import com.pelrofen.camcard.ImageRecognizeLauncher;
import com.pelrofen.camcard.enterprise.CCEditContactActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.SettingActivity;
import com.pelrofen.camcard.enterprise.ShowImageActivity;
import com.pelrofen.camcard.enterprise.ShowWebDataActivity;
import com.pelrofen.camcard.enterprise.fragments.client.ClientInfoFragment;
import com.pelrofen.camcard.ImageUriTask;
import com.pelrofen.camcard.qrexchange.QRExchangeActivity;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.GradeInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.view.RoundRectImageView;
import com.pelrofen.webview.WebViewActivity;

import app.files.FileUriHelper;
import app.files.ImageIntents;
import app.files.PhotoIntents;
import app.files.PermissionUtils;
import app.files.AndroidVersion;
import app.files.ShareUrlLoader;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import app.util.CardEntryLoader;
import com.pelrofen.camcard.enterprise.util.CCEUtils;

import app.res.DialogHelper.AlertDialogBuilder;
import eventlog.EventLogger;
import app.mycard.sync.MyCardSyncTask;
import enterprise.search.EnterpriseSearchApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.NumberFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCardFragment extends Fragment implements View.OnClickListener, MyCardSyncTask.ResultListener {

    /**
     * Output directory for avatar photos taken by takePhoto; it is created there with mkdirs just
     * before each capture.
     */
    public static final File PHOTO_DIR = new File(Const.BCR_IMG_STORAGE_DIR);

    /**
     * Most recent non-null entry passed to onResult; it is the entry the cropped avatar is written
     * into, and while it is still null an upload ends with -1 and no sync.
     */
    private VCardEntry cardEntry = null;
    private TextView nameView = null;
    private TextView titleView = null;
    private TextView companyView = null;
    private TextView supervisorView = null;
    private TextView subordinateView = null;

    private RoundRectImageView headView = null;
    private ImageView cardImageView = null;
    /**
     * Scaled card image currently shown in cardImageView; it is recycled before showCardInfo
     * replaces it and again in onDetach.
     */
    private Bitmap cardBitmap = null;

    /**
     * Camera output file for request 3023, cropped when the result arrives; its path is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private File photoFile = null;

    private CCSAPI ccsApi = null;

    /**
     * Card template id from the last shown entry, or null when it has none; it is sent to
     * ShowImageActivity when the card image is tapped.
     */
    private String templateId = null;

    private View noCardView = null;

    private View completeContainer = null;
    private ProgressBar completeProgress = null;
    private TextView completeLabel = null;

    /**
     * Permission request code whose grant leads to startCardRecognition; 1326 is the avatar camera
     * request and leads to takePhoto instead.
     */
    private final int cameraRequestCode = 291;

    /**
     * False while an avatar upload task is running; onResume then skips its own sync, because the
     * upload starts one itself when it succeeds.
     */
    private boolean isReady = true;

    /**
     * Writes the bitmap into the entry as its only new photo (JPEG, quality 100), serialises the
     * entry to vCard text and uploads it as a modify operation. The task yields 0 on success and
     * -1 when the entry is null or the API throws BaseException, and only 0 triggers a re-sync.
     * The entry is the shared cardEntry object, so it is changed in place on the worker thread.
     */
    private void uploadCardPhoto(final Bitmap b, final VCardEntry entry) {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the worker starts, so an onResume arriving during
                // the upload already sees the flag cleared.
                isReady = false;
            }

            @Override
            protected Integer doInBackground(Void... params) {
                if (entry != null) {
                    // Clears the current photo list first, so the new bytes go into an empty list
                    // rather than beside the old avatar.
                    entry.setPhotoList(null);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] data = bos.toByteArray();
                    entry.addPhotoBytes(null, data, true);
                    // Serialised after the photo change so the uploaded vCard carries the new
                    // avatar.
                    String vcardContent = CardEntryLoader.getVCardContentFromVCardEntry(entry);
                    try {
						CCSAPI.UPLOAD_FILE_OPERATION op = CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY;
                        // Only a BaseException is caught here; any other exception from the upload
                        // is not handled in this task.
                        MainApplication.getCCSApi().uploadFileV1(true, null, vcardContent, op, null, null, null, null);
                        return 0;
                    } catch (BaseException e) {
                        e.printStackTrace();
                    }
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Reset before the result check so a failed upload does not keep later onResume
                // calls from syncing.
                isReady = true;
                if (result == 0) {
                    // A successful upload is followed by a sync whose onResult callback redraws
                    // the card with the new avatar.
                    new MyCardSyncTask(getActivity(), MyCardFragment.this).execute();
                }
            }
        }.execute();
    }

    /**
     * Offers two choices, the first two strings of contact_create_head, and the list position
     * picked becomes which in the click handler: 0 means camera, 1 means gallery.
     */
    private void showPhotoSourceDialog() {
        Resources resources = getResources();
        String[] items = resources.getStringArray(R.array.contact_create_head);
        CharSequence[] choices = new CharSequence[2];
        // camera just 0
        choices[0] = items[0];
        // gallery just 1
        choices[1] = items[1];

        new AlertDialogBuilder(getActivity()).setTitle(R.string.contact_head)
                .setItems(choices, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                        case 0:
                            // System camera for this page
                            if (CardUtils.hasEnoughSpace()) {
                                PermissionUtils.checkPermission(MyCardFragment.this, Manifest.permission.CAMERA, 1326);
                            } else {
                                Toast.makeText(getActivity(), R.string.sdcard_not_enough, Toast.LENGTH_LONG)
                                        .show();
                            }
                            break;
                        case 1:
                            if (CardUtils.hasEnoughSpace()) {
                                // From Android 13 the photo picker opens without a storage
                                // permission; on earlier versions request 1324 must be granted
                                // before go2Gallery runs. Both paths return their result with code
                                // 3022.
                                if (AndroidVersion.isGteAndroidTiramisu()) {
                                    pickPhotoFromGallery();
                                } else {
                                    PermissionUtils.checkPermission(MyCardFragment.this,
                                            AndroidVersion.getReadStoragePermission(), 1324);
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.sdcard_not_enough, Toast.LENGTH_LONG)
                                        .show();
                            }

                            break;
                        }
                    }
                }).create().show();
    }

    private void showCompleteDialog() {
        String[] items = new String[] { getString(R.string.c_pick_mycard), getString(R.string.s_complete_mycard_by_hand) };
        new AlertDialogBuilder(getActivity())
                .setTitle(R.string.c_title_improveinfo)
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Position 0 goes to card capture through the camera permission
                        // (cameraRequestCode, then startCardRecognition); position 1 opens the
                        // editor for filling the card in by hand.
                        if (which == 0) {
                            EventLogger.print(5080);
                            PermissionUtils.checkPermission(MyCardFragment.this, Manifest.permission.CAMERA, cameraRequestCode);
                        } else if (which == 1) {
                            EventLogger.print(5081);
                            goEditContact();
                        }
                    }
                }).create().show();
    }

    private void goEditContact() {
        Intent intent = new Intent(getActivity(), CCEditContactActivity.class);
        intent.putExtra("edit_contact_from", 6);
        intent.putExtra("add_my_card", true);
        startActivity(intent);
    }

    private void openSubordinates() {
        // hasSubordinates stays false until GradeInfoLoader has loaded data with a non-zero
        // subordinate count, so before that a tap only shows the toast.
        if (hasSubordinates) {
            openWebData(ShowWebDataActivity.TYPE_SUBORDINATE);
        } else {
            Toast.makeText(getActivity(), R.string.c_no_sub, Toast.LENGTH_SHORT).show();
        }
    }

    private void openWebData(int type) {
        // Connectivity is checked here as well as by the onClick callers, so every path into the
        // web page is gated on it.
        if (CardUtils.isConnectOk(getActivity())) {
            Intent intent = new Intent(getActivity(), ShowWebDataActivity.class);
            intent.putExtra("EXTRA_TYPE", type);
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void pickPhotoFromGallery() {
        PhotoIntents.goPhotoPicker(this, 3022);
    }

    /**
     * Fills the header views from the entry and works out completeness from five fields: name, a
     * phone of the listed types, email, job title and company. count starts at 1, drops to 0 when
     * the name is missing, and gains 1 for each other field present, so it ranges from 0 to 5.
     * Example: name, phone and company present, email and title missing gives count 3, a 60%
     * label, and the email and job-title labels listed as lacking.
     */
    private void showCardInfo(VCardEntry entry) {
        int count = 1;
        boolean hasName = false;
        if (!TextUtils.isEmpty(entry.getDisplayName())) {
            hasName = true;
            nameView.setText(entry.getDisplayName());
        }

        boolean hasMobile = false;
        List<VCardEntry.PhoneData> phoneList = entry.getPhoneList();
        if (phoneList != null) {
            for (VCardEntry.PhoneData data : phoneList) {
                // Only phone entries of type 2 or 17 count toward hasMobile; the first match ends
                // the scan.
                if (data.type == 2 || data.type == 17) {
                    hasMobile = true;
                    break;
                }
            }
        }

        boolean hasEmail = entry.getEmailList() != null && entry.getEmailList().size() > 0;
        boolean hasComp = false;
        boolean hasTitle = false;
        // Any org flagged isPrimary overwrites the views, so the last such org wins. Until a
        // primary is found, the first org that has both company and title is shown and counts as
        // primary. Otherwise secondComp/secondTitle end up holding the first org that has a title,
        // or failing that the first org with a company. Example: [company-only A, title-only B]
        // leads to B's title with B's empty company.
        if (entry.getOrganizationList() != null) {
            boolean hasPrimary = false;
            String secondTitle = null;
            String secondComp = null;
            for (VCardEntry.OrganizationData org : entry.getOrganizationList()) {
                if (org.isPrimary) {
                    hasPrimary = true;
                    companyView.setText(org.companyName);
                    titleView.setText(org.titleName);
                } else if (!hasPrimary) {
                    if (!(TextUtils.isEmpty(org.companyName) || TextUtils.isEmpty(org.titleName))) {
                        titleView.setText(org.titleName);
                        companyView.setText(org.companyName);
                        hasPrimary = true;
                    }
                    if (TextUtils.isEmpty(secondComp) && !TextUtils.isEmpty(org.companyName) && TextUtils.isEmpty(secondTitle)) {
                        secondComp = org.companyName;
                        secondTitle = org.titleName;
                    }
                    if (TextUtils.isEmpty(secondTitle) && !TextUtils.isEmpty(org.titleName)) {
                        secondComp = org.companyName;
                        secondTitle = org.titleName;
                    }
                    if (!(TextUtils.isEmpty(org.companyName) || TextUtils.isEmpty(org.titleName))) {
                        secondComp = org.companyName;
                        secondTitle = org.titleName;
                    }
                }
                // hasComp and hasTitle look at every org, not only the one displayed, so
                // completeness can count a field that is not on screen.
                if (!hasComp && !TextUtils.isEmpty(org.companyName)) {
                    hasComp = true;
                }
                if (!hasTitle && !TextUtils.isEmpty(org.titleName)) {
                    hasTitle = true;
                }
            }
            // Fallback when no org qualified; both views get null when no org has a company or a
            // title.
            if (!hasPrimary) {
                titleView.setText(secondTitle);
                companyView.setText(secondComp);
            }
        }

        // With a template the entry is treated as template-based: the id is kept for the big-image
        // view and the photographed card image is not shown.
        boolean useXml = !TextUtils.isEmpty(entry.getCardTemplate());
        if (useXml) {
            templateId = entry.getCardTemplate();
        } else {
            templateId = null;
        }

        // The avatar comes only from the first photo's bytes; with no photo, or null bytes, the
        // add-avatar placeholder is shown. The TRUE tag marks that a real avatar was set.
        List<VCardEntry.PhotoData> photos = entry.getPhotoList();
        if (photos != null && photos.size() > 0) {
            if (photos.get(0).photoBytes != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(photos.get(0).photoBytes, 0,
                        photos.get(0).photoBytes.length);
                headView.setImageBitmap(bitmap);
                headView.setTag(Boolean.TRUE);
            } else {
                headView.setImageResource(R.drawable.avatar_add);
            }
        } else {
            headView.setImageResource(R.drawable.avatar_add);
        }

        boolean hasBitmap = false;
        int angle = 0;
        // getCardPhoto is only tested for being non-empty; the image itself is always read from
        // the fixed file mycard_front.jpg below, rotated by the entry's angle.
        if (!useXml && !TextUtils.isEmpty(entry.getCardPhoto())) {
            hasBitmap = true;
            angle = entry.getAngle();
        }
        if (hasBitmap && !useXml) {
            // The old bitmap is recycled before the new one is loaded, which frees its memory when
            // the card is redrawn on every sync.
            if (cardBitmap != null) {
                cardBitmap.recycle();
                cardBitmap = null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            String cardPath = Const.DIR_PRIVATE + "mycard_front.jpg";
            Bitmap bitmap = CardUtils.loadBitmap(cardPath, options, angle);
            cardBitmap = bitmap;
            // The bitmap that is shown is the one scaled for the card view, and that is the bitmap
            // held in cardBitmap for later recycling.
            cardBitmap = CardUtils.getCardViewBitmap(bitmap);
            cardImageView.setImageBitmap(cardBitmap);
            cardImageView.setVisibility(View.VISIBLE);
            noCardView.setVisibility(View.GONE);
        } else {
            cardImageView.setVisibility(View.GONE);
            noCardView.setVisibility(View.VISIBLE);
        }
        // Gathers the labels of the missing fields, comma-separated in the order name, mobile,
        // email, job title, company.
        StringBuilder builder = new StringBuilder();
        if (!hasName) {
            builder.append(getString(R.string.name));
            count = 0;
        }
        if (!hasMobile) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(getString(R.string.mobile));
        } else {
            count++;
        }
        if (!hasEmail) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(getString(R.string.email));
        } else {
            count++;
        }
        if (!hasTitle) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(getString(R.string.jobtitle));
        } else {
            count++;
        }
        if (!hasComp) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(getString(R.string.company));
        } else {
            count++;
        }
        // A complete card (count 5) hides the progress area; any lower count shows it again,
        // because the container is not kept hidden once shown.
        if (count == 5) {
            completeContainer.setVisibility(View.GONE);
        } else {
            completeContainer.setVisibility(View.VISIBLE);
            // Progress is given the raw count from 0 to 5, not the percentage.
            completeProgress.setProgress(count);
            NumberFormat nFormat = NumberFormat.getPercentInstance();
            nFormat.setMaximumFractionDigits(3);
            // This second call replaces the first limit, so at most two fraction digits are shown;
            // count/5 always gives whole percentages such as 40% for count 2.
            nFormat.setMaximumFractionDigits(2);
            String completeInfo = new StringBuilder(getString(R.string.s_mycard_complete,
                    nFormat.format(count * 1f / 5))).append(getString(R.string.s_mycard_lack, builder.toString())).toString();
            completeLabel.setText(completeInfo);
        }

    }

    /**
     * Used once storage permission 1324 is granted on versions before Android 13; it returns with
     * the same 3022 code as pickPhotoFromGallery.
     */
    void go2Gallery() {
        PhotoIntents.go2Gallery(this, 3022);
    }

    // read file after storage permission is granted
    private Uri pendingUri;

    // read file after storage permission is granted
    void loadImageFromUri(Uri uri) {
        // Nothing is loaded for a null Uri, which can happen when 1323 is granted but no Uri was
        // returned by the gallery.
        if (uri == null) {
            return;
        }
        // ImageUriTask turns the Uri into a local file path; a path leads to the crop screen
        // (3021), and a null path leads to an error toast.
        ImageUriTask task = new ImageUriTask(getActivity());
        task.setOnGetImageListener(new ImageUriTask.OnGetImageListener() {
            @Override
            public void onGet(String path) {
                // The callback can arrive after the fragment has left its activity; returning
                // avoids using a null context.
                if (getActivity() == null) {
                    return;
                }
                if (path != null) {
                    PhotoIntents.doCropPhoto(new File(path), MyCardFragment.this, 3021);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.c_msg_file_load_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute(uri);
    }

    /**
     * Output path of the system-camera card capture (request 3024), used when the result carries
     * no Uri; it is kept in the saved state.
     */
    private String tempImagePath;

    /**
     * If no camera app exists, the ActivityNotFoundException is only printed and the user gets no
     * message, unlike takePhoto.
     */
    private void startCameraCapture(String filePath, int requestCode) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriHelper.getSafeUri(getActivity(), new File(filePath)));
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    protected void takePhoto(int requestCode) {
        try {
            // The file name comes from the current date so each capture gets its own file;
            // photoFile must be set before the camera starts because the 3023 result crops it.
            PHOTO_DIR.mkdirs();
            photoFile = new File(PHOTO_DIR, CardUtils.getDateAsName() + ".jpg");

            Intent startCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            startCamera.putExtra(MediaStore.EXTRA_OUTPUT, FileUriHelper.getSafeUri(getActivity(), photoFile));
            startActivityForResult(startCamera, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles results only for RESULT_OK. 3023 (camera) and 3022 (gallery) both lead to the crop,
     * 3021 (crop) loads and uploads the avatar, and 3024 (system-camera card capture) opens the
     * image viewer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3021:
                    String path = null;
                    // The crop's temporary output file is preferred; the returned Uri is used only
                    // when that file does not exist.
                    String cropPhotoPath = PhotoIntents.getTempCropFilePath();
                    if (new File(cropPhotoPath).exists()) {
                        path = cropPhotoPath;
                    } else {
                        if (data.getData() != null) {
                            path = CardUtils.getPathFromUri(getActivity(), data.getData());
                        }
                    }
                    if (path != null) {
                        try {
                            // Load failures that throw are only printed; a null bitmap gets a
                            // toast instead.
                            Bitmap b = CardUtils.loadBitmap(path);
                            if (b != null) {
                                uploadCardPhoto(b, cardEntry);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.c_msg_file_load_error), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.c_msg_file_load_error), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3022:
                        Uri file = data.getData();
                        // Stored before the null check, so a later grant of 1323 with no Uri
                        // reaches loadImageFromUri, which ignores null.
                        pendingUri = file;
                        if (file != null) {
                            if (AndroidVersion.isGteAndroidTiramisu()) {
                                // read file after storage permission is granted
                                loadImageFromUri(pendingUri);
                            } else {
                                // Both read and write storage are requested under 1323; the
                                // permission callback loads pendingUri once access is granted.
                                PermissionUtils.checkPermission(this, new String[]{AndroidVersion.getReadStoragePermission(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1323);
                            }
                        }
                    break;
                case 3023:
                    // photoFile was set by takePhoto, or restored in onCreate if the activity was
                    // recreated while the camera was open.
                    PhotoIntents.doCropPhoto(photoFile, this, 3021);
                    break;
                case 3024:
                    // The camera may return no data Intent at all when it wrote to EXTRA_OUTPUT,
                    // hence the null check and the fallback to tempImagePath.
                    Uri uri = null;
                    if (data != null) {
                        uri = data.getData();
                    }
                    if (uri != null) {
                        ImageIntents.go2ViewImage(getActivity(), uri, true);
                    } else {
                        ImageIntents.go2ViewImage(getActivity(), tempImagePath, true);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
        // super.onActivityResult runs here for every result, including the non-OK ones that the
        // switch skips.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /***********************on click event define: begin***********************/
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; listeners are set in onCreateView and
        // onViewCreated, and each branch first logs its event.
        int viewId = v.getId();

        if (viewId == R.id.ll_my_card_share) {
            LogAgent.action("CCB_PersonalCenterPage", "click_share_card", null);
            EventLogger.print(5084);
            ShareMyCardFragmentDialog dialog = new ShareMyCardFragmentDialog();
            dialog.show(getChildFragmentManager(), "MyCardFragmentsend");

        } else if (viewId == R.id.tv_mycard_recapture) {
            //"点击 重新拍摄"
            LogAgent.action("CCB_PersonalCenterPage","click_reshoot",null);

            EventLogger.print(5086);
            // Re-capturing the card asks for camera permission under cameraRequestCode; the grant
            // leads to startCardRecognition.
            PermissionUtils.checkPermission(this, Manifest.permission.CAMERA, cameraRequestCode);

        } else if (viewId == R.id.container_mycard_sup) {
            //"点击 我的上级或下属信息"
            LogAgent.action("CCB_PersonalCenterPage","click_boss",null);

            EventLogger.print(5236);
            // The connectivity check here only decides between the toast and openWebData, which
            // checks again.
            if (CardUtils.isConnectOk(getActivity())) {
                openWebData(ShowWebDataActivity.TYPE_SUPERIOR);
            } else {
                Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            }

        } else if (viewId == R.id.container_mycard_sub) {
            //"点击 我的上级或下属信息"
            LogAgent.action("CCB_PersonalCenterPage","click_subordinate",null);

            EventLogger.print(5237);
            if (CardUtils.isConnectOk(getActivity())) {
                openSubordinates();
            } else {
                Toast.makeText(getActivity(), R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            }

        } else if (viewId == R.id.container_card_info) {
            //"点击 我的基本资料"
            LogAgent.action("CCB_PersonalCenterPage","click_profile_info",null);

            EventLogger.print(5233);
            // The add_my_card extra is passed to the profile screen, matching the other my-card
            // entry points in this class.
            Intent intent = new Intent(getActivity(), ClientInfoFragment.Activity.class);
            intent.putExtra("add_my_card", true);
            startActivity(intent);

        } else if (viewId == R.id.img_mycard_head) {
            //headview click show dialog
            showPhotoSourceDialog();

        } else if (viewId == R.id.container_complete) {
            //"点击 我的资料完成度"
            EventLogger.print(5238);
            showCompleteDialog();

        } else if (viewId == R.id.img_mycard) {
            //"点击 打开我的大图"
            LogAgent.action("CCB_PersonalCenter","click_personal_image",null);

            Intent intent = new Intent(getActivity(), ShowImageActivity.class);
            // templateId is null for cards without a template, so the viewer then receives a null
            // extra.
            intent.putExtra("EXTRA_TEMLATE_ID", templateId);
            intent.putExtra("add_my_card", true);
            startActivity(intent);

        } else if (viewId == R.id.tv_no_card_image) {
            //"点击 没有名片费那么时候点击我的名片"
            EventLogger.print(5234);
            PermissionUtils.checkPermission(this, Manifest.permission.CAMERA, cameraRequestCode);

        } else if (viewId == R.id.tv_my_qrcode) {
            //my qr code
            LogAgent.action("CCB_PersonalCenterPage", "click_qrcode", null);

            // While the shared needComplete flag is set, the QR page is not opened; the notice
            // dialog is shown and the method returns.
            if (ShareUrlLoader.needComplete) {
                AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(getActivity());
                dlgBuilder.setTitle(getString(R.string.mp_a_title_notification));
                dlgBuilder.setMessage(getString(R.string.ccb117_need_complete_profile));
                dlgBuilder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }
                });
                dlgBuilder.create().show();
                return;
            }
            Intent qrIntent = new Intent(getActivity(), QRExchangeActivity.class);
            startActivity(qrIntent);

        } else if (viewId == R.id.tv_my_video_meeting_card) {
            //my video meeting card
            LogAgent.action("CCB_PersonalCenterPage","click_video_card",null);

            // The video card URL is built for the current language and opened in a WebView.
            String url = EnterpriseSearchApi.getInstance().getMyVideoCardUrl(CardUtils.getLang());
            WebViewActivity.startActivity(getActivity(), url,false);

        } else if (viewId == R.id.tv_my_toolbox) {
            //toolbox
            LogAgent.action("CCB_PersonalCenterPage","click_toolbox",null);

            ToolBoxSettingFragment.Activity.startActivity(getActivity());

        } else if (viewId == R.id.tv_bar_help) {
            //help
            LogAgent.action("CCB_PersonalCenterPage","click_help",null);

            HelpFragment.Activity.startActivity(getActivity());

        } else if (viewId == R.id.tv_my_setting) {
            //settings
            LogAgent.action("CCB_PersonalCenterPage","click_settings",null);

            SettingActivity.startSettingPage(getActivity());

        } else if (viewId == R.id.tv_my_colleague){
            //同事
            LogAgent.action("CCB_PersonalCenterPage","click_colleague",null);
            ColleagueFragment.Activity.startActivity(getActivity());
        }
    }
    /***********************on click event define: end***********************/

    /***********************base life cycle define: begin***********************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //增加 个人中心tab埋点
        LogAgent.pageView("CCB_PersonalCenterPage");

        // Cached here because GradeInfoLoader calls it on every onResume.
        ccsApi = MainApplication.getCCSApi();
        // The camera's target paths outlive a process the system ended while the camera was open.
        if (savedInstanceState != null) {
            String photoPath = savedInstanceState.getString("photo_file");
            if (photoPath != null) {
                photoFile = new File(photoPath);
            }
            // Restored even when null, which mirrors onSaveInstanceState always writing the key.
            tempImagePath = savedInstanceState.getString("temp_image_path");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mycard_fragment, null);

        view.findViewById(R.id.tv_mycard_recapture).setOnClickListener(this);
        view.findViewById(R.id.container_mycard_sup).setOnClickListener(this);
        view.findViewById(R.id.container_mycard_sub).setOnClickListener(this);
        view.findViewById(R.id.container_card_info).setOnClickListener(this);
        view.findViewById(R.id.container_complete).setOnClickListener(this);

        view.findViewById(R.id.tv_no_card_image).setOnClickListener(this);
        view.findViewById(R.id.tv_my_qrcode).setOnClickListener(this);
        view.findViewById(R.id.tv_my_video_meeting_card).setOnClickListener(this);
        supervisorView = (TextView) view.findViewById(R.id.tv_mycard_sup);
        subordinateView = (TextView) view.findViewById(R.id.tv_mycard_sub);
        nameView = (TextView) view.findViewById(R.id.tv_mycard_name);
        titleView = (TextView) view.findViewById(R.id.tv_mycard_position);
        companyView = (TextView) view.findViewById(R.id.tv_mycard_company);
        headView = (RoundRectImageView) view.findViewById(R.id.img_mycard_head);
        headView.setOnClickListener(this);
        cardImageView = (ImageView) view.findViewById(R.id.img_mycard);
        cardImageView.setOnClickListener(this);
        noCardView = view.findViewById(R.id.tv_no_card_image);
        completeContainer = view.findViewById(R.id.container_complete);
        // Kept hidden until showCardInfo decides from the loaded entry whether the card is
        // incomplete.
        completeContainer.setVisibility(View.GONE);
        completeProgress = (ProgressBar) view.findViewById(R.id.pg_mycard_complete);
        completeLabel = (TextView) view.findViewById(R.id.tv_lable_complete);

        // Shows the locally cached card at once, before the network sync started in onResume
        // returns; onResult ignores a null entry, so nothing is drawn when the file cannot be
        // loaded.
        onResult(true, CardEntryLoader.loadCardEntry(Const.DIR_PRIVATE + "mycard.vcf"));

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout ll_my_card_share = view.findViewById(R.id.ll_my_card_share);
        ll_my_card_share.setOnClickListener(this);
        TextView my_toolbox = view.findViewById(R.id.tv_my_toolbox);
        my_toolbox.setOnClickListener(this);
        //help
        TextView help = view.findViewById(R.id.tv_bar_help);
        help.setOnClickListener(this);
        //setting
        TextView settings = view.findViewById(R.id.tv_my_setting);
        settings.setOnClickListener(this);
        //同事
        TextView colleague = view.findViewById(R.id.tv_my_colleague);
        colleague.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while an avatar upload is running, because that upload starts its own sync when
        // it succeeds.
        if (isReady) {
            new MyCardSyncTask(getActivity(), this).execute();
        }
        //do not block UI thread
        new GradeInfoLoader().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keys here must match those read in onCreate; together they let camera results be handled
        // after the activity is recreated.
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photo_file", photoFile.getAbsolutePath());
        }
        outState.putString("temp_image_path", tempImagePath);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Frees the card image when the fragment leaves its activity; showCardInfo loads it again
        // on the next onResult.
        if (cardBitmap != null) {
            cardBitmap.recycle();
            cardBitmap = null;
        }
    }
    /***********************base life cycle define: end***********************/

    private boolean hasSubordinates = false;

    /**
     * Fetches grade info in the background, and in onPostExecute falls back to the JSON cached in
     * gradeinfo.dat when the fetch failed. Whatever info it ends up with is shown and written back
     * to that file. The Integer result (a BaseException code, or -10) is not used; only whether
     * gradeInfo is null decides what is shown.
     */
    private class GradeInfoLoader extends AsyncTask<String, Void, Integer> {

        GradeInfo gradeInfo = null;

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // gradeInfo is written on the worker thread and read in onPostExecute; AsyncTask
                // runs those two steps one after the other.
                gradeInfo = ccsApi.getGradeInfo();
            } catch (BaseException e) {
                e.printStackTrace();
                return e.code;
            }
            return -10;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (gradeInfo == null) {
                String infoStr = FileUtil.readFileString(Const.DIR_PRIVATE + "gradeinfo.dat");
                if (!TextUtils.isEmpty(infoStr)) {
                    try {
                        gradeInfo = new GradeInfo(new JSONObject(infoStr));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (gradeInfo != null) {
                supervisorView.setText(gradeInfo.superior_name);
                // A zero count sets the plain "0" text and disables opening the subordinate list.
                if (gradeInfo.getSubordinateNum() == 0) {
                    subordinateView.setText("0");
                    hasSubordinates = false;
                } else {
                    hasSubordinates = true;
                    // getString needs the fragment to be attached, so the count text is only set
                    // while it is added.
                    if (isAdded()) {
                        subordinateView.setText(getString(R.string.s_my_sub_num, gradeInfo.getSubordinateNum()));
                    }
                }
                try {
                    // Also runs when the info came from the cache, rewriting the same data to the
                    // file.
                    FileUtil.saveFile(gradeInfo.toJSONObject().toString(), Const.DIR_PRIVATE + "gradeinfo.dat", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // With neither network data nor a cache the views are reset, but hasSubordinates
                // keeps whatever value an earlier load set.
                subordinateView.setText("0");
                supervisorView.setText(null);
            }
        }
    }

    /**
     * The "setting_use_system_camera" preference (default false) selects the system camera:
     * DIR_TMP is emptied and a new date-named file becomes the 3024 output. Otherwise the built-in
     * recognizer is launched with the my-card and crop extras.
     */
    void startCardRecognition() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean useCameraV2 = sp.getBoolean("setting_use_system_camera", false);
        if (useCameraV2) {
            CCEUtils.deleteFiles(new File(Const.DIR_TMP));
            tempImagePath = Const.DIR_TMP + "/" + CardUtils.getDateAsName() + ".jpg";
            startCameraCapture(tempImagePath, 3024);
        } else {
            Intent in = new Intent();
            in.putExtra("add_my_card", true);
            in.putExtra("EXTRA_MY_CARD_IS_CROP", true);
            ImageRecognizeLauncher.recognizeImage(getActivity(), -1, in,
                    false);
        }
    }

    /**
     * Request 1324 decides by grantResults, while 1323 and the camera codes re-check the current
     * permission state. A denial for which shouldShowRequestPermissionRationale returns false is
     * treated as "never ask again" and opens the settings-style dialog; other denials only show a
     * toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1324) {
            // An empty result array means the request was interrupted; nothing is done and the
            // user may try again.
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                go2Gallery();
            } else if (!shouldShowRequestPermissionRationale(AndroidVersion.getReadStoragePermission())) {
                CCEUtils.showPermissionDeniedNeverAskAgainDialog(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.ccb_permission_denied,
                                getString(R.string.ccb_storage)), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1323) {
            // Nothing happens when read access is still missing; from Android 10 on, write access
            // is not needed before loading pendingUri.
            if (getActivity().checkSelfPermission(AndroidVersion.getReadStoragePermission()) == PackageManager.PERMISSION_GRANTED) {
                if (AndroidVersion.isGteAndroidQ() ||
                        getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    loadImageFromUri(pendingUri);
                } else {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        CCEUtils.showPermissionDeniedNeverAskAgainDialog(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.ccb_permission_denied,
                                        getString(R.string.ccb_storage)), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == 1326 || requestCode == cameraRequestCode) {
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Both camera codes share the permission check; 1326 takes an avatar photo, and
                // cameraRequestCode starts card recognition.
                if (requestCode == 1326) {
                    takePhoto(3023);
                } else if (requestCode == cameraRequestCode) {
                    startCardRecognition();
                }
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                CCEUtils.showPermissionDeniedNeverAskAgainDialog(getActivity(), Manifest.permission.CAMERA);
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.ccb_permission_denied, getString(R.string.ccb_camera)), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Receives the cached entry from onCreateView and fresh entries from MyCardSyncTask; syncFile
     * is not read. Entries that arrive after the fragment has left its activity are dropped before
     * any view is touched.
     */
    @Override
    public void onResult(boolean syncFile, VCardEntry entry) {
        if (getActivity() == null || !isAdded() || isDetached() || entry == null) {
            return;
        }
        cardEntry = entry;
        showCardInfo(entry);
    }

}
