/*
 * Camera screen run inside CameraActivity: each preview frame updates the stored preview size and
 * moves autofocus to a point chosen from the detected focus points and the tap area, and a taken
 * picture is saved as a JPEG and returned to the calling screen as a file Uri before the activity
 * finishes. showMoreOptions opens a popup with gallery import, scan language settings, focus mode
 * and photo tips. Gallery import goes to the photo picker when isGteAndroidTiramisu is true,
 * otherwise through a storage permission request (code 1324) and then a pick intent (code 100).
 * onActivityResult checks the chosen file and returns it with its rotation.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.CaptureTipsActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.views.ImageProcessView;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.settings.LanguageSettingDelegate;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camera.CameraAction;
import com.pelrofen.camera.CameraActivity;
import com.pelrofen.camera.CameraSetting;
import com.pelrofen.camera.PhotoModule;
import com.pelrofen.camera.PreviewFrameLayout;
import com.pelrofen.nativelib.FocusAreaUtil;
import android.text.TextUtils;

import app.res.DialogHelper;

import app.files.FileTypeChecker;
import app.files.PhotoIntents;
import app.files.PermissionUtils;
import app.files.AndroidVersion;

import com.pelrofen.camcard.enterprise.util.CCEUtils;
import eventlog.EventLogger;

import java.io.File;

public class CaptureImageFragment extends Fragment implements View.OnClickListener, CameraAction {
	/**
	 * Animation view that plays the capture processing once a photo is taken.
	 */
	ImageProcessView processView;

	private TextView focusModeText;

	private boolean focusEnabled = true;
	/**
	 * Latest preview frame size, updated on every frame and passed with cornerPoints to the
	 * processing animation in onTaken.
	 */
	int previewWidth, previewHeight;
	int[] cornerPoints = new int[8];
	/**
	 * Generated once from the first frame's size, then refilled in place by FindFocusPoints on
	 * each frame.
	 */
	int[] focusPoints;
	private PopupWindow morePopup;

	/**
	 * Becomes false only once the preview's parent is a PreviewFrameLayout and its aspect ratio
	 * has been applied, so later frames retry until then.
	 */
	boolean firstFrame = true;

	public static CaptureImageFragment newInstance() {
		return new CaptureImageFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_capture_image, container, false);
		processView = (ImageProcessView) view.findViewById(R.id.animation_view);
		return view;
	}

	/**
	 * Casts the host to CameraActivity and its module to PhotoModule, so this fragment must run
	 * inside that activity with a photo module. The JPEG is written to BCR_IMG_STORAGE_DIR under a
	 * date-based name, and that file's Uri is the RESULT_OK data set before the activity finishes.
	 */
	@Override
	public boolean onTaken(byte[] jpegData, final int cropType, final int cropRotation) {
		PhotoModule capture = (PhotoModule) ((CameraActivity) getActivity()).getCameraModule();
		processView.startProcess(jpegData, cornerPoints, previewWidth, previewHeight, capture.getPictureRotation());
		String photo = Const.BCR_IMG_STORAGE_DIR
				+ CardUtils.getDateAsName() + ".jpg";
		CardUtils.saveTmpPatchCardPhotos(jpegData, photo);
		// 把相机拍摄图片透传到上一界面处理
		Intent intent = new Intent();
		intent.setData(Uri.fromFile(new File(photo)));
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
		return false;
	}

	@Override
	public void onPreviewFrame(byte[] data, int width, int height) {
		// The aspect ratio is width over height, so a 1280 by 720 frame gives about 1.78.
		if (firstFrame && processView != null) {
			ViewParent preview = processView.getParent();
			if (preview instanceof PreviewFrameLayout) {
				((PreviewFrameLayout) preview).setAspectRatio(width / (double) height);
				firstFrame = false;
			}
		}
		previewWidth = width;
		previewHeight = height;

		if (focusPoints == null) {
			focusPoints = FocusAreaUtil.generatePoints(width, height);
		}
		// FindFocusPoints fills focusPoints from the frame and findBestPoint picks one against the
		// current tap area; a null result leaves focus unchanged, but the preview is still
		// resumed.
		FocusAreaUtil.FindFocusPoints(data, width, height, focusPoints);
		if(getActivity()!=null) {
			int[] tapArea = ((PhotoModule) ((CameraActivity) getActivity()).getCameraModule()).getTapAreaWithHeight();
			int[] bestPoint = FocusAreaUtil.findBestPoint(focusPoints, tapArea[0], tapArea[1], width, height);
			if (bestPoint != null) {
				int y = bestPoint[1];
				int x = bestPoint[0];
				// Example: with height 720, a best point at y 100 becomes 620. The flipped y is
				// passed first, then x and the frame width.
				y = height - y; // y轴上下翻转
				if (getActivity() != null) {
					((CameraActivity) getActivity()).getCameraModule().setFocusPoint(y, x, width);
				}
			}
			if (getActivity() != null) {
				((CameraActivity) getActivity()).getCameraModule().resumePreview(true);
			}
		}
	}

	@Override
	public void setControlPanelGone() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Resumes the camera preview once the host activity exists.
		if (getActivity() != null) {
			((CameraActivity) getActivity()).getCameraModule().resumePreview(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// FileTypeChecker result: 1 means accepted, -1 shows the picture error toast, and any
		// other value shows the JPEG error toast. Cancelled results and other request codes are
		// ignored.
		int supportResult = -1;
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 100) {
				Uri uri = data.getData();
				supportResult = FileTypeChecker.isSupportedFile(getActivity(), uri);
				if (supportResult == 1) {
					// A path that can't be resolved makes the Uri null, which returnPickedImage
					// reports with the picture error toast.
					String imgPath = getImageFilenameFromURI(uri);
					if (!android.text.TextUtils.isEmpty(imgPath)) {
						uri = Uri.fromFile(new File(imgPath));
					} else {
						uri = null;
					}

					// The rotation read from the image file is passed back as
					// EXTRA_RAW_IMAGE_ROTATION.
					int rotation = CardUtils.readPictureDegree(imgPath);
					returnPickedImage(uri, rotation);
				} else if (supportResult == -1) {
					Toast.makeText(getActivity(),
							R.string.CC61_pic_error,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(),
							R.string.CC61_jpeg_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Delivers the picked image as RESULT_OK and finishes the camera activity; a null Uri only
	 * shows an error toast and leaves the camera open.
	 */
	private void returnPickedImage(Uri uri, int rotation) {
		if (uri != null) {
			Intent intent = new Intent();
			intent.setData(uri);
			intent.putExtra("EXTRA_RAW_IMAGE_ROTATION", rotation);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		} else {
			Toast.makeText(getActivity(), R.string.CC61_pic_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Preselects the saved focus mode by matching it against the entry values, falling back to
	 * index 0 when none matches. Only the first two entries are offered, and the tapped index maps
	 * straight to focusModeValues. The camera module is told to reload preferences only when the
	 * mode actually changes.
	 */
	private void showFocusModeDialog() {
		String[] focusModeEntries = getResources().getStringArray(R.array.pref_camera_focusmode_entries);
		final String currentMode = CameraSetting.getFocusMode();
		final String[] focusModeValues = getResources().getStringArray(R.array.pref_camera_focusmode_entryvalues);

		int entryIndex = 0;
		for (int i = 0, len = focusModeValues.length; i < len; i++) {
			if (TextUtils.equals(currentMode, focusModeValues[i])) {
				entryIndex = i;
				break;
			}
		}

		DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
		builder.setTitle(R.string.pref_camera_focusmode_title).setSingleChoiceItems(new String[]{
				focusModeEntries[0], focusModeEntries[1]}, entryIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newMode = focusModeValues[which];
						if (!TextUtils.equals(currentMode, newMode)) {
							CameraSetting.setFocusMode(newMode);
							((CameraActivity) getActivity()).getCameraModule().onSharedPreferenceChanged();
						}
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Opens the system image picker with request code 100; if no app handles it, the exception is
	 * only printed and nothing opens.
	 */
	void go2Gallery() {
		try {
			Intent target = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			target.setType("image/*");
			CCEUtils.startActivityIntentForResult(this, target, 100);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request 1324 is the storage permission asked for by the gallery menu item. An empty
		// result array means the request was interrupted, so nothing happens.
		if (requestCode == 1324) {
			if (grantResults.length == 0) {
				return;
			}
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				go2Gallery();
			} else {
				// When no rationale can be shown, the user has chosen not to be asked again, so a
				// dialog explains the denial; otherwise a short toast does.
				if (!shouldShowRequestPermissionRationale(AndroidVersion.getReadStoragePermission())) {
					CCEUtils.showPermissionDeniedNeverAskAgainDialog(getActivity(),
							Manifest.permission.READ_EXTERNAL_STORAGE);
				}else {
					Toast.makeText(getActivity(), getString(R.string.ccb_permission_denied, getString(R.string.ccb_storage)), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
	}

	/**
	 * A file Uri gives its path directly, and a content Uri is queried for the MediaStore DATA
	 * column of the first row. Any other scheme, a null cursor or an empty cursor yields null.
	 */
	private String getImageFilenameFromURI(Uri contentURI) {
		String contentScheme = contentURI.getScheme();
		String result = null;
		if ("file".equals(contentScheme)) {
			result = contentURI.getPath();
		} else if ("content".equals(contentScheme)) {
			Cursor cursor = getActivity().getContentResolver().query(contentURI, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return result;
	}


	/**
	 * Builds the popup once and reuses it. Each call refreshes the focus-mode label and then
	 * toggles the popup, showing it if hidden and dismissing it if shown.
	 */
	public void showMoreOptions(View uiBtn) {
		if (morePopup == null) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View vContent = inflater.inflate(R.layout.camera_more_options_popup_layout,
					null);
			// Measuring with unspecified specs gives the content its natural size, which is used
			// to position the popup before it is shown.
			vContent.measure(0, 0);
			morePopup = new PopupWindow(vContent, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);

			morePopup.setTouchable(true);
			morePopup.setOutsideTouchable(true);
			morePopup.setBackgroundDrawable(new BitmapDrawable());

			View loadFromGallery = vContent.findViewById(R.id.tv_load_card_from_gallery);
			View scanLanguage = vContent.findViewById(R.id.tv_scan_language);
			View qrCode = vContent.findViewById(R.id.tv_scan_qr_code);
			focusModeText = (TextView) vContent.findViewById(R.id.tv_change_focusmode);
			View viewTips = vContent.findViewById(R.id.tv_view_photo_tips);

			vContent.measure(0, 0);

			// Each menu action first dismisses the popup. Gallery import uses the photo picker
			// directly when isGteAndroidTiramisu is true; otherwise it checks the read-storage
			// permission with request code 1324, which onRequestPermissionsResult handles.
			loadFromGallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (morePopup != null && morePopup.isShowing()) {
						morePopup.dismiss();
					}
					if (AndroidVersion.isGteAndroidTiramisu()) {
						PhotoIntents.goPhotoPicker(CaptureImageFragment.this, 100);
					} else {
						PermissionUtils.checkPermission(CaptureImageFragment.this,
								AndroidVersion.getReadStoragePermission(), 1324);
					}
				}
			});

			// The QR code entry is hidden in this menu.
			qrCode.setVisibility(View.GONE);
			scanLanguage.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if (morePopup != null && morePopup.isShowing()) {
                        morePopup.dismiss();
                    }
                    Intent i = new Intent(getActivity(), LanguageSettingDelegate.LanguageSettingActivity.class);
                    startActivity(i);
                }
            });


			focusModeText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (morePopup != null && morePopup.isShowing()) {
						morePopup.dismiss();
					}
					showFocusModeDialog();
				}
			});

			viewTips.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (morePopup != null && morePopup.isShowing()) {
						morePopup.dismiss();
					}
					EventLogger.print(5108);
					Intent intent = new Intent(getActivity(), CaptureTipsActivity.class);
					startActivity(intent);
				}
			});
		}

		// Same lookup as in showFocusModeDialog: an unknown saved mode shows the first entry's
		// label.
		String currentMode = CameraSetting.getFocusMode();
		final String[] focusModeValues = getResources().getStringArray(R.array.pref_camera_focusmode_entryvalues);
		int entryIndex = 0;
		for (int i = 0, len = focusModeValues.length; i < len; i++) {
			if (TextUtils.equals(currentMode, focusModeValues[i])) {
				entryIndex = i;
				break;
			}
		}

		String[] focusModeEntries = getResources().getStringArray(R.array.pref_camera_focusmode_entries);
		focusModeText.setText(getString(R.string.cc_new_camera_module_camera_focusmode, focusModeEntries[entryIndex]));

		if (!morePopup.isShowing()) {
			int[] location = new int[2];
			uiBtn.getLocationOnScreen(location);
			// Right-aligns the popup with the button's right edge and places it 30 px below the
			// button. Example: a button at x 900 with width 100 and a popup 400 wide gives x 600.
			morePopup.showAtLocation(uiBtn, Gravity.NO_GRAVITY,
					location[0] - morePopup.getContentView().getMeasuredWidth() + uiBtn
							.getMeasuredWidth(), location[1] + uiBtn.getMeasuredHeight() + 30);
		} else {
			morePopup.dismiss();
		}

	}

	/**
	 * Same value as the literal 100 used for the gallery and photo picker requests and checked in
	 * onActivityResult.
	 */
	final int requestCode = 100;
}
