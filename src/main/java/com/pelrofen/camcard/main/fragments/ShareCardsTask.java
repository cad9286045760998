/*
 * Packs up to twenty selected cards into one archive file and hands it to an email chooser, with a
 * contact summary of each card in the message body. onPreExecute loads each card id's data from
 * the card provider into IntroCards items and shows a non-cancelable progress dialog;
 * doInBackground passes those ids to VCFUtil.zipCardContent along with mHandler, which moves the
 * dialog's bar as MSG_UPDATE_ZIP_PRG messages arrive. onPostExecute closes the dialog, then either
 * shows the over-limit dialog, does nothing for an empty list, or sends the archive (or shows a
 * failure toast) and tells the UpdateListener. The context must be an Activity, since it is cast
 * both for zipping and for starting the chooser.
 */
package com.pelrofen.camcard.main.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import app.res.DialogHelper;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log.Logger;
import com.pelrofen.util.GAUtil;
import com.pelrofen.util.VCFUtil;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.util.ArrayList;

public class ShareCardsTask extends AsyncTask<Void, Integer, Integer> {

    private Context mContext;
    /**
     * Card ids to share; must be non-null before execute, since initAdapter calls size() on it
     * without a check.
     */
    private ArrayList<Long> mCards;
    private ArrayList<IntroCards> mCardItemList;
    /**
     * Path returned by VCFUtil.zipCardContent, set on the worker thread and read in onPostExecute;
     * null or empty means the zip failed.
     */
    private String encodeFile;

    /**
     * Checked against mCards in doInBackground; 21 or more ids give ERROR_EXCEED_MAX_NUMBER.
     */
    private static final int MAX_INTRO_NUM = 20;

    /**
     * Result codes are distinct small ints, negatives for the two refusals and the failure, 0 for
     * success, so onPostExecute can branch on the one returned value.
     */
    private static final int ERROR_EXCEED_MAX_NUMBER = -1;
    private static final int ERROR_NO_CARDS = -2;

    private static final int SUCCESS = 0;
    private static final int FAIL = -3;

    /**
     * Scale of the progress bar; the per-card step in doInBackground is derived from it.
     */
    private static final int MAX_PROGRESS = 100;
    /**
     * 压缩显示进度的
     */
    private ProgressDialogCompat mZipPrgDlg;
    private static final int PRG_DLG_ZIP = 10;

    /**
     * Message code handed to VCFUtil for progress updates; mHandler reacts only to this value.
     */
    private static final int MSG_UPDATE_ZIP_PRG = 100;

    /**
     * Request code for startActivityForResult; the reply goes to the Activity's onActivityResult,
     * not to this task.
     */
    private static final int REQ_CODE_SEND_SUCCESS = 200;

    /**
     * Receives updateCards after a send attempt or a zip failure; onPostExecute calls it without a
     * null check, so set it before execute.
     */
    private UpdateListener mListener;

    public void setUpdateListener(UpdateListener listener) {
        this.mListener = listener;
    }

    public ShareCardsTask(Context context, ArrayList<Long> cards) {
        this.mContext = context;
        this.mCards = cards;
    }

    @Override
    protected void onPreExecute() {
        // Must run before doInBackground, which reads mCardItemList. It queries the provider on
        // the UI thread, and mCards must be non-null here.
        initAdapter();
        if (mZipPrgDlg == null) {
            mZipPrgDlg = new ProgressDialogCompat(mContext);
            mZipPrgDlg.setTitle(mContext.getString(R.string.zip_file_progress));
            mZipPrgDlg.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
            mZipPrgDlg.setMax(MAX_PROGRESS);
            // Not cancelable, so the user cannot dismiss it before onPostExecute does.
            mZipPrgDlg.setCancelable(false);
        }

        mZipPrgDlg.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Recorded before any check, so over-limit attempts are tracked too.
        GAUtil.trackEvent(mContext, "ShareCardsTask",
                "multiple_share_cards",
                "", 0L);
        // The limit is checked on the raw id list after initAdapter has already queried every
        // card; 25 ids still load 25 cards before failing here.
        if (mCards != null && mCards.size() > MAX_INTRO_NUM) {
            return ERROR_EXCEED_MAX_NUMBER;
        }
        if (mCardItemList.size() > 0) {
            int len = mCardItemList.size();
            // Each card's share of the bar: 4 cards give a step of 25.0, 3 give about 33.3.
            float step = (float) MAX_PROGRESS / (float) len;
            long[] cardids = new long[len];
            for (int i = 0; i < len; i++) {
                IntroCards introCard = mCardItemList.get(i);
                cardids[i] = introCard.cardId;
            }
            // Runs on the worker thread; mHandler is passed in so progress messages are handled on
            // the thread that built this task.
            encodeFile = VCFUtil.zipCardContent((Activity) mContext, cardids,
                    mHandler, MSG_UPDATE_ZIP_PRG, step);
            Logger.print(4001);
            Logger.print(1091);
            // A null or empty path counts as failure.
            if (TextUtils.isEmpty(encodeFile))
                return FAIL;
            else
                return SUCCESS;
        } else {
            // Reached when mCards was empty, so initAdapter added no items.
            return ERROR_NO_CARDS;
        }
    }

