/*
 * Shows a popup list of albums, each with a name, a photo count and a cover image, and reports the
 * album the user taps. The caller supplies the content view, which must hold the list view, plus
 * the image loader and the listener. The inner adapter fills rows from the shared album list, and
 * setDatas swaps that list. A tap sends onChooseAlbum first and then dismisses the popup, which in
 * turn sends the listener's onDismiss.
 */
package com.pelrofen.camcard.chooseimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrofen.camera.R;

import java.util.ArrayList;

import image.loader.ImageLoader;
import album.AlbumInfo;

/**
 * Registers itself as both the list's item-click listener and its own dismiss listener, so both
 * callbacks go through this class to the caller.
 */
public class AlbumPopupWindow extends PopupWindow implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {

    private ImageLoader imageLoader;

    private OnAlbumChooseListener listener;

    private AlbumAdapter adapter;

    /**
     * Callback pair for the caller; onDismiss fires on every dismissal, including the one that
     * follows a choice.
     */
    public interface OnAlbumChooseListener {
        public void onChooseAlbum(AlbumInfo info, int position);

        void onDismiss();
    }

    public AlbumPopupWindow(View contentView, int width, int height, ArrayList<AlbumInfo> albumInfos, ImageLoader imageLoader, OnAlbumChooseListener onAlbumChooseListener) {
        // Passes focusable as false here, but setFocusable(true) below turns it on before the
        // popup is shown.
        super(contentView, width, height, false);
        setAnimationStyle(R.style.Animation_Design_BottomSheetDialog);
        // A non-null background is what lets PopupWindow close on outside touches and the back
        // key, together with setOutsideTouchable below.
        setBackgroundDrawable(new BitmapDrawable());
        setTouchable(true);
        setOnDismissListener(this);
        setFocusable(true);
        setOutsideTouchable(true);
        this.imageLoader = imageLoader;
        this.listener = onAlbumChooseListener;
        // The list view is looked up inside the given content view, so that layout must contain
        // this id or the cast and setAdapter fail.
        ListView listView = (ListView) contentView.findViewById(com.pelrofen.camcard.enterprise.R.id.lv_listview);
        adapter = new AlbumAdapter(contentView.getContext(), albumInfos);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onDismiss() {
        listener.onDismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the item back through the adapter, so it reflects the list last given to setDatas.
        AlbumInfo albumInfo = (AlbumInfo) parent.getAdapter().getItem(position);
        listener.onChooseAlbum(albumInfo, position);
        // Dismissing after the callback means the caller sees onChooseAlbum before onDismiss.
        dismiss();
    }


    /**
     * Replaces the shown albums while the popup stays open; the adapter keeps the reference, not a
     * copy.
     */
    public void setDatas(ArrayList<AlbumInfo> albumInfos) {
        adapter.setDatas(albumInfos);

    }

    /**
     * Recycles rows through a ViewHolder stored in each row's tag, so the finds by id run only
     * when a row is first inflated.
     */
    class AlbumAdapter extends BaseAdapter {
        private ArrayList albums;
        private LayoutInflater inflater;
        private Context context;

        public AlbumAdapter(Context context, ArrayList<AlbumInfo> albumInfos) {
            this.albums = albumInfos;
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(com.pelrofen.camcard.enterprise.R.layout.item_choose_album, null);
                holder = new ViewHolder();
                holder.name = convertView.findViewById(com.pelrofen.camcard.enterprise.R.id.tv_name);
                holder.cover = convertView.findViewById(com.pelrofen.camcard.enterprise.R.id.iv_cover);
                holder.count = convertView.findViewById(com.pelrofen.camcard.enterprise.R.id.tv_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows hold nothing themselves; each call rebinds every field because a recycled row
            // still shows the previous album.
            AlbumInfo albumInfo = (AlbumInfo) this.albums.get(position);
            holder.name.setText(albumInfo.getName());
            // Position 0 never shows a count; every other row shows the count followed by the unit
            // string, for example 12 and the unit give "12" plus that text.
            if (position == 0) {
                holder.count.setVisibility(View.GONE);
            } else {
                holder.count.setText(albumInfo.getCount() + context.getString(com.pelrofen.camcard.enterprise.R.string.ccb130_im_zhang));
                holder.count.setVisibility(View.VISIBLE);
            }
            // The placeholder is set before loading so a recycled row does not keep the previous
            // album's cover until the callback runs.
            holder.cover.setImageResource(com.pelrofen.camcard.enterprise.R.drawable.hints_no_pic);
            imageLoader.load(albumInfo.getCoverImageId(), context.getContentResolver(), holder.cover, new ImageLoader.LoadCallback() {
                @Override
                public void onLoad(Bitmap bitmap, ImageView imageView) {
                    // A null bitmap falls back to the same placeholder; the callback writes to the
                    // view it is given.
                    if (bitmap == null) {
                        imageView.setImageResource(com.pelrofen.camcard.enterprise.R.drawable.hints_no_pic);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
            return convertView;
        }

        /**
         * Swaps the list reference and asks the list to redraw, so getCount and getItem read the
         * new list from then on.
         */
        public void setDatas(ArrayList<AlbumInfo> albumInfos) {
            this.albums = albumInfos;
            notifyDataSetChanged();
        }


    }

    class ViewHolder {
        public TextView name;

        public ImageView cover;

        public TextView count;
    }
}
