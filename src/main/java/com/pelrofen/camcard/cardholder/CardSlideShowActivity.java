/*
 * Shows a swipeable full-screen pager of card images, one page per row of a card cursor, and lets
 * the user flip each card between its front and back image, rotate it, or add a missing back image
 * by camera or gallery. onCreate builds the CardViewPager adapter, whose query depends on the
 * intent extras. Each page that is built records its paths and shown side in an ImageSesstion held
 * by the adapter, and the buttons look that record up by the current position. Adding a back image
 * chains activity results (camera or gallery, then trimming) into a content insert and a sync
 * request. A content observer, live between onStart and onStop, requeries the cursor and rebuilds
 * the pages so the same card stays selected.
 */
package com.pelrofen.camcard.cardholder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.res.DialogHelper;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CaptureBackSideImage;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.EditContactActivity2;
import com.pelrofen.camcard.ImageProcessFragment;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.fragment.GetImageTask;
import com.pelrofen.camcard.mycard.BindUtil;
import com.pelrofen.camcard.mycard.MyCardUtil;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import com.pelrofen.tsapp.sync.MyCardSyncThread;
import com.pelrofen.tsapp.sync.SyncUtil;
import com.pelrofen.util.CardInfoUtil;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.ImageLoadUtil;
import com.pelrofen.view.CustomImageView;
import com.pelrofen.view.ImageViewPage;

import java.io.File;
import java.util.Vector;