    /**
     * Per-card data filled by initAdapter; doInBackground reads cardId, and getIntroCardsInfo
     * reads cardId, name and email.
     */
    class IntroCards {
        /** Card id(number) of those need to send. */
        public long cardId = -1;
        public String syncCardId;
        /** Email address of those need to send. */
        public String email;
        public String cardPath;
        public String backCardPath;
        public String headPath;
        public String thumbPath;
        public int frontAngle;
        public String name;

        public String vcardFileName;
        public VCardEntry vcard = null;
        /**
         * Template Id
         */
        public String templateId = null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Done first so the dialog is gone before any follow-up dialog, toast or chooser appears.
        if (mZipPrgDlg != null && mZipPrgDlg.isShowing()) {
            mZipPrgDlg.dismiss();
        }

        // The listener is not called in this branch or the empty-list branch.
        if (ERROR_EXCEED_MAX_NUMBER == result) {
            new DialogHelper.Builder(mContext)
                    .setTitle(R.string.c_intro_failed_title)
                    .setMessage(R.string.c_intro_failed_msg)
                    .setPositiveButton(R.string.mycard_first_time_iknow, null)
                    .create().show();

        } else if (ERROR_NO_CARDS == result) {
            // Nothing to do
        } else {
            // Both the send path and the failure toast end with the listener call below.
            if (result == SUCCESS) {
                go2SendEmail(encodeFile);
            } else {
                Toast.makeText(mContext, R.string.zip_file_fail,
                        Toast.LENGTH_LONG).show();
            }
            mListener.updateCards();
        }
    }
    
