/*
 * Takes the card id from the intent's data Uri and hands it to QrEncodeTask. The task builds the
 * card's vCard text and its QR bitmap off the main thread, and onPostExecute shows the bitmap. A
 * missing Uri closes the screen at once, and an empty vCard or a failed encode closes it after a
 * toast.
 */
package com.pelrofen.camcard.mycard;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.R;
import com.pelrofen.nativelib.QREngine;
import com.pelrofen.tsapp.sync.SyncUtil;

/**
 * Shows one card as a QR code holding its vCard, so another phone can scan it. The card comes as
 * the intent's data, a CardTable content Uri ending in the card id.
 */
public class QRShareActivity extends ActionBarActivity {

    private ImageView qrImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_share);
        qrImageView = (ImageView) findViewById(R.id.img_qr_share);
        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }
        // parseId reads the Uri's last path segment as the id: for example, a Uri ending in
        // /contacts/42 yields 42.
        new QrEncodeTask().execute(ContentUris.parseId(uri));
    }

    private class QrEncodeTask extends AsyncTask<Long, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Long... params) {
            String vcf = SyncUtil.vCardStream(params[0], getContentResolver(), null);
            // With no vCard text there is nothing to encode, so null is returned and onPostExecute
            // shows the failure toast and finishes.
            if (TextUtils.isEmpty(vcf)) {
                return null;
            }
            return QREngine.encodeToBitmap(vcf);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The task can finish after the user has left, so the views of a closing activity are
            // not touched.
            if (isFinishing()) {
                return;
            }
            if (bitmap != null) {
                qrImageView.setImageBitmap(bitmap);
            } else {
                Toast.makeText(QRShareActivity.this, R.string.qr_share_failed, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
