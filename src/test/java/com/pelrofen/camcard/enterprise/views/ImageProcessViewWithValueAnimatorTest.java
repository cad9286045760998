/*
 * Tests that ImageProcessViewWithValueAnimator draws text handed to drawText on its following
 * draw. A Canvas subclass records every drawText string. The view is laid out at 320 by 480 and
 * drawn once before the text is handed over, and the recording is cleared, so only the second
 * frame is compared.
 */
package com.pelrofen.camcard.enterprise.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The capture overlay: text handed to it shows on its next frame. */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessViewWithValueAnimatorTest {

    @Test
    public void textHandedToTheOverlayIsDrawnOnItsNextFrame() {
        ImageProcessViewWithValueAnimator overlay = new ImageProcessViewWithValueAnimator(RuntimeEnvironment.getApplication());
        overlay.layout(0, 0, 320, 480);
        List<String> drawn = new ArrayList<>();
        Canvas frame = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        };
        overlay.draw(frame);
        // drawText reports true when it takes the text.
        assertTrue(overlay.drawText("Hold still"));
        drawn.clear();
        overlay.draw(frame);
        assertEquals(Collections.singletonList("Hold still"), drawn);
    }
}
