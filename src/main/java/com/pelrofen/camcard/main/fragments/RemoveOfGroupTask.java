/*
 * Removes a list of contacts from one group on a background thread while a modal horizontal
 * progress dialog counts up. onPreExecute captures the fragment's activity and shows ProgDialog
 * with the card count as maximum. doInBackground builds one batch holding a delete and an optional
 * sync-state operation per contact, reports progress through a callback into publishProgress,
 * applies the batch and requests a sync. onPostExecute dismisses the dialog and then tells the
 * optional UpdateListener to refresh.
 */
package com.pelrofen.camcard.main.fragments;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;

import java.util.ArrayList;
import java.util.Iterator;

public class RemoveOfGroupTask extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "RemoveOfGroupTask";
	long groupId;
	ArrayList<Long> cards;
	private Fragment mFragment;
	private FragmentActivity mActivity;
	private UpdateListener mListener;
	public void setUpdateListener(UpdateListener listener){
		mListener = listener;
	}

	public RemoveOfGroupTask(Fragment fragment, ArrayList<Long> cards, long groupId) {
		mFragment = fragment;
		this.cards = cards;
		this.groupId = groupId;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Bridges progress from the loop into publishProgress, so onProgressUpdate moves the
		// dialog on the UI thread.
		ProgressCallback callback = new ProgressCallback() {

			@Override
			public void onProgress(int progress) {
				publishProgress(progress);

			}
		};
		removeContactsFromGroup(groupId, cards, callback);
		// Every run returns null; onPostExecute doesn't read the result.
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		dismissProgress();
		if(mListener!=null)
			mListener.updateCards();
		
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		// The activity is stored on the UI thread because the background loop needs it for the
		// content resolver; the count is read here, before the loop empties the list.
		mActivity = mFragment.getActivity();
		showProgress(cards.size(), mFragment.getActivity().getString(R.string.remove_ing));
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		updateProgress(values[0]);
	}

	void showProgress(int max, String msg) {
		// One dialog instance is reused and its arguments are replaced on each show.
		if (mProgressDialog == null)
			mProgressDialog = new ProgDialog();
		Bundle args = new Bundle();
		args.putString(ProgDialog.TITLE, msg);
		args.putInt(ProgDialog.MAX, max);
		mProgressDialog.setArguments(args);

		mProgressDialog.setTargetFragment(mFragment, 0);
		mProgressDialog.show(mFragment.getFragmentManager(), "PROGRESS");
	}

	void dismissProgress() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	void updateProgress(int prog) {
		if (mProgressDialog != null)
			mProgressDialog.progress(prog);
	}

	ProgDialog mProgressDialog;

	public static class ProgDialog extends DialogFragment {
		public static final String TITLE = "TITLE";
		public static final String MAX = "MAX";
		ProgressDialogCompat dialog;

		public void progress(int prog) {
			if (dialog != null)
				dialog.setProgress(prog);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			dialog = new ProgressDialogCompat(getActivity());
			dialog.setCancelable(false);
			setCancelable(false);
			dialog.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);

			Bundle args = getArguments();
			String title = args.getString(TITLE);
			int max = args.getInt(MAX);
			dialog.setTitle(title);

			dialog.setMax(max);
			return dialog;
		}

		@Override
		public void dismiss() {
			// Allows dismissal from onPostExecute even after the host's state has been saved.
			dismissAllowingStateLoss();

		}
	}

	private void removeContactsFromGroup(long groupId, ArrayList<Long> contactIds,
			ProgressCallback callback) {
		// A non-positive group id or a null list applies nothing, though onPostExecute still
		// dismisses the dialog and notifies the listener.
		if (groupId <= 0 || contactIds == null) {
			return;
		}

		ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
		ContentResolver resolver = mActivity.getContentResolver();
		int i = 0;
		int count = contactIds.size();
		for (Iterator<Long> iterator = contactIds.iterator(); iterator.hasNext();) {
			i++;
			long id = iterator.next();
			ContentProviderOperation.Builder cpo = ContentProviderOperation
					.newDelete(CardContacts.CardRelation.CONTENT_URI);
			cpo.withSelection("contact_id=" + id + " AND group_id=" + groupId, null);
			cpos.add(cpo.build());
			
			ContentProviderOperation syncOpe = CardContacts.getUpdateContactSyncStatOpe(
					mActivity, id, 3, true);
			if (syncOpe != null)
				cpos.add(syncOpe);
			
			// Keeps progress below the total until the batch succeeds: count=100 gives 49 at i=50
			// and 98 at i=100; count=1 gives min(0.98, -1), which is clamped to 0.
			int progress = (int) Math.min(i * 0.98f, count - 2);
			if (progress <= 0)
				progress = 0;
			callback.onProgress(progress);
			// Each processed id is removed from the caller's list, so it is empty afterward.
			iterator.remove();
		}
		try {
			// All operations go in one batch; on an exception the error is logged, progress never
			// reaches the total and no sync is requested.
			resolver.applyBatch(CardContacts.AUTHORITY, cpos);
			callback.onProgress(count);
			CardContacts.requestSync(mActivity);
		} catch (Exception e) {
			CardUtils.error(TAG, "remove from group fail,error msg:" + e.getMessage(), e);
		}
	}

	interface ProgressCallback {
		public void onProgress(int progress);
	}
}
