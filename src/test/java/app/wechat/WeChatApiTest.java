/*
 * Checks that WeChatApi.sendWebPage refuses to share while the WeChat package is absent. Once the
 * package is installed, the call starts an activity aimed at that package, with the page's URL and
 * description as extras.
 */
package app.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatApiTest {

    @Test
    public void sharesAWebPageOnlyWhenWeChatIsInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        WeChatApi api = WeChatApi.initInstance(app, "wx-test");
        assertFalse(api.isWeChatInstalled());
        assertFalse(api.sendWebPage("Card", "Alice Zhang", "https://cards.example/a", (String) null, false));

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WeChatApi.PACKAGE_WECHAT;
        // The package is registered with Robolectric's package manager; the same api instance is
        // used before and after.
        shadowOf(app.getPackageManager()).installPackage(wechat);
        assertTrue(api.sendWebPage("Card", "Alice Zhang", "https://cards.example/a", (String) null, false));
        // Takes the activity the share started, whose package and extras hold what was sent.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(WeChatApi.PACKAGE_WECHAT, sent.getPackage());
        assertEquals("https://cards.example/a", sent.getStringExtra("wx_url"));
        assertEquals("Alice Zhang", sent.getStringExtra("wx_description"));
    }
}
