/*
 * Stores English as the language setting and applies it, then checks that the resource locale and
 * app_name both switch to English.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;
import com.pelrofen.camera.MultiLanguageUtil;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void languageSettingSwitchesTheAppsResources() {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so updateLocaleLanguageSetting reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(MultiLanguageUtil.KEY_MULTI_LANGUAGE_SETTING, MultiLanguageUtil.LOCALE_LANGUAGE_ENGLISH).commit();
        MultiLanguageUtil.updateLocaleLanguageSetting(app);
        assertEquals(Locale.ENGLISH, app.getResources().getConfiguration().getLocales().get(0));
        assertEquals("Business Cards", app.getString(R.string.app_name));
    }
}
