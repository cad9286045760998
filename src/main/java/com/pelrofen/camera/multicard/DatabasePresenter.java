/*
 * Runs card recognition in the background for a batch of scanned cards. handleBcr queues one
 * BcrScanCard per card on the disk executor, last card first, then queues a task that releases the
 * first card's image handle and thread context. Each BcrScanCard cuts its card out of the image,
 * saves it and recognizes it. It then stores the result back in the ScanCard, marks it finished
 * and posts an update event.
 */
package com.pelrofen.camera.multicard;

import android.app.Activity;
import android.content.Context;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camera.multi.FileUtils;
import com.pelrofen.camera.multi.IContactCursorView;
import com.pelrofen.camera.multi.MultiCardUpdateEvent;
import com.pelrofen.camera.multi.PointUtils;
import com.pelrofen.camera.multi.ScanCard;
import com.pelrofen.camera.multi.ScannerEngineUtil;
import com.pelrofen.nativelib.BCREngine;

import executor.AppExecutors;

import java.util.Arrays;
import java.util.List;

import com.pelrofen.log4a.Logger;

import org.greenrobot.eventbus.EventBus;

public class DatabasePresenter {
    public static final String TAG = "DatabasePresenter";
    private IContactCursorView mContactView;
    private Context mContent;
    private CharSequence charSequence;


    public DatabasePresenter(IContactCursorView iContactCursorView, Activity activity) {
        mContactView = iContactCursorView;
        mContent = activity;
    }

    public void handleBcr(Activity activity, List<ScanCard> mScanCards) {
        for (int i = mScanCards.size() - 1; i >= 0; i--) {
            ScanCard scanCard = mScanCards.get(i);
            AppExecutors.get().diskIO().execute(new BcrScanCard(activity, scanCard));
        }
        //销毁int数据
        if (!mScanCards.isEmpty()) {
            // Only the first card's handles are released, and only when the list is not empty; an
            // empty list queues nothing at all.
            ScanCard scanCard = mScanCards.get(0);
            if (scanCard != null) {
                AppExecutors.get().diskIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        scanCard.releaseImgReference();
                        scanCard.destoryThreadContext();
                    }
                });
            }
        }
    }


    public static class BcrScanCard implements Runnable {
        private Activity activity;
        private ScanCard scanCard;

        public BcrScanCard(Activity activity, ScanCard scanCard) {
            this.activity = activity;
            this.scanCard = scanCard;
        }

        @Override
        public void run() {
            Logger.LOGE(TAG, "-- run -- start " + scanCard.toString());

            int threadContext = scanCard.getThreadContext();
            int imgRef = scanCard.getImgReference();
            int[] region = scanCard.getRegions();

            MultiCardRecognizeTask.Job job = new MultiCardRecognizeTask.Job();

            // Without positive handles, recognition is skipped: the card is still marked finished,
            // but recognized stays false and no update event is posted.
            if (threadContext > 0 && imgRef > 0) {
                // The card's own region array is handed to paddingBorders before the cut.
                PointUtils.paddingBorders(region);
                System.out.println(Arrays.toString(region));
                int expandImgRef = ScannerEngineUtil.trimOutImageS(threadContext, imgRef, region, 1280);
                // On a failed cut, the expand path keeps its earlier value, which then becomes
                // job.front.
                if (expandImgRef >= 0) {
                    String expandImgPath = FileUtils.getFileName(activity, 5);
                    ScannerEngineUtil.encodeImageS(expandImgRef, expandImgPath, 80, true);//保存裁剪好的卡片图片
                    // The cut image is encoded to file and then freed at once, so only its path is
                    // kept.
                    ScannerEngineUtil.releaseImageS(expandImgRef);
                    scanCard.setExpandImagePath(expandImgPath);
                }

                job.cardId = scanCard.getCardId();
                job.front = scanCard.getExpandImagePath();

                MultiOnceCardRecognizeTask recognizeTask = new MultiOnceCardRecognizeTask();
                BCREngine.ResultCard onCapture = recognizeTask.onCapture(activity, job, 0);

                scanCard.setResultCard(onCapture);

                scanCard.setRecognized(true);


                //旋转
                if (onCapture != null && onCapture.getResultCode() >= 0) {
                    // The reported rotation is inverted before the card image is rewritten in
                    // place, so 90 becomes 270 while 0 stays 0.
                    int rotation = onCapture.getRotation();
                    if (rotation != 0) {
                        rotation = 360 - rotation;
                    }//需要转成这样的
                    CardUtils.scaleBitmap1536(scanCard.getCardImagePath(), rotation, scanCard.getCardImagePath(), false);//用于识别的图片旋转
                }

                // Copies job.cardId back after recognition, so any id stored in the job by
                // onCapture is kept.
                scanCard.setCardId(job.cardId);

                // setState runs the card's listener before the event is posted.
                scanCard.setState(true);
                EventBus.getDefault().post(new MultiCardUpdateEvent());
            } else {
                scanCard.setState(true);
            }

            Logger.LOGE(TAG, "-- run -- end " + scanCard.toString());

        }
    }


}
