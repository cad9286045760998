package com.pelrofen.camcard.enterprise.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Horizontal strip of the card thumbnails still waiting to upload, shown above the client list.
 */
public class Gallery extends android.widget.Gallery {

    public Gallery(Context context) {
        super(context);
    }

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Gallery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
