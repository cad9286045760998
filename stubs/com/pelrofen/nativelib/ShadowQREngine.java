/*
 * Stand-in for libQREngine, the native QR code library behind QREngine, which can't load here.
 * Robolectric runs these methods in place of QREngine's native ones (the shadow is listed in
 * robolectric.properties). Codes are read and made with ZXing.
 */
package com.pelrofen.nativelib;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.EnumMap;
import java.util.Map;

@Implements(className = "com.pelrofen.nativelib.QREngine")
public class ShadowQREngine {

    /** The text of the code in an NV21 preview frame, or null. */
    @Implementation
    protected static String decode(byte[] data, int width, int height) {
        return data == null ? null : EngineImage.decodeCode(data, width, height);
    }

    @Implementation
    protected static String decodeFile(String filePath) {
        EngineImage image = EngineImage.read(filePath);
        return image == null ? null : image.decodeCode();
    }

    @Implementation
    protected static String decodeJpgByte(byte[] bytes) {
        EngineImage image = EngineImage.decode(bytes);
        return image == null ? null : image.decodeCode();
    }

    /** The modules of a QR code for content, row by row, side x side bytes: 0 dark, 1 light. */
    @Implementation
    protected static byte[] encode(String content) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, hints);
            int side = m.getWidth();
            byte[] out = new byte[side * side];
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    out[y * side + x] = (byte) (m.get(x, y) ? 0 : 1);
                }
            }
            return out;
        } catch (WriterException | IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
