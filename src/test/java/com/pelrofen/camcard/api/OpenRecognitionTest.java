/*
 * Drives OpenRecognitionActivity through Robolectric the way an outside caller would. Each test
 * builds an intent with a recognition action and a file URI. The call helpers create the activity
 * and pump the main looper until it finishes. The assertions then read the result code and the
 * text returned under Intent.EXTRA_RETURN_RESULT. QR pictures are drawn with ZXing and written as
 * PNG, and card pictures come from CardPictures. Only the card tests run under MainApplication. A
 * picture placed in the app's own data directory must be refused with RESULT_CANCELED and no
 * result intent.
 */
package com.pelrofen.camcard.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.nativelib.CardPictures;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Another app asks OpenRecognitionActivity to read a picture by the action it names; the answer comes back as its result. */
@RunWith(RobolectricTestRunner.class)
public class OpenRecognitionTest {

    /** Starts the screen as another app would and waits until it has finished with its result. */
    private static ShadowActivity call(String action, File picture) throws Exception {
        // Passes a one-byte languages array so the extra is present; the test for a caller that
        // names no languages builds its own intent and uses the other overload instead.
        return call(new Intent(action).setData(Uri.fromFile(picture)).putExtra(OpenRecognitionActivity.EXTRA_LANGUAGES, new byte[] {1}));
    }

    /**
     * Recognition finishes off the main thread, so the screen is built with create only and then
     * watched until it finishes; the assertion at the end fails the test if it never does.
     */
    private static ShadowActivity call(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(OpenRecognitionActivity.class, intent).create().get();
        // Up to 200 rounds of 25 ms, about 5 seconds: each sleep lets background work advance, and
        // each idle runs what it posted to the main thread, such as setting the result and
        // finishing.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        return shadowOf(screen);
    }

    /**
     * Encodes the text as a 300 x 300 QR matrix and paints set modules black (0) and the rest
     * white (0xffffff); the file is always named code.png, so a second call with the same folder
     * overwrites it.
     */
    private static File qrPicture(File dir, String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
            }
        }
        File file = new File(dir, "code.png");
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    public void aQrCodeIsReadAndReturnedToTheCaller() throws Exception {
        // External storage serves as a place outside the app's own data directory, in contrast
        // with the refusal test at the end.
        File picture = qrPicture(Environment.getExternalStorageDirectory(), "https://example.com/card/42");
        ShadowActivity result = call("com.pelrofen.camcard.RECOG_QR", picture);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("https://example.com/card/42", result.getResultIntent().getStringExtra(Intent.EXTRA_RETURN_RESULT));
        // only a capture asks for the picture back
        assertNull(result.getResultIntent().getData());
    }

    @Test
    @Config(application = MainApplication.class)
    public void aCardIsReadAndReturnedAsAVCard() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "card.jpg");
        Files.write(picture.toPath(), CardPictures.card(100, 80, 420, 300, "Alice Zhang", "Sales Manager", "alice@northwind.example"));
        String vcard = call("com.pelrofen.camcard.RECOG_CARD", picture).getResultIntent().getStringExtra(Intent.EXTRA_RETURN_RESULT);
        assertTrue(vcard, vcard.startsWith("BEGIN:VCARD") && vcard.contains("Alice") && vcard.contains("Sales Manager")
                && vcard.contains("alice@northwind.example"));
    }

    @Test
    @Config(application = MainApplication.class)
    public void aCardIsReadWhenTheCallerNamesNoLanguages() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "card.jpg");
        Files.write(picture.toPath(), CardPictures.card(100, 80, 420, 300, "Alice Zhang", "Sales Manager", "alice@northwind.example"));
        // the languages extra is optional: the engine keeps the languages it has
        ShadowActivity result = call(new Intent("com.pelrofen.camcard.RECOG_CARD").setData(Uri.fromFile(picture)));
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertTrue(result.getResultIntent().getStringExtra(Intent.EXTRA_RETURN_RESULT).contains("Alice"));
    }

    @Test
    public void aPictureInsideTheAppsOwnDataIsRefused() throws Exception {
        // The application's dataDir is the app's own private area; mkdirs makes sure the folder
        // exists so the PNG can be written there before the call.
        File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        own.mkdirs();
        ShadowActivity result = call("com.pelrofen.camcard.RECOG_QR", qrPicture(own, "secret"));
        // A refusal must both cancel and set no result intent, so the caller receives no data at
        // all.
        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
        assertNull(result.getResultIntent());
    }
}
