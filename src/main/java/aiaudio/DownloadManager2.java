/*
 * Downloads a URL into a file over HttpURLConnection in one of three ways: queued on one shared
 * background thread with a callback, run on the caller's thread with a true/false result, or
 * handed to AudioDownloadService. Both in-process paths end in download(), which rejects responses
 * outside 2xx, creates the target's parent folders and streams the body into the file.
 */
package aiaudio;

import android.content.Context;

import com.pelrofen.camcard.ai.audio.service.AudioDownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain HTTP downloads of audio and export files.
 */
public class DownloadManager2 {

    public interface DownloadCallback {
        void onSuccess(File file);

        void onFailure(Exception e);
    }

    private static final DownloadManager2 INSTANCE = new DownloadManager2();
    /**
     * A single worker, so queued downloads run one at a time in the order startDownload was
     * called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static DownloadManager2 getInstance() {
        return INSTANCE;
    }

    /**
     * Returns at once; the callback runs on the executor's thread, not the caller's, and any
     * exception, checked or not, goes to onFailure.
     */
    public void startDownload(String url, DownloadCallback callback, File file, Context context) {
        executor.execute(() -> {
            try {
                download(url, file);
                callback.onSuccess(file);
            } catch (Exception e) {
                callback.onFailure(e);
            }
        });
    }

    public void startDownloadWithService(Context context, String url, String audioId, File file) {
        AudioDownloadService.startDownloadService(context, url, audioId, file);
    }

    /**
     * Blocks the calling thread; only IOException becomes false, and other exceptions propagate.
     */
    public static boolean syncDownload(String url, File file) {
        try {
            download(url, file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Integer division keeps the hundreds digit: 200 and 204 give 2 and pass, while 304
            // gives 3 and throws "HTTP 304".
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
