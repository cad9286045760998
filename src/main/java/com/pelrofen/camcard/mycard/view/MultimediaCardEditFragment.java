/*
 * Edits the multimedia part of the user's own card: a description, one image or video, and
 * social-network links. These are kept as JSON inside a script block of mycard_5d.dat in the
 * account's .CamCard_Profile folder. onCreateView reads the arguments and the avatar row.
 * onActivityCreated restores saved state and starts Load5dData, which fills mMultimediaEntities
 * and posts each entry to mHandler for display. Clicks, option dialogs and activity results then
 * upsert entries in that shared list. save5dCard turns the list into JSON, and Save5dRunnable
 * writes the file, marks sync rows and reports back through MSG_SAVE so the host can finish.
 */
package com.pelrofen.camcard.mycard.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.AuthenticatePhoneNumberActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.CropImageActivity;
import com.pelrofen.camcard.HelpActivity4New;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.fragment.GetImageTask;
import com.pelrofen.camcard.fragment.SNSAddFragment;
import com.pelrofen.camcard.main.WebURLManager;
import com.pelrofen.camcard.mycard.ARGuideVideoActivity;
import com.pelrofen.camcard.mycard.MyCardActivity;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.camera.CaptureActivity;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.log.Logger;
import com.pelrofen.tsapp.sync.MyCardSyncThread;
import com.pelrofen.tsapp.sync.UploadVideoThread;
import com.pelrofen.util.FileFormatUtil;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.ImageLoadUtil;
import com.pelrofen.util.ImageUtil;
import com.pelrofen.view.FlowLayout;
import com.pelrofen.widget.LimitEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for the SNS row, the banner close button, the media image
 * and the help link. mMultimediaEntities is the one working model: background runnables read and
 * extend it, while the UI thread edits it from clicks and results.
 */
