package com.pelrofen.camera;

import static org.junit.Assert.assertEquals;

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
