package com.pelrofen.camera;

import android.widget.PopupWindow;

/**
 * Holds the one settings popup on screen, so that choosing an entry can close it.
 */
public class PopupManager {

    private static final PopupManager sInstance = new PopupManager();
    private PopupWindow mPopup;

    public static PopupManager getInstance() {
        return sInstance;
    }

    public void setPopup(PopupWindow popup) {
        mPopup = popup;
    }

    public void dismissPopup() {
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
        mPopup = null;
    }
}
