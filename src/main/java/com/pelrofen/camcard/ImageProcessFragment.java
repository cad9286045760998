/*
 * Runs a picked card photo through border detection, perspective trimming and enhancement, then
 * hands the result to the contact editor or a confirm screen. onActivityCreated reads the intent
 * and starts run on a background thread. run drives the native scanner, whose progress callbacks
 * reach DealProcessListener; it posts progress and draws dewarp frames on a three-thread pool. All
 * UI work goes back to the main thread through handler message codes 0 to 7, and message 1 ends
 * processing by choosing the next screen or a failure dialog. The worker waits on lock until the
 * main thread has shown the frame at progress 100, and each step checks isActivityGone so it can
 * release the native context and stop early. findImageBorder picks the detected card quad that
 * best encloses the recognised text, falling back to a padded box around that text.
 */
package com.pelrofen.camcard;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.files.FileTypeChecker;
import app.res.DialogHelper;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.CCEditContactActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.encryptfile.BF;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.scanner.ScannerEngine;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.view.AnimationImageView2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also the Runnable run on the worker thread and the click listener for the save and discard
 * buttons; fields below are written by that thread and read by the handler on the main thread.
 */
public class ImageProcessFragment extends Fragment implements Runnable, View.OnClickListener {

    /*** dealimage ***/
    public static final String TAG = "ImageProcessFragment";
    AnimationImageView2 imageView;
    /**
     * Editable copy of the preview bitmap; during the trim it is the source each dewarp frame is
     * drawn from, later a copy that the preview enhance works on.
     */
    Bitmap trimmedBitmap;
    /**
     * Path from the intent's file Uri; run rewrites this file in place, first scaled and rotated,
     * finally with the trimmed and enhanced image.
     */
    String imagePath;
    /**
     * Set only after a full trim; names the renamed copy taken before scanning, which also gets
     * the position string appended.
     */
    String trimmedImagePath;
    int rotation = 0;
    /**
     * 1 / inSampleSize of the preview decode; converts scanner coordinates into preview bitmap
     * pixels.
     */
    float sampleScale;
    /**
     * Width and height of the raw image, taking rawRotation into account; read by findImageBorder
     * and computeCorners.
     */
    int[] imageBounds;
    ProgressBar progressBar;
    TextView stepText;
    /**
     * Preview bitmap shown by message 0; during the trim it is the target each dewarp frame is
     * drawn into.
     */
    Bitmap bitmap;
    DealProcessListener processListener;
    public static final String EXTRA_CARD_RESULT = "result_card_object";
    BCREngine.ResultCard resultCard;
    int editContactFrom;
    /**
     * Intent flags that steer message 1: what_is_it shows the save/discard layout, add_my_card
     * goes to the editor without a feature task or shows the failure dialog.
     */
    boolean whatIsIt = false;
    boolean addMyCard = false;
    boolean addMyCytaTia = false;
    boolean myCardExper = false;
    /**
     * Ratio of the rewritten image's longer side to the raw image's longer side, capped at 1.
     */
    float previewScale = 1.0f;
    boolean detectEnabled = true;
    boolean hasSavedFlag = false;
    boolean hasEnhancedFlag = false;
    private String tmpCardPath = null;
    String frontCardPath = null;
    String newVcfId = null;
    private boolean isBackImage = false;
    /**
     * Guards trimFinished and maxProgress, which are shared by the worker thread, the dewarp pool
     * and the main thread.
     */
    Object lock = new Object();
    /**
     * Set by the main thread once it shows the frame at progress 100; run waits on lock until
     * then.
     */
    boolean trimFinished = false;
    /**
     * Highest dewarp progress drawn so far; lower frames are dropped both in DewarpTask and in
     * message 5.
     */
    int maxProgress = 0;
    FeatureUploadThread.FeatureTaskCallback featureTask;

