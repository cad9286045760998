/*
 * Checks that SideBar shows itself when refreshLetters gets letters, draws each given letter, and
 * hides itself when it gets none.
 */
package com.pelrofen.camcard.enterprise.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The index bar: the letters it is given show and are drawn. */
@RunWith(RobolectricTestRunner.class)
public class SideBarTest {

    @Test
    public void theGivenLettersShowAndAreDrawn() {
        // Built with the test application's context and no attribute set.
        SideBar bar = new SideBar(RuntimeEnvironment.getApplication(), null);
        bar.refreshLetters(new String[]{"A", "B", "C"});
        assertEquals(View.VISIBLE, bar.getVisibility());
        List<String> drawn = new ArrayList<>();
        // A Canvas whose drawText only records the text, so the order onDraw draws the letters in
        // can be compared.
        bar.onDraw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        // drawn from the last letter up
        assertEquals(Arrays.asList("C", "B", "A"), drawn);
        // An empty array is the case that hides the bar again.
        bar.refreshLetters(new String[0]);
        assertEquals(View.GONE, bar.getVisibility());
    }
}
