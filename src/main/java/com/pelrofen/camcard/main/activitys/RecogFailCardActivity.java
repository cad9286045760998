/*
 * Shows a business card whose recognition failed and lets the user check it in the cloud, type it
 * in by hand, retake the photo or delete it. Every onResume reloads the screen: initData reads the
 * card id, initView binds views, initImageView reads the image row, and initCreateDate reads the
 * card row. That order matters because initView must bind mCCheckBtn before the later steps hide
 * or show it, and initImageView can clear mCloudCheckEnable before setCreateDate decides on the
 * cloud-check button. A retaken photo replaces the stored image files and restarts recognition
 * through BCRService. A cloud check saves the card to system contacts in SaveCardsTask and then
 * closes the screen.
 */
package com.pelrofen.camcard.main.activitys;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.BCRService;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CameraUtil;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.EditContactActivity2;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.entity.AccountData;
import com.pelrofen.camcard.main.fragments.DeleteConfirmDialogFragment;
import com.pelrofen.camcard.main.fragments.UpdateListener;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.cloudcard.CloudService;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.util.ContactManager;
import com.pelrofen.util.GetCardImageUtil;
import com.pelrofen.view.AccountSelectedDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecogFailCardActivity extends ActionBarActivity implements View.OnClickListener {
    private static final String TAG = "RecogFailCardActivity";
    private Button mCCheckBtn;
    private Button mManualBtn;
    private Button mRetakeBtn;
	private TextView mCreateDateTextView;
	private TextView mFailTextView;
	private Button mDeleteBtn;
	protected ImageView mImageView;
	private long mID;
	private String mImagePath;
	private String mRetakeImagePath;
	/**
	 * Cleared by initImageView when the original image file is missing and the row is not marked
	 * "true" in data3. While false, setCreateDate never shows the cloud-check button.
	 */
	private boolean mCloudCheckEnable = true;
	/**
	 * Set by setCreateDate when a cloud result exists but is not displayed (state/10 == 100 and
	 * display flag 1). A cloud check then only clears that display flag instead of requesting a
	 * new cloud check.
	 */
	private Boolean mIsCloudNoDisplay = false;
	/**
	 * Request codes tell onActivityResult which started activity returned: the manual editor
	 * (103), the in-app capture (101) or the system camera (102).
	 */
	protected static final int REQ_ID_HAND = 103;
    private static final int REQ_ID_CAPTURE_CARD_IMAGE = 101;
    private static final int REQ_ID_CAMERA_CARD_IMAGE = 102;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// On tablets the window is wrapped as a dialog before the layout is set.
		if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
		setContentView(R.layout.fail_card);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The steps run on each resume, so the data is fresh after returning from the editor or
		// camera; see the overview for why the order is fixed.
		initData();
		initView();
		initImageView();
		initCreateDate();
	}

    protected void initData() {
        mID = getIntent().getLongExtra("contact_id", -1);
        // finish() only schedules closing, so the later init steps in onResume still run, using id
        // -1.
        if (mID == -1) {
            finish();
        }
    }
	
	/**
	 * Handed to the delete confirmation dialog; after the card is deleted, updateCards closes this
	 * screen because there is nothing left to show.
	 */
	UpdateListener mUpdateListener = new UpdateListener() {
        
        @Override
        public void updateCards() {
            doUpdateListener();
        }
        
        @Override
        public void showExportConfirm(int type, String path, ArrayList<Long> list) {
        }
    };
    
	/**
	 * Turns a millisecond timestamp string into "yyyy-MM-dd HH:mm" in the device time zone. A
	 * null, empty or non-numeric string makes parseLong throw, so nTime stays 0 and the epoch
	 * instant is shown.
	 */
	String getDate(String time) {
		long nTime = 0;
		try {
			nTime = Long.parseLong(time);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date = new Date(nTime);
		
		String strDate = new String(format.format(date));
		
		return strDate;
	} 
	/**
	 * Reads the card row for mID and passes its state, date and cloud display flag to
	 * setCreateDate. If no row matches, the state stays -1 and the date stays "", which
	 * setCreateDate treats as not a cloud failure.
	 */
	protected void initCreateDate() {
		String[] projection = new String[] {
		    "recognize_state",
			"created_date",
			"cloud_task_display"
		};
		String createdDate = "";
		int recognize_state = -1;
		boolean cloudFail = false;
		int cloud_task_display = 0;
		Cursor cursor = getContentResolver().query(CardContacts.CardTable.CONTENT_URI, projection, "_id=" + mID, null, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				recognize_state = cursor.getInt(0);
				createdDate = cursor.getString(1);
				CardUtils.debug(TAG, "ddebug initCreateDate state " + recognize_state + " date " + createdDate);
				// States in the 2000 range mark a cloud failure. For example, 2012 / 1000 = 2.
				if (recognize_state / 1000 == 2) {
					cloudFail = true;
				}
				cloud_task_display = cursor.getInt(2);
			}
			cursor.close();
		}
		
		setCreateDate(recognize_state, createdDate, cloudFail, cloud_task_display);
	}
	
	protected void setCreateDate(int recognize_state, String date, boolean cloudFail, int cloud_task_display) {
	    // The cloud-check button starts hidden and is shown again only in the non-failure cases
	    // below.
	    mCCheckBtn.setVisibility(View.GONE);
		if (cloudFail) {
			// A display flag of 1 hides the failure text, but the reason text is still filled in.
			if (cloud_task_display == 1) {
				mFailTextView.setVisibility(View.GONE);
			} else {
				mFailTextView.setVisibility(View.VISIBLE);
			}
			
			int id = -1;
			// Dropping the last digit picks the message group. For example, 2012/10 = 201, 2025/10
			// = 202 and 2039/10 = 203, and any other 2xxx state, such as 2040, falls to the
			// default message.
			int state = recognize_state / 10;
			switch (state) {
			default:
				id = R.string.c_cardview_message_2032;
				break;
                
			case 201:
				id = R.string.c_cardview_message_2012;
				break;
                
			case 202:
				id = R.string.c_cardview_message_2022;
				break;
				
			case 203:
				id = R.string.c_cardview_message_2033;
				break;
			}
			
			if (id != -1) {
				String errorText = getString(id);
				CardUtils.debug(TAG, "ddebug fail errorText " + errorText);
				mFailTextView.setText(errorText);
			} else {
				mFailTextView.setVisibility(View.GONE);
			}
		} else {
			// States 1000 to 1009 give 100 here. With the display flag at 1, they mark a cloud
			// result that has not been displayed yet.
			if (recognize_state / 10 == 100
			        && cloud_task_display == 1) {
				if(( (BcrApplication)getApplication()).isCloudCheckAvailable() && mCloudCheckEnable) {
	                mCCheckBtn.setVisibility(View.VISIBLE);
				}
			    mIsCloudNoDisplay = true;
			} else if (recognize_state == 2 && ( (BcrApplication)getApplication()).isCloudCheckAvailable() && mCloudCheckEnable) {
			    mCCheckBtn.setVisibility(View.VISIBLE);
			}
			mFailTextView.setVisibility(View.GONE);
		}
		
		// The date is set in every branch, including the fallback to the epoch from getDate.
		mCreateDateTextView.setText(getDate(date));
	}
	
	/**
	 * Loads the card's image row (mimetype 12). data1 is the displayed image, data4 its stored
	 * rotation, data2 the original file and data3 a flag that is checked for "true".
	 */
	protected void initImageView() {
		String[] projection = new String[] {
				"data1",
				"data4",
				"content_mimetype",
				"data2",
                "data3"
		};
		String where = "content_mimetype=12 AND contact_id=" + mID;
		Cursor cursor = getContentResolver().query(CardContacts.CardContent.CONTENT_URI, projection, where, null, null);
		String path = null;
		int rotate = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
				rotate = cursor.getInt(1);
				String org = cursor.getString(3);
                CardUtils.info(TAG, "org===" + org);
				// Without an existing original file, a cloud check is allowed only when data3 is
				// exactly "true"; otherwise the button is hidden and disabled for this activity.
				if (TextUtils.isEmpty(org) || !new File(org).exists()) {
	                String isFromLocal = cursor.getString(4);
	                if (TextUtils.isEmpty(isFromLocal) || ! isFromLocal.equals("true")) { 
                        mCCheckBtn.setVisibility(View.GONE);
                        mCloudCheckEnable = false;
	                }
                    
				}
			}
			cursor.close();
		}
		
		// A card with no image path cannot be shown, so the screen closes.
		if (TextUtils.isEmpty(path)) {
			finish();
		} else 	{
			setImageView(path, rotate);
		}
	}
	
	/**
	 * Decodes only the bounds of mImagePath to learn its orientation, then adjusts the stored
	 * rotation before loading the bitmap through CardUtils.loadBitmap.
	 */
	protected void setImageView(String path, int rotate) {
		int degree = rotate;
		mImagePath = path;
        CardUtils.debug("RecogFailCardActivity", "path is " + mImagePath);
		boolean bHori = true;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mImagePath, opts);
        // Landscape means width greater than height. A square file, or one whose bounds could not
        // be read, takes the portrait branch.
        bHori = (opts.outWidth > opts.outHeight);
        // For a landscape file, 90 becomes 180 and 270 becomes 0. For a portrait file, 0 becomes
        // 90 and 180 becomes 270. Any other rotation passes through unchanged.
        if (bHori) {
        	switch (rotate) {
        	case 90:
        		degree = 180;
        		break;
        	case 270:
        		degree = 0;
        		break;
        	}
        } else {
        	switch (rotate) {
        	case 0:
        		degree = 90;
        		break;
        	case 180:
        		degree = 270;
        		break;
        	}
        }
		BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bmp = CardUtils.loadBitmap(mImagePath, options, degree);
        mImageView.setImageBitmap(bmp);
	}
	
	private void initView() {
		mImageView = (ImageView) findViewById(R.id.image_fail_card);
		mCreateDateTextView = (TextView) findViewById(R.id.textview_createdate);
		mFailTextView = (TextView) findViewById(R.id.textview_fail_reason);
		mCCheckBtn = (Button) findViewById(R.id.ccheck_btn);
        mManualBtn = (Button) findViewById(R.id.manual_input_btn);
        mRetakeBtn = (Button) findViewById(R.id.retake_btn);
        mDeleteBtn = (Button) findViewById(R.id.delete_btn);
        
        // Visibility first follows the application-wide availability. setCreateDate and
        // initImageView run later and may hide the button again.
        mCCheckBtn.setVisibility(((BcrApplication)getApplication()).isCloudCheckAvailable() ? View.VISIBLE : View.GONE);
        mCCheckBtn.setOnClickListener(this);
        mManualBtn.setOnClickListener(this);
        mRetakeBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
        
	}

    @Override
    public void onClick(View v) {
        int id=v.getId();
        if (id==R.id.manual_input_btn) {
            manualInput();
        }
        else if (id==R.id.retake_btn) {
            retake_image();
        }
        else if (id==R.id.delete_btn) {
            deleteCard();
        } else if (id==R.id.ccheck_btn) {
            // The cloud-check branch reads the "choose account before save" preference, which
            // defaults to true.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean needChooseAccount = sp.getBoolean("setting_choose_account_before_save", true);
            ArrayList<AccountData> tmpList = AccountSelectedDialog.getAccountsInfo(getApplicationContext(), true, false);
            // If the account list is not empty but no account is checked, the first account is
            // checked, so the save always targets at least one account. An empty list is passed on
            // as is.
            if (tmpList.size() > 0) {
                boolean isEmpty = true;

                for (AccountData accountData : tmpList) {
                    if (accountData.isAccountChecked()) {
                        isEmpty = false;
                        break;
                    }
                }
                
                if (isEmpty) {
                    tmpList.get(0).setAccountCheck(true);
                }
            }
            // When the user must choose, saving waits for the dialog's OK with the chosen
            // accounts. Cancel does nothing.
            if (needChooseAccount) {
                AccountSelectedDialog dialog = AccountSelectedDialog.newInstance(true, true,
                        tmpList, true, false,new AccountSelectedDialog.OnChooseClickListener() {

                            @Override
                            public void onOkBtnClick(List<AccountData> checkedAccounts, boolean isBeforeSave) {

                                // A not-displayed cloud result only needs its display flag reset
                                // to 0. Otherwise a new cloud check is requested for mID before
                                // the contact is saved.
                                if (mIsCloudNoDisplay) {
                                    CardUtils.updateCardCloudDisplayToDb(mID, getApplicationContext(), 0);
                                    new SaveCardsTask().execute((ArrayList<AccountData>) checkedAccounts);
                                } else {
                                    CloudService.getInstance().requestCloudCheck(mID);
                                    new SaveCardsTask().execute((ArrayList<AccountData>) checkedAccounts);
                                }
                                
                            }

                            @Override
                            public void onCancelBtnClick() {
                            }

                            @Override
                            public void onChildItemClick() {
                            }
                        }, true);
                dialog.show(getSupportFragmentManager(), "dialog2");
            } else {
                // Without the dialog, SaveCardsTask runs with no arguments and builds the default
                // account list itself in the background.
                if (mIsCloudNoDisplay) {
                    CardUtils.updateCardCloudDisplayToDb(mID, getApplicationContext(), 0);
                    new SaveCardsTask().execute();
                } else {
                    CloudService.getInstance().requestCloudCheck(mID);
                    new SaveCardsTask().execute();
                }
            }
        }
    }
    
    /**
     * Opens the contact editor with this card's image and id and edit mode 1. Its result comes
     * back under REQ_ID_HAND and is forwarded to this activity's caller.
     */
    protected void manualInput() {
        Intent i = new Intent(this, EditContactActivity2.class);
        i.putExtra("image_path", mImagePath);
        i.putExtra("edit_contact_from", 1);
        i.putExtra("contact_id", mID);
        startActivityForResult(i, REQ_ID_HAND);
        
    }
    
	/**
	 * The delete dialog takes a list of card ids under "cards". Here that list holds only this
	 * card.
	 */
	protected void deleteCard() {
		ArrayList<Long> array = new ArrayList<Long>();
		array.add(mID);
		DeleteConfirmDialogFragment dlg = new DeleteConfirmDialogFragment();
		dlg.setUpdateListener(mUpdateListener);
		Bundle args = new Bundle();
		args.putSerializable("cards", array);
		dlg.setArguments(args);
		dlg.show(getSupportFragmentManager(), "Delete_Confirm");
	}
	
	protected void doUpdateListener() {
		finish();
	}
	
	/**
	 * With the system camera, a new date-named path is stored in mImagePath beforehand, because
	 * that app writes to the path and onActivityResult reads it back from there. The in-app
	 * capture returns its file as the Uri in the result intent instead.
	 */
	protected void retake_image() {
	    SharedPreferences mSP= PreferenceManager
            .getDefaultSharedPreferences(this);
        boolean is_use_system_camera = mSP.getBoolean("setting_use_system_camera", false);
        if (is_use_system_camera) {
            mImagePath=Const.BCR_IMG_STORAGE_DIR+CardUtils.getDateAsName()+".jpg";
            GetCardImageUtil.go2SystemCameraApp(this, mImagePath,REQ_ID_CAMERA_CARD_IMAGE);
        } else {
            CameraUtil.captureImage(this, REQ_ID_CAPTURE_CARD_IMAGE);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. A cancelled camera or editor leaves this screen open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_ID_CAPTURE_CARD_IMAGE:
                    Uri resultPath = data.getData();
                    // The captured file's path comes from the returned Uri's path component.
                    replaceImage(mID, resultPath.getPath());
                    finish();
                    break;
                case REQ_ID_CAMERA_CARD_IMAGE:
                    replaceImage(mID, mImagePath);
                    finish();
                    break;
                case REQ_ID_HAND:
                    setResult(resultCode, data);
                    finish();
                    break;
            }
        }
    }

    /**
     * Resets the card to recognize_state 1 and deletes the old thumbnail, big and original files,
     * along with the local sync copy named after the original. It then moves the new photo to a
     * "date + id" name, writes a thumbnail, points the image row at the new files and starts
     * BCRService to recognize the card again.
     */
    private void replaceImage(long id, String resultPath) {
        ContentValues values=new ContentValues();
        ContentResolver resolver=getContentResolver();
        values.put("recognize_state", 1);
        resolver.update(CardContacts.CardTable.CONTENT_URI, values, "_id = "+id, null);
        // 删除，使用新的照片
        Cursor cursor=resolver.query(CardContacts.CardContent.CONTENT_URI, new String[]{
                "data5","data1","data2"}, 
                "contact_id = "+id+" AND content_mimetype = 12", null, null);
        if(cursor!=null){
            if(cursor.moveToNext()){
                String thumbPath=cursor.getString(0);
                String bigPath=cursor.getString(1);
                String orgPath=cursor.getString(2);
                deleteTmpFile(thumbPath);
                deleteTmpFile(bigPath);
                deleteTmpFile(orgPath);
                ((BcrApplication)getApplication()).getCurrentAccount();
                SyncUtil.ImageSyncOperation mOperation=new SyncUtil.ImageSyncOperation(this);
                mOperation.deleteFileLocal(CardUtils.parseFileName(orgPath));
            } 
            cursor.close();
        }
        // The card id is appended to the date-based name, so two cards replaced in the same time
        // unit still get distinct files.
        String name=CardUtils.getDateAsName()+id;
        String bigPath=Const.BCR_IMG_STORAGE_DIR+name+".jpg";
        String thumbPath=Const.BCR_IMG_THUMBNAIL_FOLDER+name;
        File desFile = new File(bigPath);
        File fSrcFile = new File(resultPath);
        fSrcFile.renameTo(desFile);
        Bitmap bmpOriginal = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A sample size of 8 decodes at one eighth of each dimension. For example, a 3200x2400
        // photo decodes as 400x300, which keeps the thumbnail source small.
        opts.inSampleSize = 8;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmpResize;
        try {
            if ((bmpOriginal = BitmapFactory.decodeFile(bigPath, opts)) != null) {
                bmpResize = CardUtils.getCardThumbFromBitmap(this, bmpOriginal); 
                bmpOriginal.recycle();
                if (bmpResize != null) {
                    CardUtils.storeBitmap(thumbPath, bmpResize);
                    bmpResize.recycle();
                }
            } 
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
        values.clear();
        values.put("data1", bigPath);
        // The big file is stored as both the displayed image (data1) and the original (data2),
        // because the old original was deleted above.
        values.put("data2", bigPath);
        values.put("data5", thumbPath);
        values.put("content_mimetype", 12);
        resolver.update(CardContacts.CardContent.CONTENT_URI, values, "contact_id = "+id+" AND content_mimetype = 12", null);
        Intent intent = new Intent(this, BCRService.class);
        intent.putExtra("BCRService.cardId", id);
        intent.putExtra("BCRService.fileName", bigPath);
        startService(intent);
    }
    
    /**
     * Deletes a file only when the path is non-null and the file exists, since any column read
     * from the old row may be null.
     */
    private void deleteTmpFile(String tmpFilePath) {
        if (tmpFilePath != null) {
            File tmpFile = new File(tmpFilePath);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }
    
     /**
      * Shows a progress dialog, replaces the card's entry in the system contacts for the given
      * accounts in the background, then dismisses the dialog and closes the screen.
      */
     private class SaveCardsTask extends AsyncTask<ArrayList<AccountData>, Void, Void> {
            private ProgressDialogCompat mProgressDialog;
            @Override
            protected  Void doInBackground(ArrayList<AccountData>... params) {
                // With no arguments (the path without the dialog), it applies the same rule as
                // onClick: if nothing is checked, the first account is checked.
                if (params != null && params.length > 0) {
                    saveToSystemContact(mID, params[0]);
                } else {
                    ArrayList<AccountData> tmpList = AccountSelectedDialog.getAccountsInfo(getApplicationContext(), true, false);
                    if (tmpList.size() > 0) {
                        boolean isEmpty = true;

                        for (AccountData accountData : tmpList) {
                            if (accountData.isAccountChecked()) {
                                isEmpty = false;
                                break;
                            }
                        }
                        
                        if (isEmpty) {
                            tmpList.get(0).setAccountCheck(true);
                        }
                    }
                    
                    saveToSystemContact(mID, tmpList);
                }
                return null;
            }

            private void saveToSystemContact(long cardid, List<AccountData> accountDatas) {
                ContactManager mContactManager = new ContactManager(RecogFailCardActivity.this);
                mContactManager.replaceCamCardContact2SystemContact(cardid, accountDatas);
            }

            @Override
            protected void onPreExecute() {
                mProgressDialog = new ProgressDialogCompat(RecogFailCardActivity.this);
                mProgressDialog.show();
                
            }

            @Override
            protected void onPostExecute(Void v) {
                // The dialog is dismissed only if it is still showing, and then the activity
                // finishes whether or not the save changed anything.
                if(mProgressDialog!=null&&mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
                finish();
            }
        }
   
}
