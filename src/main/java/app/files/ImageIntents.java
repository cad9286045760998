/*
 * Starts activities for images: viewing one in ViewImageActivity, or having a camera app capture
 * into a file. Every view overload ends in the Uri-based go2ViewImageExchange, which always marks
 * the image as a system-camera capture that did not come from the capture activity.
 */
package app.files;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelrofen.camcard.ViewImageActivity;

import java.io.File;

public class ImageIntents {

    public static void go2ViewImage(Context context, Uri uri, boolean addMyCard) {
        go2ViewImageExchange(context, uri, addMyCard, false);
    }

    public static void go2ViewImageExchange(Context context, Uri uri, boolean addMyCard, boolean addMyCytaTia)
    {
        Intent intent = new Intent(context, ViewImageActivity.class);
        intent.setData(uri);
        intent.putExtra("add_my_card", addMyCard);
        intent.putExtra("add_my_card_exchange", addMyCytaTia);
        intent.putExtra("from_capture_activity", false);
        intent.putExtra("capture_by_sys_camera", true);
        context.startActivity(intent);
    }

    public static void go2ViewImage(Context context, String path, boolean addMyCard) {
        go2ViewImageExchange(context, path, addMyCard, false);
    }

    public static void go2ViewImageExchange(Context context, String path, boolean addMyCard, boolean addMyCytaTia) {
        go2ViewImageExchange(context, Uri.parse("file://" + path), addMyCard, addMyCytaTia);
    }

    /**
     * The context must be an Activity because the result returns through startActivityForResult;
     * the output Uri comes from FileUriHelper.getSafeUri.
     */
    public static void go2SystemCameraApp(Context context, String imagePath, int request) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(imagePath);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriHelper.getSafeUri(context, file));
            ((Activity) context).startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            // Only a missing camera app is caught, and the capture is then skipped.
            e.printStackTrace();
        }
    }
}
