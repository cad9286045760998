/*
 * Lets the user choose a rectangle on an image and writes that region out scaled to a requested
 * size. onCreate decodes the image named by the intent's data URI, downsampling large files and
 * passing the EXIF rotation to the loader. It then places a centred crop frame whose shape follows
 * the outputW and outputH extras. The crop menu item runs cropAndSave, which draws the chosen
 * region into an outputW×outputH bitmap and writes it as JPEG when an output URI is given. It
 * finishes with a result whose intent action is that URI's string. Bitmaps the view drops come
 * back through the Recycler callback.
 */
package com.pelrofen.camcard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.encryptfile.BF;
import com.pelrofen.view.CropImageView;
import com.pelrofen.view.HighlightView;
import com.pelrofen.view.ImageViewTouchBase;

import java.io.IOException;
import java.io.OutputStream;

public class CropImageActivity extends ActionBarActivity implements ImageViewTouchBase.Recycler {

    public static final String EXTRA_OUTPUT = "output";

    public static final String EXTRA_OUTPUT_WIDTH = "outputW";

    public static final String EXTRA_OUTPUT_HEIGHT = "outputH";

    public static final String EXTRA_ASPECTX = "aspectX";

    public static final String EXTRA_ASPECTY = "aspectY";

    final String TAG = "CropImageActivity";

    CropImageView cropImageView;

    int outputWidth;

    int outputHeight;

    Uri outputUri;

    Bitmap bitmap;

    int defaultWidth;

    int defaultHeight;

    /**
     * Factor applied to the crop rectangle's coordinates in cropAndSave. It is 1 after the normal
     * load, otherwise the value the fallback loader writes back.
     */
    float scale;

