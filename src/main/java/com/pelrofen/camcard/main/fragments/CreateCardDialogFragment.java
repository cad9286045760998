/*
 * Shows an "add cards" list dialog whose two items open either the phone-contacts import screen or
 * the manual contact editor, each carrying the group id given to newInstance. The id travels in
 * the fragment arguments and is copied into mGid in onCreate, so the instance has to come from
 * newInstance for the id to reach the started screens. go2CaptureCard adds a camera path: before
 * launching the system camera with request code 100 it stores the target JPEG path in
 * mImageFilePath, and onActivityResult reads that path back when the camera returns.
 */
package com.pelrofen.camcard.main.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.res.DialogHelper;
import com.pelrofen.camcard.CameraUtil;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.EditContactActivity2;
import com.pelrofen.camcard.EmailSignatureRecognizeActivity;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.ViewImageActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.cardholder.ImportPhoneContactsActivity;
import com.pelrofen.log.Logger;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.GetCardImageUtil;

public class CreateCardDialogFragment extends DialogFragment {
	/**
	 * Argument key under which newInstance stores the group id and onCreate reads it back.
	 */
	private static final String GID="gid";
	private Fragment mFragment;
	private long mGid;
	private String mImageFilePath;

	/**
	 * Builds the dialog with the group id in its arguments rather than in a field, so the id
	 * survives the fragment being recreated from its arguments.
	 */
	public static CreateCardDialogFragment newInstance(long gid) {
		CreateCardDialogFragment fragement = new CreateCardDialogFragment();

		Bundle args = new Bundle();
		args.putLong(GID, gid);
		fragement.setArguments(args);

		return fragement;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Falls back to -1 when the key is absent; mGid stays 0 if there are no arguments at
			// all.
			mGid = getArguments().getLong(GID,-1);
		}
	}

	public void setParentFragement(Fragment fragment) {
		mFragment = fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The order of these two labels must match the switch below: index 0 imports contacts and
		// index 1 opens the manual editor.
		String[] options = new String[] {
				getString(R.string.import_contacts),// 导入手机通讯录
				getString(R.string.add_contact_by_hand), };// 添加联系人
		return new DialogHelper.Builder(getActivity()).setTitle(R.string.add_cards).setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					importContactsFromPhone();
					// After the screen is started, each choice also records an analytics event and
					// a numeric log code.
					GAUtil.trackEvent(getActivity(), "CreateCardDialogFragment", "click_on_create_card", "import_phone_contacts", 0);
					Logger.print(1082);
                    break;
				case 1:
					addContactsByHand();
					GAUtil.trackEvent(getActivity(), "CreateCardDialogFragment", "click_on_create_card", "create_card_manually", 0);
					Logger.print(1080);
					break;
				}
			}
		}).create();
	}

	public void go2CaptureCard() {
		Logger.print(1078);
        // The system camera is used only when the preference is on and CardUtils.hasEnoughSpace() is
        // true. Otherwise the in-app recognizer is used, and it also receives the group id.
        if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("setting_use_system_camera", false) && CardUtils.hasEnoughSpace()) {
            // The photo path is kept in a field because the camera result arrives later in
            // onActivityResult, which needs it to open the image.
            mImageFilePath = Const.BCR_IMG_STORAGE_DIR + CardUtils.getDateAsName() + ".jpg";
            GetCardImageUtil.go2SystemCameraApp(this, mImageFilePath, 100);
        } else {
            Intent data = new Intent();
            // Marks the launch as coming from the card holder and passes the group id so the
            // recognizer can file the new card.
            data.putExtra("CardHolderList.isFromCardHolder", true);
            data.putExtra("group_id", mGid);
            CameraUtil.recognizeImage(getActivity(), data);
        }

	}

	private void go2Gallery() {
		Intent intent = null;
		try {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			intent.setType("image/*");
			mFragment.startActivityForResult(intent, 10);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The system camera's photo goes to the image screen, which makes it a card in mGid.
		if (resultCode == Activity.RESULT_OK && requestCode == 100) {
			Intent intent = new Intent(getActivity(), ViewImageActivity.class);
			// mImageFilePath is a filesystem path, so it is turned into a file URI for the image
			// screen.
			intent.setData(Uri.parse("file://" + mImageFilePath));
			intent.putExtra("group_id", mGid);
			startActivity(intent);
		}
		// Runs for every result, so results this method ignores still reach the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void go2EmailSignature() {
		Intent intent = new Intent(getActivity(), EmailSignatureRecognizeActivity.class);
		intent.putExtra("group_id", mGid);
		mFragment.startActivity(intent);
	}

	private void addContactsByHand() {
		Intent intent = new Intent(getActivity(), EditContactActivity2.class);
		intent.putExtra("edit_contact_from", 5);
		intent.putExtra("group_id", mGid);
		startActivity(intent);
	}

	private void importContactsFromPhone() {
		Intent intent = new Intent(getActivity(), ImportPhoneContactsActivity.class);
		// The import screen takes the group id under its own key, as the default category for
		// imported contacts.
		intent.putExtra("ImportPhoneContactsActivity.intent_default_category_id", mGid);
		startActivity(intent);
	}
}
