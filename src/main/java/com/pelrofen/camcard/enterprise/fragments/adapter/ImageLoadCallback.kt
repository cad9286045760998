/*
 * Puts the result of an image load into the target view, showing the bitmap when one arrived and a
 * fixed failure drawable otherwise.
 */
package com.pelrofen.camcard.enterprise.fragments.adapter

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

import com.pelrofen.camcard.enterprise.R
import com.pelrofen.camcard.scanner.ImageLoader

class ImageLoadCallback :ImageLoader.ImageLoadListener{
    /**
     * The view is cast to ImageView, so any other view type throws ClassCastException.
     */
    override fun onLoad(bitmap: Bitmap?, iv: View, index: Int) {
        if (bitmap == null) {
            // show the failure placeholder
            (iv as ImageView).setImageResource(R.drawable.note_image_download_failed)
        } else {
            (iv as ImageView).setImageBitmap(bitmap)
        }
    }
}
