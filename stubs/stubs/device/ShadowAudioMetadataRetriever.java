/*
 * Stand-in for the device's media metadata reader: Robolectric's MediaMetadataRetriever knows only
 * what a test registers. Robolectric uses this shadow (listed in robolectric.properties) so the
 * duration is read from the file itself, an MPEG-4 file's movie header ('mvhd'); a file it can't
 * read keeps Robolectric's answers (none).
 */
package stubs.device;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class ShadowAudioMetadataRetriever extends ShadowMediaMetadataRetriever {
    private String durationMillis;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        try (InputStream in = new FileInputStream(path)) {
            durationMillis = duration(in);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        super.setDataSource(context, uri);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            durationMillis = duration(in);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION && durationMillis != null) {
            return durationMillis;
        }
        return super.extractMetadata(keyCode);
    }

    /** The movie length in milliseconds from the first 64 KB, where 'moov' sits in these files. */
    public static String duration(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while (out.size() < 65536 && (n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        byte[] b = out.toByteArray();
        for (int i = 4; i + 28 <= b.length; i++) {
            if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
                boolean v1 = b[i + 4] == 1;
                int p = i + 4 + (v1 ? 20 : 12);
                long scale = u32(b, p);
                long length = v1 ? (u32(b, p + 4) << 32) | u32(b, p + 8) : u32(b, p + 4);
                return scale == 0 ? null : String.valueOf(length * 1000 / scale);
            }
        }
        return null;
    }

    private static long u32(byte[] b, int p) {
        return ((b[p] & 0xffL) << 24) | ((b[p + 1] & 0xffL) << 16) | ((b[p + 2] & 0xffL) << 8) | (b[p + 3] & 0xffL);
    }
}
