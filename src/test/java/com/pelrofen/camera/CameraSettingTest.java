package com.pelrofen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingTest {

    /** The camera's settings bar: one button per icon setting; a tap steps the flash mode on. */
    @Test
    public void flashButtonStepsTheStoredFlashMode() {
        LinearLayout bar = new LinearLayout(RuntimeEnvironment.getApplication());
        CameraSetting.clearView();
        new CameraSetting(bar.getContext(), null).init(bar);
        assertEquals(2, bar.getChildCount());
        SwitchIndicatorButton flash = (SwitchIndicatorButton) bar.getChildAt(0);
        assertEquals(CameraSetting.KEY_FLASH_MODE, flash.getPreferenceKey());
        assertEquals("auto", CameraSetting.getFlashMode());
        flash.performClick();
        assertEquals("on", CameraSetting.getFlashMode());
        flash.performClick();
        flash.performClick();
        assertEquals("auto", CameraSetting.getFlashMode());
    }

    /** A mode switch made in code: it lays out its two icons, and a tap on the left one selects it. */
    @Test
    public void aModeSwitchMadeInCodeTakesATapOnItsLeftIcon() {
        ModeSwitch modeSwitch = new ModeSwitch(RuntimeEnvironment.getApplication());
        modeSwitch.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        modeSwitch.layout(0, 0, modeSwitch.getMeasuredWidth(), modeSwitch.getMeasuredHeight());
        assertTrue(modeSwitch.isChecked());
        View left = modeSwitch.findViewById(R.id.aci_left);
        float x = left.getX() + left.getWidth() / 2f;
        float y = left.getY() + left.getHeight() / 2f;
        modeSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        modeSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertFalse(modeSwitch.isChecked());
        assertTrue(left.isSelected());
    }

    /** The capture modes in the order the camera offers them: the next and the last stop at the ends. */
    @Test
    public void captureModesStepToTheNextAndTheLast() {
        assertEquals(CameraMode.MULTI, CameraMode.MULTI_ONCE.getNext());
        assertEquals(CameraMode.COMMON, CameraMode.MULTI.getNext());
        assertEquals(CameraMode.COMMON, CameraMode.COMMON.getNext());
        assertEquals(CameraMode.MULTI, CameraMode.COMMON.getLast(false));
        assertEquals(CameraMode.MULTI_ONCE, CameraMode.MULTI_ONCE.getLast(false));
    }
}
