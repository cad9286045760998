/*
 * Starts image picking and cropping for an Activity or a Fragment. Picking goes through
 * CCEUtils.startActivityIntentForResult, while doCropPhoto launches CropImageActivity itself and
 * has it write its result to the one fixed temporary file given by getTempCropFilePath.
 */
package app.files;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.CropImageActivity;

import com.pelrofen.camcard.enterprise.util.CCEUtils;

import java.io.File;

public class PhotoIntents {

    /**
     * Uses the system photo picker action for images; any exception while starting it is printed
     * and the pick is dropped.
     */
    public static void goPhotoPicker(Activity activity, int request) {
        try {
            Intent appIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            appIntent.setType("image/*");
            CCEUtils.startActivityIntentForResult(activity, appIntent, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void goPhotoPicker(Fragment fragment, int request) {
        try {
            Intent appIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            appIntent.setType("image/*");
            CCEUtils.startActivityIntentForResult(fragment, appIntent, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getTempCropFilePath() {
        // The file name is appended directly with no separator inserted, and every crop shares
        // this one path, so each result overwrites the last.
        return Const.CARD_TMP_FOLDER + "tmp.jpg";
    }

    /**
     * The target is an untyped Object; anything other than an Activity or Fragment makes this call
     * do nothing.
     */
    public static void go2Gallery(Object object, int requestCode) {
        if (object instanceof Activity || object instanceof Fragment) {

            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");

            if (object instanceof Activity) {
                CCEUtils.startActivityIntentForResult((Activity)object, intent, requestCode);
            }
            else if (object instanceof Fragment) {
                CCEUtils.startActivityIntentForResult((Fragment)object, intent, requestCode);
            }
        }
    }

    public static void doCropPhoto(File file, Object object, int requestCode) {
        // This check guarantees the intent below is set; a Fragment must be attached, since its
        // activity builds the intent.
        if (object instanceof Activity || object instanceof Fragment) {
            Intent intent = null;
            if (object instanceof Activity) {
                intent = new Intent((Activity)object, CropImageActivity.class);
            }
            else if (object instanceof Fragment) {
                intent = new Intent(((Fragment)object).getActivity(), CropImageActivity.class);
            }

            intent.setData(Uri.fromFile(file));
            intent.putExtra("output", Uri.fromFile(new File(getTempCropFilePath())));
            intent.putExtra("outputW", 180);
            intent.putExtra("outputH", 180);
            if (object instanceof Activity) {
                ((Activity)object).startActivityForResult(intent, requestCode);
            }
            else if (object instanceof Fragment) {
                ((Fragment)object).startActivityForResult(intent, requestCode);
            }
        }
    }
}
