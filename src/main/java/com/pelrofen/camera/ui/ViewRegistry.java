package com.pelrofen.camera.ui;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Views kept per screen; a screen removes its views when it is destroyed.
 */
public class ViewRegistry {

    private static final WeakHashMap<Context, List<View>> sViews = new WeakHashMap<Context, List<View>>();

    public static synchronized void remove(Context context) {
        List<View> views = sViews.remove(context);
        if (views != null) {
            views.clear();
        }
    }
}
