/*
 * Opens the gallery picker or the crop screen from an Activity or an androidx Fragment passed as
 * Object. Any other object makes the call do nothing. Results come back to that caller's
 * onActivityResult with the given request code. Every crop writes its output to the one shared
 * TempCropFile.
 */
package com.pelrofen.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.CropImageActivity;

import java.io.File;

public class ImageLoadUtil {
    
    /**
     * Public and not final, so any code can reassign it. All crops share this file, so a second
     * crop overwrites the first result unless that result was read in between.
     */
    public static String TempCropFile = Const.CARD_TMP_FOLDER + "tmp.jpg";
    
    /** 打开系统图库 
     * @param activity_fragment
     * @param request_code
     */
    public static void go2Gallery(Object activity_fragment, int request_code) {
        if(activity_fragment instanceof Activity || activity_fragment instanceof Fragment){
            try{    // 打开图库选择图片
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // An androidx Fragment is not an Activity, so each object matches at most one of
                // these branches.
                if(activity_fragment instanceof Activity)
                    ((Activity)activity_fragment).startActivityForResult(
                            intent, request_code);
                else if(activity_fragment instanceof Fragment)
                    ((Fragment)activity_fragment).startActivityForResult(
                            intent, request_code);
            }catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /** 对图片进行裁切
     * @param activity_fragment
     * @param request_code
     */
    public static void doCropPhoto(File file, Object activity_fragment, int request_code) {
        // Passes true for islocal, which is sent as EXTRA_IS_LOCAL.
        doCropPhoto(file, activity_fragment, request_code, true);
    }
    
    public static void doCropPhoto(File file, Object activity_fragment, int request_code, boolean islocal) {
        if(activity_fragment instanceof Activity || activity_fragment instanceof Fragment){
            Intent cropIntent = null;
            if(activity_fragment instanceof Activity){
                cropIntent = new Intent((Activity)activity_fragment, CropImageActivity.class);
            }else if(activity_fragment instanceof Fragment){
                cropIntent = new Intent(((Fragment)activity_fragment).getActivity(), CropImageActivity.class);
            }
            
            Uri uri = Uri.fromFile(file);
            cropIntent.setData(uri);
            // The output Uri is built from TempCropFile when the call runs, so reassigning that
            // field changes where later crops are written.
            Uri out= Uri.fromFile(new File(TempCropFile));
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, out);
            // Asks the crop screen for a 180 by 180 output through the outputW and outputH extras.
            cropIntent.putExtra("outputW", 180);
            cropIntent.putExtra("outputH", 180);
            cropIntent.putExtra("EXTRA_IS_LOCAL", islocal);
            if(activity_fragment instanceof Activity)
                ((Activity)activity_fragment).startActivityForResult(cropIntent, request_code);
            else if(activity_fragment instanceof Fragment)
                ((Fragment)activity_fragment).startActivityForResult(cropIntent, request_code);
            
        }
    }

}
