/*
 * Wraps toasts so that show can be called from any thread. The factory methods let the platform
 * build a standard toast, then copy its view and duration into a SafeToast. That SafeToast's show
 * posts the display to the main looper when the caller is off the main thread.
 */
package com.pelrofen.camera.multi;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class SafeToast extends Toast {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        Toast src = Toast.makeText(context, text, duration);

        SafeToast t = new SafeToast(context);

        t.setView(src.getView());

        t.setDuration(src.getDuration());
        return t;
    }

    /**
     * A missing string resource is printed and replaced by empty text, so the caller still
     * receives a toast.
     */
    public static Toast makeText(Context context, int resId, int duration) {
        try {
            return makeText(context, context.getResources().getText(resId), duration);
        } catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
            return makeText(context, "", duration);
        }
    }

    public SafeToast(Context context) {
        super(context);
    }

    @Override
    public void show() {
        // always show on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SafeToast.super.show();
                }
            });

        }

    }
}
