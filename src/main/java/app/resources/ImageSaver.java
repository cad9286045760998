/*
 * Saves one image, given as an http URL, a base64 data URI or bare base64 text, to a shared image
 * folder, and reports the result through a handler. executeDownloadImage shows a progress dialog
 * and starts a DownloadThread. That thread calls saveImageData, which sets the shared saveDir and
 * filePath fields. Below Android Q it then writes a file directly; on Q and above it inserts a
 * MediaStore row and writes through the content resolver. Workers post code 1 for success or 2 for
 * failure, and the handler turns these into a toast and a media-scan broadcast, then dismisses the
 * dialog unless the activity is gone or finishing.
 */
package app.resources;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.pelrofen.camcard.enterprise.R;

import app.scan.OkHttpManager;
import app.scan.WeakHandler;

import com.pelrofen.camcard.FileStorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

public class ImageSaver {

    /**
     * Below Q this is an absolute directory path. On Q and above it is a relative path such as
     * Pictures/bcr, stored as the MediaStore RELATIVE_PATH.
     */
    private String saveDir;
    /**
     * The full target path: saveDir plus a timestamp file name. It is set on the download thread
     * and read by the handler for the media-scan broadcast.
     */
    private String filePath;
    private Activity activity;
    /**
     * isImageExtension compares these case-insensitively. An extension taken from a URL that is
     * not in this list falls back to jpeg.
     */
    private final String[] imageExtensions = {"png", "jpg", "jpe", "jpeg", "gif", "bmp"}; // 图片后缀
    /**
     * Message codes: 1 means saved, 2 means failed, and any other code, such as the 0 sent for
     * empty input, only dismisses the dialog. Messages are posted from the download thread.
     */
    private WeakHandler handler = new WeakHandler(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The toast, the string lookups and the broadcast all need a live activity, so a
            // finished or finishing activity gets no feedback.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // With legacy storage the toast names the concrete folder. Otherwise it shows
                    // a generic saved-to-gallery message.
                    if (FileStorageUtil.isStorageLegacy()) {
                        String msgString = activity.getString(R.string.c_image_save_to_local_success, saveDir);
                        Toast.makeText(activity, msgString, Toast.LENGTH_LONG).show();
                    } else {
                        String msgString = activity.getString(R.string.cc_base_6_1_save_to_gallery);
                        Toast.makeText(activity, msgString, Toast.LENGTH_LONG).show();
                    }
                    // Asks the media scanner to index filePath so the image shows up in gallery
                    // apps.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(new File(filePath));
                    intent.setData(uri);
                    activity.sendBroadcast(intent);
                    break;
                case 2:
                    String failedMessage = activity.getString(R.string.c_image_save_to_local_failed);
                    Toast.makeText(activity, failedMessage, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
            // Reached for every message code, including 0, once the activity check has passed.
            progressDialog.dismissProgressDialog();
        }
    };
    /**
     * Shown by executeDownloadImage and dismissed by the handler, so one dialog spans each save.
     */
    com.pelrofen.widget.ProgressDialogWrapper progressDialog;

    /**
     * The activity supplies strings, toasts and the content resolver. The dialog is built once and
     * reused for every later download.
     */
    public ImageSaver(Activity activity) {
        super();
        this.activity = activity;
        progressDialog = new com.pelrofen.widget.ProgressDialogWrapper.Builder(activity).build();
    }

