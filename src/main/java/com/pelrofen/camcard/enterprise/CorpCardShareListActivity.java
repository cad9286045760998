/*
 * Lists company card shares from the message provider URI ending in "6", newest first. Tapping a
 * row opens a client detail screen, and shares can be marked as read both on the server and
 * locally. Two loaders, started in onStart and destroyed in onStop, feed the screen: loader 1
 * swaps its cursor into the adapter, and loader 2 queries only unread rows to enable or disable
 * the confirm-all button. Tapping an unread row, or pressing the button, confirms messages on a
 * background thread through MessageUtil and then updates their stored status by file name. Server
 * failures reach the user as a toast through showServerError.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.entity.CorpCardShareEntity;
import com.pelrofen.camcard.enterprise.fragments.client.ClientInfoFragment;
import android.text.TextUtils;
import com.pelrofen.view.RoundRectImageView;

import app.files.MessageUtil;
import app.message2.MessageContract;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import util.ImageLoader;
import com.pelrofen.camcard.scanner.ImageLoader.ImageLoadListener;
import com.pelrofen.camcard.enterprise.util.Const;
import eventlog.EventLogger;

import java.io.File;

public class CorpCardShareListActivity extends ActionBarActivity implements View.OnClickListener {
    private Button confirmButton;
    private CorpCardShareAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cardcorpshare);

        ListView listview = (ListView) findViewById(R.id.corpcardsharelist_listView);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The footer is inflated without a parent and added as unselectable, so tapping it
        // triggers nothing.
        View footv = inflater.inflate(R.layout.message_foot_view, null);
        listview.addFooterView(footv, null, false);

        listview.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // The adapter starts with no cursor and empty from/to arrays, so SimpleCursorAdapter binds
        // no columns itself. bindView fills every row, and loader 1 supplies the cursor later
        // through swapCursor.
        adapter = new CorpCardShareAdapter(this, R.layout.item_listview_corpcardshare, null, new String[]{}, new int[]{});
        listview.setAdapter(adapter);

        confirmButton = findViewById(R.id.tv_confirm_all_unread_to_read);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Binds one share row per cursor position. It reads columns by index, so it depends on the
     * projection order in CorpCardShareLoaderCallbacks.onCreateLoader.
     */
    class CorpCardShareAdapter extends SimpleCursorAdapter {

        /**
         * new Handler() binds to the looper of the thread that builds the adapter, which is the
         * main thread during onCreate.
         */
        private ImageLoader imageLoader = ImageLoader.getInstance(new Handler());

        public CorpCardShareAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            // The holder is cached in the view tag, so the findViewById lookups run only the first
            // time a recycled row view is bound.
            ViewHolder vh = (ViewHolder) view.getTag();
            if (vh == null) {
                vh = new ViewHolder();
                vh.itemLayout = (LinearLayout) view.findViewById(R.id.corp_card_share_item_layout);
                vh.avatar = (RoundRectImageView) view.findViewById(R.id.corpcardshare_item_avatar);
                vh.name = (TextView) view.findViewById(R.id.corpcardshare_item_name);
                vh.sharefrom = (TextView) view.findViewById(R.id.corpcardshare_item_sharefrom);
                vh.time = (TextView) view.findViewById(R.id.corpcardshare_item_time);
                vh.thumb = (ImageView) view.findViewById(R.id.cardImageView);
                vh.unreadSignImg = (ImageView) view.findViewById(R.id.unread_sign_img);
                view.setTag(vh);
            }

            // status: 0 unread, 1 read
            final int status = cursor.getInt(6);
            // Only 0 and 1 change the unread sign; any other value leaves it as the recycled view
            // last had it.
            if (status == 0) {
                vh.unreadSignImg.setVisibility(View.VISIBLE);
            } else if (status == 1) {
                vh.unreadSignImg.setVisibility(View.GONE);
            }
            // Index map from the projection: 1 time, 2 data1 (sharer name), 3 data2 (file name), 4
            // data3 (user name), 5 msg_id, 7 data4 (card total), 8 data5 (template id).
            final String fileName = cursor.getString(3);
            final String msgId = cursor.getString(5);
            final String templateId = cursor.getString(8);
            final String userName = cursor.getString(4);
            final String fromUserName = cursor.getString(2);

            vh.name.setText(userName);
            vh.sharefrom.setText(getString(R.string.c_shared_from_name, new Object[]{fromUserName}));
            vh.time.setText(CardUtils.dateFormat(cursor.getLong(1)));
            // The avatar and thumbnail paths are both keyed by the vcf id taken from the file
            // name; the avatar file wins when it exists.
            final String photoPath = Const.DIR_AVATAR + CCEUtils.getVcfId(fileName);
            final String thumbPath = Const.DIR_IMG_THUMB + CCEUtils.getVcfId(fileName) + "_front.jpg";
            File f = new File(photoPath);
            String total = cursor.getString(7);
            // The card total stays 0 when the column is empty or not numeric; the
            // NumberFormatException is only logged.
            int totalcard = 0;
            try {
                if (!TextUtils.isEmpty(total)) {
                    totalcard = Integer.parseInt(total);
                }

            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }
            boolean hasphoto = false;
            // Both branches set the visibility of both image views, because a recycled row may
            // still show the other one.
            if (f.exists()) {
                Bitmap photo = CardUtils.loadBitmap(photoPath);
                vh.avatar.setImageBitmap(photo);
                vh.avatar.setVisibility(View.VISIBLE);
                vh.thumb.setVisibility(View.GONE);
                hasphoto = true;
            } else {
                vh.avatar.setVisibility(View.GONE);
                vh.thumb.setVisibility(View.VISIBLE);

                // When a template id is present, a failed load shows the nocard_corp drawable.
                // Without one, the bitmap is cleared so no image from an earlier row stays
                // visible.
                if (!TextUtils.isEmpty(templateId)) {
                    imageLoader.load(thumbPath, templateId, vh.thumb, totalcard, new ImageLoadListener() {

                        @Override
                        public void onLoad(Bitmap bitmap, View view, int loadType) {
                            if (bitmap != null) {
                                ((ImageView) view).setImageBitmap(bitmap);
                            } else {
                                ((ImageView) view).setImageResource(R.drawable.nocard_corp);
                            }
                        }
                    });
                } else {
                    imageLoader.load(thumbPath, vh.thumb, false, 0, totalcard, new ImageLoadListener() {

                        @Override
                        public void onLoad(Bitmap bitmap, View view, int loadType) {
                            if (bitmap != null) {
                                ((ImageView) view).setImageBitmap(bitmap);
                            } else {
                                ((ImageView) view).setImageBitmap(null);
                            }
                        }
                    });
                }
            }
            final boolean hasAvatar = hasphoto;
            final String avatarPath = photoPath;
            // The listener copies this row's values, because the cursor moves on to other rows
            // after bindView returns.
            vh.itemLayout.setOnClickListener(new ItemClickListener(status, msgId, fileName, templateId, hasAvatar, avatarPath));


        }

        /**
         * Holds one row's values from bind time so a later tap acts on that row rather than on the
         * cursor's current position.
         */
        class ItemClickListener implements View.OnClickListener {
            final int status;
            final String msgId;
            final String fileName;
            final String templateId;
            final boolean hasAvatar;
            final String avatarPath;

            ItemClickListener(int status, String msgId, String fileName, String templateId, boolean hasAvatar, String avatarPath) {
                this.status = status;
                this.msgId = msgId;
                this.fileName = fileName;
                this.templateId = templateId;
                this.hasAvatar = hasAvatar;
                this.avatarPath = avatarPath;
            }

            @Override
            public void onClick(View v) {
                //更新读取状态。
                if (status == 0) {
                    // Only unread rows start a server confirm; the detail screen opens at once
                    // without waiting for it.
                    new ConfirmThread().start();
                }
                Intent intent = new Intent(CorpCardShareListActivity.this,
                        ClientInfoFragment.Activity.class);
                intent.putExtra("EXTRA_VCF_ID", fileName);
                intent.putExtra("EXTRA_LOADTYPE", 0);
                intent.putExtra("EXTRA_TEMLATE_ID", templateId);
                // EXTRA_PHOTO is added only when the avatar file existed at bind time.
                if (hasAvatar) {
                    intent.putExtra("EXTRA_PHOTO", avatarPath);
                }
                startActivity(intent);
            }

            /**
             * Runs the network confirm off the main thread; any error toast is posted back through
             * showServerError.
             */
            class ConfirmThread extends Thread {
                @Override
                public void run() {
                    BcrApplication bcrApplication = (BcrApplication) getApplication();
                    // The local status changes only after the server confirms. When the provider
                    // signals that change, both loaders can refresh the row and the button.
                    if (MessageUtil.confirmMessage(bcrApplication, msgId)) {
                        MessageUtil.updateCorpCardShareStatusByFilename(CorpCardShareListActivity.this, fileName);
                    } else {
                        showServerError();
                    }
                }
            }
        }

        /**
         * Builds the entity in the same argument order as the confirm-all loop: data1, data2,
         * msg_id, data3, data4, data5. It returns null when moveToPosition fails, for example at
         * the footer position, which equals the row count.
         */
        @Override
        public Object getItem(int position) {
            Cursor cursor = getCursor();
            if (cursor.moveToPosition(position)) {
                return new CorpCardShareEntity(cursor.getString(2), cursor.getString(3), cursor.getString(5), cursor.getString(4), cursor.getString(7), cursor.getString(8));
            }
            return null;
        }
    }

    class ViewHolder {
        public LinearLayout itemLayout;
        public RoundRectImageView avatar;
        public TextView name, sharefrom, time;
        public ImageView thumb, unreadSignImg;
    }

    /**
     * Loader 1: all share rows for the list, sorted by time descending.
     */
    class CorpCardShareLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        public void onLoadFinished(Loader<Cursor> loader, // theLoader
                                   Cursor data) {
            adapter.swapCursor(data);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            final Uri uri = Uri.parse(MessageContract.CONTENT_URI_TYPE + "6");
            // The order of this projection defines the column indices used in bindView and
            // getItem, so reordering it breaks both.
            String[] projection = new String[]{"_id", "time", "data1", "data2", "data3", "msg_id", "status", "data4", "data5"};
            String sortOrder = "time DESC";
            String selection = null;
            return new CursorLoader(
                    CorpCardShareListActivity.this,
                    uri, // uri
                    projection, // selection columns
                    selection, null, sortOrder);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {
            // Dropping the cursor on reset keeps the adapter from holding a cursor the loader is
            // about to close.
            adapter.swapCursor(null);
        }
    }

    /**
     * Loader 2: queries unread rows only to decide whether the confirm-all button is enabled.
     */
    class ConfirmButtonLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The button is enabled only while at least one unread row exists; a null cursor
            // disables it.
            if (data != null && data.getCount() > 0) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }

        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            final Uri uri = Uri.parse(MessageContract.CONTENT_URI_TYPE + "6");
            String selection = "status=0";
            // Requests all columns with no ordering, since only the row count is used.
            return new CursorLoader(CorpCardShareListActivity.this, uri, null, selection, null, null);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Ids 1 and 2 keep the two loaders apart; initLoader reuses a loader that already exists
        // under the same id.
        getSupportLoaderManager().initLoader(1, null, new CorpCardShareLoaderCallbacks());
        getSupportLoaderManager().initLoader(2, null, new ConfirmButtonLoaderCallbacks());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Destroying both loaders on stop makes the next onStart create them again and re-query.
        getSupportLoaderManager().destroyLoader(1);
        getSupportLoaderManager().destroyLoader(2);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_confirm_all_unread_to_read) {
            // Logs event 5240, then confirms every unread share on a worker thread.
            EventLogger.print(5240);
            new Thread() {
                @Override
                public void run() {
                    final Uri uri = Uri.parse(MessageContract.CONTENT_URI_TYPE + "6");
                    // This projection has no status column, so data4 and data5 sit at indices 6
                    // and 7 and are looked up by name.
                    String[] projection = new String[]{"_id", "time", "data1", "data2", "data3", "msg_id", "data4", "data5"};
                    String sortOrder = "time DESC";
                    String selection = "status=0";
                    Cursor cursor = getContentResolver().query(uri, projection, selection, null, sortOrder);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            CorpCardShareEntity shareEntity = new CorpCardShareEntity(cursor.getString(2), cursor.getString(3), cursor.getString(5), cursor.getString(4), cursor.getString(cursor.getColumnIndex("data4")), cursor.getString(cursor.getColumnIndex("data5")));
                            // Connectivity is checked for each row, so when offline one toast is
                            // posted per unread row.
                            if (CardUtils.isConnectOk(CorpCardShareListActivity.this)) {
                                BcrApplication bcrApplication = (BcrApplication) getApplication();
                                if (MessageUtil.confirmMessage(bcrApplication, shareEntity.msg_id)) {
                                    MessageUtil.updateCorpCardShareStatusByFilename(CorpCardShareListActivity.this, shareEntity.FileName);
                                } else {
                                    showServerError();
                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(CorpCardShareListActivity.this, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                        // The cursor is closed after the loop, once every row has been confirmed
                        // or skipped.
                        cursor.close();
                    }
                }
            }.start();
        }
    }

    /**
     * Callable from any thread, because the toast is posted to the UI thread.
     */
    final void showServerError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CorpCardShareListActivity.this, R.string.cc_661_deep_search_server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
