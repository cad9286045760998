/*
 * Holds everything known about one scanned card: file paths of its image variants, its region and
 * rotation, the recognition result, and the native thread-context and image handles used to
 * process it. The card is Serializable, but the status listener is transient and is lost on
 * serialization. Only setState notifies that listener. The native handles are freed through
 * releaseImgReference and destoryThreadContext, which reset them to 0 so repeated calls do
 * nothing.
 */
package com.pelrofen.camera.multi;

import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.scanner.ScannerEngine;

import java.io.Serializable;
import java.util.Arrays;

public class ScanCard implements Serializable {
    private long cardId;//后续保存数据库的卡片id
    private transient ScanStatusChange scanStatusChange;

    public void destoryThreadContext() {
        if (threadContext != 0) {
            ScannerEngine.destroyThreadContext(threadContext);
            threadContext = 0;
        }
    }

    public long getCardId() {
        return cardId;
    }

    public String getCardImagePath() {
        return cardImagePath;
    }

    public String getEnhanceImagePath() {
        return enhanceImagePath;
    }

    public String getExpandImagePath() {
        return expandImagePath;
    }

    public int getImgReference() {
        return imgReference;
    }

    public int getIndex() {
        return index;
    }

    public String getPictureImagePath() {
        return pictureImagePath;
    }

    public String getPreviewImagePath() {
        return previewImagePath;
    }

    public int[] getRegions() {
        return regions;
    }

    public BCREngine.ResultCard getResultCard() {
        return resultCard;
    }

    public int getRotate() {
        return rotate;
    }

    @Deprecated
    public int getSmallImgReference() {
        return smallImgReference;
    }

    /**
     * Returns 0 when no context is held, including after destoryThreadContext.
     */
    public int getThreadContext() {
        return threadContext;
    }

    public boolean isRecognized() {
        return recognized;
    }

    public boolean isState() {
        return state;
    }

    /**
     * Frees the native image and clears the handle, and a handle of 0 is treated as already
     * released.
     */
    public void releaseImgReference() {
        if(imgReference !=0) {
            ScannerEngine.releaseImageS(imgReference);
            imgReference = 0;
        }
    }


    public void setCardId(long cardId) {
        this.cardId = cardId;
    }

    public void setCardImagePath(String cardImagePath) {
        this.cardImagePath = cardImagePath;
    }

    public void setEnhanceImagePath(String enhanceImagePath) {
        this.enhanceImagePath = enhanceImagePath;
    }

    public void setExpandImagePath(String expandImagePath) {
        this.expandImagePath = expandImagePath;
    }

    public void setImgReference(int imgReference) {
        this.imgReference = imgReference;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPictureImagePath(String pictureImagePath) {
        this.pictureImagePath = pictureImagePath;
    }

    public void setPreviewImagePath(String previewImagePath) {
        this.previewImagePath = previewImagePath;
    }

    public void setRecognized(boolean recognized) {
        this.recognized = recognized;
    }

    public void setRegions(int[] regions) {
        this.regions = regions;
    }

    public void setResultCard(BCREngine.ResultCard resultCard) {
        this.resultCard = resultCard;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public void setScanStatusChange(ScanStatusChange scanStatusChange) {
        this.scanStatusChange = scanStatusChange;
    }

    @Deprecated
    public void setSmallImgReference(int smallImgReference) {
        this.smallImgReference = smallImgReference;
    }

    /**
     * The listener runs synchronously on the caller's thread after the field is updated, so in
     * DatabasePresenter it runs on the executor thread that finished the card.
     */
    public void setState(boolean state) {
        this.state = state;
        if (scanStatusChange!=null){
            scanStatusChange.call(this);
        }
    }

    public void setThreadContext(int threadContext) {
        this.threadContext = threadContext;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ScanCard{");
        sb.append("index=").append(index);
        sb.append(", cardImagePath='").append(cardImagePath).append('\'');
        sb.append(", rotate=").append(rotate);
        sb.append(", threadContext=").append(threadContext);
        sb.append(", imgReference=").append(imgReference);
        sb.append(", regions=").append(Arrays.toString(regions));
        // Appends only whether the result is null, so true here means no recognition result is
        // held.
        sb.append(", resultCard=").append(resultCard == null);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Set true when processing of the card ends; DatabasePresenter does this even when recognition
     * is skipped because the handles are missing.
     */
    private boolean state = false;//识别状态是否完成
    /**
     * Set true only once recognition has actually run, so a card can be finished in state but not
     * recognized.
     */
    private boolean recognized = false;//识别状态是否完成
    private int index;

    public static final long serialVersionUID = 1122343255L;
    private String cardImagePath;           //原图路径
    private String previewImagePath;        //预览图路径
    private String pictureImagePath;        //（裁剪后）的原图路径
    private String enhanceImagePath;        //（裁剪后）增强图路径
    private String expandImagePath;         //裁剪放大后的图路径
    private int rotate;

    /**
     * These are native handles from ScannerEngine where 0 means none, and DatabasePresenter
     * recognizes the card only when both are positive.
     */
    private int threadContext;
    private int imgReference;
    private int smallImgReference;

    /**
     * Passed to PointUtils.paddingBorders and ScannerEngineUtil.trimOutImageS before recognition.
     */
    private int[] regions;
    private BCREngine.ResultCard resultCard;

}
