package app.files;

import android.content.Context;
import android.net.Uri;

import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.util.FileFormatUtil;

import java.io.InputStream;

/** Whether a picked image is one the app takes: a JPEG or a PNG. */
public class FileTypeChecker {

    public static boolean isSupportedFile(String path) {
        return FileFormatUtil.isSupportedFile(path);
    }

    /** 1 for a JPEG or PNG, 0 for another kind of file, -1 when it can't be read. */
    public static int isSupportedFile(Context context, Uri uri) {
        byte[] head = new byte[8];
        int read = 0;
        try {
            // The app's own files (file URIs) may be stored encrypted, so they are read as the app
            // reads them.
            InputStream in = "file".equals(uri.getScheme()) ? FileCryptUtil.getCorrectInputStream(uri.getPath())
                    : context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return -1;
            }
            try {
                int n;
                while (read < head.length && (n = in.read(head, read, head.length - read)) > 0) {
                    read += n;
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return -1;
        }
        if (read < 2) {
            return -1;
        }
        boolean jpeg = head[0] == (byte) 0xff && head[1] == (byte) 0xd8;
        byte[] png = {-119, 80, 78, 71, 13, 10, 26, 10};
        boolean isPng = read == 8;
        for (int i = 0; isPng && i < 8; i++) {
            isPng = head[i] == png[i];
        }
        return jpeg || isPng ? 1 : 0;
    }
}