public class CardSlideShowActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CardSlideShowActivity";
    
    private ImageViewPage mViewPager;
    private TextView mTextViewCount;
    /**
     * Set by getCardTableCursor, which runs inside the adapter constructor; when true,
     * onBackPressed reports position -1 instead of the page index.
     */
    private boolean isShowOnly = false;
    // associate with mPosition, mOrder, mSearch, mId 
    private long mGid = -1;
    /**
     * Index of the page on screen. The page listener, go2Position and the content observer all
     * write it, and every button handler looks up its ImageSesstion by it.
     */
    private int mPosition;
    /**
     * Intent extra key; when true, an added back image is stored as the my-card back image and
     * synced through the my-card path instead of the normal image sync.
     */
    public static String INTENT_FROM_MYCARD = "intent_from_my_card";
    private String mSearch = null;
    private String mOrder = null;
    /**
     * Read from EXTRA_LABEL_FROM; the value 12 makes getCardTableCursor switch to the
     * in-recognition URI and drop the selection built so far, and the value is handed back
     * unchanged in onBackPressed.
     */
    private int mComeFrom = 11;
    private TextView mBackBtn, mRotateBtn;
    private CardViewPager mAdapter;
    /**
     * Non-null only while ImageContentObserver.onChange runs, so that go2Position can find the
     * same card after a requery and instantiateItem can keep showing its back side.
     */
    private ImageSesstion mCurrentImageSesstion = null;
    private ImageContentObserver mImageContentObserver;
    /**
     * Carries a file between the steps of adding a back image: the camera output for request 3026,
     * the gallery path before trimming, and finally the stored trimmed image.
     */
    private File mCurrentPhotoFile;
    private boolean mIsFromMyCard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardslideshow);
        Intent intent = getIntent();
        // Each extra has a fallback: -1 for the card, position and category ids, and 11 for the
        // source label, so a bare intent still opens the pager.
        long id = intent.getLongExtra("contact_id", -1);
        mPosition = intent.getIntExtra("viewcard.cardPosition", -1);
        mSearch = intent.getStringExtra("viewcard.search.expression");
        mOrder = intent.getStringExtra("viewcard.categoryIdOrderType");
        mGid = intent.getLongExtra("viewcard.categoryId", -1);
        mComeFrom = intent.getIntExtra("EXTRA_LABEL_FROM", 11);
        mIsFromMyCard = intent.getBooleanExtra(INTENT_FROM_MYCARD, false);
        CardUtils.info(TAG, "pos=" + mPosition);
        mViewPager = (ImageViewPage) findViewById(R.id.card_slide_viewpager);
        
        // The adapter gets the raw position before -1 is turned into 0 below; a -1 here is what
        // makes getCardTableCursor query only the single card named by contact_id.
        mAdapter = new CardViewPager(id, mPosition, mSearch, mOrder, mGid);
        mViewPager.setAdapter(mAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                GAUtil.trackEvent(CardSlideShowActivity.this, "CardSlideShowActivity", "card_full_screen_switch", "", 0);
                Logger.print(5005);
                CardUtils.debug(TAG, "OnPageChangeListener onPageSelected " + position);
                mPosition = position;
                // Builds the one-based counter, for example page index 2 of 5 cards gives "3/5".
                String count = new StringBuilder(Integer.toString(mPosition + 1)).append("/").append(Integer.toString(mAdapter.getCount())).toString();
                mTextViewCount.setText(count);
                // The newly selected page may have a different back image state, so the back
                // button icon and text are refreshed for it.
                updateReverseButton(mPosition);
            }
            
        });
        
        mBackBtn = (TextView)findViewById(R.id.btn_back_image);
        mRotateBtn = (TextView)findViewById(R.id.btn_rotate);
        mTextViewCount = (TextView) findViewById(R.id.textview_slide_count);
        mBackBtn.setOnClickListener(this);
        mRotateBtn.setOnClickListener(this);
        // Only after the adapter is built is -1 mapped to page 0, so setCurrentItem and the
        // counter get a valid index.
        if (mPosition == -1) {
            mPosition = 0;
        }
        mViewPager.setCurrentItem(mPosition);
        String count = new StringBuilder(Integer.toString(mPosition + 1)).append("/").append(Integer.toString(mAdapter.getCount())).toString();
        mTextViewCount.setText(count);
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // A new observer is made on each start and registered for the card content URI and its
        // descendants, so image rows inserted or changed while visible trigger a rebuild.
        mImageContentObserver = new ImageContentObserver(new Handler());
        getContentResolver().registerContentObserver(CardContacts.CardContent.CONTENT_URI, true, mImageContentObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here pairs with onStart; changes made while stopped do not reach the pager
        // until a later change arrives.
        getContentResolver().unregisterContentObserver(mImageContentObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor is owned by the adapter and stays open for the whole life of the activity
        // because getCount and instantiateItem read it on demand.
        if (mAdapter != null && mAdapter.mCursor != null) {
            mAdapter.mCursor.close();
        }
    }

    /**
     * With no back path the button offers to add one; otherwise it offers the other side, chosen
     * from which side the session currently shows.
     */
    protected void updateReverseButton(int position) {
        ImageSesstion session = mAdapter.getImageSession(position);
        // A null session means the page has not been built yet; the icon then falls to the view
        // variant and the text is left as it was.
        if(session != null && TextUtils.isEmpty(session.backPath)) {
            mBackBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_other_image, 0, 0);
            mBackBtn.setText(R.string.add_backside_card_hint);
        } else {
            mBackBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_view_other_image, 0, 0);
            if (session != null) {
                mBackBtn.setText(session.isShowFront ? R.string.view_backside_card_hint : R.string.view_frontside_card_hint);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The session is looked up before mPosition may be overwritten so the returned contact id
        // still belongs to the page on screen.
        ImageSesstion imageSesstion = mAdapter.getImageSession(mPosition);
        Intent data = new Intent();
        // The result mirrors the extras read in onCreate, so the caller gets back its category,
        // order, search and source along with the final position.
        data.putExtra("viewcard.categoryId", mGid);
        // In single-card mode there is no list position to restore, so -1 is returned instead.
        if (isShowOnly) {
            mPosition = -1;
        }
        data.putExtra("viewcard.cardPosition", mPosition);
        if (imageSesstion != null) {
            data.putExtra("contact_id", imageSesstion.cardid);
        }
        data.putExtra("viewcard.categoryIdOrderType", mOrder);
        data.putExtra("viewcard.search.expression", mSearch);
        data.putExtra("EXTRA_LABEL_FROM", mComeFrom);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back_image:
            turnOnBackImage();
            break;
        case R.id.btn_rotate:
            GAUtil.trackEvent(this, "CardSlideShowActivity", "rotate_card_image", "", 0);
            Logger.print(5006);
            rotateImage();
            break;
        default:
            break;
        }
    }
    
    /**
     * Flips the current page to its other side. If the target image path is known, its bitmap is
     * shown, or a placeholder when it cannot be loaded; if the front is shown and no back path
     * exists, a dialog offers to add one instead and the side is not flipped.
     */
    private void turnOnBackImage() {
        ImageSesstion imageSesstion = mAdapter.getImageSession(mPosition);
        CardUtils.debug(TAG, "imageSesstion being null is " + (imageSesstion == null));
        if (imageSesstion == null) {
            return;
        }
        Bitmap bitmap = null;
        // The session flag tells which side is on screen, so the other side's path and rotation
        // are used for loading.
        if (imageSesstion.isShowFront) {
            if (imageSesstion.backPath != null) {
                bitmap = CardUtils.loadBitmap(imageSesstion.backPath, null, imageSesstion.backRotation);
                File file = new File(imageSesstion.backPath);
                // A recorded path whose file is gone triggers a regenerate or download request by
                // file name; the flag passed is true for the back side here and false for the
                // front below.
                if (!file.exists()) {
                    CardInfoUtil.requestGenerateImageOrDownloadImage(getApplicationContext(), file.getName(), imageSesstion.cardid, true);
                }
            } else {
                GAUtil.trackEvent(CardSlideShowActivity.this, "CardSlideShowActivity", "add_back_side_image", "", 0);
                Logger.print(5007);
                CardUtils.debug(TAG, "imageSesstion backPath is null");
                // No back image is recorded yet: the dialog routes option 0 to the camera and
                // option 1 to the gallery, each guarded by a free-space check.
                new DialogHelper.Builder(this)
                .setTitle(R.string.load_other_side_image)
                .setItems(
                        R.array.a_add_contact_backside_img_options,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case 0:
                                    if (CardUtils.hasEnoughSpace()) {
                                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CardSlideShowActivity.this);
                                        // The setting picks the system camera (result 3026,
                                        // trimmed afterwards) over the built-in capture screen,
                                        // which returns directly under 3024.
                                        if (sp.getBoolean("setting_use_system_camera", false)) {
                                            doTakePhoto(3026);
                                        } else {
                                            Intent intent = new Intent(CardSlideShowActivity.this.getApplicationContext(),CaptureBackSideImage.class);
                                            startActivityForResult(intent, 3024);
                                        }
                                    } else {
                                        Toast.makeText(CardSlideShowActivity.this, R.string.sdcard_not_enough,
                                        Toast.LENGTH_LONG).show();
                                    }
                                    Logger.print(1058);
                                    break;

                                case 1:
                                    if (CardUtils.hasEnoughSpace()) {
                                        // Gallery picks return under 3025 and are resolved to a
                                        // file path before trimming.
                                        doPickPhotoFromGallery(3025);
                                    } else {
                                        Toast.makeText(CardSlideShowActivity.this, R.string.sdcard_not_enough,
                                        Toast.LENGTH_LONG).show();
                                    }
                                    Logger.print(1059);
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                ).create()
                .show();
            }
        } else if (imageSesstion.frontPath != null) {
            bitmap = CardUtils.loadBitmap(imageSesstion.frontPath, null, imageSesstion.rotation);
            File file = new File(imageSesstion.frontPath);
            if (!file.exists()) {
                CardInfoUtil.requestGenerateImageOrDownloadImage(getApplicationContext(), file.getName(), imageSesstion.cardid, false);
            }
        }
        // The side flag flips only when something was actually drawn, keeping the flag and the
        // button text in step with the image.
        if (bitmap != null) {
            imageSesstion.imageview.setBitmap(bitmap);
            imageSesstion.isShowFront = !imageSesstion.isShowFront;
            mBackBtn.setText(imageSesstion.isShowFront ? R.string.view_backside_card_hint : R.string.view_frontside_card_hint);
        } else if ((imageSesstion.isShowFront && imageSesstion.backPath != null) || 
            (!imageSesstion.isShowFront && imageSesstion.frontPath != null)) {
            // The file could not be loaded but a path exists, so a placeholder is drawn and the
            // side still flips; this keeps the button usable while the image is being fetched.
            if (imageSesstion.isShowFront) {
                GAUtil.trackEvent(CardSlideShowActivity.this, "CardSlideShowActivity", "view_card_back_image", "", 0);
                Logger.print(5008);
            } else {
                GAUtil.trackEvent(CardSlideShowActivity.this, "CardSlideShowActivity", "view_card_front_image", "", 0);
                Logger.print(5009);
            }
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qr_nocard);
            imageSesstion.imageview.setBitmap(bitmap);
            imageSesstion.isShowFront = !imageSesstion.isShowFront;
            mBackBtn.setText(imageSesstion.isShowFront ? R.string.view_backside_card_hint : R.string.view_frontside_card_hint);
        }

    }
    
    /**
     * The target file is stored in mCurrentPhotoFile before the camera starts because the camera
     * result carries no path; onActivityResult reads it back for request 3026.
     */
    protected  void doTakePhoto(int code) {
        try {
            EditContactActivity2.PHOTO_DIR.mkdirs();
            // The file name comes from the current date so each capture gets its own file in the
            // photo directory, which mkdirs creates first if needed.
            mCurrentPhotoFile  = new File(EditContactActivity2.PHOTO_DIR, CardUtils.getDateAsName() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
            startActivityForResult(intent, code);
        } catch (ActivityNotFoundException e) {
            //No camera app
            Toast.makeText(this, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
        }
    }

    protected  void doPickPhotoFromGallery(int code) {
        ImageLoadUtil.go2Gallery(this, code);
    }

    /**
     * Sends the chosen image to the trimming screen under request 3024, the same code the built-in
     * capture screen uses, so both routes end in one result branch.
     */
    protected void doTrimPhoto(File file) {
        if (file == null || (!file.exists())) {
            Toast.makeText(this, R.string.alert_dialog_title_no_file, Toast.LENGTH_SHORT).show();
            return;
        }
        
        Intent intent = new Intent(this, ImageProcessFragment.Activity.class);
        intent.setData(Uri.fromFile(file));
        intent.putExtra("what_is_it", true);
        startActivityForResult(intent, 3024);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CardUtils.debug(TAG, "cardslide showActivity requestCode " + requestCode + " resultCode " + resultCode);
        // Results other than OK, including cancellations, are ignored entirely, so neither the
        // button nor the super call runs for them.
        if (resultCode == RESULT_OK) {
            String org_img = null;
            String trim_img = null;
            switch (requestCode) {
            // Camera result: the photo was written to the file chosen in doTakePhoto, which is now
            // passed on to be trimmed.
            case 3026:
                doTrimPhoto(mCurrentPhotoFile);
                break;
            // Final step for a new back image: the original and trimmed paths are copied under one
            // file name, stored as a type 13 content row for the card, queued for sync and then
            // shown on the current page.
            case 3024:
                if (data != null) {
                    org_img = data.getStringExtra("image_path");
                    trim_img = data.getStringExtra("trimed_image_path");
                    CardUtils.debug(TAG, "ddebug org_img " + org_img + " trim_img " + trim_img);
                    // The back image is attached to the card shown at the time the result arrives.
                    ImageSesstion imageSesstion = mAdapter.getImageSession(mPosition);
                    if (imageSesstion != null) {
                        BcrApplication.AccountState account = ((BcrApplication)getApplication()).getCurrentAccount();
                        String folder = account.getUid();
                        String syncPath = Const.BCR_IMG_SYNC_DIR;
                        // syncFile returns the single file name both copies share; the original
                        // goes under the sync directory and the trimmed copy under the storage
                        // directory with that name.
                        String fileName = CardUtils.syncFile(org_img, trim_img, syncPath);
                        org_img = syncPath + fileName;
                        trim_img = Const.BCR_IMG_STORAGE_DIR + fileName;
                        if (null != org_img && null != trim_img) {
                            // rename the image for mycard
                            if (mIsFromMyCard) {
                                // For my card, the original is renamed to the fixed
                                // mycard_back.jpg inside the account's profile folder, and that
                                // path is what gets stored.
                                File org = new File(org_img);
                                if (org.exists()) {
                                    BcrApplication.AccountState mycardAccount = ((BcrApplication)getApplicationContext()).getCurrentAccount();
                                    String mycardOrg = Const.CARD_FOLDER + mycardAccount.getUid() + File.separator + ".CamCard_Profile" + File.separator + "mycard_back.jpg";
                                    File myOrg = new File(mycardOrg);
                                    org.renameTo(myOrg);
                                    org_img = mycardOrg;
                                }
                            }
                            // data2 holds the original path, data1 the trimmed path, and
                            // content_mimetype 13 marks the row as a back image, the same type
                            // instantiateItem reads as backPath.
                            ContentValues values = new ContentValues();
                            values.put("data2", org_img);
                            values.put("data1", trim_img);
                            values.put("contact_id", imageSesstion.cardid);
                            values.put("content_mimetype", 13);
                            getContentResolver().insert(CardContacts.CardContent.CONTENT_URI, values);
                        }
                        
                        if (mIsFromMyCard) {
                            // My-card sync: the file's sync state is recorded, the profile file
                            // row for this account is set to state 3 with a fresh timestamp, and a
                            // my-card sync is requested.
                            MyCardUtil.addSyncState(this, "mycard_back.jpg", 3, imageSesstion.cardid);
                            BindUtil.syncMycardState(this, true);
                            
                            Uri uri = CardContacts.FileSyncStateTable.CONTENT_URI;
                            String where = "folder='CamCard_Profile' AND sync_account_id=" + account.getId() +
                                    " AND file_uid='mycard'";
                            ContentValues values = new ContentValues();
                            values.put("sync_state", 3);
                            values.put("sync_timestamp", System.currentTimeMillis());
                            ContentResolver cr = getContentResolver();
                            cr.update(uri, values, where, null);
                            MyCardSyncThread thread = MyCardSyncThread.newIntance(this);
                            thread.requestSync(false, true);
                        } else {
                            // Ordinary cards add the file to the image sync queue under the
                            // account uid folder and mark the contact's sync state as 3.
                            new SyncUtil.ImageSyncOperation(this).addFileLocal(folder, fileName);
                            CardContacts.updateContactSyncStat(
                                    getApplicationContext(), imageSesstion.cardid, 3, true);
                        }
                        CardUtils.debug(TAG, "imageSesstion being null is " + (imageSesstion == null));
                        if (imageSesstion != null) {
                            // The trimmed copy is preferred for display; the page switches to
                            // showing the back side so the button text set below matches.
                            if (trim_img != null) {
                                mCurrentPhotoFile = new File(trim_img);
                            } else if (org_img != null) {
                                mCurrentPhotoFile = new File(org_img);
                            }
                            imageSesstion.backPath = mCurrentPhotoFile.getAbsolutePath();
                            imageSesstion.isShowFront = false;
                            Bitmap bitmap = CardUtils.loadBitmap(imageSesstion.backPath, null, imageSesstion.backRotation);
                            imageSesstion.imageview.setImageBitmap(bitmap);
                        }
                    } else {
                        // No page session exists, so nothing is inserted and the button refresh
                        // and super call below are skipped.
                        return;
                    }
                }
                break;
            // Gallery result: the picked URI is turned into a local path by GetImageTask in the
            // background, and its listener starts trimming or shows a load error.
            case 3025:
                if (data != null) {
                    Uri u = data.getData();
                    if (u!= null) {
                        CardUtils.debug(TAG, "TRIM_BACK_SIDE mime " + u);
                        
                        u.getScheme();
                        Uri uri = data.getData();
                        if (uri != null) {
                            GetImageTask task = new GetImageTask(this);
                            task.setOnGetImageListener(new GetImageTask.OnGetImageListener() {
                                
                                @Override
                                public void onGet(String path) {
                                    if (path != null) {
                                        mCurrentPhotoFile = new File(path);
                                        doTrimPhoto(mCurrentPhotoFile);
                                    } else {
                                        Toast.makeText(CardSlideShowActivity.this, getString(R.string.c_msg_file_load_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            task.execute(uri);
                        }
                    }
                }
                break;
            default:
                break;

            }
            // The button is refreshed after any handled result because adding a back image changes
            // the icon from add to view.
            updateReverseButton(mPosition);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Pager adapter backed by one card cursor: each page is built on demand from the cursor row at
     * its index, and each live page keeps an ImageSesstion in mImageSesstions so the activity can
     * reach its image view and paths.
     */
    private class CardViewPager extends PagerAdapter {
        /**
         * Columns read in instantiateItem: image path, rotation and content type.
         */
        private String[] projects_font = new String[]{"data1", "data4", "content_mimetype"};
        /**
         * One entry per page currently held by the ViewPager, matched by position; entries are
         * removed in destroyItem.
         */
        Vector<ImageSesstion> mImageSesstions = new Vector<ImageSesstion>();
        Cursor mCursor;
        /**
         * Copies of the activity's query inputs, fixed at construction and used by
         * getCardTableCursor; mPos may be moved by go2Position.
         */
        long mId;
        int mPos;
        String mSearch;
        String mOrder;
        long mGid;

        /**
         * Removes the sessions of the page being destroyed and detaches their views from the
         * container.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            CardUtils.debug(TAG, "ddebug 22 destory item position " + position + " current position " + mPosition);
            for (int i = 0; i < mImageSesstions.size(); i++) {
                if (mImageSesstions.get(i).position == position) {
                    mImageSesstions.get(i).release(container);
                    mImageSesstions.remove(i);
                }
            }
        }

        public CardViewPager(long id, int pos, String search, String order, long gid) {
            super();
            mId = id;
            mPos = pos;
            mSearch = search;
            mOrder = order;
            mGid = gid;
            // The cursor is opened first because go2Position walks it; during construction no
            // refresh is running, so go2Position finds no match and leaves the positions alone.
            mCursor = getCardTableCursor();
            go2Position();
        }

        /**
         * Linear search of the live sessions; returns null when the page at that position has not
         * been instantiated.
         */
        public ImageSesstion getImageSession(int position) {
            ImageSesstion imageSesstion = null;
            for (int i = 0; i < mImageSesstions.size(); i++) {
                if (position == mImageSesstions.get(i).position) {
                    imageSesstion = mImageSesstions.get(i);
                    break;
                }
            }
            return imageSesstion;
        }

        @Override
        public void notifyDataSetChanged() {
            // The same cursor is requeried in place, then go2Position finds the previously shown
            // card in the new row order before the pager is told to rebuild.
            mCursor.requery();
            go2Position();
            super.notifyDataSetChanged();

        }

        /**
         * Walks the cursor comparing column 0, the card id, with the card of mCurrentImageSesstion
         * and counts rows until it matches. For ids 7, 12, 5 and current card 12 the count stops
         * at 1, and both mPos and the activity's mPosition become 1. Without a match no position
         * changes.
         */
        private void go2Position() {
            boolean match = false;
            int count = 0;
            if (mCursor != null && mCursor.moveToFirst()) {
                do {
                    if (mCurrentImageSesstion != null && mCurrentImageSesstion.cardid == mCursor.getLong(0)) {
                        match = true;
                        break;
                    }
                    count++;
                } while (mCursor.moveToNext());
            }
            CardUtils.info(TAG, "match =" + match + " count=" + count);
            if (match) {
                mPos = count;
                mPosition = count;
            }
        }

        @Override
        public int getCount() {
            return mCursor != null ? mCursor.getCount() : 0;
        }

        /**
         * Returning POSITION_NONE for every page makes the ViewPager drop and rebuild all pages on
         * notifyDataSetChanged, so refreshed images and order are always shown.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE; 
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            CardUtils.debug(TAG, "ddebug 22 instantiateItem " + position);
            View view = View.inflate(CardSlideShowActivity.this, R.layout.cardslideshow_pageitem, null);
            CustomImageView imageView = (CustomImageView) view.findViewById(R.id.imageview);

            // Column 0 of the card cursor is the card id and column 3, card_source, is stored as
            // the session's card type.
            mCursor.moveToPosition(position);
            long cardid = mCursor.getLong(0);
            int cardType = mCursor.getInt(3);
            // Fetches this card's image rows; the loop below takes type 12 as the front image and
            // type 13 as the back image, each with its path and rotation.
            Cursor c = getContentResolver().query(CardContacts.CardContent.CONTENT_URI, projects_font,
                    "content_mimetype IN(12,13,14) AND contact_id = " + cardid, null, null);
            String path = null;
            String backPath = null;
            int rotation = 0;
            int backRotation = 0;
            if (c != null) {
                while (c.moveToNext()) {
                    int type = c.getInt(2);
                    if (type == 12) {
                        path = c.getString(0);
                        CardUtils.info(TAG, "instantiateItem path=" + path);
                        rotation = c.getInt(1);
                    } else if (type == 13) {
                        backPath = c.getString(0);
                        backRotation = c.getInt(1);
                    }
                }
                c.close();
            }
            if (path != null) {
                File frontFile = new File(path);
                // A recorded front path with no file behind it triggers a regenerate or download
                // request for the front image.
                if (!frontFile.exists()) {
                    String fileName = CardUtils.parseFileName(path);
                    CardInfoUtil.requestGenerateImageOrDownloadImage(getApplicationContext(), fileName, cardid, false);
                }
            } 
            Bitmap bitmap = null;
            boolean showBack = false;
            // The back side is drawn only while a refresh is rebuilding the same card that was
            // showing its back; every other page starts on the front.
            if (mCurrentImageSesstion == null || cardid != mCurrentImageSesstion.cardid || mCurrentImageSesstion.isShowFront) {
                bitmap = CardUtils.loadBitmap(path, new BitmapFactory.Options(), rotation);
            } else {
                showBack = true;
                bitmap = CardUtils.loadBitmap(backPath, new BitmapFactory.Options(), backRotation);
            }
            // A missing front image falls back to the placeholder, but a missing back image is
            // passed on as is.
            if (bitmap == null && !showBack) {
                bitmap = BitmapFactory.decodeResource(CardSlideShowActivity.this.getResources(), R.drawable.qr_nocard); 
            }
            // Tablets get setResize(false) and other devices setResize(true).
            if(CardUtils.isTabletDevice(getApplicationContext())) {
                imageView.setResize(false);
            } else {
                imageView.setResize(true);
            }
            imageView.setBitmap(bitmap);
            // The session records which side was drawn, so turnOnBackImage and rotateImage later
            // act on the correct side.
            mImageSesstions.add(new ImageSesstion(view, imageView, position, path, rotation, backPath, backRotation, !showBack, cardid, cardType));
            // Only the page on screen updates the shared back button; this covers the first page
            // after onCreate and pages rebuilt by a refresh.
            if(position == mPosition) {
                if(TextUtils.isEmpty(backPath)) {
                    mBackBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_other_image, 0, 0);
                    mBackBtn.setText(R.string.add_backside_card_hint);
                } else {
                    mBackBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_view_other_image, 0, 0);
                    mBackBtn.setText(showBack ? R.string.view_frontside_card_hint : R.string.view_backside_card_hint);
                }
            }
            // The image view reports to the pager container, and the view is added before being
            // returned as the page key.
            imageView.setListener((ImageViewPage)container);
            ((ImageViewPage)container).addView(view);
            return view;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        
        /**
         * Builds the cursor behind all pages. With mPos -1 it is a single card by id; otherwise
         * the URI depends on whether there is a search and on mGid (-1, -2, -4 or a group id), and
         * the default my card is always excluded. For example, with no search and mGid -1 the
         * selection is the recognize_state filter followed by AND _id<> the my card id.
         */
        private Cursor getCardTableCursor() {
            String selection = null;
            String[] projects = new String[] { "_id", "recognize_state", "created_date", "card_source", "sync_state" };
            Uri uri;

            // Single-card mode also sets the activity's isShowOnly flag, which onBackPressed
            // reads.
            if (mPos == -1) {
                isShowOnly = true;
                uri = CardContacts.CardTable.CONTENT_URI;
                selection = "_id=" + mId;
            } else {
                isShowOnly = false;
                if (TextUtils.isEmpty(mSearch)) {
                    // The default filter on recognize_state applies to every non-search list
                    // except mGid -4, which uses its own filter.
                    selection = "(recognize_state<>2 AND (recognize_state<>2033 AND recognize_state/1000<>2))";
                    if (mGid == -1L) {
                        uri = CardContacts.CardWithDataTable.CONTENT_URI;
                    } else if (mGid == -2L) {
                        uri = CardContacts.CardWithDataTable.CONTENT_URI_NOTIN_GROUP;
                    } else if (mGid == -4L) {
                        selection = "recognize_state<>3004 AND recognize_state<>4";
                        uri = CardContacts.CardWithDataTable.CONTENT_URI_UNCONFIRM;
                    } else {
                        uri = ContentUris.withAppendedId(CardContacts.CardWithDataTable.CONTENT_URI_GROUP, mGid);

                    }
                } else {
                    // With a search the expression itself is the selection and the search table
                    // URIs are used.
                    selection = mSearch;
                    if (mGid == -1L) {
                        uri = CardContacts.CardSearchTable.CONTENT_URI;
                    } else if (mGid == -2L) {
                        uri = CardContacts.CardSearchTable.CONTENT_URI_NOTIN_GROUP;
                    } else if (mGid == -4L) {
                        uri = CardContacts.CardSearchTable.CONTENT_URI_UNCONFIRM;
                    } else {
                        uri = ContentUris.withAppendedId(CardContacts.CardSearchTable.CONTENT_URI_GROUP, mGid);
                    }

                }
                // Source 12 overrides both the URI and the selection, leaving only the my-card
                // exclusion below.
                if(mComeFrom == 12) {
                    uri = CardContacts.CardWithDataTable.CONTENT_URI_IN_RECOG;
                    selection = null;
                }
                // Search table rows refer to the card by contact_id, the other tables by _id, so
                // the exclusion uses the matching column.
                String idkey;
                if (TextUtils.isEmpty(mSearch)) {
                    idkey = "_id";
                } else {
                    idkey = "contact_id";
                }
                if (TextUtils.isEmpty(selection)) {
                    selection = idkey + "<>" + CardUtils.getDefaultMyCardId(CardSlideShowActivity.this);
                } else {
                    selection += " AND " + idkey + "<>" + CardUtils.getDefaultMyCardId(CardSlideShowActivity.this);
                }
            }
            String order = null;
            CardUtils.error(TAG, "where : " + selection);
            // mGid -4 always sorts by creation date, newest first, then by name; every other list
            // uses the order passed in the intent.
            if (mGid == -4L) {
                order = "created_date DESC, UPPER(sort_name_pinyin) ASC";
                return getContentResolver().query(uri, projects, selection, null, order);
            } 
            return getContentResolver().query(uri, projects, selection, null, mOrder);
        }

    }
    
    /**
     * Per-page record linking a page's view and image view to its card id, both image paths and
     * rotations, and the side currently shown.
     */
    private class ImageSesstion {
        View view;
        /**
         * True while the front is shown; turnOnBackImage and rotateImage both use it to pick the
         * side to act on.
         */
        boolean isShowFront = true;
        CustomImageView imageview;
        long cardid;
        int position;
        String frontPath;
        int rotation;
        String backPath;
        int backRotation;
        int mCardType = 0;

        public ImageSesstion(View view, CustomImageView imageview, int position, String frontPath, int rotation,
                String backPath, int backRotation, boolean isShowFront, long cardid, int cardtype) {
            super();
            CardUtils.debug(TAG, "ImageSesstion front " + frontPath + " back " + backPath);
            this.view = view;
            this.imageview = imageview;
            this.cardid = cardid;
            this.position = position;
            this.frontPath = frontPath;
            this.rotation = rotation;
            this.backPath = backPath;
            this.backRotation = backRotation;
            this.isShowFront = isShowFront;
            this.mCardType = cardtype;
        }

        /**
         * Detaches the page view and drops the view references so the session no longer holds the
         * destroyed page.
         */
        public void release(ViewGroup container) {
            container.removeView(view);
            view = null;
            imageview = null;
        }

    }

    /**
     * Rotates the image on the current page by 90 degrees. The stored path and rotation are read
     * again from the card's content row for the shown side, the image is redrawn at the new angle,
     * and the new angle goes to the session and the card table.
     */
    private void rotateImage() {
        final ImageSesstion imageSesstion = mAdapter.getImageSession(mPosition);
        if (imageSesstion != null) {
            long cardid = imageSesstion.cardid;
            // A page showing its back rotates the type 13 row; a page showing its front rotates
            // the type 12 row.
            boolean isChangeBack = imageSesstion.isShowFront ? false : true; 
            CustomImageView imageview = imageSesstion.imageview;
            Cursor c = null;
            if (isChangeBack) {
                String[] projects_font = new String[] { "data1", "data4" };
                c = getContentResolver().query(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardid),
                        projects_font, "content_mimetype = 13", null, null);
            } else {
                String[] projects_font = new String[] { "data1", "data4", "data5" };
                c = getContentResolver().query(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, cardid),
                        projects_font, "content_mimetype = 12", null, null);
            }
            int rotation = 0;
            Bitmap bitmap = null;
            if (c != null) {
                if (c.moveToFirst()) {
                    String path = c.getString(0);
                    int deg = c.getInt(1);
                    // Adds 90 degrees modulo 360 to the stored angle: 0 becomes 90, 90 becomes
                    // 180, and 270 becomes 0.
                    rotation = (deg - 270 + 360) % 360;
                    bitmap = CardUtils.loadBitmap(path, new BitmapFactory.Options(), rotation);
                }
                c.close();
            }
            // With no row or no loadable file the placeholder is shown, and the computed angle is
            // still saved.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(CardSlideShowActivity.this.getResources(), R.drawable.qr_nocard);
            }
            CardUtils.debug(TAG, "cardslide rotate degree is " + rotation);
            imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageview.setBitmap(bitmap);
            imageview.invalidate();
            // The session keeps the same angle that is written to the card table, so later side
            // flips load the image at the new rotation.
            if (imageSesstion.isShowFront) {
                imageSesstion.rotation = rotation;
            } else {
                imageSesstion.backRotation = rotation;
            }
            // update rotation into card table
            CardInfoUtil.updateRotationInCardTable(this, cardid, rotation, isChangeBack);
        } else {
            CardUtils.debug(TAG, " rotateImage imagesesstion is null");
        }

    }
    
    /**
     * Runs on the handler given in onStart for any change under the card content URI; it rebuilds
     * the pager while keeping the current card and side on screen.
     */
    class ImageContentObserver extends ContentObserver {

        public ImageContentObserver(Handler handler) {
            super(handler);
        }
        
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            CardUtils.debug(TAG, "onChange");
            // The current page's session is captured before the rebuild so go2Position and
            // instantiateItem can match the same card by id.
            mCurrentImageSesstion = mAdapter.getImageSession(mPosition);
            mAdapter.notifyDataSetChanged(); 
            // Moves to mPosition, which go2Position may have changed to the card's new index after
            // the requery.
            mViewPager.setCurrentItem(mPosition);
            // Cleared right after the rebuild so later page builds start on the front side again.
            mCurrentImageSesstion = null;
        }
    }
}
