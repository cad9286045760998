/*
 * Shows the captured card image in a dialog after an email check fails, and offers two ways out:
 * capture the card again, or open the support report screen. Callers create it through
 * getInstance, which puts the image path into the arguments bundle under PATH. They may call
 * setToken before the support button is tapped so that the token is added to the hidden support
 * text. Each button starts its next screen, dismisses the dialog and then finishes the host
 * activity.
 */
package com.pelrofen.camcard.mycard;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrofen.camcard.R;
import com.pelrofen.camcard.ReportLogActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.tianshu.TianShuAPI;

public class EmailNotCorrectDialogFragment extends DialogFragment {
	/**
	 * The platform's Intent.EXTRA_TEXT key is reused here as the argument key for the image file
	 * path.
	 */
	public static final String PATH = Intent.EXTRA_TEXT;
	/**
	 * The token is kept only in this field and is not saved, so after the fragment is re-created
	 * it is null again and the support text leaves out the token tag.
	 */
	private String mToken = null;
	/**
	 * The path goes into the arguments bundle rather than a field so that it survives re-creation
	 * of the fragment; onCreateView reads it back from there.
	 */
	public static EmailNotCorrectDialogFragment getInstance(String imgPath){
		Bundle args = new Bundle();
		args.putString(PATH, imgPath);
		EmailNotCorrectDialogFragment fragment = new EmailNotCorrectDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.setTitle(R.string.mycard_email_not_correct_dialog_title);
		return dlg;
	}
	
	public void setToken(String token){
		mToken = token;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mycard_email_not_correct, null);
		String path = getArguments().getString(PATH);
		ImageView img = (ImageView) v.findViewById(R.id.imageView_mycard);
		// decodeFile returns null when the path is null or the file cannot be decoded, and the
		// ImageView is then left without an image.
		Bitmap bm = BitmapFactory.decodeFile(path);
		img.setImageBitmap(bm);
		View btn;
		btn = v.findViewById(R.id.btn_recapture);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// recapture
				BindUtil.go2CaptureMycard(getActivity());
				dismiss();
				getActivity().finish();
			}
		});
		btn = v.findViewById(R.id.btn_contact_support);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//contact support
				Intent intent = new Intent(getActivity(), ReportLogActivity.class);
				intent.putExtra("extra_contact_support_show_string",
						getString(R.string.contact_support_error_all_email_wrong));
				StringBuilder sb = new StringBuilder();
				// The hidden text is built from tags: the bound step name is always added, the
				// user ID only while an account is logged in, and the token only when it is
				// non-empty. For example, a logged-out user with no token gets just the step tag.
				sb.append(getString(R.string.contact_support_tag_boundstep, "EmailNotCorrect"));
				if (!CardUtils.isAccountLogOut(getActivity())) {
					String userId = TianShuAPI.getUserInfo().getUserID();
					sb.append(getString(R.string.contact_support_tag_userid, userId));
				}
				if (!TextUtils.isEmpty(mToken)) {
					sb.append(getString(R.string.contact_support_tag_token, mToken));
				}
				intent.putExtra("extra_contact_support_hide_string", sb.toString());
				intent.putExtra("EXTRA_ASUPPORT", true);
				startActivity(intent);
				dismiss();
				getActivity().finish();
			}
		});
		return v;
	}
}
