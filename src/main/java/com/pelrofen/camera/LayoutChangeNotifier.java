/*
 * Lets a view report layout changes to one registered listener.
 */
package com.pelrofen.camera;

import android.view.View;

public interface LayoutChangeNotifier {
	
	public static interface Listener{
        void onLayoutChange(View v, int left, int top, int right, int bottom);
    }
	
	void setOnLayoutChangeListener(Listener listener);
}
