/*
 * Stand-in for the pixel work of the native image libraries (libbcr, libQREngine, libpagescanner,
 * libmulticard, libFocusArea and the scanner engine), which can't load here: images decoded and
 * encoded on the JVM, the image handles those libraries hand out, and what they compute from the
 * pixels (card borders, bands of printed text, QR codes). Files are read as the libraries read
 * them, through the encryptfile hook, so an encrypted image reads as its plain content.
 */
package com.pelrofen.nativelib;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pelrofen.encryptfile.FileCryptUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public final class EngineImage {
    private static final Map<Integer, EngineImage> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    public int width;
    public int height;
    public int[] argb;
    /** Text the image file carries in its JPEG comment segment, or null. */
    public String text;

    public EngineImage(int width, int height, int[] argb) {
        this.width = width;
        this.height = height;
        this.argb = argb;
    }

    // ---- handles (the image structs and pointers of the native side) ----

    public static int register(EngineImage image) {
        int handle = NEXT.getAndIncrement();
        HANDLES.put(handle, image);
        return handle;
    }

    public static EngineImage get(long handle) {
        return HANDLES.get((int) handle);
    }

    public static boolean release(long handle) {
        return HANDLES.remove((int) handle) != null;
    }

    // ---- decoding and encoding ----

    public static EngineImage read(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try (InputStream in = FileCryptUtil.getCorrectInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return decode(out.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }

    public static EngineImage decode(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img == null) {
                return null;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            EngineImage image = new EngineImage(w, h, img.getRGB(0, 0, w, h, null, 0, w));
            image.text = jpegComment(data);
            return image;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The Y plane of an NV21 preview frame as a grey image. */
    public static EngineImage fromYuv(byte[] yuv, int width, int height) {
        int[] px = new int[width * height];
        for (int i = 0; i < px.length; i++) {
            int y = yuv[i] & 0xff;
            px[i] = 0xff000000 | (y << 16) | (y << 8) | y;
        }
        return new EngineImage(width, height, px);
    }

    /** The payload of the first COM (0xFFFE) segment of a JPEG stream. */
    static String jpegComment(byte[] d) {
        if (d.length < 4 || (d[0] & 0xff) != 0xff || (d[1] & 0xff) != 0xd8) {
            return null;
        }
        int i = 2;
        while (i + 4 <= d.length && (d[i] & 0xff) == 0xff) {
            int marker = d[i + 1] & 0xff;
            int len = ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
            if (marker == 0xda || len < 2 || i + 2 + len > d.length) {
                break;
            }
            if (marker == 0xfe) {
                return new String(d, i + 4, len - 2, StandardCharsets.UTF_8);
            }
            i += 2 + len;
        }
        return null;
    }

    /** JPEG bytes of the image; the text it carries goes into a comment segment, as decode reads it. */
    public byte[] jpeg(int quality) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, width, height, argb, 0, width);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
            writer.write(null, new IIOImage(img, null, null), param);
        } catch (IOException e) {
            return null;
        } finally {
            writer.dispose();
        }
        byte[] jpeg = out.toByteArray();
        if (text == null) {
            return jpeg;
        }
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        int len = Math.min(t.length, 0xfffd);
        ByteArrayOutputStream with = new ByteArrayOutputStream();
        with.write(jpeg, 0, 2);
        with.write(new byte[] {(byte) 0xff, (byte) 0xfe, (byte) ((len + 2) >> 8), (byte) (len + 2)}, 0, 4);
        with.write(t, 0, len);
        with.write(jpeg, 2, jpeg.length - 2);
        return with.toByteArray();
    }

    public boolean write(String path, int quality) {
        byte[] data = jpeg(quality);
        if (data == null || path == null) {
            return false;
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- pixel work ----

    static int luma(int c) {
        return (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
    }

    public int lumaAt(int x, int y) {
        return luma(argb[y * width + x]);
    }

    public int meanLuma() {
        long sum = 0;
        for (int c : argb) {
            sum += luma(c);
        }
        return argb.length == 0 ? 0 : (int) (sum / argb.length);
    }

    /** Otsu's threshold over the luminance histogram, sampled every step pixels. */
    int otsu(int step) {
        int[] hist = new int[256];
        int n = 0;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                hist[lumaAt(x, y)]++;
                n++;
            }
        }
        long total = 0;
        for (int i = 0; i < 256; i++) {
            total += (long) i * hist[i];
        }
        long sumB = 0;
        int wB = 0;
        double best = -1;
        int threshold = 128;
        for (int t = 0; t < 256; t++) {
            wB += hist[t];
            if (wB == 0 || wB == n) {
                continue;
            }
            sumB += (long) t * hist[t];
            double mB = (double) sumB / wB;
            double mF = (double) (total - sumB) / (n - wB);
            double between = (double) wB * (n - wB) * (mB - mF) * (mB - mF);
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        return threshold;
    }

    private int step() {
        return Math.max(1, Math.max(width, height) / 400);
    }

    /**
     * The light regions that stand out from a darker background, each as a quad TL, TR, BR, BL
     * (8 ints) made of the region's extreme points, largest first. Regions smaller than minArea
     * pixels are dropped; none are found when the picture has no contrast.
     */
    public List<int[]> brightQuads(int minArea) {
        int step = step();
        int gw = (width + step - 1) / step;
        int gh = (height + step - 1) / step;
        int threshold = otsu(step);
        boolean[] light = new boolean[gw * gh];
        int lightCount = 0;
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                if (lumaAt(gx * step, gy * step) > threshold) {
                    light[gy * gw + gx] = true;
                    lightCount++;
                }
            }
        }
        List<int[]> quads = new ArrayList<>();
        List<Integer> areas = new ArrayList<>();
        if (lightCount == 0 || lightCount == light.length) {
            return quads;
        }
        int[] stack = new int[light.length];
        boolean[] seen = new boolean[light.length];
        for (int start = 0; start < light.length; start++) {
            if (!light[start] || seen[start]) {
                continue;
            }
            int top = 0;
            stack[top++] = start;
            seen[start] = true;
            int area = 0;
            int[] q = null;
            long[] score = {Long.MAX_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE};
            while (top > 0) {
                int p = stack[--top];
                int gx = p % gw;
                int gy = p / gw;
                area++;
                int x = gx * step;
                int y = gy * step;
                if (q == null) {
                    q = new int[8];
                }
                long[] s = {x + y, x - y, x + y, y - x};
                // TL has the least x+y, TR the most x-y, BR the most x+y, BL the most y-x.
                if (s[0] < score[0]) { score[0] = s[0]; q[0] = x; q[1] = y; }
                if (s[1] > score[1]) { score[1] = s[1]; q[2] = x; q[3] = y; }
                if (s[2] > score[2]) { score[2] = s[2]; q[4] = x; q[5] = y; }
                if (s[3] > score[3]) { score[3] = s[3]; q[6] = x; q[7] = y; }
                int[] next = {gx > 0 ? p - 1 : -1, gx < gw - 1 ? p + 1 : -1,
                        gy > 0 ? p - gw : -1, gy < gh - 1 ? p + gw : -1};
                for (int nb : next) {
                    if (nb >= 0 && light[nb] && !seen[nb]) {
                        seen[nb] = true;
                        stack[top++] = nb;
                    }
                }
            }
            if ((long) area * step * step >= minArea) {
                int at = 0;
                while (at < areas.size() && areas.get(at) >= area) {
                    at++;
                }
                areas.add(at, area);
                quads.add(at, q);
            }
        }
        return quads;
    }

    /** The card's border: the largest light region, or null when there is none. */
    public int[] border() {
        List<int[]> quads = brightQuads(width * height / 20);
        return quads.isEmpty() ? null : quads.get(0);
    }

    /**
     * Bands of dark print inside the box of quad (or the whole image), top to bottom, each as
     * 4 corners (8 ints) around the ink of the band.
     */
    public List<int[]> textBands(int[] quad) {
        int x0 = 0, y0 = 0, x1 = width - 1, y1 = height - 1;
        if (quad != null) {
            x0 = Math.max(0, Math.min(Math.min(quad[0], quad[6]), width - 1));
            x1 = Math.min(width - 1, Math.max(quad[2], quad[4]));
            y0 = Math.max(0, Math.min(Math.min(quad[1], quad[3]), height - 1));
            y1 = Math.min(height - 1, Math.max(quad[5], quad[7]));
        }
        // Ink is what is much darker than the card around it; the margin keeps the border out.
        int mx = (x1 - x0) / 50;
        int my = (y1 - y0) / 50;
        x0 += mx; x1 -= mx; y0 += my; y1 -= my;
        long sum = 0;
        int n = 0;
        for (int y = y0; y <= y1; y += 2) {
            for (int x = x0; x <= x1; x += 2) {
                sum += lumaAt(x, y);
                n++;
            }
        }
        int ink = n == 0 ? 0 : (int) (sum / n) * 3 / 5;
        List<int[]> bands = new ArrayList<>();
        int bandTop = -1;
        for (int y = y0; y <= y1 + 1; y++) {
            boolean inked = false;
            if (y <= y1) {
                for (int x = x0; x <= x1 && !inked; x++) {
                    inked = lumaAt(x, y) < ink;
                }
            }
            if (inked && bandTop < 0) {
                bandTop = y;
            } else if (!inked && bandTop >= 0) {
                int left = x1, right = x0;
                for (int yy = bandTop; yy < y; yy++) {
                    for (int x = x0; x <= x1; x++) {
                        if (lumaAt(x, yy) < ink) {
                            left = Math.min(left, x);
                            right = Math.max(right, x);
                        }
                    }
                }
                if (y - bandTop >= 2) {
                    bands.add(new int[] {left, bandTop, right, bandTop, right, y - 1, left, y - 1});
                }
                bandTop = -1;
            }
        }
        return bands;
    }

    /** The text of a QR code (or other barcode) in the image, or null. */
    public String decodeCode() {
        return decodeCode(new RGBLuminanceSource(width, height, argb));
    }

    public static String decodeCode(byte[] yuv, int width, int height) {
        return decodeCode(new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false));
    }

    private static String decodeCode(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * The part of the image inside quad (TL, TR, BR, BL), straightened to outW x outH by bilinear
     * mapping of the quad onto the rectangle.
     */
    public EngineImage warp(int[] quad, int outW, int outH) {
        int[] out = new int[outW * outH];
        for (int v = 0; v < outH; v++) {
            float t = outH == 1 ? 0 : (float) v / (outH - 1);
            for (int u = 0; u < outW; u++) {
                float s = outW == 1 ? 0 : (float) u / (outW - 1);
                float x = (1 - s) * (1 - t) * quad[0] + s * (1 - t) * quad[2] + s * t * quad[4] + (1 - s) * t * quad[6];
                float y = (1 - s) * (1 - t) * quad[1] + s * (1 - t) * quad[3] + s * t * quad[5] + (1 - s) * t * quad[7];
                int xi = Math.max(0, Math.min(width - 1, Math.round(x)));
                int yi = Math.max(0, Math.min(height - 1, Math.round(y)));
                out[v * outW + u] = argb[yi * width + xi];
            }
        }
        EngineImage cut = new EngineImage(outW, outH, out);
        cut.text = textWithin(quad);
        return cut;
    }

    /**
     * The text printed inside quad. A picture of several cards carries one block of lines per card
     * (blocks apart by a blank line), in reading order of the cards: top to bottom, left to right
     * within a row. Inside quad is the block of the card under the quad's centre; a single block
     * belongs to the whole picture.
     */
    String textWithin(int[] quad) {
        if (text == null) {
            return null;
        }
        String[] blocks = text.trim().split("\\r?\\n\\s*\\r?\\n");
        if (blocks.length == 1) {
            return text;
        }
        List<int[]> cards = brightQuads(width * height / 50);
        List<int[]> boxes = new ArrayList<>();
        for (int[] q : cards) {
            boxes.add(new int[] {Math.min(q[0], q[6]), Math.min(q[1], q[3]), Math.max(q[2], q[4]), Math.max(q[5], q[7])});
        }
        // Cards in one row overlap in height: they go left to right; rows go top to bottom.
        boxes.sort((a, b) -> a[1] < b[3] && b[1] < a[3] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
        int cx = (quad[0] + quad[2] + quad[4] + quad[6]) / 4;
        int cy = (quad[1] + quad[3] + quad[5] + quad[7]) / 4;
        for (int i = 0; i < boxes.size() && i < blocks.length; i++) {
            int[] box = boxes.get(i);
            if (cx >= box[0] && cx <= box[2] && cy >= box[1] && cy <= box[3]) {
                return blocks[i];
            }
        }
        return null;
    }

    /** Width and height of the rectangle a quad straightens to: the mean of opposite sides. */
    public static int[] quadSize(int[] q) {
        double top = Math.hypot(q[2] - q[0], q[3] - q[1]);
        double bottom = Math.hypot(q[4] - q[6], q[5] - q[7]);
        double left = Math.hypot(q[6] - q[0], q[7] - q[1]);
        double right = Math.hypot(q[4] - q[2], q[5] - q[3]);
        return new int[] {(int) Math.round((top + bottom) / 2), (int) Math.round((left + right) / 2)};
    }

    /** Stretches the contrast so that the darkest and lightest 2% reach black and white. */
    public static void enhance(int[] px) {
        int[] hist = new int[256];
        for (int c : px) {
            hist[luma(c)]++;
        }
        int cut = px.length / 50;
        int lo = 0, hi = 255;
        for (int acc = 0; lo < 255 && (acc += hist[lo]) <= cut; lo++) { }
        for (int acc = 0; hi > 0 && (acc += hist[hi]) <= cut; hi--) { }
        if (hi <= lo) {
            return;
        }
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int r = stretch((c >> 16) & 0xff, lo, hi);
            int g = stretch((c >> 8) & 0xff, lo, hi);
            int b = stretch(c & 0xff, lo, hi);
            px[i] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
        }
    }

    private static int stretch(int v, int lo, int hi) {
        return Math.max(0, Math.min(255, (v - lo) * 255 / (hi - lo)));
    }

    /** Turned clockwise by degrees (a multiple of 90), then scaled by scale. */
    public EngineImage rotateScale(int degrees, float scale) {
        int turns = ((degrees / 90) % 4 + 4) % 4;
        int rw = turns % 2 == 0 ? width : height;
        int rh = turns % 2 == 0 ? height : width;
        int ow = Math.max(1, Math.round(rw * scale));
        int oh = Math.max(1, Math.round(rh * scale));
        int[] out = new int[ow * oh];
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                int rx = Math.min(rw - 1, (int) (x / scale));
                int ry = Math.min(rh - 1, (int) (y / scale));
                int sx, sy;
                switch (turns) {
                    case 1: sx = ry; sy = height - 1 - rx; break;
                    case 2: sx = width - 1 - rx; sy = height - 1 - ry; break;
                    case 3: sx = width - 1 - ry; sy = rx; break;
                    default: sx = rx; sy = ry; break;
                }
                out[y * ow + x] = argb[sy * width + sx];
            }
        }
        return new EngineImage(ow, oh, out);
    }
}
