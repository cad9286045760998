package app.files;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** A content Uri for a file of the app's, which other apps (camera, share targets) may open. */
public class FileUriHelper {

    public static Uri getSafeUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider.provider", file);
    }
}