    private void go2SendEmail(String filePath) {
        long defaultMyCardId = CardUtils.getDefaultMyCardId(mContext);
        String email = "";
        String mSubject = mContext.getString(R.string.app_name);

        if (defaultMyCardId > 0) {
            Uri uri = ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI_PERSON,
                    defaultMyCardId);
            String[] projection = {
                "data1"
            };
            String selection = "content_mimetype = 1";
            Cursor cursor = mContext.getContentResolver().query(uri,
                    projection, selection, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    email = cursor.getString(0);
                }
                cursor.close();
            }
        }

        String subject = mContext.getString(R.string.intro_subject);

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/octet-stream");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Replaces the type set two lines up, so the intent carries application/x-tar.
        emailIntent.setType("application/x-tar");

        // On the only call path filePath is the non-empty encodeFile; a null path would send the
        // intent without EXTRA_STREAM.
        if (filePath != null) {
            File attachment = new File(filePath);
            // Uri.fromFile gives a file-scheme Uri pointing straight at the archive path.
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
        }

        // Body is the opening text, then one blank-line-led summary block per card, then the
        // closing text.
        String body = mContext.getString(R.string.c_intro_preview_email_body1)
                + "\n" + getIntroCardsInfo() + "\n"
                + mContext.getString(R.string.c_intro_preview_email_body2);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        // createChooser makes the system list matching apps; the result returns to the Activity
        // tagged with REQ_CODE_SEND_SUCCESS.
        Intent chooserIntent = Intent.createChooser(emailIntent, subject);
        ((Activity) mContext).startActivityForResult(chooserIntent,
                REQ_CODE_SEND_SUCCESS);

    }
    
    /**
     * Builds the plain-text summary from mCardItemList, running provider queries on the calling
     * thread (the UI thread via onPostExecute). Each block starts with a blank line and a Name
     * line, written even when card.name is null (printed as null); company, title, phone and email
     * lines appear only when non-blank.
     */
    private String getIntroCardsInfo() {
        StringBuilder sb = new StringBuilder();
        if (mCardItemList != null) {
            ContentResolver resolver = mContext.getContentResolver();
            final String nameinfo = mContext.getString(R.string.name);
            final String companyinfo = mContext.getString(R.string.company);
            final String titleinfo = mContext.getString(R.string.jobtitle);
            final String phoneinfo = mContext.getString(R.string.label_phone);
            final String emailinfo = mContext.getString(R.string.label_email);
            for (IntroCards card : mCardItemList) {
                String name = card.name;
                sb.append("\n");
                sb.append(nameinfo + ": " + name + "\n");
                // The same per-card Uri serves both the company/title query and the phone query.
                Uri uri = ContentUris.withAppendedId(
                        CardContacts.CardContent.CONTENT_URI_PERSON, card.cardId);
                String[] projection = {
                        "data6",
                        "data4"
                };
                // Only the first row of type 4 is read: data6 as company, data4 as title.
                String selection = "content_mimetype = 4";
                Cursor cursor = resolver.query(uri, projection, selection,
                        null, null);
                String title = "";
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String company = cursor.getString(0);
                        if (company != null && company.trim().length() > 0) {
                            sb.append(companyinfo + ": " + company + "\n");
                        }
                        title = cursor.getString(1);
                        if (title != null && title.trim().length() > 0) {
                            sb.append(titleinfo + ": " + title + "\n");
                        }
                    }

                    cursor.close();
                }
                projection = new String[] {
                        "data1",
                        "data2"
                };
                selection = "content_mimetype = 2";
                cursor = resolver.query(uri, projection, selection, null, null);
                String phone = null;
                if (cursor != null) {
                    // Prefer a non-empty phone of type 2; otherwise keep the last of type 1 or 3
                    while (cursor.moveToNext()) {
                        // Trace: rows (1,"111"), (3,"333"), (2,"222") end with "222"; rows (2,""),
                        // (1,"111") end with "111", since an empty type-2 value does not stop the
                        // loop; rows of any other type leave phone unchanged.
                        int typeColumn = cursor.getInt(1);
                        if (typeColumn == 2) {
                            phone = cursor.getString(0);
                            if (phone != null && phone.trim().length() > 0) {
                                break;
                            }
                        }
                        if (typeColumn == 1) {
                            phone = cursor.getString(0);
                        }
                        if (typeColumn == 3) {
                            phone = cursor.getString(0);
                        }
                    }
                    cursor.close();

                    // phone stays null when the cursor is null, so no phone line is written then.
                    if (phone != null && phone.trim().length() > 0) {
                        sb.append("" + phoneinfo + ": " + phone + "\n");
                    }
                }
                // card.email was filled by initAdapter from the first row of type 5.
                if (card.email != null
                        && card.email.trim().length() > 0) {
                    sb.append(emailinfo + ": " + card.email + "\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Fills mCardItemList with one IntroCards per id in mCards, in the same order, using three
     * provider queries per card. An id with no matching rows still gets an item with only cardId
     * set.
     */
    private void initAdapter() {
        int len = mCards.size();
        mCardItemList = new ArrayList<IntroCards>();
        ContentResolver cr = mContext.getContentResolver();
        String[] projection = null;
        String selection = null;
        for (int i = 0; i < len; i++) {
            IntroCards card = new IntroCards();
            long id = mCards.get(i).longValue();
            card.cardId = id;
            // Built from a long, so the selection is always a plain number.
            selection = "_id = " + id;
            projection = new String[] {
                    "_id", "sync_cid"
            };
            Cursor c = cr.query(CardContacts.CardTable.CONTENT_URI, projection, selection,
                    null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Column 1 is sync_cid.
                    card.syncCardId = c.getString(1);
                }
                c.close();
            }
            Uri contentItemUri = ContentUris.withAppendedId(
                    CardContacts.CardContent.CONTENT_URI_PERSON, id);
            projection = new String[] {
                "data1"
            };
            selection = "content_mimetype = 5";
            c = cr.query(contentItemUri, projection, selection, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    card.email = c.getString(0);
                }
                c.close();
            }
            Uri uri1 = ContentUris.withAppendedId(
                    CardContacts.CardContent.CONTENT_URI_PERSON, id);
            String[] projection1 = {
                    "_id",
                    "content_mimetype",
                    "data1",
                    "data4",
                    "data6",
                    "data5"
            };
            // Rows arrive sorted by type; for a repeated type the last row wins, since each case
            // overwrites its field.
            String selection1 = "content_mimetype IN (15,1,13,12) ";
            String sortOrder = "content_mimetype ASC ";

            Cursor cursor1 = mContext.getContentResolver().query(uri1,
                    projection1, selection1, null, sortOrder);
            if (cursor1 != null) {
                while (cursor1.moveToNext()) {
                    int typeColumn = cursor1.getInt(1);

                    // Column 2 is data1 in every case; case 12 also takes column 5, data5, as
                    // thumbPath. The IN filter limits typeColumn to these four values.
                    switch (typeColumn) {
                    case 1:
                        card.name = cursor1.getString(2);
                        break;
                    case 15:
                        card.headPath = cursor1.getString(2);
                        break;
                    case 13:
                        card.backCardPath = cursor1.getString(2);
                        break;
                    case 12:
                        card.cardPath = cursor1.getString(2);
                        card.thumbPath = cursor1.getString(5);
                        break;
                    }
                }
                cursor1.close();
            }
            // Added even when every query returned nothing.
            mCardItemList.add(card);
        }

    }

    /**
     * Created when the task is constructed, so it binds to that thread's Looper; constructing the
     * task on a thread without a Looper would throw.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_ZIP_PRG:
                if (mZipPrgDlg != null) {
                    // arg1 is used as the bar's new position out of MAX_PROGRESS.
                    mZipPrgDlg.setProgress(msg.arg1);
                }
                break;
            default:
                break;
            }

            super.handleMessage(msg);
        }

    };
}
