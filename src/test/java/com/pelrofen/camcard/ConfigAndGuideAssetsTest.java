/*
 * Reads the app's bundled settings and guide animations from resources and checks that they parse
 * and carry the expected values.
 */
package com.pelrofen.camcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieResult;
import com.pelrofen.camcard.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndGuideAssetsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rawConfigGivesTheStartItsSettings() {
        // as BcrApplication.initSandbox reads it
        ConfigReader config = new ConfigReader();
        // init reports whether the raw config could be read. The vendor must then be enterprise
        // and the API type 0.
        assertTrue(config.init(app.getResources().openRawResource(R.raw.config)));
        assertEquals("enterprise", config.getVenderID());
        assertEquals(0, config.getApiType());
    }

    @Test
    public void eachGuidePageHasAnAnimation() {
        // Guide assets are numbered 1 to 4. A null value means that file didn't parse as a Lottie
        // composition, and the message names the page.
        for (int page = 1; page <= 4; page++) {
            LottieResult<?> result = LottieCompositionFactory.fromAssetSync(app, "guide_animation_" + page + ".json");
            assertNotNull("page " + page, result.getValue());
        }
    }
}
