/*
 * Each public load funnels into the private load, which first tries the memory cache and, on a
 * miss, runs decode on a three-thread pool. decode fetches the file through download only when it
 * is missing and a url is given, then samples and turns it. The result is posted to the handler's
 * thread, and the listener runs only if the view's tag still holds the same path.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.encryptfile.BF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads card images, note images and avatars off the main thread: decodes the file (after fetching
 * it from a URL into the cache file when it isn't there yet), scales it to a thumbnail or, with
 * high set, to a large size, turns it by the given degrees, keeps it in memory under its key and
 * hands it to the listener on the handler's thread (null when it can't be had). A view gets only
 * the image last asked for it.
 */
public class ImageLoader extends com.pelrofen.camcard.scanner.ImageLoader {
    /**
     * decode picks a power-of-two sample that leaves the longest side between this and twice this:
     * a 4000 by 3000 file goes 2, 4, 8 and stops, since 4000 / 16 = 250 is below 480, giving about
     * 500 by 375.
     */
    private static final int THUMB_SIZE = 480;
    /**
     * With high set, the same 4000 by 3000 file stops at sample 2, because 4000 / 4 = 1000 is
     * below 1600, giving about 2000 by 1500.
     */
    private static final int HIGH_SIZE = 1600;
    /**
     * Passed as the url so that download fetches a card thumbnail through the API instead of over
     * HTTP.
     */
    private static final String CARD_THUMB = "card_thumb";
    private static ImageLoader instance;

    private final Handler handler;
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    /**
     * The budget is an eighth of the heap limit in bytes, capped to int because LruCache takes an
     * int; sizeOf counts bytes, so eviction follows memory rather than entry count.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ImageLoader(Handler handler) {
        this.handler = handler;
    }

    /**
     * Only the first call's handler is kept; later callers share that instance whatever handler
     * they pass.
     */
    public static synchronized ImageLoader getInstance(Handler handler) {
        if (instance == null) {
            instance = new ImageLoader(handler);
        }
        return instance;
    }

    @Override
    public void load(String path, View view, boolean high, int type, int rotate, ImageLoadListener listener) {
        load(path, null, path, view, high, type, rotate, true, listener);
    }

    public void load(String path, View view, boolean high, int type, int rotate, boolean cacheIt, ImageLoadListener listener) {
        load(path, null, path, view, high, type, rotate, cacheIt, listener);
    }

    /** The image at url, kept in cacheFile. */
    public void load(String cacheFile, String url, View view, boolean high, int type, int rotate, ImageLoadListener listener) {
        // The url is fetched only when cacheFile doesn't exist yet; cacheFile is also the cache
        // key.
        load(cacheFile, url, cacheFile, view, high, type, rotate, true, listener);
    }

    /** A card thumbnail, turned by rotate degrees; one not kept yet is fetched from the team server. */
    public void load(String path, String key, View view, int rotate, ImageLoadListener listener) {
        load(path, CARD_THUMB, path, view, false, 0, rotate, true, listener);
    }

    public void recycle(String key) {
        // The bitmap is taken out before it is recycled, so the next load for this key decodes
        // from the file again.
        Bitmap bitmap = cache.remove(key);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private void load(final String path, final String url, final String key, final View view, final boolean high,
                      final int type, final int rotate, final boolean cacheIt, final ImageLoadListener listener) {
        // The path is recorded as the one this view now wants; a later call for the same view
        // overwrites it. setTag with an int key needs an id from the app's resources.
        view.setTag(view.getId(), path);
        Bitmap cached = key == null ? null : cache.get(key);
        // A hit reaches the listener at once on the caller's thread; a recycled entry counts as a
        // miss and is reloaded.
        if (cached != null && !cached.isRecycled()) {
            listener.onLoad(cached, view, type);
            return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path, url, high ? HIGH_SIZE : THUMB_SIZE, rotate);
                if (bitmap != null && cacheIt && key != null) {
                    cache.put(key, bitmap);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the view was asked for another path in the meantime, the result is
                        // dropped. A null bitmap still reaches the listener when the path matches.
                        if (Objects.equals(path, view.getTag(view.getId()))) {
                            listener.onLoad(bitmap, view, type);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String path, String url, int maxSide, int rotate) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (!file.exists() && !TextUtils.isEmpty(url) && !download(url, file)) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BF.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Sample is doubled while halving the longest side again would still leave it at or above
        // maxSide.
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        // New options turn inJustDecodeBounds off for the real decode.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BF.decodeFile(path, opts);
        // Whole turns such as 0, 360 or -360 skip the matrix.
        if (bitmap == null || rotate % 360 == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(rotate);
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        // createBitmap can hand back the source itself, so the source is recycled only when a new
        // bitmap was made.
        if (turned != bitmap) {
            bitmap.recycle();
        }
        return turned;
    }

    private static boolean download(String url, File target) {
        try {
            if (CARD_THUMB.equals(url)) {
                // kept as <upload time>_<the card's image name>
                try (OutputStream out = new FileOutputStream(target)) {
                    // The server name is what follows the first underscore, so 12_front.jpg asks
                    // for front.jpg. With no underscore, indexOf gives -1 and the whole name is
                    // used.
                    MainApplication.getCCSApi().downloadThumb(target.getName().substring(target.getName().indexOf('_') + 1), out);
                }
                return true;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
                return true;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // A partly written file is removed, so the exists check in decode won't skip the fetch
            // next time.
            target.delete();
            return false;
        }
    }
}
