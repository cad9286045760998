/*
 * Runs against Robolectric's application and its files dir, with one helper per test and no state
 * carried between tests. The only global state, the default locale, is restored by the test that
 * changes it.
 */
package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.util.GAUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

/** The rules of the shared helpers that jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    @Test
    public void savedTextReadsBackAndAppends() {
        String path = RuntimeEnvironment.getApplication().getFilesDir() + "/list.dat";
        // false starts the file fresh and true appends, so the read gives the first text followed
        // by a newline and 2.
        FileUtil.saveFile("[{\"id\":\"0\"}]", path, false);
        FileUtil.saveFile("\n2", path, true);
        assertEquals("[{\"id\":\"0\"}]\n2", FileUtil.readFileString(path));
        // A missing file reads back as null, not as an empty string.
        assertEquals(null, FileUtil.readFileString(path + ".missing"));
    }

    @Test
    public void appFoldersSitUnderTheAppsFilesAndEndInASlash() {
        Context context = RuntimeEnvironment.getApplication();
        // The folder constants are read only after initCCDir has set them, under the external
        // files dir plus /bcr/.
        Const.initCCDir(context);
        String base = context.getExternalFilesDir(null).getAbsolutePath() + "/bcr/";
        assertEquals(base, Const.CARD_FOLDER);
        assertEquals(base + "imgs/", Const.BCR_IMG_STORAGE_DIR);
        assertTrue(Const.CARD_TMP_FOLDER.startsWith(base) && Const.CARD_TMP_FOLDER.endsWith("/"));
    }

    @Test
    public void logFileTakesOnlyLinesAtTheSetLevel() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log");
        Properties p = new Properties();
        p.put("log4a.level", "info");
        p.put("log4a.appender.file.dir", dir.getAbsolutePath() + "/");
        // At level info, the debug line from Logger.LOGD must be left out and the info line kept,
        // written as level letter, slash, tag, colon and message.
        Log4A.init(p);
        Logger.LOGD("T", "hidden");
        Log4A.getLogger("Sync").info("kept");
        Log4A.close();
        String text = FileUtil.readFileString(new File(dir, "log.txt").getAbsolutePath());
        assertTrue(text.contains("I/Sync: kept"));
        assertFalse(text.contains("hidden"));
    }

    @Test
    public void buttonSetNotToDismissKeepsTheDialogOpen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] clicks = {0};
        DialogHelper dialog = new DialogHelper.AlertDialogBuilder(activity).setTitle("Filter name")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        clicks[0]++;
                    }
                }).setNegativeButton("Cancel", null).create();
        // With dismiss off, the positive click runs its listener and leaves the dialog up. The
        // negative button keeps the default and closes the dialog even with a null listener.
        dialog.setButtonDismiss(DialogInterface.BUTTON_POSITIVE, false);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work, so anything the click posted has happened before
        // the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(1, clicks[0]);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void languageOfTheTrackedEventsTellsTraditionalFromSimplifiedChinese() {
        // The default locale is global to the JVM, so it is put back in finally even when an
        // assert fails.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            // Both locales are zh and differ only in region, TW against CN, which is what
            // getLanguageLong must tell apart.
            assertEquals(GAUtil.TRADITIONAL_CHINESE, GAUtil.getLanguageLong());
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            assertEquals(GAUtil.CHINESE, GAUtil.getLanguageLong());
        } finally {
            Locale.setDefault(before);
        }
    }
}