public class MultimediaCardEditFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "MultimediaCardEditFragment";
    /**
     * Starts at -1, meaning no id was passed in; onCreateView then swaps in the default card id. A
     * value of 0 or less skips the avatar lookup and the head-image save.
     */
    long myCardId = -1;
    /**
     * Becomes true only when a mimetype 15 row with a non-empty data1 exists for the card.
     */
    boolean mHasAvatar = false;
    /**
     * Holds the _id of the last mimetype 15 row read, or -1 if there is none; saveHeadIconToDB
     * uses it to choose between insert and update.
     */
    long mAvatarId = -1;
    /**
     * Holds profile pictures of SNS accounts linked in this session, in link order. Save5dRunnable
     * tries them in that order as the card's head image.
     */
    ArrayList<UserSnsPic> userSnsPicList = new ArrayList<UserSnsPic>();
    /**
     * Pairs an SNS sub-type code, using the same codes that onClick maps to tags, with that
     * account's picture path.
     */
    class UserSnsPic{
        public UserSnsPic(int type,String picPath){
            this.type=type;
            this.picPath=picPath;
        }
        int type;
        String picPath;
        
    }
    
    /**
     * Stores headImg as data1 of a mimetype 15 content row for myCardId. It inserts a new row when
     * mAvatarId is negative and otherwise updates that row in place. It returns true only when the
     * batch is applied without an exception. A null or empty path returns false and never touches
     * the provider.
     */
    private boolean saveHeadIconToDB(String headImg){
        boolean result=false;
        if(!TextUtils.isEmpty(headImg)){
            ContentProviderOperation.Builder optionBuilder = null;
            if (mAvatarId < 0) {
                optionBuilder = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
            } else {
                optionBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI, mAvatarId));
            }
            // contact_id ties the row to the card. Mimetype 15 is the code that
            // getAvatarIdAndHasAvatar reads back.
            optionBuilder.withValue("contact_id", myCardId);
            optionBuilder.withValue("content_mimetype", 15);
            optionBuilder.withValue("data1", headImg);
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.add(optionBuilder.build());
            try {
                // applyBatch declares checked exceptions, and every failure is caught below, so
                // the caller only sees false.
                getActivity().getContentResolver().applyBatch(CardContacts.AUTHORITY,
                        ops);
                result=true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
       
        return result;
    }
    /**
     * Queries the card's content rows limited to mimetypes 1, 4 and 15, sorted with primary rows
     * first. Only mimetype 15 rows change state: with several such rows, mAvatarId ends on the
     * last one in cursor order, and mHasAvatar stays true once any of them had data. The query
     * runs on the calling thread, which is the main thread when called from onCreateView. Ids of 0
     * or less do nothing.
     */
    private void getAvatarIdAndHasAvatar(long myCardId){
                if (myCardId > 0) {
                    Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON, myCardId);
                    Cursor c = getActivity().getContentResolver().query(uri, null,
                            "content_mimetype IN (1,4,15)",
                            null, "is_primary DESC");
                    if (c != null) {
                        int mimeColIndex = c.getColumnIndex("content_mimetype");
                        int idColIndex = c.getColumnIndex("_id");
                        int data1ColIndex = c.getColumnIndex("data1");
                        String data;
                        long rid;
                        int mimetype;
                        while (c.moveToNext()) {
                            mimetype = c.getInt(mimeColIndex);
                            data=c.getString(data1ColIndex);
                            rid = c.getLong(idColIndex);
                            CardUtils.debug(TAG, "data="+data);
                            // 15: 头像
                            if(mimetype==15){
                                if(!TextUtils.isEmpty(data)){
                                    mHasAvatar=true;
                                }
                                mAvatarId=rid;
                            }
                        }
                        c.close();
                    }
                }
    }
    /**
     * Becomes true after image, video or SNS edits. Description edits are not tracked here;
     * Activity.onBackPressed compares the text against getInitDescription instead.
     */
    public boolean IsContentChanged() {
        return isContentChanged;
    }

    /**
     * Returns the description as first shown by MSG_DESCRIPTION, or an empty string when the file
     * had none.
     */
    public String getInitDescription() {
        return initDescription;
    }

    LimitEditText mDescriptionEditText;
    ImageView mImageView;
    FlowLayout mFlowLayout;
    /**
     * Keeps the last bitmap delivered by MSG_MEDIA_IMAGE.
     */
    private Bitmap mImageViewBitmap;
    /**
     * Message codes handled by mHandler. MSG_SAVE carries a Boolean, MSG_MEDIA_IMAGE a Bitmap,
     * MSG_SNS a MultimediaEntity, and MSG_DESCRIPTION, MSG_MEDIA_VIDEO and MSG_LINK carry strings.
     */
    private final static int MSG_MEDIA_VIDEO = 10;
    private final static int MSG_MEDIA_IMAGE = 11;
    private final static int MSG_LINK = 12;
    private final static int MSG_DESCRIPTION = 13;
    private final static int MSG_SNS = 14;
    private final static int MSG_SAVE = 15;
    private final static int MSG_SHOW_PROGRESS = 16;
    private final static int MSG_DISS_PROGRESS = 17;
    private final static int MSG_SHOW_UPLOAD_VIDEO_PROGRESS = 18;

    /**
     * Stored in milliseconds: 30 * 1000 = 30000. A picked video's MediaStore duration is compared
     * against it directly, and the camera and the error dialog get 30000 / 1000 = 30 seconds.
     */
    private static int MAX_VIDEO_LENGTH = 30 * 1000;
    /**
     * 10 * 1024 * 1024 = 10485760 bytes, compared against MediaStore's size column; the error
     * dialog shows 10485760 / 1024 / 1024 = 10.
     */
    private static int MAX_VIDEO_SIZE = 10 * 1024 * 1024;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, which is
     * the main thread in Activity.onCreate. Load5dData, Save5dRunnable and putEntity2ListOnUi all
     * route view and list changes through it.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case MSG_DISS_PROGRESS:
                    // mProgressDialog is created in onCreateView, before any runnable that sends
                    // these messages is started.
                    mProgressDialog.dismiss();
                    break;
                case MSG_SHOW_PROGRESS:
                    // The message is reset to empty so the upload text set by
                    // MSG_SHOW_UPLOAD_VIDEO_PROGRESS is not carried over.
                    mProgressDialog.setMessage("");
                    mProgressDialog.show();
                    break;
                case MSG_MEDIA_VIDEO: {
                    // The video value is only kept as the image view's tag; the picture shown
                    // comes from the 5d_image entry.
                    mImageView.setTag(msg.obj);
                }
                    break;
                case MSG_MEDIA_IMAGE: {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    mImageViewBitmap = bitmap;
                    mImageView.setImageBitmap(mImageViewBitmap);
                }
                    break;
                case MSG_LINK: {
                }
                    break;
                case MSG_DESCRIPTION:

                    mDescriptionEditText.setText((String) msg.obj);
                    // initDescription is read back from the view after setText, so the back-press
                    // comparison uses exactly the text the field holds.
                    initDescription = mDescriptionEditText.getText().toString();

                    break;
                case MSG_SNS: {
                    MultimediaEntity entity = (MultimediaEntity) msg.obj;
                    // The icon is found by view tag equal to the entity key. Icons exist only for
                    // sns_tags, and Load5dData posts MSG_SNS only for keys in sns_tags.
                    ImageView imageview = (ImageView) mFlowLayout.findViewWithTag(entity.getMultimediaKey());

                    imageview.setEnabled(true);
                }
                    break;
                // On success, the onboarding flows move on: the input flow goes to phone
                // authentication, and the capture flow returns to MyCardActivity with CLEAR_TOP.
                // Every successful save finishes the host. A failed save keeps the screen open and
                // shows a toast.
                case MSG_SAVE:
                    boolean isSavedOk = (Boolean) msg.obj;
                    if (isSavedOk) {
                        if (isFromAddMyCardInput) {
                            Intent intent = new Intent(getActivity(), AuthenticatePhoneNumberActivity.class);
                            startActivity(intent);
                        } else if (isFromCaptureAddMyCard) {
                            Intent intent = new Intent(getActivity(), MyCardActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        getActivity().finish();
                    }else{
                        Toast.makeText(getActivity(), getString(R.string.c_msg_save_failed), Toast.LENGTH_LONG).show();
                    }

                    break;

                case MSG_SHOW_UPLOAD_VIDEO_PROGRESS:
                    mProgressDialog.setMessage(getResources().getString(R.string.c_upload_video_to_server));
                    mProgressDialog.show();
                    break;

            }

            super.handleMessage(msg);

        }
    };

    /**
     * Parsed from the template tag of the file. It names the video as <id>.mp4 in the temp folder,
     * the profile folder, the sync rows and the download URL. It stays null when the tag is
     * missing.
     */
    String mTemplateId;
    /**
     * Points to a newly recorded or picked video in the temp folder. It is null when no new video
     * exists this session or after deleteVideo, and save2DbForSync treats null as "no new video".
     */
    String mVideoPath;
    /**
     * Stays null until Load5dData or a restored instance state fills it.
     */
    ArrayList<MultimediaEntity> mMultimediaEntities = null;
    /**
     * Tags of the SNS icons shown, chosen by region in initView.
     */
    String[] sns_tags;

    /**
     * These two flags come from the arguments. They pick the menu, the navigation after saving,
     * and the home and back behaviour.
     */
    private boolean isFromAddMyCardInput = false;
    private boolean isFromCaptureAddMyCard = false;
    /**
     * Set once an image capture or pick returns OK, so isEmpty counts the image as user content.
     */
    private boolean mIsEditImage = false;
    private boolean isContentChanged = false;
    private String initDescription = "";

    /**
     * The view is built before the arguments are read. The avatar lookup must come after myCardId
     * is resolved, because it queries by that id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.multimedia_edit, container, false);
        initView(view);
        if (getArguments() != null) {
            isFromAddMyCardInput = getArguments().getBoolean("add_my_card_input", false);
            isFromCaptureAddMyCard = getArguments().getBoolean("add_my_card_capture", false);
            myCardId = getArguments().getLong("New5DViewFragment.intent_CARD_id", -1);
            CardUtils.debug(TAG, "myCardId:" + myCardId+" mHasAvatar:"+mHasAvatar+" mAvatarId:"+mAvatarId);
        }
        if (myCardId < 0) {
            // This is the fallback when the caller passed no card id.
            myCardId = CardUtils.getDefaultMyCardId(getActivity());
        }
        // This runs a content-provider query on the main thread.
        getAvatarIdAndHasAvatar(myCardId);
        mProgressDialog = new ProgressDialogCompat(getActivity());
        return view;
    }

    /**
     * Saves what result handling and reloading need after recreation. mOutputFilePath matters
     * because the capture and crop results read it rather than the returned intent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("mVideoPath", mVideoPath);
        outState.putString("mTemplateId", mTemplateId);
        outState.putString("mOutputFilePath", mOutputFilePath);
        outState.putParcelableArrayList("mMultimediaEntities", mMultimediaEntities);
        outState.putBoolean("isContentChanged", isContentChanged);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
        // Restoring comes before the loader thread starts, because Load5dData decides from
        // mMultimediaEntities whether to parse the file.
        if (savedInstanceState != null) {
            mVideoPath = savedInstanceState.getString("mVideoPath");
            mTemplateId = savedInstanceState.getString("mTemplateId");
            mOutputFilePath = savedInstanceState.getString("mOutputFilePath");
            mMultimediaEntities = savedInstanceState.getParcelableArrayList("mMultimediaEntities");
            isContentChanged = savedInstanceState.getBoolean("isContentChanged", false);
        }

        // A new loader thread starts on each activity creation.
        new Thread(new Load5dData()).start();
    }

    /**
     * Wires the views. FlowLayout cells are 42dp square, so at density 3 they are 126px. The image
     * view is measured unconstrained, and its height is set to width * 5 / 9: a width of 1080
     * gives 600, the same ratio as the 1080x600 crop output.
     */
    void initView(View view) {
        mFlowLayout = (FlowLayout) view.findViewById(R.id.sns_container);
        float d = getActivity().getResources().getDisplayMetrics().density;
        mFlowLayout.setCellHeight((int) (42 * d));
        mFlowLayout.setCellWidth((int) (42 * d));
        mDescriptionEditText = (LimitEditText) view.findViewById(R.id.description_edittext);
        mDescriptionEditText.setMax(1000);
        mImageView = (ImageView) view.findViewById(R.id.media_imageview);

        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mImageView.measure(w, h);
        int width = mImageView.getMeasuredWidth();
        ViewGroup.LayoutParams params = mImageView.getLayoutParams();
        params.width = width;
        params.height = width * 5 / 9;

        CardUtils.debug(TAG, "params.width:" + params.width + " params.height:" + params.height);

        mImageView.setLayoutParams(params);

        // Only the tags chosen here get icon views. findViewWithTag returns null for any other
        // tag, for example the QQ tag, which is never in either set.
        if (CardUtils.isInChina()) {
            sns_tags = new String[] { MultimediaEntity.SNS_LINKEDIN_TAG, MultimediaEntity.SNS_WEIBO_TAG };
        } else {

            sns_tags = new String[] { MultimediaEntity.SNS_FACEBOOK_TAG, MultimediaEntity.SNS_GOOGLEPLUS_TAG,
                    MultimediaEntity.SNS_LINKEDIN_TAG, MultimediaEntity.SNS_TWITTER_TAG };
        }

        for (String sns : sns_tags) {

            ImageView image = new ImageView(getActivity());

            image.setBackgroundResource(getSnsDrawable(sns));
            image.setTag(sns);
            // Icons start disabled. They are enabled when a matching SNS value is loaded or
            // linked.
            image.setEnabled(false);

            mFlowLayout.addView(image);

        }

        view.findViewById(R.id.sns_linearLayout).setOnClickListener(this);
        view.findViewById(R.id.img_multimedia_edt_title_close).setOnClickListener(this);
        mImageView.setOnClickListener(this);
        view.findViewById(R.id.tips_guide_edit_textview).setOnClickListener(this);

    }

    /**
     * Runs on Save5dRunnable's worker thread. It first copies the account uid into the account
     * row's arid column. It then looks for this account's CamCard_Profile sync rows to see whether
     * the data file and <template>.mp4 already have entries. Existing rows are set to state 3 and
     * missing ones are inserted with state 1. A new video is moved into the profile folder. With
     * no new video, an existing video row is set to state 2.
     */
    void save2DbForSync() {
        BcrApplication.AccountState account = ((BcrApplication) getActivity().getApplication()).getCurrentAccount();
        // account.getId() is the account's row id, and it is used both here and as sync_account_id
        // below.
        Uri uri = ContentUris.withAppendedId(CardContacts.Accounts.CONTENT_URI, account.getId());
        ContentValues values = new ContentValues();
        values.put("arid", account.getUid());
        getActivity().getContentResolver().update(uri, values, null, null);
        values.clear();
        uri = CardContacts.FileSyncStateTable.CONTENT_URI;
        Cursor cursor = getActivity().getContentResolver().query(uri, new String[] { "_id", "file_uid" },
                "folder='CamCard_Profile'  AND sync_account_id=?",
                new String[] { String.valueOf(account.getId()) }, null);
        boolean hasData = false;
        boolean hasVideo = false;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 1 is file_uid from the projection, and it is matched against the known
                // file names.
                String syncname = cursor.getString(1);
                CardUtils.debug("MultimediaCardEditFragment", "savet5dtask doingbackground syncname is " + syncname);
                if ("mycard_5d.dat".equals(syncname))
                    hasData = true;
                else {
                    // The video row is found by name: with mTemplateId "t1", syncname must be
                    // "t1.mp4".
                    if ((mTemplateId + ".mp4").equals(syncname))
                        hasVideo = true;
                }
            }
            cursor.close();
        }
        CardUtils.debug("MultimediaCardEditFragment", "savet5dtask doingbackground hasData is " + hasData + " hasVideo " + hasVideo);
        values.clear();
        long time = System.currentTimeMillis();
        // sync_state: 1 未同步, 2 需删除, 3 需更新
        if (hasData) {
            values.put("sync_state", 3);
            values.put("sync_timestamp", time);
            // uri now points at the file sync table, and values was cleared, so only the state and
            // timestamp are written to the matching row.
            getActivity().getContentResolver().update(uri, values,
                    "file_uid=?  AND sync_account_id=?",
                    new String[] { "mycard_5d.dat", String.valueOf(account.getId()) });
        } else {
            values.put("file_name", "mycard_5d.dat");
            values.put("folder", "CamCard_Profile");
            values.put("sync_account_id", account.getId());
            values.put("sync_state", 1);
            values.put("file_uid", "mycard_5d.dat");
            values.put("sync_timestamp", time);
            getActivity().getContentResolver().insert(uri, values);
        }
        values.clear();
        if (mVideoPath != null) // 新生成了一个视频
        {
            if (hasVideo) {
                values.put("sync_state", 3);
                values.put("sync_timestamp", time);
                getActivity().getContentResolver().update(uri, values,
                        "file_uid=?  AND sync_account_id=?",
                        new String[] { mTemplateId + ".mp4", String.valueOf(account.getId()) });
            } else {
                values.put("file_name", mTemplateId + ".mp4");
                values.put("folder", "CamCard_Profile");
                values.put("sync_account_id", account.getId());
                values.put("sync_state", 1);
                values.put("file_uid", mTemplateId + ".mp4");
                values.put("sync_timestamp", time);
                getActivity().getContentResolver().insert(uri, values);
            }
            // The destination sits beside mycard_5d.dat: CARD_FOLDER + uid + "/.CamCard_Profile/"
            // + <template>.mp4.
            String newVideoPath = Const.CARD_FOLDER + account.getUid() + File.separator + ".CamCard_Profile" + File.separator + mTemplateId + ".mp4";

            // 将视频移到 .CamCard_Profile 目录下
            File newFile = new File(newVideoPath);
            File tmpvideo = new File(mVideoPath);
            if (tmpvideo.exists()) {
            	// The result of renameTo is not checked. After a move, mVideoPath still names the
            	// temp path, so the dialog's play option falls back to the stored 5d_video value.
            	tmpvideo.renameTo(newFile);
            }
        } else { // 视频被删除了
            // mVideoPath is null here both after deleteVideo and when no video was recorded or
            // picked since the fragment was created or restored.
            if (hasVideo) {
                values.put("sync_state", 2);
                values.put("sync_timestamp", time);
                getActivity().getContentResolver().update(uri, values,
                        "file_uid=?  AND sync_account_id=?",
                        new String[] { mTemplateId + ".mp4", String.valueOf(account.getId()) });
            }
        }
    }

    /**
     * Loads the current document, or the bundled template when the account has no file. It
     * rewrites the Time= line to the current epoch seconds, swaps the JSON in the script block for
     * data, and writes the result as UTF-8. It returns false only when an exception is caught. An
     * empty document returns true and writes nothing.
     */
    boolean save5d(String data) {
        BcrApplication.AccountState as = ((BcrApplication) getActivity().getApplicationContext()).getCurrentAccount();
        String path = Const.CARD_FOLDER + as.getUid() + File.separator + ".CamCard_Profile" + File.separator + "mycard_5d.dat";
        
        File file = new File(path);
        String doc = getStrFrom5dFile(file);

        if(!TextUtils.isEmpty(doc)){
        
            OutputStreamWriter writer =null;
            try {
                //更新时间
                String updateTime = doc.substring(doc.indexOf("Time="), doc.indexOf("Name="));
                doc = doc.replace(updateTime, "Time=" + System.currentTimeMillis() / 1000 + "\n");
                
                // The non-greedy group captures everything up to the first closing script tag.
                // [\s\S] lets it span newlines without the DOTALL flag.
                String reg = "<script id=\"json\".*?>([\\s\\S]*?)</script>";
                Pattern p = Pattern.compile(reg);
                Matcher m = p.matcher(doc);
                String json = null;
                if (m.find()) {
                    json = m.group(1);
                }
             
                // String.replace swaps every occurrence of the old JSON text in the document, not
                // only the one inside the script block.
                String s1 = doc.replace(json, data);
                // With append set to false, the file is replaced rather than extended.
                final ISEncryptFile.FileOutputStream fos = new ISEncryptFile.FileOutputStream(file,false);
                
                writer = new OutputStreamWriter(fos, "UTF-8");
                writer.write(s1);
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
                if(writer!=null){
                    try {
                        writer.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                return false;
            } 
        }
        return true;
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns all bytes. It does not close the
     * input; both callers close it in their finally blocks.
     */
    private byte[] getByteFromInputStream(InputStream in) throws IOException{
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        byte[] temp = new byte[1024];
        int size = 0;
        while ((size = in.read(temp)) != -1) {
            baos.write(temp,0,size);
        }
        byte[] fileContent = baos.toByteArray();
        baos.close();
        return fileContent;
    }
    /**
     * Returns the document as text, decoded with the platform default charset. When the account's
     * file does not exist, the bundled asset is used, so a first edit starts from that template.
     * An IOException leaves the result as an empty string.
     */
    private String getStrFrom5dFile(File file) {
        
        String doc="";
      
        //5D名片文件不存在时，读取本地assets下的文件
        if(!file.exists()){
            InputStream in = null;
            try {
                in = getResources().getAssets().open("mycard_5d.dat");
                byte[] fileContent = getByteFromInputStream(in);
                doc=new String(fileContent);
            
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally{
                if(in!=null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            FileInputStream in = null;
            try {
                
                in =new FileInputStream(file);
                byte[] fileContent = getByteFromInputStream(in);
                doc=new String(fileContent);
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally{
                if(in!=null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            
        }
        return doc;
        
    }
    private void webContacts(String website) {
        GAUtil.trackEvent(getActivity(), "ViewCardInfo3", "details_tab_web", "", 0);
        Logger.print(5082);
        if (!TextUtils.isEmpty(website)) {

            if (website.length() > 2) {
                String firstString = website.substring(0, 1);
                while (firstString.equals("/")) {
                    website = website.substring(1, website.length());
                    firstString = website.substring(0, 1);
                }
            }
            if (!website.contains("http://")) {
                website = "http://" + website;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
            startActivity(Intent.createChooser(intent, getString(R.string.whichApplication)));
        }

    }

    /**
     * Maps an SNS tag to its icon background. Any other tag, including the QQ tag, gets sns_other.
     */
    int getSnsDrawable(String tag) {
        if (MultimediaEntity.SNS_FACEBOOK_TAG.equals(tag))
            return R.drawable.sns_facebook_bg;
        if (MultimediaEntity.SNS_TWITTER_TAG.equals(tag))
            return R.drawable.sns_twitter_bg;
        if (MultimediaEntity.SNS_LINKEDIN_TAG.equals(tag))
            return R.drawable.sns_linkin_bg;
        if (MultimediaEntity.SNS_WEIBO_TAG.equals(tag))
            return R.drawable.sns_weibo_bg;
        if (MultimediaEntity.SNS_GOOGLEPLUS_TAG.equals(tag))
            return R.drawable.sns_googleplus_bg;
        return R.drawable.sns_other;
    }

    private String mOutputFilePath;
    private ProgressDialogCompat mProgressDialog;

    /**
     * Runs on the Load5dData thread and also sets mTemplateId as a side effect. The template id is
     * read between `<template id="` and `"></template>`, or the first `"/>` after the start when
     * the closing tag is absent: `<template id="t1"></template>` gives "t1". Each top-level JSON
     * key becomes one entity. The 5d_sns object is the exception: its inner keys, such as
     * 5d_sns_facebook, become separate entities. Missing JSON yields an empty list; a parse
     * exception returns whatever was collected before it.
     */
    public ArrayList<MultimediaEntity> parserHtml(Context context) {
        BcrApplication.AccountState as = ((BcrApplication) context.getApplicationContext()).getCurrentAccount();

        ArrayList<MultimediaEntity> entities = new ArrayList<MultimediaEntity>();
        String path = Const.CARD_FOLDER + as.getUid() + File.separator + ".CamCard_Profile" + File.separator + "mycard_5d.dat";
        File file = new File(path);
        CardUtils.debug(TAG, "path=" + path + "  file.exists()=" + file.exists());
        String doc = getStrFrom5dFile(file);
        if(!TextUtils.isEmpty(doc)){
            try {
                int begain = doc.indexOf("<template id=\"");
                int end = doc.indexOf("\"></template>");
                if (end == -1)
                    end = doc.indexOf("\"/>", begain);
                // mTemplateId keeps its previous value when the markers are missing or out of
                // order.
                if (begain != -1 && end != -1 && end > begain)
                    mTemplateId = doc.substring(begain + "<template id=\"".length(), end);
                CardUtils.debug(TAG, "mTemplateId:" + mTemplateId);
    
                String reg = "<script id=\"json\".*?>([\\s\\S]*?)</script>";
                Pattern p = Pattern.compile(reg);
                Matcher m = p.matcher(doc);
                String json = null;
                if (m.find()) {
                    json = m.group(1);
                }
    
                if (!TextUtils.isEmpty(json)) {
                    // The captured block usually has whitespace around the JSON, so it is trimmed
                    // before parsing.
                    JSONObject jsonObject = new JSONObject(json.trim());
                    Iterator it = jsonObject.keys();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        CardUtils.debug(TAG, "key=" + key);
                        if (key.equals("5d_sns")) {
                            JSONObject snsObjects = jsonObject.getJSONObject("5d_sns");
    
                            Iterator<String> in = snsObjects.keys();
                            while (in.hasNext()) {
                                String innerkey = in.next();
                                // optString turns non-string values into their text form and
                                // returns "" for null members.
                                String value = snsObjects.optString(innerkey);
                                MultimediaEntity entity = new MultimediaEntity();
                                entity.setMultimediaKey(innerkey);
                                entity.setMultimediaValue(value);
                                entities.add(entity);
                            }
                        } else {
                            MultimediaEntity entity = new MultimediaEntity();
                            String value = jsonObject.optString(key);
                            entity.setMultimediaKey(key);
                            if(key.equals("5d_description")){
                                // Bracket markup of the form [tag attrs]text[/tag] is reduced to
                                // its text, so "[b x=1]Hi[/b]" becomes "Hi". The \s after the name
                                // means a bare "[b]Hi[/b]" is left as it is, and \1 requires the
                                // closing name to match the opening one.
                                value = value.replaceAll("\\[(\\w+)\\s[^\\]]*\\](.*?)\\[\\/\\1\\]", "$2");
                            }
                            entity.setMultimediaValue(value);
                            entities.add(entity);
                        }
    
                    }
                    return entities;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return entities;
    }

    /**
     * The onboarding flows get the menu_next menu; ordinary edits get the edit menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isFromAddMyCardInput || isFromCaptureAddMyCard)
            inflater.inflate(R.menu.menu_next, menu);
        else
            inflater.inflate(R.menu.edit_multimedia_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Save starts save5dCard. For home: on tablets in an onboarding flow, EXTRA_CODE_CANCEL is
     * stored as true; on phones in the input flow, the app's main screen is opened with CLEAR_TOP
     * and the host finishes. The default return value leaves the event unconsumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_save) {
            save5dCard();
        } else if (id == android.R.id.home) {
        	
        	if(CardUtils.isTabletDevice(getActivity())){
        		if(isFromAddMyCardInput || isFromCaptureAddMyCard){
	                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	                // commit writes the preference synchronously, before the screen can go away.
	                preferences.edit().putBoolean("EXTRA_CODE_CANCEL", true).commit();
        		}
        		
        	}else if(isFromAddMyCardInput){
                Intent intent = new Intent(getActivity(), ((BcrApplication) getActivity().getApplication()).getMainClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * In an onboarding flow with nothing entered, nothing is written and the user moves straight
     * on. Otherwise the JSON is built here on the calling thread, because it reads the EditText,
     * and is written by a worker thread. RESULT_OK is set in both branches.
     */
    public void save5dCard() {

        if (isEmpty() && (isFromCaptureAddMyCard || isFromAddMyCardInput)) {
            if (isFromAddMyCardInput) {
                Intent intent = new Intent(getActivity(), AuthenticatePhoneNumberActivity.class);
                startActivity(intent);
            } else if (isFromCaptureAddMyCard) {
                Intent intent = new Intent(getActivity(), MyCardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            String s = parser2JsonString();
            new Thread(new Save5dRunnable(s)).start();
        }
      getActivity().setResult(Activity.RESULT_OK);
    }

    /**
     * Returns true when every non-image entity has an empty value and the description box is
     * empty. An image entry counts as content only after a capture or pick in this session, so a
     * loaded or default image alone leaves the card empty. With a null list, only the description
     * decides.
     */
    boolean isEmpty() {
        boolean result = true;
        if (mMultimediaEntities != null) {
            for (MultimediaEntity entity : mMultimediaEntities) {

                if (!entity.getMultimediaKey().equals(MultimediaEntity.MEDIA_IMAGE_TAG)) {

                    if (!TextUtils.isEmpty(entity.getMultimediaValue())) {
                        result = false;
                        break;
                    }
                } else {
                    if (mIsEditImage) {
                        result = false;
                        break;
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(mDescriptionEditText.getText().toString())) {
            result = false;
        }
        return result;
    }

    /**
     * Appends the current description as a new entity, then builds the JSON. Keys starting with
     * 5d_sns go into a nested 5d_sns object, and all others stay top-level. For example,
     * facebook=url plus description "hi" gives
     * {"5d_description":"hi","5d_sns":{"5d_sns_facebook":url}}.
     */
    String parser2JsonString() {

        MultimediaEntity mentity = new MultimediaEntity();
        mentity.setMultimediaKey(MultimediaEntity.DECRIPTION_TAG);
        mentity.setMultimediaValue(mDescriptionEditText.getText().toString());
        mMultimediaEntities.add(mentity);

        JSONObject jsonObject = new JSONObject();
        JSONObject snsJson = new JSONObject();
        for (MultimediaEntity entity : mMultimediaEntities) {
            try {
                if (entity.getMultimediaKey().startsWith("5d_sns")) {
                    snsJson.put(entity.getMultimediaKey(), entity.getMultimediaValue());
                } else {
                    // JSONObject.put keeps the last value for a key, so the description appended
                    // above wins over a 5d_description loaded from the file.
                    jsonObject.put(entity.getMultimediaKey(), entity.getMultimediaValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // With no SNS entries, the 5d_sns key is left out entirely.
        if (snsJson.length() > 0)
            try {
                jsonObject.put("5d_sns", snsJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return jsonObject.toString();

    }

    /**
     * Request codes for startActivityForResult. CROP is shared by the gallery, camera and
     * LoadPicasaImageTask paths.
     */
    private final int ACTION_PICK_PIC = 103;
    private final int REQUEST_CAPTURE_PHOTO = 104;
    private final int CROP = 102;

    private final int REQUEST_CAPTURE_VIEDO = 105;
    private final int REQUEST_PICK_VIEDO = 106;

    /**
     * Handles only RESULT_OK results. A picked image has its path resolved in the background and
     * is then cropped to 1080x600. A captured photo is cropped into mOutputFilePath. A crop result
     * is base64-encoded with a data-URI prefix, shown, and upserted as 5d_image. A video capture
     * or pick produces a thumbnail, puts the file at the temp <template>.mp4 path, and starts
     * UploadVideoRunnable.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ACTION_PICK_PIC) {
                Uri uri = data.getData();
                if (uri != null) {
                    GetImageTask getImageTask = new GetImageTask(this.getActivity());
                    getImageTask.setOnGetImageListener(new GetImageTask.OnGetImageListener() {

                        @Override
                        public void onGet(String path) {
                            if (path != null) {
                                // The picked file is both the crop input and the crop output, so
                                // cropping overwrites it. The CROP branch with no returned uri
                                // reads this path back.
                                mOutputFilePath = path;
                                Intent intent = new Intent(getActivity(), CropImageActivity.class);
                                Uri uri = Uri.fromFile(new File(path));
                                intent.setData(uri);
                                intent.putExtra("output", uri);
                                intent.putExtra("outputW", 1080);
                                intent.putExtra("outputH", 600);
                                startActivityForResult(intent, CROP);
                            } else
                                Toast.makeText(getActivity(), getString(R.string.c_msg_file_load_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                    getImageTask.execute(uri);
                }
                // This is set as soon as the pick returns OK, even if no uri came back or the crop
                // is later abandoned.
                mIsEditImage = true;
            } else if (requestCode == CROP) {
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                }
                CardUtils.debug("MultimediaCardEditFragment", "uri " + uri);
                if (uri != null) {

                    // When the crop returned a uri, its file is used. If that file needs scaling,
                    // the scaled copy written to mOutputFilePath is encoded instead.
                    String path = CardUtils.getPathFromUriIncludingPng(getActivity(), uri);
                    boolean isNeedScale = CardUtils.isNeedScaleBitmap1024(path);
                    if (isNeedScale) {
                        CardUtils.scaleBitmap1024(path, 0, mOutputFilePath, false);
                    }

                    CardUtils.debug(TAG, "mOutputFilePath:" + mOutputFilePath);
                    String encode = ImageUtil.getImageBase64(isNeedScale ? mOutputFilePath : path);
                    mImageView.setImageBitmap(ImageUtil.loadBitmapFromStringBase64(encode));
                    // Only jpg and png get a data-URI prefix. Any other format is stored as bare
                    // base64, which Load5dData then decodes without stripping anything.
                    if (FileFormatUtil.isJpgFile(path)) {
                        encode = "data:image/jpg;base64," + encode;
                    } else if(FileFormatUtil.isPngFile(path)){
                        encode = "data:image/png;base64," + encode;
                    }
                    putEntity2List(MultimediaEntity.MEDIA_IMAGE_TAG, encode);
                    isContentChanged = true;
                } else {
                    // With no uri returned, the crop result is read from mOutputFilePath, the
                    // output path passed to the crop activity.
                    boolean isNeedScale = CardUtils.isNeedScaleBitmap1024(mOutputFilePath);
                    if (isNeedScale) {
                        CardUtils.scaleBitmap1024(mOutputFilePath, 0, mOutputFilePath, false);
                    }

                    CardUtils.debug(TAG, "mOutputFilePath:" + mOutputFilePath);
                    String encode = ImageUtil.getImageBase64(mOutputFilePath);
                    mImageView.setImageBitmap(ImageUtil.loadBitmapFromStringBase64(encode));
                    if (FileFormatUtil.isJpgFile(mOutputFilePath)) {
                        encode = "data:image/jpg;base64," + encode;
                    } else if(FileFormatUtil.isPngFile(mOutputFilePath)){
                        encode = "data:image/png;base64," + encode;
                    }
                    putEntity2List(MultimediaEntity.MEDIA_IMAGE_TAG, encode);
                    isContentChanged = true;
                }
            } else if (requestCode == REQUEST_CAPTURE_PHOTO) {
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                }
                CardUtils.debug("MultimediaCardEditFragment", "uri " + uri);
                if (uri != null) {

                    Intent intent = new Intent(getActivity(), CropImageActivity.class);

                    Uri cropuri = null;
                    if (uri.toString().startsWith("file")) {
                        cropuri = uri;
                    } else
                        cropuri = Uri.fromFile(new File(CardUtils.getPathFromUriIncludingPng(getActivity(), uri)));

                    intent.setData(cropuri);
                    // The crop output goes to the path given to the camera, so the cropped image
                    // replaces the captured one.
                    intent.putExtra("output", Uri.fromFile(new File(mOutputFilePath)));
                    intent.putExtra("outputW", 1080);
                    intent.putExtra("outputH", 600);
                    startActivityForResult(intent, CROP);
                } else {
                    Intent intent = new Intent(getActivity(), CropImageActivity.class);
                    Uri uri1 = Uri.fromFile(new File(mOutputFilePath));
                    intent.setData(uri1);
                    intent.putExtra("output", uri1);
                    intent.putExtra("outputW", 1080);
                    intent.putExtra("outputH", 600);
                    startActivityForResult(intent, CROP);
                }
                mIsEditImage = true;
            } else if (requestCode == REQUEST_CAPTURE_VIEDO) {

                if (data != null) {
                    Bitmap videoThumb = data.getParcelableExtra("THUMB");
                }
                // captureVideo gave the camera this same path, so the recording is expected here.
                // mTemplateId must not have changed in between.
                mVideoPath = Const.CARD_TMP_FOLDER + File.separator + mTemplateId + ".mp4";
                CardUtils.debug(TAG, "mVideoPath:" + mVideoPath);
                // createVideoThumbnail returns null when it fails; cut_bitmap passes null through,
                // so the image view is cleared.
                Bitmap videoThumbBitmap = ThumbnailUtils.createVideoThumbnail(mVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                Bitmap realBitmap = cut_bitmap(videoThumbBitmap);

                mImageView.setImageBitmap(realBitmap);
                File file = new File(mVideoPath);
                if (file.exists()) {
                    new Thread(new UploadVideoRunnable()).start();
                }
                isContentChanged = true;
            } else if (requestCode == REQUEST_PICK_VIEDO) {
                Uri uri = data.getData();
                ContentResolver resolver = this.getActivity().getContentResolver();
                // The query reads the file path, the duration in milliseconds and the size in
                // bytes. A 45000 ms clip is over 30000 and rejected; a 12 MB file is over 10485760
                // bytes and rejected.
                Cursor cur = resolver.query(uri, new String[] { MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DURATION,
                        MediaStore.Video.VideoColumns.SIZE }, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    String title = cur.getString(cur.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                    int duration = cur.getInt(cur.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                    int size = cur.getInt(cur.getColumnIndex(MediaStore.Video.VideoColumns.SIZE));
                    CardUtils.debug(TAG, "ddebug REQUEST_PICK_VIEDO temp " + title + " duration " + duration + " size" + size + " mVideoPath is " + mVideoPath);
                    if (duration > MAX_VIDEO_LENGTH) {
                        new DialogHelper.Builder(getActivity()).setTitle(R.string.c_video_cannot_create)
                                .setMessage(getString(R.string.c_video_max_length_msg, MAX_VIDEO_LENGTH / 1000))
                                .setNegativeButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();

                        if (cur != null)
                            cur.close();

                        return;
                    } else if (size > MAX_VIDEO_SIZE) {
                        new DialogHelper.Builder(getActivity()).setTitle(R.string.c_video_cannot_create)
                                .setMessage(getString(R.string.c_video_max_size_msg, MAX_VIDEO_SIZE / 1024 / 1024))
                                .setNegativeButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();

                        if (cur != null)
                            cur.close();
                        return;
                    } else {

                        if (data != null) {
                            Bitmap videoThumb = data.getParcelableExtra("THUMB");
                        }

                        Bitmap videoThumbBitmap = ThumbnailUtils.createVideoThumbnail(title, MediaStore.Video.Thumbnails.MINI_KIND);
                        Bitmap realBitmap = cut_bitmap(videoThumbBitmap);

                        mImageView.setImageBitmap(realBitmap);

                        // The picked video is copied to the same temp path a recording would use,
                        // so saving and syncing see one location. A failed copy is only logged:
                        // mVideoPath stays set but no upload runnable starts.
                        mVideoPath = Const.CARD_TMP_FOLDER + File.separator + mTemplateId + ".mp4";
                        File file = new File(mVideoPath);

                        File orgfile = new File(title);
                        if (orgfile.exists()) {
                            try {
                                CardUtils.copyFile(orgfile, file);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (file.exists()) {
                            new Thread(new UploadVideoRunnable()).start();
                        }

                        if (cur != null)
                            cur.close();
                    }
                    // Only an accepted video marks the content changed; the rejections return
                    // before this point.
                    isContentChanged = true;
                } else if (cur != null) {
                    cur.close();
                }

            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows progress, parses the file when needed, then sends each entity to mHandler by key. SNS
     * entities are shown only when their value starts with "http" or "www". An image whose base64
     * fails to decode is replaced by the bundled default image, and the entity itself is rewritten
     * as a png data URI. MSG_LINK is sent, but its handler case does nothing.
     */
    class Load5dData implements Runnable {

        @Override
        public void run() {

            mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
            // sns_tags is set in initView, which runs in onCreateView before onActivityCreated
            // starts this thread.
            List<String> snsList = Arrays.asList(sns_tags);
            // Runs off the UI thread, and every view update goes through mHandler. A list restored
            // in onActivityCreated is kept and only shown.
            if (mMultimediaEntities == null)
                mMultimediaEntities = parserHtml(MultimediaCardEditFragment.this.getActivity());
            for (MultimediaEntity entity : mMultimediaEntities) {
                String key = entity.getMultimediaKey();
                String value = entity.getMultimediaValue();
                if (snsList.contains(key)) {
                    if (!TextUtils.isEmpty(value) && (value.startsWith("http") || value.startsWith("www")))
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_SNS, entity));
                } else if (MultimediaEntity.LINK_TAG.equals(key)) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_LINK, value));
                } else if (MultimediaEntity.MEDIA_IMAGE_TAG.equals(key)) {
                    // The data-URI prefix is removed so that only the base64 payload reaches the
                    // decoder.
                    if (value.startsWith("data:image/jpg;base64,")) {
                        value = value.replace("data:image/jpg;base64,", "");
                    } else if (value.startsWith("data:image/png;base64,")) {
                        value = value.replace("data:image/png;base64,", "");
                    }
                    Bitmap bm = ImageUtil.loadBitmapFromStringBase64(value);
                    if (null == bm) {
                        value = getMorenBase64();
                        bm = ImageUtil.loadBitmapFromStringBase64(value);
                        entity.setMultimediaValue("data:image/png;base64," + value);
                    }
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_MEDIA_IMAGE, bm));
                } else if (MultimediaEntity.MEDIA_VIDEO_TAG.equals(key)) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_MEDIA_VIDEO, value));
                } else if (MultimediaEntity.DECRIPTION_TAG.equals(key)) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_DESCRIPTION, value));
                }
            }

            mHandler.sendEmptyMessage(MSG_DISS_PROGRESS);

        }
    }

    /**
     * Upsert by key: updates the first entry with this key, or appends one. UploadVideoRunnable
     * reaches it through putEntity2ListOnUi, so it runs on the handler's thread.
     */
    void putEntity2List(String key, String value) {
        boolean has = false;
        for (MultimediaEntity entity : mMultimediaEntities) {
            // Keys are compared through the field; the first match is updated and any later
            // duplicates are left alone.
            if (entity.multimediaKey.equals(key)) {
                entity.setMultimediaValue(value);
                has = true;
                break;
            }
        }
        if (!has) {
            MultimediaEntity entity = new MultimediaEntity();
            entity.setMultimediaKey(key);
            entity.setMultimediaValue(value);
            mMultimediaEntities.add(entity);
        }

    }

    /**
     * Posts the upsert to mHandler, so the list changes on the handler's thread rather than the
     * caller's. The parameters are final so the Runnable can capture them.
     */
    private void putEntity2ListOnUi(final String key, final String value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                putEntity2List(key, value);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.sns_linearLayout) {
            // SNS 类型: 1 facebook, 2 twitter, 3 linkedIn, 4 qq, 5 googlePlus, 6 weibo
            ArrayList<Integer> list = new ArrayList<Integer>();
            // An SNS counts as already linked when an entity with its key exists, whatever its
            // value. The QQ tag is listed here even though it has no icon.
            for (MultimediaEntity m : mMultimediaEntities) {
                if (m.getMultimediaKey().equals(MultimediaEntity.SNS_FACEBOOK_TAG))
                    list.add(1);
                else if (m.getMultimediaKey().equals(MultimediaEntity.SNS_TWITTER_TAG))
                    list.add(2);
                else if (m.getMultimediaKey().equals(MultimediaEntity.SNS_LINKEDIN_TAG))
                    list.add(3);
                else if (m.getMultimediaKey().equals(MultimediaEntity.SNS_WEIBO_TAG))
                    list.add(6);
                else if (m.getMultimediaKey().equals(MultimediaEntity.SNS_GOOGLEPLUS_TAG))
                    list.add(5);
                else if (m.getMultimediaKey().equals(MultimediaEntity.SNS_QQ_TAG))
                    list.add(4);
            }
            // An avatar is requested only for an existing card without one; Save5dRunnable uses
            // the same condition to decide whether to store a picture.
            boolean isNeed_Avatar =false;
            if(!mHasAvatar && myCardId>0){
                isNeed_Avatar=true;
            }
            SNSAddFragment snsFragmet = SNSAddFragment.getInstance(list,isNeed_Avatar);
            snsFragmet.setOnLoadListener(new SNSAddFragment.OnLoadListener() {

                @Override
                public void onLoad(SNSAddFragment.SNSEntity entity) {
                    // Records the account picture, then maps the code to a tag. The URL is stored
                    // and the icon enabled only when an icon view exists, so a QQ link lands in
                    // userSnsPicList but not in the entity list. isContentChanged is set for any
                    // non-null entity.
                    if (entity != null) {
                        int type = entity.getSubType();
                        userSnsPicList.add(new UserSnsPic(type, entity.getUserPicPath()));
                        String tag = null;
                        switch (type) {
                            case 1: {
                                tag = MultimediaEntity.SNS_FACEBOOK_TAG;
                            }
                                break;
                            case 2: {
                                tag = MultimediaEntity.SNS_TWITTER_TAG;
                            }
                                break;
                            case 3: {
                                tag = MultimediaEntity.SNS_LINKEDIN_TAG;
                            }
                                break;
                            case 6: {
                                tag = MultimediaEntity.SNS_WEIBO_TAG;
                            }
                                break;
                            case 4: {
                                tag = MultimediaEntity.SNS_QQ_TAG;
                            }
                                break;
                            case 5: {
                                tag = MultimediaEntity.SNS_GOOGLEPLUS_TAG;
                            }
                                break;
                        }
                        if (tag != null) {

                            ImageView imageview = (ImageView) mFlowLayout.findViewWithTag(tag);
                            if (imageview != null) {
                                imageview.setEnabled(true);

                                boolean hasdata = false;
                                for (MultimediaEntity mEntity : mMultimediaEntities) {
                                    if (tag.equals(mEntity.multimediaKey)) {
                                        mEntity.setMultimediaValue(entity.getUrl());
                                        hasdata = true;
                                        break;
                                    }
                                }
                                if (!hasdata) {
                                    MultimediaEntity mentity = new MultimediaEntity();
                                    mentity.setMultimediaKey(tag);
                                    mentity.setMultimediaValue(entity.getUrl());
                                    mMultimediaEntities.add(mentity);
                                }
                            }
                        }
                        isContentChanged = true;
                    }

                }

                @Override
                public void onUnLoad(SNSAddFragment.SNSEntity entity) {
                    if (entity != null) {
                        int type = entity.getSubType();
                        // Removes only the first picture of that type. The break right after
                        // remove stops the for-each loop before its iterator can throw
                        // ConcurrentModificationException.
                        for(UserSnsPic userSnsPic:userSnsPicList){
                            if(userSnsPic.type==type){
                                userSnsPicList.remove(userSnsPic);
                                break;
                            }
                        }
                        String tag = null;
                        switch (type) {
                            case 1: {
                                tag = MultimediaEntity.SNS_FACEBOOK_TAG;
                            }
                                break;
                            case 2: {
                                tag = MultimediaEntity.SNS_TWITTER_TAG;
                            }
                                break;
                            case 3: {
                                tag = MultimediaEntity.SNS_LINKEDIN_TAG;
                            }
                                break;
                            case 6: {
                                tag = MultimediaEntity.SNS_WEIBO_TAG;
                            }
                                break;
                            case 4: {
                                tag = MultimediaEntity.SNS_QQ_TAG;
                            }
                                break;
                            case 5: {
                                tag = MultimediaEntity.SNS_GOOGLEPLUS_TAG;
                            }
                                break;
                        }
                        if (tag != null) {

                            ImageView imageview = (ImageView) mFlowLayout.findViewWithTag(tag);
                            if (imageview != null) {
                                imageview.setEnabled(false);
                                // Same pattern: one matching entity is removed, and the loop ends
                                // before iterating the changed list again.
                                for (MultimediaEntity mEntity : mMultimediaEntities) {
                                    if (tag.equals(mEntity.multimediaKey)) {
                                        mMultimediaEntities.remove(mEntity);
                                        break;
                                    }
                                }

                            }
                        }
                        isContentChanged = true;
                    }

                }
            });
            snsFragmet.show(getFragmentManager(), "MultimediaCardEditFragmentAddSns");

        } else if (id == R.id.media_imageview) {
            // hasImage and hasVideo reflect non-empty values only. They reach the dialog as
            // arguments, and the target fragment lets the dialog call back into this fragment.
            boolean hasImage = false;
            boolean hasVideo = false;
            if (mMultimediaEntities != null) {
                for (MultimediaEntity entity : mMultimediaEntities) {
                    if (entity.getMultimediaKey().equals(MultimediaEntity.MEDIA_IMAGE_TAG)) {
                        String value = entity.getMultimediaValue();
                        if (!TextUtils.isEmpty(value)) {
                            hasImage = true;
                        }
                    } else if (entity.getMultimediaKey().equals(MultimediaEntity.MEDIA_VIDEO_TAG)) {
                        String value = entity.getMultimediaValue();
                        if (!TextUtils.isEmpty(value)) {
                            hasVideo = true;
                        }
                    }
                }
            }

            ImageAndVideoOptionFragmentDialog fragmentDialog = new ImageAndVideoOptionFragmentDialog();
            Bundle args = new Bundle();
            args.putBoolean(ImageAndVideoOptionFragmentDialog.ARG_HAS_IMAGE, hasImage);
            args.putBoolean(ImageAndVideoOptionFragmentDialog.ARG_HAS_VODEO, hasVideo);
            fragmentDialog.setArguments(args);
            fragmentDialog.setTargetFragment(this, 0);
            fragmentDialog.show(getFragmentManager(), "MultimediaCardEditFragmentimage_video");
        } else if (id == R.id.tips_guide_edit_textview) {
            Intent i = new Intent(getActivity(), HelpActivity4New.class);
            // Passes the type string "hypercard" with no data uri to the help screen.
            i.setDataAndType(null, "hypercard");
            getActivity().startActivity(i);
        } else if (id == R.id.img_multimedia_edt_title_close) {
            // Hides the banner for this view only; nothing records that it was closed.
            getView().findViewById(R.id.layout_multimedia_edt_title).setVisibility(View.GONE);
        }
    }

    /**
     * Builds a temp path named <current millis>.jpg and stores it in mOutputFilePath before
     * launching the camera, so the result handler knows where the photo is. The path is returned
     * even when no camera app is found.
     */
    String pickPhotoFromCamera() {
        String path = Const.CARD_TMP_FOLDER + System.currentTimeMillis() + ".jpg";
        try {

            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            mOutputFilePath = path;
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
            startActivityForResult(captureIntent, REQUEST_CAPTURE_PHOTO);

        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
        return path;
    }

    private void pickPhotoFromGallery() {
        ImageLoadUtil.go2Gallery(this, ACTION_PICK_PIC);
    }

    /**
     * Resets the first 5d_image entry to the bundled default png and shows it. Without an image
     * entry, nothing changes.
     */
    void deletePhoto() {
        for (MultimediaEntity entity : mMultimediaEntities) {
            String key = entity.getMultimediaKey();

            if (MultimediaEntity.MEDIA_IMAGE_TAG.equals(key)) {

                String encode = getMorenBase64();
                Bitmap bm = ImageUtil.loadBitmapFromStringBase64(encode);
                entity.setMultimediaValue("data:image/png;base64," + encode);
                mImageView.setImageBitmap(bm);
                isContentChanged = true;
                break;
            }
        }
    }

    /**
     * Matches are collected first and changed afterwards, so nothing is removed from the list
     * while it is being iterated. Video entries are dropped and the image is reset to the default.
     * mVideoPath is cleared so that save2DbForSync marks any stored video for deletion. Nothing
     * happens when neither entry exists.
     */
    void deleteVideo() {
        List<MultimediaEntity> entities = new ArrayList<MultimediaEntity>();
        for (MultimediaEntity entity : mMultimediaEntities) {
            String key = entity.getMultimediaKey();

            if (MultimediaEntity.MEDIA_VIDEO_TAG.equals(key) || MultimediaEntity.MEDIA_IMAGE_TAG.equals(key)) {
                entities.add(entity);
            }
        }
        if (entities.size() > 0) {
            String encode = getMorenBase64();
            Bitmap bm = ImageUtil.loadBitmapFromStringBase64(encode);
            for (MultimediaEntity entity : entities) {
                String key = entity.getMultimediaKey();

                if (MultimediaEntity.MEDIA_VIDEO_TAG.equals(key)) {
                    mMultimediaEntities.remove(entity);
                } else if (MultimediaEntity.MEDIA_IMAGE_TAG.equals(key)) {
                    entity.setMultimediaValue("data:image/png;base64," + encode);
                }
            }
            mImageView.setImageBitmap(bm);
            mVideoPath = null;
            isContentChanged = true;
        }
    }

    /**
     * Reads the bundled moren.png asset fully and returns it as Base64.DEFAULT text, which breaks
     * lines every 76 characters. It returns null if reading fails.
     */
    private String getMorenBase64() {
        String encode = null;
        InputStream in;
        try {
            in = getActivity().getAssets().open("moren.png");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int rc = 0;
            while ((rc = in.read(buff, 0, 1024)) > 0) {
                baos.write(buff, 0, rc);
            }
            encode = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            baos.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encode;
    }

    private void captureVideo(boolean isCapture) {
        String videoPath = Const.CARD_TMP_FOLDER + File.separator + mTemplateId + ".mp4";
        if (isCapture) {
            String[] SETTING_KEYS = { "pref_camera_id_key" };
            Intent intent = new Intent(getActivity(), CaptureActivity.class);
            intent.setAction("com.pelrofen.camera.CAPTURE_VIDEO");
            intent.putExtra("EXTRA_FIRST_INDICATORS", SETTING_KEYS);
            intent.putExtra("EXTRA_SHOW_SECOND_LEVEL_CONTROL", false);
            CardUtils.debug("MultimediaCardEditFragment", "captureVideo path is " + videoPath);
            Uri cameraUri = Uri.fromFile(new File(videoPath));
            CardUtils.debug("MultimediaCardEditFragment", "captureVideo uri is " + cameraUri);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            intent.putExtra("EXTRA_VIDEO_MAX_LEN", MAX_VIDEO_LENGTH / 1000);
            startActivityForResult(intent, REQUEST_CAPTURE_VIEDO);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.INTERNAL_CONTENT_URI);
            intent.setType("video/*");
            startActivityForResult(intent, REQUEST_PICK_VIEDO);
        }
    }

    /**
     * Runs off the main thread in this order: show progress, write the file, hide progress,
     * possibly store a head image, mark sync rows, request sync and upload, then send MSG_SAVE.
     * The sync bookkeeping runs even when save5d returned false.
     */
    class Save5dRunnable implements Runnable {

        public Save5dRunnable(String savedata) {
            data = savedata;
        }

        /**
         * Holds the JSON text built by parser2JsonString.
         */
        String data;

        @Override
        public void run() {
            mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
            boolean saved = save5d(data);
            mHandler.sendEmptyMessage(MSG_DISS_PROGRESS);
            if(!mHasAvatar && myCardId>0 && userSnsPicList!=null){
                for(UserSnsPic pic:userSnsPicList){
                    if(!TextUtils.isEmpty(pic.picPath)){
                        // The loop stops at the first picture that saves; pictures with empty
                        // paths are skipped.
                        if(saveHeadIconToDB(pic.picPath)){
                            break;
                        }
                    }
                }
            }
            
            save2DbForSync();
            // Sync and upload are requested only after the rows are marked, so a sync started here
            // finds them already updated.
            MyCardSyncThread.newIntance(getActivity()).requestSync(true, true);
            UploadVideoThread.newIntance(getActivity()).requestUpload();
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SAVE,saved));
        }
    }

    /**
     * Makes a thumbnail of mVideoPath, crops it with cut_bitmap, and returns ImageUtil's base64 of
     * the result.
     */
    private String generateThumb() {
        Bitmap videoThumbBitmap = ThumbnailUtils.createVideoThumbnail(mVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        Bitmap realBitmap = cut_bitmap(videoThumbBitmap);
        String encode = ImageUtil.getImageBase64(realBitmap);
        return encode;
    }

    /**
     * Crops the thumbnail to the middle band, keeping the full width and a height of width * 0.55.
     * A 512x384 thumbnail gives a height of 281 and a top offset of (384 - 281) / 2 = 51.
     * createBitmap throws when the band is taller than the source. Null input returns null.
     */
    private static Bitmap cut_bitmap(Bitmap videoThumbBitmap) {
        Bitmap bitmap = null;
        if (videoThumbBitmap == null) {
            CardUtils.debug("MultimediaCardEditFragment", "ddebug cut_bitmap null");
        } else {
            int height = videoThumbBitmap.getHeight();
            int width = videoThumbBitmap.getWidth();
            int new_width = width;
            int new_height = (int) (width * 0.55f);
            bitmap = Bitmap.createBitmap(videoThumbBitmap, 0, ((height - new_height) / 2), new_width, new_height);
        }
        return bitmap;
    }

    /**
     * A key/value pair. The key is one of the tag constants or any other top-level key found in
     * the file. It is Parcelable so the list survives onSaveInstanceState.
     */
    public static class MultimediaEntity implements Parcelable {

        public String getMultimediaKey() {
            return multimediaKey;
        }

        public void setMultimediaKey(String multimediaKey) {
            this.multimediaKey = multimediaKey;
        }

        public String getMultimediaValue() {
            return multimediaValue;
        }

        public void setMultimediaValue(String multimediaValue) {
            this.multimediaValue = multimediaValue;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the key and then the value; createFromParcel must read them back in the same
            // order.
            dest.writeString(multimediaKey);
            dest.writeString(multimediaValue);

        }

        private String multimediaKey;
        private String multimediaValue;

        /**
         * SNS_TAG is the nesting key in the JSON. Every SNS sub-tag begins with it, which
         * parser2JsonString relies on through startsWith.
         */
        public final static String SNS_TAG = "5d_sns";
        public final static String SNS_FACEBOOK_TAG = "5d_sns_facebook";
        public final static String SNS_TWITTER_TAG = "5d_sns_twitter";
        public final static String SNS_LINKEDIN_TAG = "5d_sns_linkedIn";
        public final static String SNS_WEIBO_TAG = "5d_sns_weibo";
        public final static String SNS_QQ_TAG = "5d_sns_qq";
        public final static String SNS_GOOGLEPLUS_TAG = "5d_sns_googlePlus";

        public final static String LINK_TAG = "5d_link";
        public final static String MEDIA_IMAGE_TAG = "5d_image";
        public final static String MEDIA_VIDEO_TAG = "5d_video";
        public final static String DECRIPTION_TAG = "5d_description";

        public static final Parcelable.Creator<MultimediaEntity> CREATOR = new Parcelable.Creator<MultimediaEntity>() {

            @Override
            public MultimediaEntity[] newArray(int size) {
                return new MultimediaEntity[size];
            }

            @Override
            public MultimediaEntity createFromParcel(Parcel source) {
                MultimediaEntity me = new MultimediaEntity();
                me.setMultimediaKey(source.readString());
                me.setMultimediaValue(source.readString());
                return me;
            }

        };
    }

    /**
     * Resolves a uri to a local file path in the background while a loading dialog shows. On
     * success it opens the crop screen writing to mOutputFilePath; on failure it shows an alert.
     */
    private class LoadPicasaImageTask extends AsyncTask<Uri, Integer, Boolean> {

        private ProgressDialogCompat dialog = null;
        private Uri uri = null;

        @Override
        protected void onPostExecute(Boolean result) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (result) {
                CardUtils.debug("MultimediaCardEditFragment", "loadpicasaImageTask : uri " + uri);
                Intent intent = new Intent(getActivity(), CropImageActivity.class);
                intent.setData(uri);
                intent.putExtra("output", Uri.fromFile(new File(mOutputFilePath)));
                intent.putExtra("outputW", 1080);
                intent.putExtra("outputH", 600);
                startActivityForResult(intent, CROP);
            } else {
                new DialogHelper.Builder(getActivity()).setCancelable(false).setTitle(R.string.dlg_title)
                        .setMessage(R.string.hc_show_dialog_title_load_failed).setPositiveButton(R.string.ok_button, null).show();
            }
        }

        @Override
        protected void onPreExecute() {
            if (dialog == null) {
                dialog = new ProgressDialogCompat(getActivity());
                dialog.setMessage(getString(R.string.loading));
            }
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            Boolean b = false;
            // The path comes from CardUtils; an empty result means the image could not be reached
            // locally.
            String path = CardUtils.getPathFromUriIncludingPng(getActivity(), params[0]);
            if (TextUtils.isEmpty(path)) {
                b = false;
            } else {
                uri = Uri.fromFile(new File(path));
                if (uri != null)
                    b = true;
                else
                    b = false;
            }
            return b;
        }

    }

    /**
     * Static, so the fragment manager can re-create it. It reads the two flags from its arguments
     * and calls back into the target fragment. With no media, or with an image only, it offers
     * capture photo, pick photo, record video and pick video. With a video it offers play,
     * re-record, pick and delete.
     */
    public static class ImageAndVideoOptionFragmentDialog extends DialogFragment {
        private static final String ARG_HAS_IMAGE = "ImageAndVideoOptionFragmentDialog.HAS_IMAGE";
        boolean hasImage = false;
        private static final String ARG_HAS_VODEO = "ImageAndVideoOptionFragmentDialog.HAS_VIDEO";
        boolean hasVideo = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            hasImage = getArguments().getBoolean(ARG_HAS_IMAGE, false);
            hasVideo = getArguments().getBoolean(ARG_HAS_VODEO, false);
            // The cast needs the target set by the host's onClick.
            final MultimediaCardEditFragment host = (MultimediaCardEditFragment) getTargetFragment();

            DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
            Dialog dialog = null;
            if (!hasImage && !hasVideo) {
                String[] items = { getString(R.string.label_capture_photo), getString(R.string.label_pick_photo), getString(R.string.c_video_record),
                        getString(R.string.c_video_pick) };
                builder.setTitle(R.string.c_title_edit_multimedia).setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int which) {
                        switch (which) {
                            case 0:
                                host.pickPhotoFromCamera();
                                break;
                            case 1:
                                host.pickPhotoFromGallery();
                                break;
                            case 2:
                                host.captureVideo(true);
                                break;
                            case 3:
                                host.captureVideo(false);
                                break;
                            default:
                                break;
                        }
                    }
                });
            } else {
                if (hasImage && !hasVideo) {
                    String[] items = { getString(R.string.label_capture_photo), getString(R.string.label_pick_photo), getString(R.string.c_video_record),
                            getString(R.string.c_video_pick) };
                    builder.setTitle(R.string.c_title_edit_multimedia).setItems(items, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int which) {
                            switch (which) {
                                case 0:
                                    host.pickPhotoFromCamera();
                                    break;
                                case 1:
                                    host.pickPhotoFromGallery();
                                    break;
                                case 2:
                                    host.captureVideo(true);
                                    break;
                                case 3:
                                    host.captureVideo(false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                } else if (hasVideo) {

                    String[] items = { getString(R.string.c_video_play), getString(R.string.a_label_recapture), getString(R.string.c_video_pick),
                            getString(R.string.c_video_delete) };
                    builder.setTitle(R.string.c_title_edit_multimedia).setItems(items, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int which) {
                            switch (which) {
                                case 0:
                                    // 播放视频
                                    String video_path = null;
                                    // Plays the local mVideoPath when that file exists. Otherwise
                                    // it uses the first non-empty 5d_video value, such as the
                                    // download URL stored by UploadVideoRunnable. Nothing opens
                                    // when neither exists.
                                    if (host.mVideoPath == null || !new File(host.mVideoPath).exists()) {
                                        for (MultimediaEntity entity : host.mMultimediaEntities) {
                                            if (entity.getMultimediaKey().equals(MultimediaEntity.MEDIA_VIDEO_TAG)) {
                                                String value = entity.getMultimediaValue();
                                                if (!TextUtils.isEmpty(value)) {
                                                    video_path = value;
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        video_path = host.mVideoPath;
                                    }
                                    if (video_path != null) {
                                        CardUtils.debug("MultimediaCardEditFragment", "video_path:" + video_path);
                                        Intent intent = new Intent(getActivity(), ARGuideVideoActivity.class);
                                        intent.putExtra("ARGuideVideoActivity.is_from_hypercard", true);
                                        intent.putExtra("ARGuideVideoActivity.hyper_url", video_path);
                                        startActivity(intent);
                                    }
                                    break;
                                case 1:
                                    host.captureVideo(true);
                                    break;
                                case 2:
                                    host.captureVideo(false);
                                    break;
                                case 3:
                                    host.deleteVideo();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            }
            dialog = builder.create();
            return dialog;
        }

    }

    /**
     * The file itself is not sent here. The runnable stores a download URL for <template>.mp4 with
     * types=mp4 as the 5d_video entry, then encodes a local thumbnail. If that comes back empty,
     * it loads the types=sec image over the network instead. The chosen image is stored as a jpg
     * data URI.
     */
    class UploadVideoRunnable implements Runnable {

        @Override
        public void run() {
            try {

                String tmp = null;
                String uid = ((BcrApplication) getActivity().getApplicationContext()).getCurrentAccount().getUid();
                tmp = WebURLManager.getVideoUrl() + "/download_video?user_id=" + uid + "&file_name=" + mTemplateId + ".mp4&types=mp4";
                putEntity2ListOnUi(MultimediaEntity.MEDIA_VIDEO_TAG, tmp);

                String encodeThumb = generateThumb();
                if (TextUtils.isEmpty(encodeThumb)) {
                    tmp = WebURLManager.getVideoUrl() + "/download_video?user_id=" + uid + "&file_name=" + mTemplateId + ".mp4&types=sec";
                    Bitmap bitmap = ImageUtil.loadBitmap(tmp);
                    encodeThumb = ImageUtil.getImageBase64(bitmap);
                    encodeThumb = "data:image/jpg;base64," + encodeThumb;
                    putEntity2ListOnUi(MultimediaEntity.MEDIA_IMAGE_TAG, encodeThumb);
                } else if (!TextUtils.isEmpty(encodeThumb)) {
                    encodeThumb = "data:image/jpg;base64," + encodeThumb;
                    putEntity2ListOnUi(MultimediaEntity.MEDIA_IMAGE_TAG, encodeThumb);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Hosts the fragment and hands it the intent extras as arguments. The fragment field is set
     * only when savedInstanceState is null; after recreation it stays null, so back press goes
     * straight to the default behaviour.
     */
    public static class Activity extends ActionBarActivity {
        MultimediaCardEditFragment fragment = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            CardUtils.setOrientation(this);
            setContentView(R.layout.new5d_layout);
            if (savedInstanceState == null) {
            	if(CardUtils.isTabletDevice(this)){
            		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);//对pad端
            		 
            	}else{
            		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            	}

                fragment = new MultimediaCardEditFragment();
                Bundle bundle = getIntent().getExtras();
                fragment.setArguments(bundle);
                setTitle(R.string.c_title_edit_multimedia);
                getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
            }
        }

        @Override
        public void setContentView(int layoutResID) {

            // On tablets the layout is placed inside pad_theme_layout's content container with a
            // shadow background and added through addContentView; phones use the normal path.
            if (CardUtils.isTabletDevice(this)) {
                View pview = View.inflate(this, R.layout.pad_theme_layout, null);
                LinearLayout linearLayout = (LinearLayout) pview.findViewById(R.id.content_container);
                View view = View.inflate(this, layoutResID, null);
                ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                view.setBackgroundResource(R.drawable.shadow);
                linearLayout.addView(view, params);

                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                super.addContentView(pview, params);
            } else {
                super.setContentView(layoutResID);
            }
        }

        /**
         * First handles the onboarding flows: on tablets it stores EXTRA_CODE_CANCEL, and on
         * phones in the input flow it opens the main screen and finishes. It then asks whether to
         * save when content changed. Save calls save5dCard, whose MSG_SAVE finishes on success;
         * Cancel finishes without saving.
         */
        @Override
        public void onBackPressed() {
        	
        	if(getIntent()!=null){
        		if(CardUtils.isTabletDevice(this)){
            		if(getIntent().getBooleanExtra("add_my_card_input", false) || getIntent().getBooleanExtra("add_my_card_capture", false)){
	                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	                    preferences.edit().putBoolean("EXTRA_CODE_CANCEL", true).commit();
	            	
            		}
            		
            	}else if ((getIntent().getBooleanExtra("add_my_card_input", false))) {
                    Intent intent = new Intent(this, ((BcrApplication) getApplication()).getMainClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
        	}
            if (fragment != null) {
                // The description counts as a change on its own. With initDescription "Hi" and the
                // field now "Hi!", the prompt shows even though isContentChanged is false.
                if (fragment.IsContentChanged() || !fragment.getInitDescription().equals(fragment.mDescriptionEditText.getText().toString())) {
                    new DialogHelper.Builder(this).setTitle(R.string.dlg_title).setMessage(R.string.c_content_changed_save_or_not)
                            .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    fragment.save5dCard();
                                }
                            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).create().show();
                } else {
                    super.onBackPressed();
                }
            } else
                super.onBackPressed();
        }
    }

}
