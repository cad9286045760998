/*
 * Recognizes a list of scanned cards one by one on a background thread, then opens
 * MultiCardRecognizeListActivity with one card id per job. The callback gets onStart before the
 * work and onProcess with a 1-based count after each job. It gets onEnd after the list screen is
 * started or skipped. Each job with a front image goes through onCapture, which may first copy the
 * image to a time-named file, and then through recognizeBatchModeCardAndSave, which runs the card
 * engine, tries QR decoding if that fails, and rescales the image under its own path. The activity
 * is held weakly and checked before each job and before navigation, so a destroyed activity ends
 * the loop and skips navigation.
 */
package com.pelrofen.camera.multicard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.nativelib.QREngine;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

import app.context.AppContextHolder;

import app.files.FileTypeChecker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.pelrofen.log4a.Logger;

import app.util.CardEntryLoader;

/**
 * 扫描名片之后，逐张识别名片，完成后进入多张名片识别界面
 * */
public class MultiCardRecognizeTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "MultiCardRecognizeTask";
    /**
     * Held weakly so the running task does not keep a finished activity alive; each use calls
     * get() and then CardUtils.isActivityDestroyed before touching it.
     */
    private WeakReference<Activity> activity;
    /**
     * Private list filled by the constructor; a null jobs argument leaves it empty, and then
     * onPostExecute opens no list screen.
     */
    private List<Job> jobList = new ArrayList<>();
    protected MultiCardRecognizeProcessCallBack multiCardRecognizeProcessCallBack;

    private boolean isReturnDirectly = false; // 是否需要直接返回
    private boolean isFromCardHolder = false; // 是否从名片夹过来，默认是否
    private List<BCREngine.ResultCard> resultCardsList;
    private int mCardSource = 8; //名片识别的来源
    private int multiCardFrom;//多名片数据来源

    /**
     * Delegates with source 8, the same value mCardSource starts with.
     */
    public static long insertContact(Activity activity) {
        return insertContact(activity, 8);
    }

    /**
     * Reads group_id from the activity's intent (-1 when absent) if an activity is given, and
     * returns 0 in every case, so onCapture sets a non-positive job id to 0.
     */
    public static long insertContact(Activity activity, int cardSrc) {
        Context context = AppContextHolder.getAppContext();
        long groupId = 0;
        if (activity != null) {
            groupId = activity.getIntent().getLongExtra("group_id", -1);
        }
        return 0;
    }

    public static class Job {
        public Job() {

        }

        public String front;
        public String back;
        public long cardId;

        @Override
        public String toString() {
            return "Job{" +
                    "front='" + front + '\'' +
                    ", back='" + back + '\'' +
                    ", cardId=" + cardId +
                    '}';
        }
    }

    @Override
    protected void onPreExecute() {
        if (multiCardRecognizeProcessCallBack != null) {
            multiCardRecognizeProcessCallBack.onStart();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs over every job so the onProcess count reaches jobList.size(); a job with an empty
        // front is not recognized but is still counted.
        for (int i = 0; i < jobList.size(); i++) {
            if (!TextUtils.isEmpty(jobList.get(i).front)) {
                Activity weakActivity = activity.get();
                // Returning here skips the remaining jobs; onPostExecute still runs, finds the
                // activity destroyed, and only calls onEnd.
                if (CardUtils.isActivityDestroyed(weakActivity)) {
                    return null;
                }
                long beginTime = System.currentTimeMillis();
                Job job = jobList.get(i);
                onCapture(weakActivity, job, i);
                Logger.LOGE("scale", "" + (System.currentTimeMillis() - beginTime));
            }
            if (multiCardRecognizeProcessCallBack != null) {
                multiCardRecognizeProcessCallBack.onProcess(i + 1);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Activity weakActivity = activity.get();
        if (!CardUtils.isActivityDestroyed(weakActivity)) {
            Intent intent = weakActivity.getIntent();
            Bundle extras = null;
            if (intent != null) {
                extras = intent.getExtras();
            }
            // With an empty job list no screen is opened, but onEnd below still fires.
            if (jobList.size() >= 1) {
                Intent cardsRecoIntent = new Intent(weakActivity, MultiCardRecognizeListActivity.class);
                // The launching intent's extras go in first, so the three putExtra calls below
                // override any keys with the same names.
                if (extras != null) {
                    cardsRecoIntent.putExtras(extras);
                }
                cardsRecoIntent.putExtra("CardHolderList.isFromCardHolder", isFromCardHolder);
                // Same order and length as jobList, one id per job, including jobs skipped for an
                // empty front.
                cardsRecoIntent.putExtra("EXTRA_MULTI_CARD_IDS", constructCardIdArr(jobList));
                cardsRecoIntent.putExtra("EXTRA_MULTI_CARD_FROM", multiCardFrom);
                weakActivity.startActivity(cardsRecoIntent);
            }
        }
        if (multiCardRecognizeProcessCallBack != null) {
            multiCardRecognizeProcessCallBack.onEnd();
        }
    }

    private long[] constructCardIdArr(List<Job> jobList) {
        int size = jobList.size();
        long[] cardIds = new long[size];
        for (int i = 0; i < size; i++) {
            Job job = jobList.get(i);
            cardIds[i] = job.cardId;
        }
        return cardIds;
    }

    public MultiCardRecognizeTask(Activity activity, List<Job> jobs, MultiCardRecognizeProcessCallBack multiCardRecognizeProcessCallBack, int multiCardFrom) {
        this.activity = new WeakReference<>(activity);
        this.multiCardRecognizeProcessCallBack = multiCardRecognizeProcessCallBack;
        jobList.clear();
        if (jobs != null) {
            jobList.addAll(jobs);
        }
        this.multiCardFrom = multiCardFrom;
    }

    /**
     * Returns null early for cardId -1, a null or missing file, or an unsupported type. An
     * exception from RecognizeCardFile is logged and treated as no card. If there is no card or
     * its result code is negative, it tries QR decoding: a string starting with VCARD:BEGIN that
     * parses to at least one entry makes it return null without rescaling. Otherwise it rescales
     * and rotates the image and returns the card, which may be null or carry a negative result
     * code.
     */
    @SuppressWarnings("deprecation")
    public static BCREngine.ResultCard recognizeBatchModeCardAndSave(long cardId, String filePath, boolean keepSrcImg, Context context, boolean needReturnFile, int cardSource) {
        if (cardId == -1) {
            return null;
        }
        if (filePath == null || !new File(filePath).exists()) {
            return null;
        }
        if (!FileTypeChecker.isSupportedFile(filePath)) {
            return null;
        }
        long time_s = System.currentTimeMillis();
        BCREngine.ResultCard card = null;
        try {
            long beginTime = System.currentTimeMillis();
            card = BCREngine.RecognizeCardFile(filePath, 2);
            Logger.LOGE("scale", "brcTime:" + (System.currentTimeMillis() - beginTime));
        } catch (Exception e) {
            Logger.LOGE(TAG, "RecognizeCardFile e:" + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
        }
        CardEntryLoader.chineseConvert(card);
        if (card != null) Logger.LOGI(TAG, "recognize result " + card.getResultCode());
        Logger.LOGI(TAG, "for bcr test,pick image batch,recognize card , time="
                + (System.currentTimeMillis() - time_s) + "ms");
        int resultCode = -1;
        int isVCard = 0;
        // resultCode stays -1 unless the engine returned a card with a non-negative code, and only
        // then is the card's rotation trusted.
        if (card == null || card.getResultCode() < 0) {
            String qrString = QREngine.decodeFile(filePath);
            if (qrString != null && qrString.startsWith("VCARD:BEGIN")) {
                ArrayList<VCardEntry> vCardList = VCard.parse(qrString);
                if (vCardList != null && vCardList.size() > 0) {
                    VCardEntry entry = vCardList.get(0);
                    isVCard = 1;
                }
            }
        } else {
            resultCode = 1;
        }
        // Read before scaling, because the scale call writes its output over the same path.
        int[] origImgBounds = CardUtils.getImageBound(filePath);
        String cardImgPath = filePath;
        if (isVCard == 0) {
            int rotation = 0;
            if (resultCode == 1) {
                rotation = card.getRotation();
            }
            int rotate = 0;
            // Example: an engine rotation of 90 gives rotate 270; rotation 0, including every
            // failed result, leaves rotate at 0.
            if (rotation != 0) {
                rotate = 360 - rotation;
            }
            {
                // full card path
                {
                    long st = System.currentTimeMillis();
                    // Source and destination are both filePath, so the file is replaced by the
                    // scaled version.
                    CardUtils.scaleBitmap1536(filePath, rotate, cardImgPath, false );
                    Logger.LOGE("scale", "scaleBitmap1536:" + (System.currentTimeMillis() - st));
                }
                int[] destImgBounds = CardUtils.getImageBound(cardImgPath);
                if (destImgBounds != null) {
                    Math.max(destImgBounds[0], destImgBounds[1]);
                    Math.max(origImgBounds[0], origImgBounds[1]);
                }
            }
            return card;
        }
        return null;
    }

    /**
     * Named from the current time to the second, as IMG_yyyyMMdd_HHmmss.jpg. If that file already
     * exists, a numeric suffix is added so an existing image is not reused.
     */
    public String getCopyPathByDate() {
        // IMG is quoted literal text; the date part uses the default locale and time zone.
        SimpleDateFormat sdfSource = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        String base = Const.BCR_IMG_STORAGE_DIR + "/" + sdfSource.format(new Date());
        String path = base + ".jpg";
        int n = 1;
        // Example: if base.jpg exists it tries base_1.jpg, then base_2.jpg, until a free name is
        // found.
        while (new File(path).exists()) {
            path = base + "_" + n++ + ".jpg";
        }
        return path;
    }


    /**
     * Runs on the worker thread from doInBackground. For sources 2 and 3 the front image is copied
     * to a new time-named file first, so the in-place rescale works on the copy and leaves the
     * source file as it was. If the source is missing, the original path is kept and the
     * recognizer returns null for it. The call passes the fixed id 10000 and the job index as the
     * card source.
     */
    public BCREngine.ResultCard onCapture(Activity activity, Job job, int i) {
        Logger.LOGI(TAG, "onCapture job--> " + job);
        Context context = activity.getApplicationContext();

        if (job.cardId <= 0) {
            job.cardId = insertContact(activity);
        }

        long beginTime = System.currentTimeMillis();

        Logger.LOGE("scale", "scaleThumbTime1:" + (System.currentTimeMillis() - beginTime));
        String srcPath = job.front.replaceFirst("file://", "");
        String copyPathByDate = srcPath;
        if (multiCardFrom == 2 || multiCardFrom == 3) {
            copyPathByDate = getCopyPathByDate();
            if (new File(srcPath).exists()) {
                CardUtils.copyFile(srcPath, copyPathByDate);
            } else {
                copyPathByDate = srcPath;
            }
        }
        BCREngine.ResultCard resultCard = recognizeBatchModeCardAndSave(10000L, copyPathByDate, false, context, false, i);
        return resultCard;
    }


    public void setCardSource(int cardSource) {
        this.mCardSource = cardSource;
    }

    /**
     * Read in onPostExecute and sent as CardHolderList.isFromCardHolder, so it takes effect if set
     * before the task finishes.
     */
    public void setIsFromCardHolder(boolean isFromCardHolder) {
        this.isFromCardHolder = isFromCardHolder;
    }

    public void setIsReturnDirectly(boolean isReturnDirectly) {
        this.isReturnDirectly = isReturnDirectly;
    }

    /**
     * onStart and onEnd are called on the UI thread; onProcess is called from doInBackground on
     * the worker thread with the number of jobs handled so far.
     */
    public interface MultiCardRecognizeProcessCallBack {
        void onStart();
        void onProcess(int i);
        void onEnd();
    }
}
