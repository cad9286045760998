/*
 * Stand-in for libbcr, the native card recognition library behind BCREngine, which can't load
 * here. Robolectric runs these methods in place of BCREngine's native ones (the shadow is listed
 * in robolectric.properties); BCREngine's Java code runs as it is.
 *
 * Recognition reads the text the card image carries (the JPEG comment segment, standing for the
 * text layer a camera pipeline adds) in the languages set, sorts each line into a field, and
 * places the lines on the bands of print found in the pixels, top to bottom. An image without
 * text is not recognisable (OCR_ERR_NOT_RECOGNIZABLE), a dark one is OCR_ERR_LIGHT_WEAK.
 */
package com.pelrofen.nativelib;

import android.icu.text.Transliterator;

import androidx.exifinterface.media.ExifInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(BCREngine.class)
public class ShadowBCREngine {
    private static volatile int[] languages;

    @Implementation
    protected static int AppendTempDataByFd(FileDescriptor fd, long offset, long length, int dbType) {
        return fd != null && fd.valid() && length > 0 ? 0 : -1;
    }

    @Implementation
    protected static int InitEngineFD() {
        return 0;
    }

    @Implementation
    protected static int ReleaseEnigne() {
        return 0;
    }

    @Implementation
    protected static int SetLanguage(int[] language) {
        languages = language == null ? null : language.clone();
        return 0;
    }

    @Implementation
    protected static int RecognizeCardData(byte[] data, BCREngine.ResultCard res, int rotation) {
        return recognize(EngineImage.decode(data), 0, res);
    }

    @Implementation
    protected static int RecognizeCardFile(String filename, BCREngine.ResultCard res, int rotation) {
        return recognize(EngineImage.read(filename), Math.max(0, OrientationAngleFile(filename)), res);
    }

    private static int recognize(EngineImage image, int angle, BCREngine.ResultCard res) {
        if (image == null) {
            return BCREngine.OCR_ERR_GENERAL_ERROR;
        }
        if (BCREngine.onBCRProgress(1) <= 0) {
            return BCREngine.OCR_ERR_USER_CANCELED;
        }
        if (image.meanLuma() < 40) {
            return BCREngine.OCR_ERR_LIGHT_WEAK;
        }
        if (image.text == null || image.text.trim().isEmpty()) {
            return BCREngine.OCR_ERR_NOT_RECOGNIZABLE;
        }
        List<String> lines = new ArrayList<>();
        for (String line : image.text.split("\\r?\\n")) {
            if (!line.trim().isEmpty() && CardText.readable(line, languages)) {
                lines.add(line);
            }
        }
        if (lines.isEmpty()) {
            return BCREngine.OCR_ERR_LANGUAGE_NOT_SUPPORTED;
        }
        BCREngine.onBCRProgress(4);
        int[] border = image.border();
        List<int[]> bands = image.textBands(border);
        if (BCREngine.onBCRProgress(7) <= 0) {
            return BCREngine.OCR_ERR_USER_CANCELED;
        }
        List<BCREngine.ResultItem> items = CardText.classify(lines);
        for (int i = 0; i < items.size(); i++) {
            BCREngine.ResultItem item = items.get(i);
            if (i < bands.size() && bands.size() == items.size()) {
                item.LinePosInOrigImage = bands.get(i);
                int[] b = bands.get(i);
                item.LinePos = new int[] {b[0], b[1], b[4], b[5]};
            } else {
                // No band for this line: a negative x tells callers it has no position.
                item.LinePosInOrigImage = new int[] {-1, -1, -1, -1, -1, -1, -1, -1};
            }
        }
        res.setItems(items.toArray(new BCREngine.ResultItem[0]));
        res.rotateAngle = angle;
        BCREngine.onBCRProgress(10);
        return BCREngine.OCR_RESULT_OK;
    }

    @Implementation
    protected static int OrientationAngleFile(String filename) {
        try {
            switch (new ExifInterface(filename).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    @Implementation
    protected static int RecogSignature(String text, BCREngine.ResultCard cardSign) {
        if (text == null || text.trim().isEmpty()) {
            return BCREngine.OCR_ERR_NOT_RECOGNIZABLE;
        }
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line);
            }
        }
        List<BCREngine.ResultItem> items = CardText.classify(lines);
        boolean contact = false;
        for (BCREngine.ResultItem item : items) {
            contact |= item.getType() != BCREngine.BCR_NOTE;
        }
        if (!contact) {
            return BCREngine.OCR_ERR_NOT_RECOGNIZABLE;
        }
        cardSign.setItems(items.toArray(new BCREngine.ResultItem[0]));
        return 0;
    }

    @Implementation
    protected static String[] ParseAddress(String addressStr) {
        return addressStr == null ? null : CardText.parseAddress(addressStr);
    }

    @Implementation
    protected static int IsSimilarStr(String a, String b) {
        String x = CardText.normal(a);
        String y = CardText.normal(b);
        int longer = Math.max(x.length(), y.length());
        return longer > 0 && CardText.distance(x, y) * 5 <= longer ? 1 : 0;
    }

    @Implementation
    protected static int CompareStr(String a, String b) {
        return CardText.distance(CardText.normal(a), CardText.normal(b));
    }

    /** The Latin reading of a name written in Han, kana or Hangul (a Latin name reads as itself). */
    @Implementation
    protected static String[] GetPhonetic(String name, int full, int type) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        return new String[] {Transliterator.getInstance("Any-Latin; Latin-ASCII").transliterate(name)};
    }

    @Implementation
    protected static String ChineseConvert(String chstr, boolean istran) {
        return Transliterator.getInstance(istran ? "Hans-Hant" : "Hant-Hans").transliterate(chstr);
    }
}
