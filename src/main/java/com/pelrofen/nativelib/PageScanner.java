/*
 * Declares the Java bindings to the native "pagescanner" library, which is loaded once when the
 * class is first used. Every method except the constants and the loader is a static native call,
 * so all work happens in native code. Images are passed as Bitmaps, YUV byte arrays with explicit
 * sizes, file paths, or long values given to native code unchanged. Results come back as an int
 * return value or through caller-supplied int arrays. Java keeps no state between calls, so the
 * order of the Init, Release and processing calls rests with the caller.
 */
package com.pelrofen.nativelib;

import android.graphics.Bitmap;

public class PageScanner {

    /**
     * Three plain int values for a page-split setting, such as the page_split arguments below;
     * Java does no range check, so any int passes through unchanged.
     */
    public static final int PAGE_SPLIT_SINGLE = 0;
    public static final int PAGE_SPLIT_DOUBLE = 1;
    public static final int PAGE_SPLIT_AUTO   = 2;

    static {
        // Runs once, on first use of the class; if the library can't be found, the
        // UnsatisfiedLinkError fails class initialization and every later access to the class
        // fails as well.
        System.loadLibrary("pagescanner");
    }

    /**
     * The long handle goes to native code as a raw number with no Java-side check; this method and
     * the next have the same signature and differ only in the native symbol they bind to.
     */
    public static native int ScanImgP(long hand, int[] border, int ScanMode);

    public static native int ScanImgPNew(long hand, int[] border, int ScanMode);

    /**
     * Int arrays are passed by reference with no length beside them, so the caller must size them
     * as the native code expects and may find their elements changed after the call.
     */
    public static native int DrawDewarpProcessImagePos(Bitmap orgImage, int[] quad, int[] lines,
                                                       int nImgRotation, int nImageScan);

    /**
     * Java holds no state for the Init, Draw and Release groups, so nothing on this side stops a
     * call out of order.
     */
    public static native int InitDrawCropDewarpProcess(Bitmap orgImage, int[] quad);

    public static native int DrawCropDewarpProcessImagePos(Bitmap orgImage, int[] quad,
                                                           int[] lines, int nImgRotation, int lineNum, int nImageScan);

    public static native int ReleaseDrawCropDewarpProcess();

    public static native int InitDrawCropDewarpProcessNew(Bitmap orgImage, int quad[]);

    public static native int DrawCropDewarpProcessImagePosNew(Bitmap orgImage, int[] quad,
                                                              int[] lines, int nImgRotation, int lineNum, float nLineWidth);

    public static native int ReleaseDrawCropDewarpProcessNew();

    public static native int DrawDewarpProcessImagePosNew(Bitmap orgImage, int[] quad,
                                                          int[] lines, int nImgRotation, int lineNum, float nLineWidth);

    public static native int DrawDewarpProcessImagePosNewCurve(Bitmap orgImage, int[] quad,
                                                                     int[] lines, int[] curves, int nImgRotation, int nImageScan, int curveLineNum, float nLineWidth);

    public static native int initDetectBorder(int nImageScan);

    public static native int releaseDetectBorder(int nImageScan);

    public static native int initCropDewarpOld(int nImageScan);

    public static native int releaseCropDewarpOld(int nImageScan);

    public static native int initCropDewarp(int nCropDewarpType);

    public static native int releaseCropDewarp(int nCropDewarpType);

    public static native int initResource4Lines();

    public static native int destroyResource4Lines();

    /**
     * Border detection takes either a long pointing at YUV data held on the native side, or a Java
     * byte array with width and height given explicitly.
     */
    public static native int DetectBorder(long srcYUV, int[] quadPos, int nImgRotation, int nImageScan);

    public static native int InitDetectFrameBorder(int nImageScan);

    public static native int DetectFrameBorder(byte[] bufYUV, int width, int height, int[] lines, int nImgRotation, int nImageScan);

    public static native int DetectBorderYUV(byte[] bufYUV, int width, int height, int[] quatPos, int nImgRotation, int nImageScan);

    /**
     * curveLinesSize and curveSearchNum are plain ints sent beside curve_lines; the Java side
     * never checks them against the array's real length.
     */
    public static native int DetectCurveBorder(long srcYUV, int[] quadPos, int nImgRotation, int[] border_lines,
                                               int nImageScan, int[] curve_lines, int curveLinesSize, int curveSearchNum);

    public static native int InitDetectCurveBorder(int nImageScan);

    public static native int adjustRect(int[] lines, int[] miniRect, int[] lines_params, int nImgRotation,
                                        int[] arrAngle, int[] arrAngleNum);

    public static native int DetectCurveBorderYUV(byte[] bufYUV, int width, int height, int[] quadPos, int nImgRotation,
                                                  int[] lines, int nImageScan, int[] miniRect, int nCallType, int border_lines);

    public static native int detectBorderModeIoU(int type, int[] arrLineCurve, int[] miniRect, int nImgRotation,
                                                 int nCallType, float angle, int nImageScan);

    public static native int detectBorderMode(int[] arrLineCurve, int[] miniRect, int nImgRotation, int nImageScan,
                                              int nCallType);

    public static native int initDocDirection(int device_type);

    public static native void releaseDocDirection(int device_type);

