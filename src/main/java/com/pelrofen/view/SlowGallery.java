/*
 * A Gallery in which a fling, at any speed, becomes one left or right D-pad key press, so it moves
 * just one key step. A fling toward the right sends LEFT; any other fling sends RIGHT.
 */
package com.pelrofen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SlowGallery extends Gallery {

    public SlowGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private boolean isMovingRight(MotionEvent e1, MotionEvent e2){
    	return e2.getX() > e1.getX();
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
    		float velocityY) {
    	int code;
    	if(isMovingRight(e1, e2))
    		code = KeyEvent.KEYCODE_DPAD_LEFT;
    	else
    		code = KeyEvent.KEYCODE_DPAD_RIGHT;
        onKeyDown(code,null);
        return true;
    }
}
