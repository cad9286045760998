/*
 * Feeds a Gallery with one ImageView per upload item, each a fixed 48 by 30 dp cell cropped to
 * fill. getView reuses a convert view only when it is an ImageView and decodes the item's file
 * again on every call. The list must hold UploadCardItem objects, as getView casts each item to
 * that type.
 */
package gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

/**
 * Thumbnails of the cards still uploading, for the strip above the client list. Each item names
 * its card and the thumbnail file; a missing file shows an empty cell.
 */
public class UploadCardAdapter extends BaseAdapter {

    public static class UploadCardItem {
        public String vcfId;
        public String path;
    }

    private final Context context;
    private final List list;
    private final int cellWidth;
    private final int cellHeight;

    public UploadCardAdapter(Context context, List list) {
        this.context = context;
        this.list = list;
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are turned into pixels once; e.g. at density 2 a cell is 96 by 60 pixels.
        cellWidth = (int) (48 * density);
        cellHeight = (int) (30 * density);
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new Gallery.LayoutParams(cellWidth, cellHeight));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        UploadCardItem item = (UploadCardItem) getItem(position);
        // A null path, or a file BitmapFactory cannot decode, gives a null bitmap, which also
        // clears the image a reused cell showed before.
        Bitmap bitmap = item.path == null ? null : BitmapFactory.decodeFile(item.path);
        imageView.setImageBitmap(bitmap);
        return imageView;
    }
}
