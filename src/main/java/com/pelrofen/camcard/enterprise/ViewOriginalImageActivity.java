/*
 * Shows one image whose path arrives in EXTRA_PATH. onCreate closes the screen at once when the
 * intent or path is missing. Otherwise it asks ImageLoader to load that path, putting the bitmap
 * into the custom image view or showing a short failure toast. onDestroy calls recycle on the
 * loader for the same path.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.view.CustomImageView;

import util.ImageLoader;

public class ViewOriginalImageActivity extends ActionBarActivity {
    public static final String EXTRA_PATH = "EXTRA_PATH";
    private CustomImageView imageView = null;
    private ImageLoader imageLoader = null;
    private String imagePath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noteslide);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        imagePath = intent.getStringExtra(EXTRA_PATH);
        if (TextUtils.isEmpty(imagePath)) {
            finish();
            return;
        }
        imageLoader = ImageLoader
                .getInstance(new Handler());
        imageView = (CustomImageView) findViewById(R.id.noteslide_imageView);
        // Only a non-null bitmap reaches the view; a null one shows the failed-data toast and
        // leaves the view empty.
        imageLoader.load(imagePath, imageView, true, 1, 0, new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoad(Bitmap bitmap, View view, int tag) {
                if (bitmap != null) {
                    imageView.setBitmap(bitmap);
                } else {
                    Toast.makeText(ViewOriginalImageActivity.this, R.string.s_note_get_data_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // the loader is not created when onCreate finished early
        if (imageLoader != null) {
            imageLoader.recycle(imagePath);
        }
        super.onDestroy();
    }
}
