/*
 * Takes an image path from the launching intent and, in a background task, writes a scaled
 * full-size copy and a thumbnail under one freshly generated name in the note image and thumbnail
 * folders, then shows the scaled image. On save it records an image note for the contact and
 * returns RESULT_OK. onResume starts the scaling task only once, guarded by scaleStarted. The task
 * assigns imageName, and the save, home and back handlers later use that name to find or delete
 * the two files. A camera-sourced original is deleted once scaling has run.
 */
package com.pelrofen.camcard.cardinfo.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import app.net.ShortUuid;
import com.pelrofen.util.NoteUtil;
import com.pelrofen.view.CustomImageView;

import java.io.File;

public class AddImageNoteActivity extends ActionBarActivity {

    /**
     * Intent extra key for the contact; a missing extra leaves contactId at -1.
     */
    private static final String CONTACT_ID = "contact_id";

    public static final String IMAGE_TYPE = "image_type";

    public static final String IMAGE_PATH = "image_path";

    /** 从相机获得  **/
    public static final int TYPE_CAMERA = 1;

    /** 从相册获得 */
    public static final int TYPE_GALLERY = 2;

    /**
     * Image and thumbnail paths are built by plain string concatenation of these folder prefixes
     * with imageName.
     */
    protected static String IMAGEFOLDER = NoteUtil.IMAGEFOLDER;

    protected static String IMAGE_THUMBFOLDER = NoteUtil.THUMBFOLDER;

    private CustomImageView imageView;

    /**
     * Stays empty until ScaleImageTask assigns a generated name, so any path built before then is
     * just the bare folder prefix.
     */
    protected String imageName = "";

    private long contactId;

    /**
     * Set on the first onResume so that returning to the activity does not rescale the image and
     * create a second pair of files.
     */
    private boolean scaleStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(CardUtils.isTabletDevice(AddImageNoteActivity.this)){
        	wrapDialog(getWindow());
        }
        setContentView(R.layout.activity_addimagenote);
        getSupportActionBar().setTitle(getString(R.string.c_note_title_add_image));
        imageView = (CustomImageView) findViewById(R.id.note_addImage_imageView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scaleStarted) {
            return;
        }
        scaleStarted = true;
        Intent intent = getIntent();
        contactId = intent.getLongExtra(CONTACT_ID, -1);
        String imagePath = intent.getStringExtra(IMAGE_PATH);
        // The default of 0 matches neither TYPE_CAMERA nor TYPE_GALLERY, so the source file is
        // kept.
        int type = intent.getIntExtra(IMAGE_TYPE, 0);
        // Passed to the task as the target height of the thumbnail.
        int height = getResources().getDimensionPixelSize(R.dimen.note_item_image_height);
        ScaleImageTask scaleImageTask = new ScaleImageTask(this, imagePath, type, height);
        scaleImageTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_note_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            quitNotice();
        } else if (id == R.id.save) {
            // A note is saved only when both the scaled image and its thumbnail exist; otherwise
            // any leftover file is deleted and the screen closes without adding a note.
            File file = new File(IMAGEFOLDER + imageName);
            File file_thumb = new File(IMAGE_THUMBFOLDER + imageName);
            if (file.exists() && file_thumb.exists()) {
                save();
            } else {
                NoteUtil.deleteFile(IMAGEFOLDER + imageName);
                NoteUtil.deleteFile(IMAGE_THUMBFOLDER + imageName);
                finish();
            }

        }
        return true;
    }

    private void quitNotice() {
        // The keep-or-discard prompt appears only when a scaled image was written; otherwise there
        // is nothing to keep, so the screen just closes.
        File file = new File(IMAGEFOLDER + imageName);
        if (file.exists()) {
            NoteUtil.quitNotice(AddImageNoteActivity.this, new NoteUtil.QuitNoticeCallback() {
                @Override
                public void onSave() {
                    save();
                    finish();
                }

                @Override
                public void onQuit() {
                    NoteUtil.deleteFile(IMAGEFOLDER + imageName);
                    NoteUtil.deleteFile(IMAGE_THUMBFOLDER + imageName);
                    finish();
                }

            });
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        quitNotice();
    }

    protected void save() {
        long createdTime = System.currentTimeMillis();
        // The same imageName is passed for both file arguments because the image and its thumbnail
        // share one name in different folders.
        NoteUtil.saveImage(this, contactId, imageName, imageName, createdTime);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Runs the two scaling steps off the UI thread and returns a negative value on failure and 1
     * on success.
     */
    class ScaleImageTask extends AsyncTask<Void, Void, Integer> {
        private String srcPath;

        private int type;

        private Context context;

        private int height;

        private ProgressDialogCompat progressDialog;

        public ScaleImageTask(Context context, String srcPath, int type, int height) {
            super();
            this.srcPath = srcPath;
            this.type = type;
            this.context = context;
            this.height = height;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialogCompat(context);
            progressDialog.setMessage(getString(R.string.loading));
            // Not cancelable, so the user cannot act on the screen while the files are still being
            // written.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int ret = 1;
            imageName = ShortUuid.gen() + ".jpg";
            String imagePath = IMAGEFOLDER + imageName;
            String thumbPath = IMAGE_THUMBFOLDER + imageName;
            // A negative return from the full-size scaling means failure, and the thumbnail step
            // is then skipped.
            ret = NoteUtil.scaleImage1600(srcPath, imagePath);
            // The camera original is deleted whatever the scaling result, while a gallery original
            // is left alone.
            if (type == TYPE_CAMERA) {
                NoteUtil.deleteFile(srcPath);
            }
            if (ret >= 0) {

                ret = NoteUtil.scaleThumbImage(imagePath, thumbPath, height);
                // A thumbnail failure also removes the full image so that no half pair remains; on
                // success any non-negative code is normalised to 1.
                if (ret < 0) {
                    NoteUtil.deleteFile(imagePath);
                } else {
                    ret = 1;
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On success the scaled file is loaded; if the bitmap comes back null the view stays
            // empty and no toast is shown.
            if (result >= 0) {
                Bitmap bitmap = CardUtils.loadBitmap(IMAGEFOLDER + imageName);
                if (bitmap != null) {
                    imageView.setBitmap(bitmap);
                }
            } else {
                Toast.makeText(AddImageNoteActivity.this,
                        getString(R.string.c_note_image_toast_loadfailed), Toast.LENGTH_SHORT).show();
            }
        }

    }

}
