/*
 * Gathers the static helpers for AI audio tasks: naming local files in an aiaudio folder on
 * external storage, checking imported audio, and making background calls to the task and account
 * APIs. Network and lookup work runs on the shared thread pool. Each method that takes an Activity
 * posts its result to the UI thread, and only while that activity is alive. retryTask,
 * checkImportAudioFile and queryPurchaseProduct call back on the worker thread instead. Methods
 * marked WorkerThread block and must be called off the main thread. The last fetched quota is kept
 * in one shared static field.
 */
package aiaudio;

import com.pelrofen.camcard.FileStorageUtil;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.WorkerThread;

import n6.AudioLimitProvider;
import com.pelrofen.log4a.Logger;
import app.timer.CategoryListCallback;
import app.timer.CodeCallback;
import app.timer.IntCallback;
import app.timer.StringCallback;
import app.timer.SummaryCallback;
import app.timer.TaskCommitCallback;
import app.timer.TranscriptionCallback;
import com.pelrofen.camcard.sales.api.FileItem;

import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.PurchaseInfo;
import com.pelrofen.camera.multi.ThreadPoolSingleton;
import com.pelrofen.database.entity.Record;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.ai.AiAudioCategoryListData;
import com.pelrofen.tianshu.ai.AiAudioExportData;
import com.pelrofen.tianshu.ai.AiAudioSummaryData;
import com.pelrofen.tianshu.ai.AiAudioTaskCommitData;
import com.pelrofen.tianshu.ai.AiAudioTemplatePreviewData;
import com.pelrofen.tianshu.ai.AiAudioTranscriptionData;
import com.pelrofen.tianshu.ai.ReSummaryData;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class AiAudioHelper {
    private static final String tag = AiAudioHelper.class.getSimpleName();
    /**
     * Last quota seen by queryPurchaseProduct. It starts at 0 and keeps its old value when a query
     * fails. It is volatile so UI code sees the value written on the pool thread.
     */
    public static volatile int ai_audio_quota_left = 0;

    /**
     * isM4aAudio matches these by substring, so a MIME type with extra parameters after the base
     * type still matches.
     */
    private static final String[] audioMimeTypes = { "audio/mp4", "audio/aac", "audio/x-m4a", "audio/m4a", "audio/mpeg", "audio/mpeg" };

    /**
     * getAiAudioFileByType compares these keys with equals, so callers must use these exact
     * strings, including case ("M4a", not "m4a").
     */
    public static class FileFormat {
        public static String Pdf = "pdf";
        public static String M4a = "M4a";
        public static String Pcm = "Pcm";
        public static String Word = "word";
        public static String Txt = "txt";
        public static String Html = "Html";

    }

    /**
     * Sizes are in bytes and durations in milliseconds. checkImportAudioFile converts them to
     * whole MB and whole seconds before comparing them to limits.
     */
    public static class AudioFileInfo {
        public long sizeBytes;
        public long durationMs;
        public String mimeType;
    }

    /**
     * Callback for checkImportAudioFile, called on the pool thread. needConvert is true when the
     * file is not already m4a.
     */
    public interface ImportCheckListener {
        void onSuccess(boolean needConvert);

        void onFail(String msg);
    }

    /**
     * Values passed as outputType to getAiAudioFileByType and queryAiAudioExport.
     */
    public static class AudioOutputType {
        public static String Summary = "ai_summary";
        public static String Transcription = "transcription_origin";
    }

    /**
     * Shortcut that passes a null outputType, so it only suits the M4a, Html and Pcm formats,
     * whose branches never read outputType.
     */
    public static File getAiAudioFileByType(Context context, String type, String userId, String taskId) {
        return getAiAudioFileByType(context, type, null, userId, taskId);
    }

    /**
     * Names the cache file userId + taskId + suffix inside the aiaudio folder. For example, user
     * "u1", task "t9", Pdf and Summary give "u1t9summary.pdf". It returns null for an unknown
     * format or for an outputType that matches neither constant. The file is only named, not
     * created.
     */
    public static File getAiAudioFileByType(Context context, String type, String outputType, String userId, String taskId) {
        // mkdir creates only the last folder, so the external storage path must already exist.
        File dir = new File(FileStorageUtil.getExternalPath(context) + "/aiaudio");
        if (!dir.exists()) {
            dir.mkdir();
        }
        if (FileFormat.Word.equals(type)) {
            if (outputType.equals(AudioOutputType.Transcription)) {
                return new File(dir, userId + taskId + "transcription.docx");
            }
            if (outputType.equals(AudioOutputType.Summary)) {
                return new File(dir, userId + taskId + "summary.docx");
            }
        } else if (FileFormat.Txt.equals(type)) {
            if (outputType.equals(AudioOutputType.Transcription)) {
                return new File(dir, userId + taskId + "transcription.txt");
            }
            if (outputType.equals(AudioOutputType.Summary)) {
                return new File(dir, userId + taskId + "summary.txt");
            }
        } else if (FileFormat.Pdf.equals(type)) {
            if (outputType.equals(AudioOutputType.Transcription)) {
                return new File(dir, userId + taskId + "transcription.pdf");
            }
            if (outputType.equals(AudioOutputType.Summary)) {
                return new File(dir, userId + taskId + "summary.pdf");
            }
        } else {
            if (FileFormat.M4a.equals(type)) {
                return new File(dir, userId + taskId + "audio.m4a");
            }
            if (FileFormat.Html.equals(type)) {
                return new File(dir, userId + taskId + "audio.html");
            }
            if (FileFormat.Pcm.equals(type)) {
                return new File(dir, userId + taskId + "audio.pcm");
            }
        }
        return null;
    }

    /**
     * Returns the API's code, or -1 when the call throws.
     */
    @WorkerThread
    public static int bindAudio(Long audioRecordID, ArrayList<Record> ImageRecordList) {
        int code;
        try {
            code = MainApplication.getCCSApi().bindAudio(audioRecordID, ImageRecordList);
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
        }
        return code;
    }

    /**
     * Needs both a lowercase ".m4a" name suffix and a MIME type containing one of audioMimeTypes
     * as a substring. A null mimeType does not count as m4a.
     */
    private static boolean isM4aAudio(String mimeType, String fileName) {
        if (fileName.endsWith(".m4a") && mimeType != null) {
            for (String type : audioMimeTypes) {
                if (mimeType.contains(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads size, duration and MIME type on the pool thread, then checks them against the limits
     * from AudioLimitProvider. Both listener methods run on that pool thread, not the UI thread.
     */
    public static void checkImportAudioFile(Context context, Uri uri,
            ImportCheckListener importCheckListener, String fileName) {
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                final AudioFileInfo fileInfo = getAudioFileInfo(context, uri);
                AudioLimitProvider provider = AudioLimitProvider.INSTANCE;
                int max_dur = provider.getAudioDurationLimit(context);
                int max_file_size = provider.getAudioSizeLimit(context);
                // Integer division truncates and both limits are inclusive. With a 500 MB limit, a
                // file of 524,287,999 bytes becomes 499 and passes. A file whose size and duration
                // could not be read counts as 0 for both and passes.
                if ((fileInfo.durationMs / 1000 <= max_dur && (fileInfo.sizeBytes / 1024 / 1024 <= max_file_size))) {
                    final boolean isEncodeM4A = isM4aAudio(fileInfo.mimeType, fileName);
                    // needConvert is the inverse of the m4a check, so any input that is not m4a is
                    // flagged for encoding.
                    importCheckListener.onSuccess(!isEncodeM4A);
                } else {
                    // The message gets the size limit in MB and the duration limit in whole hours;
                    // for example, 18000 seconds gives 5.
                    importCheckListener.onFail(context.getString(R.string.ccb_146_ai_audio_file_invalid_duration,
                            max_file_size, max_dur / 60 / 60));
                }

            }
        });
    }

    /**
     * Returns the server response, or null if creating the task throws.
     */
    @WorkerThread
    public static AiAudioTaskCommitData commitTask(
            String audioId, long duration, long fileSize, String fileUrl, long createTime,
            String title, String language, int distinguishSpeaker, String source, String asrLanguage) {
        AiAudioTaskCommitData code = null;
        try {
            code = TianShuAPI.createTask(audioId, duration, fileSize, fileUrl, createTime, title, language,
                    distinguishSpeaker, source, asrLanguage);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
        }
        return code;
    }

    /**
     * Recurses depth first so each subfolder is emptied before it is deleted. The folder passed in
     * is kept.
     */
    public static void deleteAllFilesInFolder(File folder) {
        if (folder != null && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        deleteAllFilesInFolder(file);
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * For example, 3725 gives "01:02:05". Hours cap at 99, so 400000 gives "99:06:40". It formats
     * with the default locale.
     */
    public static String formatSecondsToHHMMSS(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        hours = hours > 99 ? 99 : hours;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Minutes are not carried into hours, so 3725 gives "62:05".
     */
    public static String formatSecondsToMMSS(int totalSeconds) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Fetches the summary for taskId on the pool thread and reports it on the UI thread. If the
     * activity is destroyed by then, the result is dropped and the callback never runs.
     */
    public static void generateAiAudioSummary(final Activity activity, final String taskId,
            final String language, final SummaryCallback callback, final boolean firstTime) {
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    final AiAudioSummaryData response = TianShuAPI.getAiAudioSummary(taskId);
                    if (!CardUtils.isActivityDestroyed(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null or unsuccessful response and a thrown exception all end
                                // in onFail.
                                if (response != null && response.isSuccess()) {
                                    callback.onSuccess(response);
                                } else {
                                    callback.onFail();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    if (!CardUtils.isActivityDestroyed(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail();
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same flow as generateAiAudioSummary, applied to the transcription of taskId.
     */
    public static void generateAiAudioTranscription(final Activity activity, final String taskId,
            final String language, final TranscriptionCallback callback) {
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    final AiAudioTranscriptionData response = TianShuAPI.getAiAudioTranscription(taskId);
                    if (!CardUtils.isActivityDestroyed(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null && response.isSuccess()) {
                                    callback.onSuccess(response);
                                } else {
                                    callback.onFail();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    if (!CardUtils.isActivityDestroyed(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail();
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The millisecond prefix gives each call a new name, so the same taskId yields a different
     * file every time.
     */
    public static File getAiAudioDownloadTempRecordFile(Context context, String taskId) {
        File dir = new File(FileStorageUtil.getExternalPath(context) + "/aiaudio");
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, System.currentTimeMillis() + taskId + "_temp.m4a");
        return file;
    }

    /**
     * Maps a task status code to a string resource. Codes 6 and -2 share one message, and any code
     * not listed, positive or negative, falls to the empty-task text.
     */
    public static int getAiAudioProcessMessage(int status) {
        switch (status) {
            case 0: // 已删除
                return R.string.ccb_144_ai_audio_process_deleted;
            case 4:
                return R.string.ccb_144_ai_audio_process_quota_over_limit;
            case 6:
            case -2:
                return R.string.ccb_144_ai_audio_process_transcription_failed;
            case 7: // 时长超过限制
                return R.string.ccb_144_ai_audio_process_duration_over_limit;
            case 8:
                return R.string.ccb_144_ai_audio_process_size_over_limit;
            case -6:
                return R.string.ccb_144_ai_audio_encode_failed;
            case -11:
                return R.string.ccb_144_ai_audio_upload_failed;
            default:
                return R.string.ccb_144_ai_audio_task_empty;
        }
    }

    /**
     * Import target before encoding. It has no extension and is named by the current time in
     * milliseconds.
     */
    public static File getAiAudioTempFile(Context context) {
        File dir = new File(FileStorageUtil.getExternalPath(context) + "/aiaudio");
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, System.currentTimeMillis() + "_temp_need_encode");
        return file;
    }

    /**
     * Encoded output named by timestamp plus ".m4a". Two calls in the same millisecond get the
     * same name.
     */
    public static File getAiAudioTempFileEncoded(Context context) {
        File dir = new File(FileStorageUtil.getExternalPath(context) + "/aiaudio");
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, System.currentTimeMillis() + ".m4a");
        return file;
    }

    /**
     * Recording temp file. Like the other timestamp names, it is unique only per millisecond.
     */
    public static File getAiAudioTempRecordFile(Context context) {
        File dir = new File(FileStorageUtil.getExternalPath(context) + "/aiaudio");
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, System.currentTimeMillis() + "_temp.m4a");
        return file;
    }

    /**
     * Empties the cache folder on every call, so a share file returned earlier is deleted. The new
     * name is transactionName plus the extension taken from the given file; for example, "Report"
     * and "abc.m4a" give "Report.m4a".
     */
    public static File getAiAudioTempShareFile(Context context, File file, String transactionName) {
        // This mkdir needs the aiaudio folder to exist already.
        File dir = new File(FileStorageUtil.getExternalPath(context) + "/aiaudio/cache");
        if (!dir.exists()) {
            dir.mkdir();
        }
        deleteAllFilesInFolder(dir);
        String fileExt = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        File shareFile = new File(dir, transactionName + "." + fileExt);
        return shareFile;
    }

    /**
     * The MIME type, size and duration reads each fail on their own, so a failure in one leaves
     * the others intact.
     */
    public static AudioFileInfo getAudioFileInfo(Context context, Uri uri) {
        AudioFileInfo result = new AudioFileInfo();
        try {
            // A SecurityException here leaves mimeType null, which isM4aAudio treats as not m4a.
            result.mimeType = getMimeType(context, uri);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // The size is counted by reading a freshly opened stream to its end. The SIZE column is
        // queried only when opening throws SecurityException. Any field that cannot be read keeps
        // 0 or null.
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    total += read;
                }
                result.sizeBytes = total;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            try {
                Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.SIZE }, null,
                        null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int sizeIndex = cursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
                    result.sizeBytes = cursor.getLong(sizeIndex);
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Missing duration metadata gives 0. A non-numeric value throws NumberFormatException,
        // which the generic handler catches, also leaving 0.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            result.durationMs = durationStr != null ? Long.parseLong(durationStr) : 0;
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Released in finally so the retriever's native resources are freed even when
                // setDataSource fails.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * For content URIs, reads DISPLAY_NAME. Otherwise, or when that column is absent, it falls
     * back to the last path segment, which may be null. Exceptions from the query propagate, but
     * the cursor is still closed.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        String result = null;
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index != -1) {
                        result = cursor.getString(index);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    /**
     * Returns whatever the resolver reports, which can be null when it knows no type.
     */
    public static String getMimeType(Context context, Uri uri) {
        return context.getContentResolver().getType(uri);
    }

    /**
     * Unlike getMimeType, this never returns null.
     */
    public static String getMimeTypeFallback(Context context, Uri uri) {
        // 首先尝试通过 ContentResolver 获取
        String mimeType = AiAudioHelper.getMimeType(context, uri);

        // 如果还是无法获取，尝试通过文件扩展名判断
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        }

        // 如果还是无法获取，使用默认的 audio/aac
        if (mimeType == null) {
            mimeType = "audio/aac";
        }

        return mimeType;
    }

    /**
     * Success needs a successful response with a non-empty export_url. That URL is passed to
     * onSuccess on the UI thread.
     */
    public static void queryAiAudioExport(final Activity activity, final String taskId, final String outputType,
            final String format, final StringCallback callback) {
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {

                try {
                    final AiAudioExportData response = TianShuAPI.getAiAudioExport(taskId, outputType, format);
                    if (!CardUtils.isActivityDestroyed(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null && response.isSuccess() && response.data != null
                                        && !TextUtils.isEmpty(response.data.export_url)) {
                                    callback.onSuccess(response.data.export_url);
                                } else {
                                    callback.onFailure();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    if (!CardUtils.isActivityDestroyed(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure();
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unsuccessful data, or data missing its data or template_detail_html, is reset to null. A
     * null response makes isSuccess throw; the exception is caught and data stays null. The
     * finally block posts the outcome in every case while the activity is alive.
     */
    public static void queryAiAudioTemplatePreview(final Activity activity, final String templateId,
            final String categoryId, final StringCallback callback) {
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                AiAudioTemplatePreviewData data = null;
                try {
                    data = TianShuAPI.getAiTemplatePreview(templateId, categoryId, CardUtils.getLang());
                    if (!data.isSuccess() || data.data == null || data.data.template_detail_html == null) {
                        data = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (!CardUtils.isActivityDestroyed(activity)) {
                        final AiAudioTemplatePreviewData result = data;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result != null) {
                                    callback.onSuccess(result.data.template_detail_html);
                                } else {
                                    callback.onFailure();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Sends both the app language and the lang argument. Success or failure is decided by
     * CategoryListRunnable on the UI thread.
     */
    public static void queryAiAudioTemplates(final Activity activity, String lang, final CategoryListCallback callback) {
        ThreadPoolSingleton.getInstance().executeTask(() -> {
                    AiAudioCategoryListData list = null;
                    try {
                        list = TianShuAPI.queryAiAudioCategory(CardUtils.getLang(), lang);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (!CardUtils.isActivityDestroyed(activity)) {
                            final AiAudioCategoryListData result = list;
                            activity.runOnUiThread(new CategoryListRunnable(result, callback));
                        }
                    }
                }
        );
    }

    /**
     * Returns the path of the cached m4a for the current user and task if it exists. Otherwise it
     * starts a background download into a fresh temp file and returns an empty string. It also
     * returns an empty string when taskId or fileUrl is empty.
     */
    public static String queryAudioFile(String taskId, String fileUrl) {
        if (!TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(fileUrl)) {
            File exist_file = getAiAudioFileByType(BcrApplication.getApplication(), FileFormat.M4a, ((BcrApplication) BcrApplication.getApplication()).getCurrentUserId(),
                    taskId);
            File temp_file = getAiAudioDownloadTempRecordFile(BcrApplication.getApplication(), taskId);
            if (temp_file.exists()) {
                temp_file.delete();
            }
            // The cached name comes from getAiAudioFileByType with the current user id, so a copy
            // saved under another user's id is not found.
            if (!exist_file.exists()) {
                DownloadManager2.getInstance()
                        .startDownloadWithService(BcrApplication.getApplication(), fileUrl, taskId, temp_file);
            } else {
                return exist_file.getAbsolutePath();
            }
        }
        return "";
    }

    /**
     * Refreshes ai_audio_quota_left on the pool thread, and the callback runs there too. The
     * callback always gets the field's value, which is the old one when the query throws or
     * returns null.
     */
    public static void queryPurchaseProduct(IntCallback callback) {
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    PurchaseInfo purchaseInfo =
                            MainApplication.getCCSApi().queryPurchaseProduct();
                    if (purchaseInfo != null) {
                        ai_audio_quota_left = purchaseInfo.ai_audio_quota_left;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (callback != null) {
                        callback.onCallback(ai_audio_quota_left);
                    }
                }

            }
        });
    }

    /**
     * onCallBack runs only on success. Error number 118 shows a toast; other failures and a null
     * result report nothing.
     */
    public static void reGenerateAiAudioSummary(final Activity activity, final String templateId,
            final String taskId, final CodeCallback callback) {
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                ReSummaryData reSummaryData = null;
                try {
                    reSummaryData = TianShuAPI.reGenerateAiAudioSummary(templateId, taskId, CardUtils.getLang());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (!CardUtils.isActivityDestroyed(activity)) {
                        final ReSummaryData result = reSummaryData;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result != null) {
                                    if (result.isSuccess()) {
                                        if (callback != null) {
                                            callback.onCallBack(result.errno);
                                        }
                                    } else {
                                        if (result.errno == 118) {
                                            Toast.makeText(activity, R.string.ccb_144_ai_audio_reload_reach_limit,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Both callbacks run on the pool thread. A null, unsuccessful or data-less response, or any
     * exception, ends in onFailed.
     */
    public static void retryTask(String taskId, TaskCommitCallback callback) {
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    AiAudioTaskCommitData data = TianShuAPI.retryTask(taskId, CardUtils.getLang());
                    if (data == null || !data.isSuccess() || data.data == null) {
                        callback.onFailed();
                    } else {
                        callback.onSuccess(data);
                    }
                } catch (Exception e) {
                    callback.onFailed();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the API's code, or -1 when the call throws.
     */
    @WorkerThread
    public static int updateAudioTask(String audioId, boolean isDelete, String title,
            String fileUrl, long fileSize) {
        int code;
        try {
            code = MainApplication.getCCSApi().updateAudioTask(audioId, isDelete, title, fileUrl, fileSize);
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
        }
        return code;
    }

    /**
     * Uploads the record's file as a single M4A item and returns the first entry the API gives
     * back. It returns an empty string if the API returns no entries or anything throws.
     */
    @WorkerThread
    public static String uploadFile(Record record) {
        String file_key = "";
        try {
            ArrayList<FileItem> fileArray = new ArrayList<>();
            fileArray.add(new FileItem("M4A", record.getCreateTime(), record.getPath(), true));

            File audioFile = new File(record.getPath());
            // The logged size is truncated to whole MB, so files under 1 MB show as 0M.
            Logger.LOGE(tag, "Upload Size:" + audioFile.length() / 1024 / 1024 + "M");

            String[] urlList = MainApplication.getCCSApi().addProgressRes("",
                    fileArray.toArray(new FileItem[fileArray.size()]));
            if (urlList.length > 0) {
                file_key = urlList[0];
            }
        } catch (Exception e) {
        }
        return file_key;
    }

}
