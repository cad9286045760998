/*
 * Builds WXEntryActivity from an Intent that carries the extras of a WeChat show-message command,
 * then checks what it does with the attached file. When file bytes are present, it writes them to
 * a file and starts UnZipCardFileActivity with that file's path as the data URI. When none are
 * present, it shows a toast and starts nothing. In both cases the entry activity finishes.
 */
package com.pelrofen.camcard.wxapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelrofen.camcard.cardholder.UnZipCardFileActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.tencent.mm.sdk.constants.ConstantsAPI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** WeChat hands the app a card someone shared; WXEntryActivity opens it as a card file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class WXEntryTest {

    /** The message WeChat sends when the user taps a shared card (the stand-in SDK's extras). */
    private static WXEntryActivity fromWeChat(Intent extras) {
        // The command type and transaction are added to the Intent the caller built. putExtra
        // returns that same Intent, so the wx_file_data extra set by the caller is kept.
        Intent intent = extras.putExtra("wx_command_type", ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX)
                .putExtra("wx_transaction", "t1");
        // Only create() is run, so these tests expect the message to be handled in onCreate.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
    }

    @Test
    public void aSharedCardOpensInTheCardFileScreen() throws Exception {
        byte[] vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8);
        WXEntryActivity entry = fromWeChat(new Intent().putExtra("wx_file_data", vcf));
        // The started Intent is read from the shadow. Its data URI's path must name a file that
        // holds exactly the shared bytes.
        Intent open = shadowOf(entry).getNextStartedActivity();
        assertEquals(UnZipCardFileActivity.class.getName(), open.getComponent().getClassName());
        assertArrayEquals(vcf, Files.readAllBytes(new File(open.getData().getPath()).toPath()));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aMessageWithoutAFileIsToldAndOpensNothing() {
        WXEntryActivity entry = fromWeChat(new Intent());
        // The toast text is compared with the resource string, so a change to the message wording
        // in resources does not break the test.
        assertEquals(entry.getString(R.string.c_receive_wechat_error_content_null), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertTrue(entry.isFinishing());
    }
}
