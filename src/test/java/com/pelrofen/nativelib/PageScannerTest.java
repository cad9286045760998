/*
 * Drives the page scanner's native calls on pictures from CardPictures. The first test decodes a
 * JPEG file to an image handle, finds the card's four corners, trims the image to them while a
 * listener records progress, and encodes the result back over the file. It then frees the handle
 * and the thread context. The other tests check that a blank YUV frame gives no border and that
 * two cards in one picture give two corner sets in picture order.
 */
package com.pelrofen.nativelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrofen.scanner.ScannerEngine;
import com.pelrofen.scanner.ScannerEngineUtil;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageScannerTest {

    /**
     * Only the first eight values are compared, four x,y corners, and each may differ by up to
     * three pixels.
     */
    private static void near(int[] expected, int[] actual) {
        for (int i = 0; i < 8; i++) {
            assertTrue("corner value " + i + ": " + actual[i], Math.abs(expected[i] - actual[i]) <= 3);
        }
    }

    @Test
    public void borderIsFoundAndTheCardTrimmedToIt() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.jpg");
        Files.write(file.toPath(), CardPictures.card(100, 80, 400, 240, "Alice", "Sales"));
        int image = ScannerEngine.decodeImageS(file.getPath());
        int context = ScannerEngineUtil.initThreadContext();
        AtomicInteger trimmed = new AtomicInteger();
        ScannerEngine.setProcessListener(context, (action, progress) -> {
            // Keeps the progress reported for action 3. Once trimming returns, it must have
            // reached 100. Returning true lets the work go on.
            if (action == 3) trimmed.set(progress);
            return true;
        });

        int[] corners = new int[80];
        assertEquals(1, ScannerEngineUtil.detectImageStructBorder(image, corners, PageScanner.initDetectBorder(2)));
        // A 400 by 240 card at (100, 80) spans x 100..499 and y 80..319, because its last pixel is
        // at origin plus size minus one.
        near(new int[] {100, 80, 499, 80, 499, 319, 100, 319}, corners);
        assertEquals(0, ScannerEngineUtil.trimImageS(context, image, corners));
        assertEquals(100, trimmed.get());
        assertEquals(0, ScannerEngineUtil.encodeImageS(image, file.getPath(), 80, false));
        BufferedImage out = ImageIO.read(file);
        // After trimming, the re-read file is about the card's own size, not the 640 by 480
        // picture.
        assertTrue(Math.abs(out.getWidth() - 400) <= 3 && Math.abs(out.getHeight() - 240) <= 3);
        ScannerEngineUtil.releaseImageS(image);
        ScannerEngineUtil.destroyThreadContext(context);
    }

    @Test
    public void noBorderOnAPlainPicture() throws Exception {
        // A 64 by 48 frame in 4:2:0 form needs 64*48 luma bytes plus half as many chroma bytes,
        // 4608 in all. Filled with zeros, it has no edges to find.
        byte[] yuv = new byte[64 * 48 * 3 / 2];
        assertEquals(0, ScannerEngineUtil.detectYuvImageNew(yuv, 64, 48, new int[8], 0));
    }

    @Test
    public void severalCardsInOneShot() throws Exception {
        BufferedImage img = CardPictures.table();
        Graphics2D g = img.createGraphics();
        CardPictures.paintCard(g, 20, 40, 260, 160, 2);
        CardPictures.paintCard(g, 340, 260, 260, 160, 3);
        g.dispose();
        int image = ScannerEngineUtil.decodeImageData(CardPictures.jpeg(img, null));
        // Room for ten cards at eight values each. Only the first two sets are checked, in the
        // order the cards were painted.
        int[] rect = new int[8 * 10];
        assertEquals(2, MultiCardDetector.detectMultiCardsImageS(ScannerEngine.getImageStructPointer(image), 1, rect));
        near(new int[] {20, 40, 279, 40, 279, 199, 20, 199}, java.util.Arrays.copyOfRange(rect, 0, 8));
        near(new int[] {340, 260, 599, 260, 599, 419, 340, 419}, java.util.Arrays.copyOfRange(rect, 8, 16));
    }
}