    /**
     * Fetches imgUrl synchronously through OkHttpManager.doDefault, so it must run off the main
     * thread; DownloadThread provides that. Below Q the body is copied into filePath in 4096-byte
     * chunks. On Q and above a MediaStore row is created from fileName, mimeType and saveDir, and
     * the body is streamed into it by writeStreamToUri.
     */
    private void saveRemoteImage(String imgUrl, String fileName, String mimeType) {
        InputStream inputStream = null;
        Response response = null;
        try {
            response = OkHttpManager.doDefault(imgUrl);
            // Only exactly 200 counts as success; 204 or 304, for example, both report failure
            // without writing anything.
            if (response.code() != 200) {
                handler.sendEmptyMessage(2);
                return;
            }
            inputStream = response.body().byteStream();
            FileOutputStream fileOutputStream;
            int byteread;
            byte[] buffer = new byte[4096];
            // The direct file write relies on getSaveDir having already created the DCIM/bcr
            // directory.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (inputStream != null) {
                    fileOutputStream = new FileOutputStream(filePath);
                    try {
                        while ((byteread = inputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, byteread);
                        }
                        fileOutputStream.flush();
                    } finally {
                        fileOutputStream.close();
                    }
                }
                handler.sendEmptyMessage(1);
            } else {
                //android 10
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
                // DATE_MODIFIED is stored in seconds, hence the division of the millisecond clock
                // by 1000.
                values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, saveDir);
                }
                if (activity != null) {
                    Uri insertUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    writeStreamToUri(activity, insertUri, inputStream);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from the request or the copy reports failure; the finally block still
            // closes the response.
            handler.sendEmptyMessage(2);
        } finally {
            // Closing the response also releases its body stream. This runs on every exit,
            // including the early return for a non-200 status.
            if (response != null) {
                response.close();
            }
        }

    }

    /**
     * Input starting with "http" is downloaded, input containing "base64," is handled as a data
     * URI, and anything else is decoded whole as base64. Empty input sends message 0, which only
     * dismisses the dialog.
     */
    private void saveImageData(String imageData) {
        if (TextUtils.isEmpty(imageData)) {
            handler.sendEmptyMessage(0);
            return;
        }
        // Computed before branching because every branch builds filePath from it. Below Q this
        // call also creates the directories.
        saveDir = getSaveDir();

        if (isHttpUrl(imageData)) {
            // 如果是http-url图片
            String imageExt = MimeTypeMap.getFileExtensionFromUrl(imageData);
            // For example, webp or an empty extension is replaced with jpeg.
            if (TextUtils.isEmpty(imageExt) || !isImageExtension(imageExt)) {
                //如果不是图片后缀，使用默认的图片后缀
                imageExt = "jpeg";
            }
            String mimeType;
            // The extension becomes the MIME subtype as is, so png gives image/png, jpg gives
            // image/jpg and PNG gives image/PNG.
            if (!TextUtils.isEmpty(imageExt) && !imageExt.equals("jpeg")) {
                mimeType = "image/" + imageExt;
            } else {
                mimeType = "image/jpeg";
            }
            String fileName = System.currentTimeMillis() + "." + imageExt;
            // Values from getSaveDir carry no trailing slash, so the separator branch is the usual
            // one.
            if (saveDir.endsWith("/")) {
                filePath = saveDir + fileName;
            } else {
                filePath = saveDir + File.separator + fileName;
            }
            saveRemoteImage(imageData, fileName, mimeType);
        } else {
            try {
                // Everything before the marker is the data URI header, for example
                // "data:image/png;".
                int endTagIndex = imageData.indexOf("base64,");
                // With no marker, the whole string is decoded as base64 and saved as jpeg whatever
                // its real format.
                if (endTagIndex < 0) {
                    //兼容图片流(没有base64,标识)
                    String fileName = System.currentTimeMillis() + ".jpeg";
                    if (saveDir.endsWith("/")) {
                        filePath = saveDir + fileName;
                    } else {
                        filePath = saveDir + File.separator + fileName;
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        FileOutputStream writer = new FileOutputStream(filePath);
                        try {
                            // Base64.decode throws IllegalArgumentException on bad input, which
                            // the catch below turns into failure.
                            writer.write(Base64.decode(imageData, Base64.DEFAULT));
                            writer.flush();
                        } finally {
                            writer.close();
                        }
                        handler.sendEmptyMessage(1);
                    } else {
                        //android 10
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
                        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, saveDir);
                        }
                        if (activity != null) {
                            // Decoding before the insert means bad base64 fails before any
                            // MediaStore row is created.
                            byte[] b = Base64.decode(imageData, Base64.DEFAULT);
                            Uri insertUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            writeBytesToUri(activity, insertUri, b);
                        }
                    }
                } else {
                    String imgType = imageData.substring(0, endTagIndex);
                    // If the header lacks "data:image/", indexOf returns -1, so backIndex is -1 +
                    // 11 = 10.
                    int backIndex = imgType.indexOf("data:image/") + "data:image/".length();
                    // Drops the header's last character, expected to be ';'. For "data:image/png;"
                    // (length 15), substring(11, 14) gives png. A header shorter than backIndex
                    // throws, and the catch reports failure.
                    String fileExt = imgType.substring(backIndex, imgType.length() - 1);
                    // Rejects an extension that is empty or holds a path separator. For example,
                    // "x/../y" becomes jpeg, so the file name stays a single segment inside
                    // saveDir.
                    if (TextUtils.isEmpty(fileExt) || fileExt.indexOf('/') >= 0 || fileExt.indexOf('\\') >= 0
                            || fileExt.indexOf(File.separatorChar) >= 0) {
                        //后缀不能作为文件名的一部分时，使用默认的图片后缀
                        fileExt = "jpeg";
                    }
                    String saveImageName = System.currentTimeMillis() + "." + fileExt;
                    if (saveDir.endsWith("/")) {
                        filePath = saveDir + saveImageName;
                    } else {
                        filePath = saveDir + File.separator + saveImageName;
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        FileOutputStream writer = new FileOutputStream(filePath);
                        try {
                            // Only the payload after "base64," is decoded; the header is not part
                            // of the image bytes.
                            writer.write(Base64.decode(imageData.substring(endTagIndex + "base64,".length()), Base64.DEFAULT));
                            writer.flush();
                        } finally {
                            writer.close();
                        }
                        handler.sendEmptyMessage(1);
                    } else {
                        //android 10
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, saveImageName);
                        // The MIME type follows the header's subtype, for example image/png, or
                        // image/jpeg after the fallback above.
                        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/" + fileExt);
                        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, saveDir);
                        }
                        if (activity != null) {
                            byte[] buffer = Base64.decode(imageData.substring(endTagIndex + "base64,".length()), Base64.DEFAULT);
                            Uri insertUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            writeBytesToUri(activity, insertUri, buffer);
                        }
                    }
                }
            } catch (Exception err) {
                err.printStackTrace();
                // Any exception in the non-URL branches, including decode errors, bad substrings
                // and I/O errors, reports failure.
                handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Below Q this makes sure the public Downloads folder and DCIM/bcr exist, then returns
     * DCIM/bcr's absolute path. On Q and above it returns the relative Pictures/bcr and creates
     * nothing on disk.
     */
    private String getSaveDir() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File downloadFileDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            if (!downloadFileDir.exists()) {
                downloadFileDir.mkdirs();
            }
            File dcimFileDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM);
            // If mkdirs fails, the later FileOutputStream throws and the caller reports failure.
            File dir = new File(dcimFileDir, "bcr");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir.getAbsolutePath();
        } else {
            return Environment.DIRECTORY_PICTURES + "/bcr";
        }
    }

    /**
     * A linear, case-insensitive scan of imageExtensions; for example, JPG matches.
     */
    private boolean isImageExtension(String ext) {
        for (String imageExt : imageExtensions) {
            if (imageExt.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty or null input is not a URL. Otherwise only the literal prefix decides.
     */
    private boolean isHttpUrl(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return false;
        }
        return urlString.startsWith("http");
    }

    /**
     * Success is sent only when all three arguments are non-null and the write completes.
     * A failed write sends failure. If any argument is null, no message is sent.
     */
    private void writeBytesToUri(Activity activity, Uri insertUri, byte[] bytes) {
        if (insertUri != null && activity != null && bytes != null) {
            try {
                OutputStream os = activity.getContentResolver().openOutputStream(insertUri);
                os.write(bytes);
                os.flush();
                os.close();
                // Success is posted only after the stream has been flushed and closed without an
                // exception.
                handler.sendEmptyMessage(1);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Copies sourceStream into the MediaStore item in 4096-byte chunks. If any argument is null it
     * sends no message. It does not close sourceStream; the caller's response.close() does that.
     */
    private void writeStreamToUri(Activity activity, Uri insertUri, InputStream sourceStream) {
        if (insertUri != null && sourceStream != null && activity != null) {
            try {
                int byteread;
                byte[] buffer = new byte[4096];
                OutputStream os = activity.getContentResolver().openOutputStream(insertUri);
                while ((byteread = sourceStream.read(buffer)) != -1) {
                    os.write(buffer, 0, byteread);
                }
                os.flush();
                os.close();
                handler.sendEmptyMessage(1);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(2);
                // Removes the row inserted for this save, so a failed copy leaves no empty or
                // partial gallery entry.
                activity.getContentResolver().delete(insertUri, null, null);
            }
        }
    }

    /**
     * Each call starts a new thread. Concurrent calls write the same saveDir and filePath fields
     * that the handler later reads.
     */
    public void executeDownloadImage(String imageData) {
        progressDialog.showProgressDialog();
        DownloadThread downloadThread = new DownloadThread();
        downloadThread.setUrl(imageData);
        downloadThread.start();
    }

    /**
     * setUrl must be called before start, because run passes the stored string to saveImageData on
     * this thread.
     */
    private class DownloadThread extends Thread {
        private String url;

        @Override
        public void run() {
            saveImageData(url);
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