    HighlightView cropHighlight;

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 for the matching rotate tags. It returns 0
     * for normal, for any other tag value, or when the file cannot be read.
     */
    private int getExifRotation(String path) {
        int rotation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * Example with a 1000×800 image and a 300×200 output: cropWidth = 800*4/5 = 640, and because
     * the output is wider than tall, cropHeight = 640*200/300 = 426. The frame is centred at x =
     * 180, y = 187. Without size extras both defaults are -1, the ratio is -1/-1, and the frame
     * stays square.
     */
    private void initCropHighlight() {
        HighlightView highlight = new HighlightView(cropImageView);

        Bitmap imageMap = bitmap;
        // Without a decoded bitmap no frame is added, so cropHighlight stays null and a crop with
        // a positive output size then cancels.
        if (imageMap == null)
            return;

        int imageWidth = imageMap.getWidth();
        int imageHeight = imageMap.getHeight();

        Rect imageRect = new Rect(0, 0, imageWidth, imageHeight);

        // Make the default size four fifths of the image's shorter side
        int cropWidth = Math.min(imageWidth, imageHeight) * 4 / 5;
        int cropHeight = cropWidth;

        if (defaultWidth != 0 && defaultHeight != 0) {
            if (defaultWidth > defaultHeight) {
                cropHeight = cropWidth * defaultHeight / defaultWidth;
            } else {
                cropWidth = cropHeight * defaultWidth / defaultHeight;
            }
        }

        int x = (imageWidth - cropWidth) / 2;
        int y = (imageHeight - cropHeight) / 2;

        RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
        highlight.setup(cropImageView.getImageMatrix(), imageRect, cropRect, false, true);
        highlight.setFocus(true);
        cropImageView.add(highlight);
        cropHighlight = highlight;
    }

    void cropAndSave() {
        CardUtils.error("CropImageActivity", "crop " + scale);
        // Only a positive output width and height lead to cropping. Otherwise control falls to the
        // end and returns RESULT_OK without writing an image.
        if (outputWidth > 0 && outputHeight > 0) {
            Bitmap croppedImage;

            int width = outputWidth;
            int height = outputHeight;

            if (cropHighlight == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(croppedImage);
            Rect cropRect = cropHighlight.getCropRect();
            // The frame's rectangle is multiplied by scale before it serves as the source region.
            // It is then stretched over the whole output size, so the aspect ratio is not kept
            // when the two shapes differ.
            cropRect.set((int) (cropRect.left * scale), (int) (cropRect.top * scale),
                    (int) (cropRect.right * scale), (int) (cropRect.bottom * scale));
            Rect dstRect = new Rect(0, 0, width, height);
            canvas.drawBitmap(bitmap, cropRect, dstRect, null);

            // The source is drawn first and only then recycled. The cropped result replaces it in
            // the view, and the crop frames are removed.
            cropImageView.clear();
            bitmap.recycle();
            cropImageView.setImageBitmapResetBase(croppedImage, true);
            cropImageView.center(true, true);
            cropImageView.mHighlightViews.clear();

            if (outputUri != null) {
                OutputStream outputStream = null;
                try {
                    outputStream = getContentResolver().openOutputStream(outputUri);
                    if (outputStream != null) {
                        // JPEG at quality 75. If the stream cannot be opened, the error is
                        // logged and RESULT_CANCELED is returned.
                        croppedImage.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                    }
                } catch (IOException ex) {
                    CardUtils.error("CropImageActivity", "Cannot open file: " + outputUri, ex);
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The result intent's action is the output URI string, and its extras bundle is
                // empty.
                Intent intent = new Intent(outputUri.toString());
                Bundle extras = new Bundle();
                setResult(RESULT_OK, intent.putExtras(extras));
                finish();
                return;
            }
        }
        Intent intent = outputUri != null ? new Intent(outputUri.toString()) : new Intent();
        Bundle extras = new Bundle();
        setResult(RESULT_OK, intent.putExtras(extras));
        finish();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }

        cropImageView = new CropImageView(this, null);
        cropImageView.setRecycler(this);
        setContentView(cropImageView);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri == null) {
            finish();
        } else {
            String path = uri.getPath();
            int rotation = getExifRotation(path);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = true;
            BF.decodeFile(path, options);
            int height = options.outHeight;
            int width = options.outWidth;

            CardUtils.debug(TAG, "load image w=" + width + "  h=" + height);
            // For example, 4000×3000 gives be = 2.5 and inSampleSize = Math.round(2.5) = 3, so
            // about 1334×1000 pixels are decoded. Images no larger than 1600 on either side keep
            // the default sampling.
            if (width > 1600 || height > 1600) {
                float be = Math.max(width, height) / (float) 1600;
                options.inSampleSize = Math.round(be);
            }
            options.inJustDecodeBounds = false;

            // The rotation is passed negated. If this load yields null, the other loadBitmap
            // overload retries and reports scale through the one-element array.
            bitmap = CardUtils.loadBitmap(path, options, -rotation);
            scale = 1;
            if (bitmap == null) {
                float[] bindResult = new float[1];
                bitmap = CardUtils.loadBitmap(path, 600, 648000, bindResult);
                scale = bindResult[0];
            }
            CardUtils.debug(TAG, "onCreate BITMAP being null is " + (bitmap == null));

            cropImageView.setImageBitmapResetBase(bitmap, true);
            outputWidth = intent.getIntExtra(EXTRA_OUTPUT_WIDTH, -1);
            outputHeight = intent.getIntExtra(EXTRA_OUTPUT_HEIGHT, -1);
            outputUri = intent.getParcelableExtra(EXTRA_OUTPUT);
            // The requested output size also sets the shape of the crop frame.
            defaultWidth = outputWidth;
            defaultHeight = outputHeight;

            initCropHighlight();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cropimage, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cropImageView.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_crop) {
            cropAndSave();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void recycle(Bitmap b) {
        // Callback from the view for bitmaps it no longer shows. A null bitmap is ignored.
        if (b != null) {
            b.recycle();
        }
    }

}
