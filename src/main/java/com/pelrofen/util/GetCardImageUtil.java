/*
 * Starts the screen for viewing a card image and the system camera for taking one. Both
 * go2ViewImage overloads pass isExchange false and preClickId -1 to go2ViewImageExchange. The
 * String forms turn the path into a file Uri before the Uri form builds the ViewImageActivity
 * intent.
 */
package com.pelrofen.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.ViewImageActivity;

import java.io.File;

import app.files.FileUriHelper;

public class GetCardImageUtil {
    
    public static void go2ViewImage(Context context, Uri u, boolean isMyCard) {
        go2ViewImageExchange(context, u, isMyCard, false, -1);
    }
    
    public static void go2ViewImage(Context context, String path, boolean isMyCard) {
        go2ViewImageExchange(context, path, isMyCard, false, -1);
    }
    
    public static void go2ViewImageExchange(Context context, Uri u, boolean isMyCard, boolean isExchange, int preClickId) {
        Intent intent = new Intent(context, ViewImageActivity.class);
        intent.setData(u);
        intent.putExtra("add_my_card", isMyCard);
        intent.putExtra("add_my_card_exchange", isExchange);
        intent.putExtra("add_my_card_exchange_preclickid", preClickId);
        
        // These two extras have the same values on every call, whatever the caller passes.
        intent.putExtra("from_capture_activity", false);
        intent.putExtra("capture_by_sys_camera", true);
    
        context.startActivity(intent);
    }
    
    public static void go2ViewImageExchange(Context context, String path, boolean isMyCard, boolean isExchange, int preClickId) {
        Uri u = Uri.parse("file://" + path);
        go2ViewImageExchange(context, u, isMyCard, isExchange, preClickId);
    }
    
    /** 打开系统相机
     * @param path
     * @param requestCode
     */
    public static void go2SystemCameraApp(Context context, String path, int requestCode) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the photo to path, and the result comes back to
            // the caller's onActivityResult with requestCode. context must be an Activity: a
            // ClassCastException from the cast is not caught here.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriHelper.getSafeUri(context, new File(path)));
            ((Activity)context).startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /** 打开系统相机
     * @param path
     * @param requestCode
     */
    public static void go2SystemCameraApp(Fragment fragment, String path, int requestCode) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The Uri is built with the hosting activity, but the result goes to the fragment's
            // own onActivityResult.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriHelper.getSafeUri(fragment.getActivity(), new File(path)));
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