    /**
     * Direction detection takes the same angle and scale arguments whether the image comes as a
     * Bitmap, a file path or a native pointer.
     */
    public static native int getDocDirectionBitmap(Bitmap src_bmp, int angle, float scale_factor);

    public static native int getDocDirectionPath(String path, int angle, float scale_factor);
    public static native int getDocDirectionPtr(long src_ptr, int angle, float scale_factor);

    public static native int rotateDirectionPath(String path, int angle);

    public static native int rotateDirectionPtr(long src_ptr, int angle);

    public static native int initContourMask(int device_type);

    public static native int releaseContourMask(int device_type);

    /**
     * The contour-mask calls follow the same split by input form, with output_type or mask_type
     * choosing the result as an int code.
     */
    public static native int ContourMaskBitmap(Bitmap input_bmp, int output_type);

    public static native int ContourMaskFile(String input_path, String output_path, int output_type);

    public static native int ContourMaskPtr(long input_ptr, long output_ptr, int output_type);

    public static native int OverlayMaskBitmap(Bitmap input_bmp, int mask_type);

    public static native int OverlayMaskYUV(byte[] input_yuv, int yuv_width, int yuv_height, Bitmap output_bmp, int mask_type);

    public static native int ContourMaskPtrInplace(long image_ptr, int mask_type);

    /**
     * The dewarp calls come in File, Bitmap, Ptr and PtrInplace forms; the Ptr form takes separate
     * input and output pointers, while PtrInplace takes one pointer for both.
     */
    public static native int DewarpImagePosFile(String src_path, int[] border, String tar_path, boolean do_shadow_opt);

    public static native int DewarpImagePos(Bitmap input_bmp, int[] border_pts, boolean do_shadow_opt);

    public static native int DewarpImagePosPtr(long src_ptr, int[] border_pts, long tar_ptr, boolean do_shadow_opt);

    public static native int DewarpImagePosPtrInplace(long image_ptr, int[] border_pts, boolean do_shadow_opt);

    /**
     * page_split is a raw int here, so a PAGE_SPLIT constant or any other value can be passed.
     */
    public static native int CropDewarpImagePosFile(String src_path, int[] border, String tar_path, int page_split, boolean do_clean);

    public static native int CropDewarpImagePos(Bitmap input_bmp, int[] border_pts, int page_split, boolean do_clean);

    public static native int CropDewarpImagePosPtr(long src_ptr, int[] border_pts, long tar_ptr, int page_split, boolean do_clean);

    public static native int CropDewarpImagePosPtrInplace(long image_ptr, int[] border_pts, int page_split, boolean do_clean);

    /**
     * error_code is an argument passed into native code here, separate from the int the call
     * returns.
     */
    public static native int CurveCropDewarpImagePosFile(String input_file, int[] border_pts, String output_file, int error_code, boolean for_save, int output_flags,
                                                         int[] curve_pts);

    public static native int CurveCropDewarpImagePos(Bitmap input_bmp, int[] border_pts, int error_code, boolean for_save,
                                                     int output_flags, int[] curve_pts);

    public static native int CurveCropDewarpImagePosPtrInplace(long image_ptr, int[] border_pts, int error_code, boolean for_save,
                                                               int output_flags, int[] curve_pts);

    public static native int CurveCropDewarpImagePosPtr(long input_ptr, int[] border_pts, long output_ptr, int error_code, boolean for_save,
                                                        int output_flags, int[] curve_pts);

    /**
     * The only method in the class that returns a String; all the others return int, except
     * releaseDocDirection, which returns nothing.
     */
    public static native String GetVersion();

    public static native int InitDrawDewarpFrames(Bitmap input_bmp, int lines_color);

    public static native int DrawDewarpFrames(Bitmap input_bmp, int lines_color, int page_split);

    public static native int ReleaseDewarpFrames();

    public static native int DewarpImgFileNew(String input_file, String output_file, int output_flags);

    public static native int DewarpImgBitmapNew(Bitmap input_bmp, int out_type_flag);

    public static native int DewarpImgPtrNew(long input_ptr, long output_ptr, int out_type_flag);

    public static native int DewarpImgPtrInplaceNew(long image_ptr, int out_type_flag);

    public static native int DewarpImgP(long input_ptr, int[] org_corners, long output_ptr, int handle_pages,
                                        int output_detect_type, boolean check_border, boolean clean_dust, boolean do_shadow_opt);

    /**
     * The int return is separate from output_wh, so any sizes the native code reports can only
     * come back through the arrays.
     */
    public static native int GetDewarpImageWH(int[] curve_pts, int[] output_wh, int[] border_pts, boolean for_save);

    /**
     * arrAngleDegree is the only double parameter in the class; the other angles here are ints,
     * int arrays or a float.
     */
    public static native int adjustCurveRect(int[] minRect, int nImgRotation, int nImageScan, int[] curve_lines, double arrAngleDegree);

    public static native int SplineFitAdjustCurves(int[] curveLines, int curveLineNum, int[] curve_lines_adj, int adjustType,
                                                   int[] maxAABBRectLineOrigin);

    public static native int findCandidateLines(long pImage, int[] lines, int[] logFlag);

    /**
     * Unlike findCandidateLines, this call takes logFlag as a plain int rather than an int array.
     */
    public static native int findCandidateCurves(long pImage, int[] long_curve_pts, int nImgRotation, int imgScanType, int logFlag);
}