    /**
     * Main-thread receiver for everything the worker and listener post: 0 show bitmap, 1
     * processing finished with raw corners or null in obj, 2 delete the image, 3, 4 and 7
     * progress, 5 a dewarp frame, 6 a new step title with progress reset.
     */
    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            // Posts that arrive after the screen is leaving are ignored, except dewarp frames (5),
            // so no dialog or activity starts from a dead screen.
            if (isActivityGone() && msg.what != 5)
                return;
            switch (msg.what) {
                case 0:
                    imageView.setBitmap(bitmap);
                    break;
                case 1:
                    // Null when decoding failed or no border was found; computeCorners then builds
                    // corners from the whole image.
                    int[] srcCorners = (int[]) msg.obj;
                    if (whatIsIt) {
                        showDealLayout();
                    } else if (addMyCard) {
                        // A non-negative result code means recognition produced a card; otherwise
                        // the scan failure dialog is shown with no image paths.
                        if (resultCard != null && resultCard.getResultCode() >= 0) {
                            int[][] corners = computeCorners(srcCorners);
                            startEditContact(null, corners[0], corners[1]);
                        } else {
                            ScanFailureDialog.show(getActivity(), null, null, true, true, false, 0);
                        }
                    } else {
                        // A feature task that has already returned a result goes to the editor
                        // with its data, whatever the card result.
                        if (featureTask != null && featureTask.isTaskFinish() && featureTask.result != null) {
                                goToEditWithResult();
                        } else {
                            if (!isBackImage && resultCard != null && resultCard.getResultCode() >= 0) {
                                int[][] corners = computeCorners(srcCorners);
                                // With edit_contact_from 6 nothing is started here and the screen
                                // stays open.
                                if (editContactFrom != 6) {
                                    startEditContact(featureTask, corners[0], corners[1]);
                                }
                            } else {
                                /**
                                 * ~back side tips
                                 */
                                if (isBackImage) {
                                    // The back side always goes on to the editor, even without a
                                    // usable card result.
                                    startEditWithTask(featureTask);
                                    break;
                                }
                                CardUtils.debug(TAG, imagePath + "\nXX" + trimmedImagePath);
                                // Without a trimmed copy the dialog gets only the current image,
                                // as the new path.
                                if (trimmedImagePath == null)
                                    showProcessFailed(null, imagePath);
                                else
                                    showProcessFailed(imagePath, trimmedImagePath);
                            }
                        }
                    }
                    break;
                case 2:
                    // Posted when run gives up because the screen is leaving; the partly processed
                    // file is removed.
                    CardUtils.deleteImage(imagePath);
                    break;
                case 3:
                    progressBar.setProgress(msg.arg1);
                    break;
                case 4:
                    progressBar.setProgress(msg.arg1);
                    imageView.setProcess(msg.arg1);
                    break;
                case 5:
                    // Frames can arrive out of order from the pool; showing one below maxProgress
                    // would make the preview jump back, so it is dropped.
                    synchronized (lock) {
                        int progress = msg.arg1;
                        if (progress < maxProgress) {
                            return;
                        }
                        Bitmap result = (Bitmap) msg.obj;
                        progressBar.setProgress(progress);
                        imageView.setBitmap(result);
                        // Only the final frame releases the worker blocked in lock.wait in run.
                        if (progress >= 100) {
                            trimFinished = true;
                            lock.notifyAll();
                        }
                        break;
                    }
                case 6:
                    progressBar.setProgress(0);
                    // arg1 is a string resource id, so setText resolves it as text.
                    stepText.setText(msg.arg1);
                    break;
                case 7:
                    progressBar.setProgress(msg.arg1);
                    break;
            }
        }
    };

    /**
     * Returns the axis-aligned box, after mapping through matrix, around every item that has
     * content and is not of type 13, 100, 2 or 1, as eight ints ordered top-left, top-right,
     * bottom-right, bottom-left. Each item's bounds hold four x,y corners, so even indices are x
     * and odd ones y. Example: mapped corners spanning x 10..90 and y 5..40 give {10,5, 90,5,
     * 90,40, 10,40}. With no qualifying item the extremes stay at Integer.MAX_VALUE and MIN_VALUE.
     */
    private static int[] getTextBounds(BCREngine.ResultItem[] resultItems, Matrix matrix, int rotation) {
        int bLeft = Integer.MAX_VALUE;
        int bTop = Integer.MAX_VALUE;
        int bRight = Integer.MIN_VALUE;
        int bBottom = Integer.MIN_VALUE;
        for (BCREngine.ResultItem resultItem : resultItems) {
            int type = resultItem.getType();
            if (type == 13
                    || type == 100
                    || type == 2
                    || type == 1
                    || TextUtils.isEmpty(resultItem.getContent())) {
                continue;
            }
            int[] bounds = resultItem.getBounds();
            float[] points = new float[8];
            for (int i = 0; i < 8; i++) {
                points[i] = bounds[i];
            }
            // Moves the item corners into the scanner's coordinate space before measuring.
            matrix.mapPoints(points);

            for (int j = 0; j < 8; j++) {
                int point = (int) points[j];
                if (j % 2 == 0) {
                    bLeft = Math.min(bLeft, point);
                    bRight = Math.max(bRight, point);
                } else {
                    bTop = Math.min(bTop, point);
                    bBottom = Math.max(bBottom, point);
                }
            }
        }
        int[] bTmp = new int[8];
        float[] bT = new float[8];
        bT[0] = bLeft;
        bT[1] = bTop;
        bT[2] = bRight;
        bT[3] = bTop;
        bT[4] = bRight;
        bT[5] = bBottom;
        bT[6] = bLeft;
        bT[7] = bBottom;
        for (int i = 0; i < 8; i++) bTmp[i] = (int) bT[i];
        return bTmp;
    }

    /**
     * rotation 预览时旋转的角度
     */
    public static int[][] findImageBorder(int count, int[] points, float previewScale,
                                          int rotation, int[] imageBounds, BCREngine.ResultCard resultCard) {
        /** shot bound */
        int[] iBounds = new int[8];
        /** small bound */
        int[] sBounds = null;

        // Chooses, among the scanner's detected quads, the one that best encloses the recognised
        // text and returns it twice: index 0 in raw image coordinates (the card items' space),
        // index 1 in the scanned image's space. m maps raw to scanned: scale by previewScale,
        // rotate by rotation, then shift so the rotated image starts at 0,0; inverse maps back.
        // Example: previewScale 0.5 and rotation 0 map raw (2000,1000) to (1000,500).
        Matrix m = new Matrix();
        m.postScale(previewScale, previewScale);
        m.postRotate(rotation);

        RectF r = new RectF(0, 0, imageBounds[0], imageBounds[1]);
        m.mapRect(r);

        // Without this shift a 90 degree rotation would leave the image at negative x, and mapped
        // points would not line up with the scanner's coordinates.
        m.postTranslate(-r.left, -r.top);

        Matrix inverse = new Matrix();
        m.invert(inverse);

        boolean found = false;
        // Fewest text items left outside by any accepted quad so far; starts high so the first
        // acceptable quad wins.
        int genunity = Integer.MAX_VALUE;
        int[] bounds = getTextBounds(resultCard.getItems(), m, rotation);
        // Width over height of the text box, used to reject quads whose orientation contradicts
        // the text.
        float textRatio = (float) (bounds[2] - bounds[0]) / (bounds[5] - bounds[3]);
        // points holds eight ints per quad; at most the first three quads are examined.
        if (count > 3) {
            count = 3;
        }
        for (int i = 0; i < count; i++) {
            float[] temp = new float[8];
            for (int j = 0; j < 8; j++) {
                temp[j] = points[j + i * 8];
            }
            // Candidate moved into raw coordinates so it can be compared with item bounds.
            inverse.mapPoints(temp);
            int[] inside = new int[8];
            for (int j = 0; j < 8; j++) {
                inside[j] = Math.round(temp[j]);
            }

            BCREngine.ResultItem[] resultItems = resultCard.getItems();
            // A card whose only item is a QR note has no text to test, so the first quad is taken
            // as is.
            if (resultItems.length == 1 && resultItems[0].getType() == BCREngine.BCR_QR_NOTE) {
                found = true;
                sBounds = new int[8];
                for (int j = 0; j < 8; j++) {
                    iBounds[j] = inside[j];
                    sBounds[j] = points[i * 8 + j];
                }
                break;
            }

            int count2 = 0;
            // index of the last text item found outside the detected border
            int k = -1;
            // Counts text items not inside the quad, stopping at two since two already rule the
            // quad out.
            for (int idx = 0; idx < resultItems.length; idx++) {
                BCREngine.ResultItem resultItem = resultItems[idx];
                int type = resultItem.getType();
                if (type == 13
                        || type == 100
                        || type == 2
                        || type == 1
                        || TextUtils.isEmpty(resultItem.getContent())) {
                    continue;
                }
                if (!isBoundInside(resultItem.getBounds(), inside)) {
                    count2++;
                    k = idx;
                    if (count2 > 1) {
                        break;
                    }
                }
            }

            // A quad is usable when at most one text item falls outside it.
            if (count2 < 2) {
                // Approximates the quad's width over height: smaller x of the right pair minus
                // smaller x of the left pair, over smaller y of the bottom pair minus smaller y of
                // the top pair.
                float left1 = Math.min(points[i * 8], points[i * 8 + 6]);
                float top1 = Math.min(points[i * 8 + 2], points[i * 8 + 4]);
                float bottom1 = Math.min(points[i * 8 + 1], points[i * 8 + 3]);
                float top2 = Math.min(points[i * 8 + 5], points[i * 8 + 7]);
                float ratio = (top1 - left1) / (top2 - bottom1);
                // Landscape text (ratio at least 1.3) rejects only portrait quads (ratio at most
                // 0.77); portrait text (at most 0.77) rejects only landscape quads (at least 1.3);
                // text in between accepts any quad. Example: textRatio 1.6 with a quad ratio of
                // 0.6 is skipped.
                if (textRatio >= 1.3f ? !(ratio <= 0.77f)
                        : (!(textRatio <= 0.77f) || !(ratio >= 1.3f))) {
                    // A later quad replaces the chosen one only if it leaves strictly fewer items
                    // outside, so among ties the earliest wins.
                    if (genunity <= count2) {
                        continue;

                    }
                    sBounds = new int[8];
                    // One item outside: each quad corner is pushed outward to the matching corner
                    // of that item, pairing corners by position through sortCorners, so the item
                    // ends up enclosed. The grown quad is then mapped forward with m to give the
                    // scanned-space result.
                    if (count2 == 1 && k >= 0) {
                        int[] bound1 = resultItems[k].getBounds();
                        int[] index1 = sortCorners(bound1);
                        int[] index2 = sortCorners(inside);
                        // Top-left takes the smaller x and y, top-right the larger x and smaller
                        // y, bottom-right the larger of both, bottom-left the smaller x and larger
                        // y.
                        inside[index2[0] * 2] = Math.min(inside[index2[0] * 2], bound1[index1[0] * 2]);
                        inside[index2[0] * 2 + 1] = Math.min(inside[index2[0] * 2 + 1], bound1[index1[0] * 2 + 1]);
                        inside[index2[1] * 2] = Math.max(inside[index2[1] * 2], bound1[index1[1] * 2]);
                        inside[index2[1] * 2 + 1] = Math.min(inside[index2[1] * 2 + 1], bound1[index1[1] * 2 + 1]);
                        inside[index2[2] * 2] = Math.max(inside[index2[2] * 2], bound1[index1[2] * 2]);
                        inside[index2[2] * 2 + 1] = Math.max(inside[index2[2] * 2 + 1], bound1[index1[2] * 2 + 1]);
                        inside[index2[3] * 2] = Math.min(inside[index2[3] * 2], bound1[index1[3] * 2]);
                        inside[index2[3] * 2 + 1] = Math.max(inside[index2[3] * 2 + 1], bound1[index1[3] * 2 + 1]);
                        float[] new_inside = new float[8];
                        for (int j = 0; j < 8; j++) {
                            iBounds[j] = inside[j];
                            new_inside[j] = inside[j];
                        }
                        m.mapPoints(new_inside);
                        for (int j = 0; j < 8; j++) {
                            sBounds[j] = (int) new_inside[j];
                        }
                    } else {
                        // No item outside: the scanner's own quad is kept as the scanned-space
                        // result.
                        for (int j = 0; j < 8; j++) {
                            iBounds[j] = inside[j];
                            sBounds[j] = points[i * 8 + j];
                        }
                    }
                    genunity = count2;
                    found = true;
                }
            }
        }
        // No quad passed, so the text box is padded toward a card shape and mapped back to raw
        // coordinates with inverse.
        if (!found) {
            sBounds = expandBounds(bounds, new float[]{imageBounds[0] * previewScale, imageBounds[1] * previewScale});
            float[] tmpresult = new float[8];
            for (int j = 0; j < 8; j++) {
                tmpresult[j] = sBounds[j];
            }
            inverse.mapPoints(tmpresult);
            for (int j = 0; j < 8; j++) {
                iBounds[j] = Math.round(tmpresult[j]);
            }
        }

        return new int[][]{iBounds, sBounds};
    }

    /**
     * Classifies the four corners of a quad by quadrant around their mean and returns corner
     * indices in the order top-left, top-right, bottom-right, bottom-left. The sums are divided as
     * ints before widening, so the mean is truncated. Two corners in one quadrant overwrite the
     * same slot and leave another at 0.
     */
    private static int[] sortCorners(int[] corners) {
        float midX = (corners[0] + corners[2] + corners[4] + corners[6]) / 4;
        float midY = (corners[1] + corners[3] + corners[5] + corners[7]) / 4;
        int[] index = new int[4];
        for (int i = 0; i < 4; i++) {
            if (corners[i * 2] < midX) {
                if (corners[i * 2 + 1] < midY) {
                    index[0] = i;
                } else {
                    index[3] = i;
                }
            } else {
                if (corners[i * 2 + 1] < midY) {
                    index[1] = i;
                } else {
                    index[2] = i;
                }
            }
        }
        return index;
    }

    /**
     * Goes to the next screen with no corner data.
     */
    private void startEditWithTask(FeatureUploadThread.FeatureTaskCallback task) {
        startEditContact(task, null, null);
    }

    /**
     * 跳转到编辑名片页面或捕获确认页面
     */
    private void startEditContact(FeatureUploadThread.FeatureTaskCallback task,
                                  int[] srouceCorner,
                                  int[] targetCorner) {
        // Picks the next screen: the capture confirm class from BcrApplication when opened from
        // the card holder (clearing activities above it), otherwise the contact editor. Caller
        // extras are forwarded and then overridden where set below; this activity finishes right
        // after the start.
        Intent intent;
        if (getActivity().getIntent().getBooleanExtra("CardHolderList.isFromCardHolder", false)) {
            Class<?> cls = ((BcrApplication) getActivity().getApplication()).getCaptureConfrimClass();
            intent = new Intent(getActivity(), cls);
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(getActivity(), CCEditContactActivity.class);
        }

        Bundle dataExtra = getActivity().getIntent().getExtras();
        if (dataExtra != null) {
            intent.putExtras(dataExtra);
        }

        intent.putExtra("image_trimed", true);
        // A caller-supplied edit_contact_from is kept; 2 is only the default.
        if (!intent.hasExtra("edit_contact_from")) {
            intent.putExtra("edit_contact_from", 2);
        }

        // A finished task with a result switches the source to 9 and passes its vcf and hypercard
        // data; an unfinished task passes only its id.
        if (task != null) {
            if (task.isTaskFinish()) {
                TianShuAPI.FeatureResult result = task.result;
                if (result != null) {
                    intent.putExtra("edit_contact_from", 9);
                    if (result.getVcf() != null) {
                        intent.putExtra("vcf_content", result.getVcf());
                    }
                    if (result.getHcUserId() != null) {
                        intent.putExtra("hypercard_id", result.getHcUserId());
                    }
                    if (result.getHcdata() != null) {
                        intent.putExtra("hypercard_path", result.getHcdata());
                    }
                    intent.putExtra("hypercard_timpstamp", result.getTimestamp());
                }
            } else {
                intent.putExtra("feature_task_id", task.id);
            }
        }

        // Keys follow file content rather than field names: once trimmed, imagePath holds the
        // trimmed and enhanced image and trimmedImagePath the copy taken before scanning, so
        // image_path gets that copy and trimed_image_path the trimmed file. The back side uses the
        // _back keys.
        if (trimmedImagePath == null) {
            if(!isBackImage) {
                intent.putExtra("image_path", imagePath);
            } else {
                intent.putExtra("image_path_back", imagePath);
            }
        } else {
            if(!isBackImage) {
                intent.putExtra("trimed_image_path", imagePath);
                intent.putExtra("image_path", trimmedImagePath);
            } else {
                intent.putExtra("trimed_image_path_back", imagePath);
                intent.putExtra("image_path_back", trimmedImagePath);
            }
        }
        // Both may be null, as when called from startEditWithTask.
        intent.putExtra("EXTRA_SRC_BIG_CORNERS", srouceCorner);
        intent.putExtra("EXTRA_DST_BIG_CORNERS", targetCorner);
        intent.putExtra("EXTRA_DEAL_TO_EDIT", true);
        if (newVcfId != null) {
            intent.putExtra("EXTRA_NEW_VCF_ID", newVcfId);
        }
        checkApiOrStartActivity(intent);
        getActivity().finish();
    }

    /**
     * 计算corners和smallCorners
     */
    private int[][] computeCorners(int[] detectedCorners) {
        // Returns {corners, smallCorners}. smallCorners is always the full rectangle of the
        // current image at imagePath. corners are the detected raw-space corners when given,
        // otherwise that rectangle mapped back into raw coordinates. The else branch reads
        // resultCard, so it needs a non-null card, which both callers check.
        int[] corners = new int[8];
        int[] smallCorners;
        if (detectedCorners != null) {
            for (int i = 0; i < 8; i += 2) {
                corners[i] = detectedCorners[i];
                corners[i + 1] = detectedCorners[i + 1];
            }
            // Read from the file, which run has already rewritten.
            int[] orignalWH = CardUtils.getImageBound(imagePath);
            smallCorners = new int[8];
            smallCorners[0] = 0;
            smallCorners[1] = 0;
            smallCorners[2] = orignalWH[0];
            smallCorners[3] = 0;
            smallCorners[4] = orignalWH[0];
            smallCorners[5] = orignalWH[1];
            smallCorners[6] = 0;
            smallCorners[7] = orignalWH[1];
        } else {
            // Same transform as findImageBorder with the angle taken from the card; its inverse
            // maps the scanned image back onto the raw one. Example: previewScale 0.5, angle 0 and
            // a 1536 by 1024 image give raw corners (0,0), (3072,0), (3072,2048), (0,2048).
            int angle = (360 - resultCard.getRotation()) % 360;
            Matrix m = new Matrix();
            m.postScale(previewScale, previewScale);
            m.postRotate(angle);

            RectF r = new RectF(0, 0, imageBounds[0], imageBounds[1]);
            m.mapRect(r);
            float[] bound = new float[8];
            int[] orignalWH = CardUtils.getImageBound(imagePath);
            int w = orignalWH[0];
            int h = orignalWH[1];
            bound[0] = 0;
            bound[1] = 0;
            bound[2] = w;
            bound[3] = 0;
            bound[4] = w;
            bound[5] = h;
            bound[6] = 0;
            bound[7] = h;

            m.postTranslate(-r.left, -r.top);
            Matrix inverse = new Matrix();
            m.invert(inverse);
            inverse.mapPoints(bound);

            for (int i = 0; i < 8; i += 2) {
                corners[i] = Math.round(bound[i]);
                corners[i + 1] = Math.round(bound[i + 1]);
            }
            int[] orignalWH2 = CardUtils.getImageBound(imagePath);
            smallCorners = new int[8];
            smallCorners[0] = 0;
            smallCorners[1] = 0;
            smallCorners[2] = orignalWH2[0];
            smallCorners[3] = 0;
            smallCorners[4] = orignalWH2[0];
            smallCorners[5] = orignalWH2[1];
            smallCorners[6] = 0;
            smallCorners[7] = orignalWH2[1];
        }
        return new int[][]{corners, smallCorners};
    }

    /**
     * Single place where the next screen is started; a subclass can override it.
     */
    public void checkApiOrStartActivity(Intent intent) {
        startActivity(intent);
    }

    /**
     * Switches from the progress layout to the one holding the save and discard buttons, used by
     * the what_is_it flow.
     */
    void showDealLayout() {
        getActivity().findViewById(R.id.FrameLayout01).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.dealRelativeLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Delay handed to ScannerEngine.setProcessDelay; the result is 10 in every case.
     */
    int getProcessDelay() {
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getInt("KEY_PROCESS_DELAY", -1);
        return 10;
    }

    /**
     * True once the fragment is being removed, has been destroyed, or its activity is finishing;
     * run and the listener poll it to stop early.
     */
    boolean isActivityGone() {
        return (isRemoving() || mIsFinishing || getActivity().isFinishing());
    }

    /**
     * Only called when featureTask and its result are non-null.
     */
    void goToEditWithResult() {
        CardUtils.debug(TAG, " hcdata " + featureTask.result.getHcdata());
        startEditWithTask(featureTask);
    }

    /**
     * Reads the intent and, for file Uris, starts run on a new thread; every other exit finishes
     * the activity or shows an error.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Intent intent = getActivity().getIntent();
        Uri data = intent.getData();
        if (data == null) {
            getActivity().finish();
            return;
        }
        // An image already trimmed is forwarded straight to the next screen without processing.
        if (intent.getBooleanExtra("image_trimed", false)) {
            imagePath = intent.getStringExtra("image_path");
            getActivity().finish();
            startEditWithTask(featureTask);
            return;
        }
        BcrApplication.AccountState account = ((BcrApplication) (getActivity().getApplication())).getCurrentAccount();
        frontCardPath = Const.CARD_FOLDER + account.getUid()
                + File.separator + ".CamCard_Profile" + File.separator +
                "mycard_front.jpg";

        resultCard = (BCREngine.ResultCard) intent.getSerializableExtra(EXTRA_CARD_RESULT);
        // A missing extra casts to null and unboxing it throws, so rawRotation falls back to 0.
        try {
            rawRotation = (Integer) intent.getSerializableExtra("EXTRA_RAW_IMAGE_ROTATION");
        } catch (Exception e) {
            e.printStackTrace();
            rawRotation = 0;
        }
        // Turns the card's rotation into the angle that undoes it, e.g. a card rotation of 90
        // gives 270 and 0 gives 0.
        if (resultCard != null && resultCard.getResultCode() >= 0) {
            rotation = (360 - resultCard.getRotation()) % 360;
        }
        CardUtils.error(TAG, "roation " + rotation);
        whatIsIt = intent.getBooleanExtra("what_is_it", false);
        addMyCard = intent.getBooleanExtra("add_my_card", false);
        addMyCytaTia = intent.getBooleanExtra("add_my_card_exchange", false);
        myCardExper = intent.getBooleanExtra("my_card_exper", false);
        editContactFrom = intent.getIntExtra("edit_contact_from", 2);
        isBackImage = intent.getBooleanExtra("INTENT_IS_BACK_IMG", false);

        // 1 means supported; 0 and any other value pick different error messages, and the dialog's
        // OK finishes the activity.
        int fileType = FileTypeChecker.isSupportedFile(getActivity(), data);
        if (fileType != 1) {
            showErrorDialog(fileType == 0 ? R.string.CC61_jpeg_error : R.string.CC61_pic_error);
            return;
        }

        // Only file Uris give a path the worker can read and rewrite; others finish the activity.
        if (data.getScheme().equals("file")) {
            imagePath = data.getPath();
            CardUtils.debug(TAG, "mImagePath=" + imagePath);
            if (addMyCard) {
                tmpCardPath = Const.CARD_TMP_FOLDER + CardUtils.getDateAsName() + ".jpg";
            }
            new Thread(this).start();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Save returns the paths to the caller with RESULT_OK, using the same key mapping as
        // startEditContact; discard deletes both files.
        if (id == R.id.deal_image_saveButton) {
            Intent intent = new Intent();
            if (trimmedImagePath == null) {
                intent.putExtra("image_path", imagePath);
            } else {
                intent.putExtra("trimed_image_path", imagePath);
                intent.putExtra("image_path", trimmedImagePath);
            }
            getActivity().setResult(android.app.Activity.RESULT_OK, intent);
            getActivity().finish();
        } else if (id == R.id.deal_image_discardButton) {
            CardUtils.deleteImage(imagePath);
            CardUtils.deleteImage(trimmedImagePath);
            getActivity().finish();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the preview, progress bar and step text that handler messages update.
        View layout = inflater.inflate(R.layout.image_process, null);
        imageView = (AnimationImageView2) layout.findViewById(R.id.deal_imageview);
        progressBar = (ProgressBar) layout.findViewById(R.id.deal_progressbar);
        stepText = (TextView) layout.findViewById(R.id.deal_step);

        layout.findViewById(R.id.deal_image_saveButton).setOnClickListener(this);
        layout.findViewById(R.id.deal_image_discardButton).setOnClickListener(this);

        return layout;
    }

    /**
     * Set in onDestroy and by the host's home button so the worker stops at its next check.
     */
    public boolean mIsFinishing = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsFinishing = true;
    }

    /**
     * Error dialog whose OK button finishes the activity.
     */
    void showErrorDialog(int msg) {
        new DialogHelper.AlertDialogBuilder(getActivity()).setMessage(msg).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        }).create().show();
    }

    void showProcessFailed(String originalImagePath, String newImagePath) {
        ScanFailureDialog.show(getActivity(), originalImagePath,
                newImagePath, true, true, false, 0);
    }

    /**
     * Rotation of the raw image taken from the intent, used only to measure imageBounds.
     */
    private int rawRotation = 0;

    /**
     * Worker thread body: prepare the image, detect the border, trim with animated dewarp frames,
     * enhance, save, then post message 1. Every early exit after the engine context exists
     * detaches the listener and destroys the context.
     */
    @Override
    public void run() {
        Display display = getActivity().getWindowManager()
                .getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        // Quick preview turned upright for the screen, shown before any heavy work.
        bitmap = CardUtils.loadBitmap3(imagePath, screenWidth, screenHeight,
                -rotation);
        handler.sendEmptyMessage(0);
        imageBounds = CardUtils.getImageBoundConsiderAngle(imagePath, rawRotation);
        // Rewrites imagePath in place with the rotation applied; all later sizes and scanner
        // coordinates refer to this file.
        CardUtils.scaleBitmap1536(imagePath, rotation, imagePath, false);

        if (addMyCard) {
            File src = new File(imagePath);
            File dest = new File(tmpCardPath);
            try {
                CardUtils.copyFile(src, dest);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int[] wh = CardUtils.getImageBound(imagePath);
        // Example: a 4000 by 3000 raw image rewritten to 1536 by 1152 gives 0.384; a value above 1
        // is capped to 1.
        float previewScale = (float) Math.max(wh[0], wh[1]) / Math.max(imageBounds[1], imageBounds[0]);
        this.previewScale = previewScale > 1 ? 1.0f : previewScale;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inSampleSize = 1;
        // This first decode only reads dimensions, so the sample size can target the screen's
        // shorter side and at most that side squared in pixels.
        BF.decodeFile(imagePath, opts);
        int sw = screenWidth > screenHeight ? screenHeight : screenWidth;
        opts.inSampleSize = CardUtils.computeSampleSize(opts, sw, sw * sw);
        // e.g. inSampleSize 2 gives 0.5.
        sampleScale = 1.0f / (opts.inSampleSize);
        opts.inJustDecodeBounds = false;
        bitmap = CardUtils.loadBitmap(imagePath, opts);
        handler.sendEmptyMessage(0);

        if (isActivityGone()) {
            CardUtils.debug(TAG, "getActivity is null and cancel the process");
            handler.sendEmptyMessage(2);
            return;
        }

        ScannerEngine.setProcessDelay(getProcessDelay());
        processListener = new DealProcessListener(handler);

        StringBuilder sb = new StringBuilder();

        // Copy of the image before any scanning; it becomes trimmedImagePath once the trim
        // succeeds.
        String tmpPath = Const.CARD_FOLDER + "/imgs/.tmp.jpg";
        CardUtils.copyFile(imagePath, tmpPath);

        int scanImage = ScannerEngine.decodeImageS(imagePath);

        // Handles above 0 or below -4 count as a decoded image; any other value goes to message 1
        // without corners.
        if (scanImage > 0 || scanImage < -4) {
            int context = ScannerEngine.initThreadContext();
            ScannerEngine.setProcessListener(context, processListener);

            // Room for ten quads of eight ints; retPoint is the number found.
            int[] detectPoints = new int[80];

            handler.sendMessage(Message.obtain(handler, 6, R.string.step_detect_bound, 0));
            int retPoint = ScannerEngine.detectImageS(context, scanImage, detectPoints);
            CardUtils.debug(TAG, "ret:" + retPoint);
            // No border: message 1 with a null obj, which builds corners from the whole image.
            if (retPoint < 1) {
                handler.sendEmptyMessage(1);
                CardUtils.debug(TAG, "detectBorder() no border:" + retPoint);
                ScannerEngine.releaseImageS(scanImage);
                ScannerEngine.setProcessListener(context, null);
                ScannerEngine.destroyThreadContext(context);
                return;
            }
            int[] IWH = CardUtils.getImageBound(imagePath);
            if (IWH != null) {
                // Position string starts with the image width and height.
                sb.append(IWH[0] + "," + IWH[1] + ",");
            }
            if (isActivityGone()) {
                CardUtils.debug(TAG, "getActivity is null and cancel the process");
                handler.sendEmptyMessage(2);
                ScannerEngine.releaseImageS(scanImage);
                ScannerEngine.setProcessListener(context, null);
                ScannerEngine.destroyThreadContext(context);
                return;
            }

            int[] rawResult = new int[8];
            int[] result = new int[8];
            // With a usable card the quad is chosen against the text; otherwise the first detected
            // quad is used.
            if (resultCard != null && resultCard.getResultCode() >= 0) {
                int[][] points = findImageBorder(retPoint, detectPoints, this.previewScale, rotation,
                        imageBounds, resultCard);
                rawResult = points[0];
                result = points[1];
                if (result == null) {
                    handler.sendEmptyMessage(1);
                    CardUtils.debug(TAG, "bcr rect not inside scanner");
                    ScannerEngine.releaseImageS(scanImage);
                    ScannerEngine.setProcessListener(context, null);
                    ScannerEngine.destroyThreadContext(context);
                    return;
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    result[i] = detectPoints[i];
                }
            }
            // Reset before the trim so the wait below and the frame filtering start fresh.
            trimFinished = false;
            maxProgress = 0;
            int[] biggerPoints = new int[8];

            // Scales scanner corners into preview bitmap pixels, e.g. with sampleScale 0.5 a
            // corner at (800,600) becomes (400,300).
            for (int i = 0; i < 8; i++) {
                biggerPoints[i] = (int) (result[i] * sampleScale);
            }

            CardUtils.debug(TAG, "finish detectbound " + System.currentTimeMillis());
            if (isActivityGone()) {
                handler.sendEmptyMessage(2);
                ScannerEngine.releaseImageS(scanImage);
                ScannerEngine.setProcessListener(context, null);
                ScannerEngine.destroyThreadContext(context);
                return;
            }

            // The copy is the frame source and bitmap the target, so each frame is drawn from an
            // untouched image into the one on screen.
            trimmedBitmap = bitmap.copy(bitmap.getConfig(), true);
            processListener.setTrim(trimmedBitmap, bitmap, biggerPoints);
            handler.sendMessage(Message.obtain(handler, 6, R.string.step_trim, 0));
            // Triggers the evt 3 callbacks that schedule the dewarp frames.
            ScannerEngine.trimImageS(context, scanImage, result);

            int[] size = new int[2];
            // Position string becomes width,height,newWidth,newHeight followed by the eight
            // corners; if the size cannot be computed no position is stored.
            retPoint = ScannerEngine.calculateNewSize(context, IWH[0], IWH[1], result, size);
            if (retPoint >= 0) {
                sb.append(size[0] + "," + size[1]);
                for (int i = 0; i < 8; i++) {
                    sb.append("," + result[i]);
                }
            } else {
                sb = null;
            }
            CardUtils.debug(TAG, "finish trimimage " + System.currentTimeMillis());
            // A trim stopped because the screen is gone never reports progress 100, so nothing
            // would end the wait below.
            if (isActivityGone()) {
                handler.sendEmptyMessage(2);
                ScannerEngine.releaseImageS(scanImage);
                ScannerEngine.setProcessListener(context, null);
                processListener.shutdownExecutor();
                ScannerEngine.destroyThreadContext(context);
                return;
            }
            // 如果线程里的trim未结束，就等待
            if (!trimFinished) {
                long waitTime = System.currentTimeMillis();
                synchronized (lock) {
                    try {
                        // The loop guards against spurious wakeups; an interrupt ends the wait
                        // early.
                        while (!trimFinished) {
                            lock.wait();
                        }
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                CardUtils.debug(TAG, "wait trim over cost time=" + (System.currentTimeMillis() - waitTime) + "ms");
            }
            // Detached so enhancing the preview bitmap posts no progress.
            ScannerEngine.setProcessListener(context, null);

            if (trimmedBitmap != null)
                trimmedBitmap.recycle();
            // Copy of the now dewarped preview, for the preview enhance.
            trimmedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            handler.sendMessage(Message.obtain(handler, 6, R.string.step_enhance, 10));
            ScannerEngine.enhanceImage(context, trimmedBitmap, 1);

            // Reattached so the full-size enhance drives the progress bar.
            ScannerEngine.setProcessListener(context, processListener);

            if (isActivityGone()) {
                handler.sendEmptyMessage(2);
                // On this early exit the trimmed but not enhanced image is still written to
                // imagePath.
                ScannerEngine.encodeImageS(scanImage, imagePath, 80);
                ScannerEngine.setProcessListener(context, null);
                processListener.shutdownExecutor();
                ScannerEngine.destroyThreadContext(context);
                return;
            }
            int enhanceRet = ScannerEngine.enhanceImageS(context, scanImage, 1);
            CardUtils.debug(TAG, "enhanceFile " + enhanceRet);
            // Quality 80 JPEG over imagePath; the trimmed result replaces the source file.
            ScannerEngine.encodeImageS(scanImage, imagePath, 80);
            trimmedImagePath = Const.BCR_IMG_STORAGE_DIR + "/"
                    + CardUtils.getDateAsName() + ".jpg";
            trimmedImagePath = Const.BCR_IMG_STORAGE_DIR + "/"
                    + CardUtils.getDateAsName() + ".jpg";

            // The pre-scan copy moves into storage as trimmedImagePath.
            CardUtils.renameFile(tmpPath, trimmedImagePath);
            if (sb != null) {
                CardUtils.appendPosition(trimmedImagePath, sb.toString());
            }
            // rawResult carries raw-space corners to message 1.
            handler.obtainMessage(1, rawResult).sendToTarget();
            CardUtils.debug(TAG, "finish enhance \tend " + System.currentTimeMillis());
            // Teardown order: detach the listener, stop the pool, then destroy the context.
            ScannerEngine.setProcessListener(context, null);
            processListener.shutdownExecutor();
            ScannerEngine.destroyThreadContext(context);
        } else {
            handler.sendEmptyMessage(1);
            CardUtils.debug(TAG, "decodeImageS() failed:" + scanImage);
        }
    }

    /**
     * Counts how many of the item's four corners lie inside the quad; three or more count as
     * inside, so an item may cross one edge. A negative first x counts as outside.
     */
    private static boolean isBoundInside(int[] bounds, int[] inside) {
        if (bounds[0] < 0) {
            return false;
        }
        int count = 0;
        if (CardUtils.inside(inside, bounds[0], bounds[1])) {
            count++;
        }
        if (CardUtils.inside(inside, bounds[2], bounds[3])) {
            count++;
        }
        if (CardUtils.inside(inside, bounds[4], bounds[5])) {
            count++;
        }
        if (CardUtils.inside(inside, bounds[6], bounds[7])) {
            count++;
        }
        return count >= 3;
    }

    /**
     * Pads the text box toward a 1.68 width-to-height shape, or its inverse for tall text, adding
     * 20 on each side plus half the shortfall, then clamps to 0 and 1024. Example: text 336 wide
     * and 100 high has ratio 3.36, so bottom = (200 - 100) / 2 + 20 = 70 and right stays 20,
     * giving a 376 by 240 box. The array is changed in place and returned.
     */
    private static int[] expandBounds(int[] bestBounds, float[] imageBounds) {
        int bottom = 20;
        int right = 20;
        float s1 = bestBounds[2] - bestBounds[0];
        float s2 = bestBounds[5] - bestBounds[3];
        if (s1 > s2) {
            if (s1 / s2 > 1.68f) {
                bottom = (int) (((s1 / 1.68f) - s2) / 2) + 20;
            } else {
                right = (int) (((s2 * 1.68f) - s1) / 2) + 20;
            }
        } else {
            if (s2 / s1 > 1.68f) {
                right = (int) (((s2 / 1.68f) - s1) / 2) + 20;
            } else {
                bottom = (int) (((s1 * 1.68f) - s2) / 2) + 20;
            }
        }
        // Each edge moves on its own and its twin corner is kept in line, so the result stays an
        // axis-aligned rectangle.
        if (bestBounds[0] - right < 0) {
            bestBounds[0] = 0;
            bestBounds[6] = 0;
        } else {
            bestBounds[0] = bestBounds[0] - right;
            bestBounds[6] = bestBounds[0];
        }

        if (bestBounds[2] + right > 1024) {
            bestBounds[2] = 1024;
            bestBounds[4] = 1024;
        } else {
            bestBounds[2] = bestBounds[2] + right;
            bestBounds[4] = bestBounds[2];

        }

        if (bestBounds[1] - bottom < 0) {
            bestBounds[1] = 0;
            bestBounds[3] = 0;
        } else {
            bestBounds[1] = bestBounds[1] - bottom;
            bestBounds[3] = bestBounds[1];
        }

        if (bestBounds[5] + bottom > 1024) {
            bestBounds[5] = 1024;
            bestBounds[7] = 1024;
        } else {
            bestBounds[5] = bestBounds[5] + bottom;
            bestBounds[7] = bestBounds[5];
        }

        return bestBounds;

    }

    /**
     * Receives scanner callbacks on the engine's thread: evt 2 and 4 become progress messages 3
     * and 4, and evt 3 schedules a dewarp frame for that progress value.
     */
    class DealProcessListener implements ScannerEngine.ScannerProcessListener {

        Handler handler;
        private int[] corners;
        private Bitmap sourceBitmap;
        private Bitmap targetBitmap;
        private ExecutorService executor;
        /**
         * Time per drawn frame, appended from several pool threads.
         */
        private CopyOnWriteArrayList durations = new CopyOnWriteArrayList<Long>();

        public DealProcessListener(Handler handler) {
            super();
            this.handler = handler;
        }

        @Override
        public boolean onProcess(int evt, int value) {
            if (evt == 4) {
                handler.sendMessage(Message.obtain(handler, 4, value, 0));
            }
            if (evt == 3) {
                // Pool is created on the first frame; the lock keeps two callbacks from creating
                // two pools.
                synchronized (this) {
                    if (executor == null) {
                        executor = Executors.newFixedThreadPool(3);
                    }
                }
                executor.execute(new DewarpTask(value));
            }
            if (evt == 2) {
                handler.sendMessage(Message.obtain(handler, 3, value, 0));
            }
            // Returns false once the screen is leaving; run treats that as the trim stopping
            // early.
            if (isActivityGone()) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Must be called before the trim starts, since DewarpTask reads these fields.
         */
        public void setTrim(Bitmap source, Bitmap target, int[] corners) {
            this.sourceBitmap = source;
            this.corners = corners;
            this.targetBitmap = target;
        }

        /**
         * Synchronized with pool creation; a null pool means no frame was ever scheduled.
         */
        private synchronized void shutdownExecutor() {
            if (executor != null) {
                executor.shutdown();
            }
        }

        /**
         * Draws one dewarp frame at its progress value into the shared target bitmap with its own
         * engine context, then posts it as message 5.
         */
        class DewarpTask implements Runnable {

            private int progress;

            public DewarpTask(int progress) {
                super();
                this.progress = progress;
            }

            @Override
            public void run() {
                long start = System.currentTimeMillis();
                int context = ScannerEngine.initThreadContext();
                ScannerEngine.drawDewarpProgressImage(context, sourceBitmap, corners,
                        targetBitmap, progress, 100);
                ScannerEngine.destroyThreadContext(context);
                // Pool threads finish out of order: if frame 60 finishes before frame 40,
                // maxProgress becomes 60 and frame 40 returns without posting.
                synchronized (lock) {
                    if (progress < maxProgress) {
                        return;
                    }
                    maxProgress = progress;
                }

                long costTime = System.currentTimeMillis() - start;
                CardUtils.info(TAG, "trim consume " + costTime + " progress " + progress);
                durations.add(costTime);
                // At the last frame, logs the frame count, total and average time.
                if (progress >= 100) {
                    long sum = 0;
                    for (Object object : durations) {
                        long cost = (Long) object;
                        sum += cost;
                    }
                    CardUtils.info(TAG, "frame number " + durations.size() + " total " + sum + " avg " + sum / durations.size());
                }
                handler.sendMessage(handler.obtainMessage(5, progress, 0, targetBitmap));
            }
        }
    }

    /**
     * Host activity: hides the status and action bars and adds the fragment only on first
     * creation, reusing the restored one otherwise.
     */
    public static class Activity extends ActionBarActivity {

        private ImageProcessFragment fragment;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHideStatusBar(true);
            setContentView(R.layout.empty_content);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            if (savedInstanceState == null) {
                fragment = new ImageProcessFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.content_fragment, fragment).commit();
            } else {
                fragment = (ImageProcessFragment) getSupportFragmentManager().findFragmentById(R.id.content_fragment);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    CardUtils.debug(TAG, "onOptionsItemSelected Activity" + " click actionbar home");
                    // Makes the worker stop at its next isActivityGone check.
                    fragment.mIsFinishing = true;
                    break;
            }
            return super.onOptionsItemSelected(item);
        }


    }

}
