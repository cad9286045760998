/*
 * Confirms one captured card side and lets the user tag it, save it, capture the next card, retake
 * the photo or go on to the back side. onCreateView reads the image paths, recognition result,
 * running card count and tag lists from the host activity's intent, and shows the captured image.
 * The tag lists and cardNum are shared state: they are changed by tag selection and by goCapture,
 * forwarded to the next capture screen, and turned into id arrays by saveCurrent. Saving runs in
 * an AsyncTask, and the follow-up action (sync and finish, or open the next capture) runs only
 * from its completion callback.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.CameraUtil;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.ResultCardSaver;
import com.pelrofen.camcard.enterprise.SysCameraActivity;
import com.pelrofen.camcard.enterprise.fragments.tag.TagSelectFragment2;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.log.Logger;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.util.GAUtil;

import java.util.ArrayList;

public class CaptureConfirmFragment extends Fragment implements View.OnClickListener{

	private static final String TAG = "CaptureConfirmFragment";

	/**
	 * Running count of cards shown on the complete buttons and passed on as EXTRA_CARD_NUM;
	 * goCapture decrements it before a front-side retake.
	 */
	int cardNum;
	
	/**
	 * Chooses between SysCameraActivity and CameraUtil.recognizeImage in goCapture.
	 */
	private boolean useSysCamera = false;
	
	/**
	 * True when the displayed image is a back side. It hides the capture-back button, changes the
	 * retake label, skips the count increment and decides which image is loaded.
	 */
	private boolean mIsFromBackImg = false;
	
	private Button mPersonalTagBtn = null;
	private Button mCompanyTagBtn = null;
	private TextView mCompleteBtn = null;
	private TextView mCompleteBtn1 = null;
	private TextView mRecaptureText = null;
	private TextView mRecaptureText1 = null;
	private TextView mCaptureBackText = null;
	
	/**
	 * Null or empty means no tags of that kind. They are filled from the intent, replaced by tag
	 * selection results, forwarded to the next capture and saved by id.
	 */
	private ArrayList<TagInfo> mPersonalTags = null;
	private ArrayList<TagInfo> mCompanyTags = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once per fragment creation. The system camera is used only if the preference is on
		// and CardUtils.hasEnoughSpace() also returns true.
		useSysCamera = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("setting_use_system_camera", false) && CardUtils.hasEnoughSpace();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = View.inflate(getActivity(), R.layout.fragment_capture_confirm, null);

		// Panel visibility is set from the starting orientation before any view is looked up, so
		// the matching button panel is visible from the first frame.
		adjuestView(v, this.getResources().getConfiguration().orientation);
		
		mCompanyTagBtn = (Button) v.findViewById(R.id.btn_company_tag);
		mCompanyTagBtn.setOnClickListener(this);
		mPersonalTagBtn = (Button) v.findViewById(R.id.btn_personal_tag);
		mPersonalTagBtn.setOnClickListener(this);

		mCompleteBtn = (TextView) v.findViewById(R.id.btn_complete);
		mCompleteBtn.setOnClickListener(this);
		mCompleteBtn1 = (TextView) v.findViewById(R.id.btn_complete1);
		mCompleteBtn1.setOnClickListener(this);
		
		mRecaptureText = (TextView) v.findViewById(R.id.btn_recapture);
		mRecaptureText1 = (TextView) v.findViewById(R.id.btn_recapture1);
		mCaptureBackText = (TextView) v.findViewById(R.id.capture_back_btn);
		
		// Each action exists twice (for example btn_next and btn_next1), and onClick treats both
		// ids of a pair the same way.
		v.findViewById(R.id.btn_next1).setOnClickListener(this);
		v.findViewById(R.id.btn_next).setOnClickListener(this);
		v.findViewById(R.id.btn_recapture1).setOnClickListener(this);
		v.findViewById(R.id.btn_recapture).setOnClickListener(this);
		
		v.findViewById(R.id.capture_back_btn).setOnClickListener(this);
		
		ImageView iv = (ImageView) v.findViewById(R.id.imageView1);

		Intent intent = getActivity().getIntent();
		String triedPath = intent.getStringExtra("trimed_image_path");
		String path = intent.getStringExtra("image_path");
		String triedPath_back = intent.getStringExtra("trimed_image_path_back");
		String path_back = intent.getStringExtra("image_path_back");

		mIsFromBackImg = intent.getBooleanExtra("INTENT_IS_BACK_IMG", false);		
		
		// 显示「返回」按钮
		mCaptureBackText.setVisibility(mIsFromBackImg ? View.GONE : View.VISIBLE);
		mRecaptureText.setText(mIsFromBackImg ? R.string.c_msg_capture_recapture_back : R.string.c_msg_capture_recapture);
		mRecaptureText1.setText(mIsFromBackImg ? R.string.c_msg_capture_recapture_back : R.string.c_msg_capture_recapture);
		
		// If no trimmed path was supplied, the untrimmed image path is shown and saved in its
		// place.
		triedPath = triedPath == null ? path : triedPath;
		triedPath_back = triedPath_back == null ? path_back : triedPath_back;
		
		// Example: EXTRA_CARD_NUM 2 on a front capture gives cardNum 3, shown as "(3)". A back
		// capture keeps 2, so a front and back pair counts as one card.
		cardNum = intent.getIntExtra("EXTRA_CARD_NUM", 0);
		if (!mIsFromBackImg) {cardNum++;} // 正面多加一张，正反面分别按两下
		
		// The count is appended on a new line after the label text already set from the layout.
		mCompleteBtn.append("\n" + "(" + cardNum + ")");
		mCompleteBtn1.append("\n" + "(" + cardNum + ")");

		// 显示当前拍摄的一面
		Bitmap bit = CardUtils.loadBitmap(mIsFromBackImg ? triedPath_back : triedPath);
		iv.setImageBitmap(bit);
		
		// Unchecked casts of serializable extras; a missing extra leaves the list null, which
		// showtags shows as the "select" label.
		mPersonalTags = (ArrayList<TagInfo>) intent.getSerializableExtra("EXTRA_PERSONAL_TAGS");
		mCompanyTags = (ArrayList<TagInfo>) intent.getSerializableExtra("EXTRA_COMPANY_TAGS");
		showtags();
		
		return v;
	}

	/**
	 * "Complete" and "next" both save first and act only in the save callback. Retake and
	 * capture-back go straight to goCapture without saving and without finishing this activity.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_personal_tag) {

			GAUtil.trackEvent(getActivity(), TAG, "click_to_select_private_tags", "", 0);
			Logger.print(5241);
			
			selectTag(true);
		} else if (id == R.id.btn_company_tag) {
			
			GAUtil.trackEvent(getActivity(), TAG, "click_to_select_company_tags", "", 0);
			Logger.print(5242);
			selectTag(false);
		} else if (id == R.id.btn_complete1 || id == R.id.btn_complete) {
			
			GAUtil.trackEvent(getActivity(), TAG, "click_to_complete_capture_card", "", 0);
			Logger.print(5245);
			// Sync is requested and the activity closed only after ResultCardSaver.save has
			// returned in the background task.
			saveCurrent(new Runnable() {
				@Override
				public void run() {
					CardContacts.requestSync(getActivity().getApplicationContext(), true);
					getActivity().finish();
				}
			});
		} else if(id == R.id.btn_next1 || id == R.id.btn_next) {
			
			GAUtil.trackEvent(getActivity(), TAG, "click_to_capture_next_card", "", 0);
			Logger.print(5244);
			saveCurrent(new Runnable(){
				@Override
				public void run() {
					// A new front-side capture is started with the current tags and count, and
					// this screen is then closed.
					goCapture(false, false);
					getActivity().finish();
				}});
		} else if(id == R.id.btn_recapture1 || id == R.id.btn_recapture) {
			
			GAUtil.trackEvent(getActivity(), TAG, "click_to_recapture_card", "", 0);
			Logger.print(5243);
			// A retake keeps the same side: a front retake also lowers cardNum in goCapture so the
			// count is not raised twice.
			goCapture(true, mIsFromBackImg);
		} else if (id == R.id.capture_back_btn) {
			// 返回采集正面页面
			goCapture(false, true);
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// Handles the result of selectTag. A null EXTRA_TAGS keeps the current list, and a
		// cancelled result changes nothing.
		if (resCode == Activity.RESULT_OK && data != null) {
			ArrayList<TagInfo> tags = (ArrayList<TagInfo>) data.getSerializableExtra("EXTRA_TAGS");
			if (tags != null) {
				// A missing EXTRA_IS_LOCAL counts as true, so the list is taken as personal tags.
				if (data.getBooleanExtra("EXTRA_IS_LOCAL", true)) {
					mPersonalTags = tags;
				} else {
					mCompanyTags = tags;
				}
				showtags();
			}
		}
	}
	
	/**
	 * Each button shows its prefix string followed by the tags' toString values joined by commas;
	 * for tags A and B that is prefix + "A,B". A null or empty list shows the "select" label
	 * instead.
	 */
	void showtags(){
		if( mPersonalTags != null && mPersonalTags.size() > 0){
			StringBuilder buf = new StringBuilder();
			int i = 0;
			for (TagInfo t : mPersonalTags) {
				if (i != 0) {
					buf.append(",");
				}
				buf.append(t.toString());
				++i;
			}
			
			mPersonalTagBtn.setText(getString(R.string.label_personal_tag_prefix) + buf.toString());
		} else {
			mPersonalTagBtn.setText(R.string.label_select_personal_tag);
		}
		
		if (mCompanyTags != null && mCompanyTags.size() > 0) {
			StringBuilder buf = new StringBuilder();
			int i = 0;
			for (TagInfo t : mCompanyTags) {
				if (i != 0) {
					buf.append(",");
				}
				buf.append(t.toString());
				++i;
			}
			
			mCompanyTagBtn.setText(getString(R.string.label_company_tag_prefix) + buf.toString());
		} else {
			mCompanyTagBtn.setText(R.string.label_select_company_tag);
		}
	}
	
	/**
	 * Opens the tag picker with the current list of the chosen kind (possibly null) and
	 * EXTRA_TAG_NEED_SAVE false, so the choice comes back through onActivityResult and is stored
	 * only when the card is saved.
	 */
	void selectTag(boolean isPrivate) {
		Intent i = new Intent(getActivity(), TagSelectFragment2.Activity.class);
		i.putExtra("EXTRA_IS_LOCAL", isPrivate);
		if (isPrivate) {
			i.putExtra("EXTRA_TAGS", mPersonalTags);			
		} else {
			i.putExtra("EXTRA_TAGS", mCompanyTags);
		}
		i.putExtra("EXTRA_TAG_NEED_SAVE", false);
		startActivityForResult(i, 1000);
	}

	/**
	 * Both branches pass the same tags, count, back-side flag and front-side data. The
	 * non-system-camera branch also sets the switcher and pick-image extras and goes through
	 * CameraUtil.recognizeImage.
	 */
	void goCapture(boolean recapture, boolean isBackImg) {
		if (useSysCamera) { 
			Intent intent = new Intent(getActivity(), SysCameraActivity.class);
			intent.putExtra("EXTRA_PERSONAL_TAGS",  mPersonalTags);
			intent.putExtra("EXTRA_COMPANY_TAGS", mCompanyTags);
			// This changes the field itself. Example: cardNum 3 becomes 2 and 2 is sent, so the
			// retaken front, once confirmed, shows 3 again.
			if(recapture && !isBackImg){
				--cardNum;
			}
			intent.putExtra("EXTRA_CARD_NUM", cardNum);
			intent.putExtra("CardHolderList.isFromCardHolder", true);
			
			intent.putExtra("INTENT_IS_BACK_IMG", isBackImg);
			// For a back-side capture, the front side's recognition result and image paths from
			// this screen's intent are forwarded, so the back capture can be saved together with
			// the front.
			if (isBackImg) {

				Intent intentData = getActivity().getIntent();
				BCREngine.ResultCard result_card = (BCREngine.ResultCard) intentData.getSerializableExtra("result_card_object");
				String trimPically = intentData.getStringExtra("trimed_image_path");
				String imagePath = intentData.getStringExtra("image_path");

				// 重拍的反面填入数据
				intent.putExtra("result_card_object", result_card);
				intent.putExtra("trimed_image_path", trimPically);
				intent.putExtra("image_path", imagePath);
			}
			
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.putExtra("EXTRA_PERSONAL_TAGS",  mPersonalTags);
			intent.putExtra("EXTRA_COMPANY_TAGS", mCompanyTags);
			if(recapture && !isBackImg){
				--cardNum;
			}
			intent.putExtra("EXTRA_CARD_NUM", cardNum);
			intent.putExtra("CardHolderList.isFromCardHolder", true);
			intent.putExtra("EXTRA_SHOW_SWITCHER", false);
			intent.putExtra("EXTRA_SHOW_PICK_IMAGE", true);
			
			intent.putExtra("INTENT_IS_BACK_IMG", isBackImg);
			if (isBackImg) {
				
				Intent intentData = getActivity().getIntent();
				BCREngine.ResultCard result_card = (BCREngine.ResultCard) intentData.getSerializableExtra("result_card_object");
				String trimPically = intentData.getStringExtra("trimed_image_path");
				String imagePath = intentData.getStringExtra("image_path");

				// 重拍的反面填入数据
				intent.putExtra("result_card_object", result_card);
				intent.putExtra("trimed_image_path", trimPically);
				intent.putExtra("image_path", imagePath);
			}
			
			CameraUtil.recognizeImage(getActivity(), intent);
		}
	}

	/**
	 * onPreExecute shows a progress dialog, doInBackground builds tag id arrays and calls
	 * ResultCardSaver.save, and onPostExecute dismisses the dialog and then runs the callback. The
	 * callback may be null.
	 */
	void saveCurrent(final Runnable saveFinishCallback) {
		AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {

			ProgressDialogCompat dlg;
			@Override
			protected Integer doInBackground(Void... params) {
				// Saves both sides: the back paths are null when no back side has been captured.
				Intent i = getActivity().getIntent();
				BCREngine.ResultCard card = (BCREngine.ResultCard) i.getSerializableExtra("result_card_object");
				String trimedPath = i.getStringExtra("trimed_image_path");
				String path = i.getStringExtra("image_path");
				String triedPath_back = i.getStringExtra("trimed_image_path_back");
				String path_back = i.getStringExtra("image_path_back");
				
				long[] pIds = null;
				// Personal tags are passed as long ids from getId(); with no personal tags pIds
				// stays null rather than an empty array.
				if (mPersonalTags != null && mPersonalTags.size() > 0) {
					int sz = mPersonalTags.size();
					pIds = new long[sz];
					for (int i1=0; i1<sz; i1++) {
						pIds[i1] = mPersonalTags.get(i1).getId();
					}
				}
				
				// Company tags are passed by their tag_id strings; with no company tags cIds stays
				// null.
				String[] cIds = null;
				if (mCompanyTags != null && mCompanyTags.size() > 0) {
					int sz = mCompanyTags.size();
					cIds = new String[sz];
					for (int i1=0; i1<sz; i1++) {
						cIds[i1] = mCompanyTags.get(i1).tag_id;
					}					
				}
				
				ResultCardSaver.save(getActivity(), card, trimedPath, path, triedPath_back, path_back, pIds, cIds);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// Exceptions from dismissing the dialog are only printed, so the callback still
				// runs.
				try{
					dlg.dismiss();
				} catch(Exception ex){
					ex.printStackTrace();
				}
				if (saveFinishCallback != null) {
					saveFinishCallback.run();
				}
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog is created here, on the UI thread, before doInBackground starts.
				dlg = new ProgressDialogCompat(getActivity());
				dlg.setMessage(getString(R.string.save_patch_result));
				dlg.show();
			}
		};
		task.execute();
	}
	
	/**
	 * Only called when the host activity handles the configuration change itself; it reapplies the
	 * panel visibility to the existing view.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		adjuestView(getView(), newConfig.orientation);
	}

	/**
	 * Landscape shows the right panel and portrait shows the bottom panel. Any other orientation
	 * value leaves both panels unchanged.
	 */
	void adjuestView(View v, int orientation) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape
			v.findViewById(R.id.control_panel_right).setVisibility(View.VISIBLE);
			v.findViewById(R.id.control_panel_bottom).setVisibility(View.GONE);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait
			v.findViewById(R.id.control_panel_right).setVisibility(View.GONE);
			v.findViewById(R.id.control_panel_bottom).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Host activity that sets the action bar background and adds a new CaptureConfirmFragment into
	 * R.id.content; the fragment reads this activity's intent.
	 */
	public static class Activity extends ActionBarActivity {
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.new5d_layout);
			Drawable background = getResources().getDrawable(
					R.drawable.actionbar_background_company);
			Fragment f = new CaptureConfirmFragment();
			getSupportActionBar().setBackgroundDrawable(background);
			getSupportFragmentManager().beginTransaction().add(R.id.content, f).commit();
		}
		
		@Override
		public void onBackPressed() {
			// Leaving with back still requests a sync, as the complete button does.
			CardContacts.requestSync(getApplicationContext(), true);
			super.onBackPressed();
		}
	}
	
}
