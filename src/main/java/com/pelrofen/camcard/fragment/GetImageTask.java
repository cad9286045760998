/*
 * Resolves a picked image Uri to a file path off the main thread and hands the path to an optional
 * listener. A progress dialog shows while it runs, but only when the context is an Activity. Set
 * the listener before execute. The first parameter must be a Uri.
 */
package com.pelrofen.camcard.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.CardUtils;

public class GetImageTask extends AsyncTask<Object, Integer, String> {

	private Context mContext;
	private OnGetImageListener mOnGetImageListener;

	private ProgressDialogCompat mProgressDialog;

	public interface OnGetImageListener {
		void onGet(String result);
	}

	public GetImageTask(Context context) {
		this.mContext = context;
	}

	public void setOnGetImageListener(OnGetImageListener onGetImageListener) {
		mOnGetImageListener = onGetImageListener;
	}

	@Override
	protected void onPreExecute() {
		// A dialog needs an Activity window; with any other context the field stays null, so
		// onPostExecute skips dismissal.
		if (mContext instanceof Activity) {
			mProgressDialog = new ProgressDialogCompat(mContext);
			mProgressDialog.show();
		}
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Object... para) {
		// Only para[0] is read, and any other type fails the cast with a ClassCastException.
		Uri selectedImage = (Uri)para[0];
		String picturePath = CardUtils.getGoogleImagePath(mContext, selectedImage);
		return picturePath;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// A null listener means the path is computed and dropped.
		if (mOnGetImageListener != null) {
			mOnGetImageListener.onGet(result);
		}
	}

}
