/*
 * Lists card exchange messages of type "5", newest first, using a CursorLoader on the message
 * provider. onStart calls MessageUtil for that type and starts the loader, and onStop destroys it.
 * The loader callbacks swap each result into CytaTiaAdapter. The adapter's bindView fills a row's
 * name, source text, time and image, with the image read from files under
 * CytaTiaUtil.CYTATIA_TEMPF_FOLDER. Its getItem turns a cursor row into a CytaTiaEntity, which
 * onItemClick passes to ExchangeResultActivity.
 */
package com.pelrofen.camcard.cytatia.activitys;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.entity.CytaTiaEntity;
import com.pelrofen.camcard.qrexchange.ExchangeResultActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.view.RoundRectImageView;

import app.files.MessageUtil;

import java.io.File;

import app.cytatia.CytaTiaUtil;
import app.message2.MessageContract;

/**
 * Display the card exchange list
 *
 */
public class CytaTiaListActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

    private CytaTiaAdapter adapter = null;
    /**
     * Loader id used by both initLoader in onStart and destroyLoader in onStop.
     */
    private static int LOAD_EXCHANGE_INFO = 1;

    @Override
    protected EdgeToEdgeManager.BarStyle getNavigationBarStyle() {
        return EdgeToEdgeManager.BarStyle.GRAY_F2F2F2;
    }

    @Override
    protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardexchangelist);
        CardUtils.setOrientation(this);
        // On tablets, wrapDialog is applied to the window.
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
        View noContent = findViewById(R.id.cardexchangelist_no_card_exchange);
        ListView listView = (ListView) findViewById(R.id.cardexchangelist_listView);
        // The empty view shows whenever the adapter has no rows, including before the first load
        // finishes.
        listView.setEmptyView(noContent);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        // The adapter starts with a null cursor and empty mappings; the loader supplies the
        // cursor, and bindView sets every view itself.
        adapter = new CytaTiaAdapter(this, R.layout.item_listview_cardexchangelist, null, new String[0], new int[0]);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // getItemAtPosition goes through the adapter's getItem, so this is a new CytaTiaEntity
        // built from the cursor row.
        CytaTiaEntity entity = (CytaTiaEntity) adapterView.getItemAtPosition(i);
        // Entities with msg_type 2 start nothing. Any other value opens the exchange result
        // screen, with the entity passed as the extra "EXTRA_CYTATIA".
        if (entity.msg_type != 2) {
            Intent intent = new Intent(this, ExchangeResultActivity.class);
            intent.putExtra("EXTRA_CYTATIA", entity);
            startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Passes the same type string "5" that onCreateLoader appends to the query URI, and does
        // so before the loader starts.
        MessageUtil.updateMessageStatusByType(this, "5");
        CytaTiaLoaderCallbacks callbacks = new CytaTiaLoaderCallbacks();
        getSupportLoaderManager ().initLoader (LOAD_EXCHANGE_INFO, null, callbacks);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The loader is destroyed on every stop, so the next onStart builds a new one and queries
        // again.
        getSupportLoaderManager ().destroyLoader (LOAD_EXCHANGE_INFO);
    }

    class CytaTiaLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        @Override
        public void onLoadFinished(Loader loader, Object object) {
            // The Cursor cast selects the typed overload below rather than calling back into this
            // method.
            onLoadFinished (loader, (Cursor)object);
        }

        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor gives the new cursor to the adapter without closing the old one, because
            // the CursorLoader owns and closes its cursors.
            adapter.swapCursor (data);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
            // The message type is part of the URI path, so the query passes no selection.
            Uri uri = Uri.parse(MessageContract.CONTENT_URI_TYPE + "5");
            // bindView and getItem read these by index: 1 time, 2 data1, 3 data2, 4 data3, 5
            // data4, 6 data5, 7 msg_id, 8 data6.
            String proj[] = {"_id",
                    "time",
                    "data1",
                    "data2",
                    "data3",
                    "data4",
                    "data5",
                    "msg_id",
                    "data6"
            };
            return new CursorLoader(CytaTiaListActivity.this, uri, proj, null, null, "time DESC");
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Drops the adapter's reference so it never reads a cursor the loader is about to
            // close.
            adapter.swapCursor(null);
        }
    }

    class CytaTiaAdapter extends SimpleCursorAdapter {
        public CytaTiaAdapter (Context context, int id, Cursor cursor, String[] strings, int[] ids){
            super (context, id, cursor, strings, ids, 2);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            // The holder is cached on the row view's tag, so the findViewById lookups run once per
            // view and recycled views reuse them.
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.avatar = (RoundRectImageView) view.findViewById(R.id.cytatia_item_avatar);
                viewHolder.name = (TextView) view.findViewById(R.id.cytatia_item_name);
                viewHolder.source = (TextView) view.findViewById(R.id.cytatia_item_source);
                viewHolder.time = (TextView) view.findViewById(R.id.cytatia_item_time);
                viewHolder.thumb = (ImageView) view.findViewById(R.id.cardImageView);
                view.setTag(viewHolder);
            }

            // Column 5 (data4) is shown as the name and also fills the exchange-success text.
            String rec_card_name = cursor.getString(5);
            int msgType = cursor.getInt(6);
            // Rows whose msgType is 2 show the success text. Other rows choose a source text from
            // data2: 1 gives the AR string, 2 gives the nearby string, and any other value gives
            // the "other" string.
            if(msgType == 2) {
                viewHolder.source.setText(getString(R.string.c_text_message_exchange_success, rec_card_name));
            }else {
                int source = cursor.getInt(3);
                if (source == 1) {
                    viewHolder.source.setText(R.string.c_text_exchange_by_ar);
                } else if (source == 2) {
                    viewHolder.source.setText(R.string.c_text_exchange_by_nearby);
                } else {
                    viewHolder.source.setText(R.string.c_text_exchange_by_other);
                }
            }

            viewHolder.name.setText(rec_card_name);
            // Column 1 (time) is read as a long and formatted by CardUtils.dateFormat.
            viewHolder.time.setText (CardUtils.dateFormat (cursor.getLong(1)));

            cursor.getString(4);
            // The image folder name comes from column 8 (data6), not from the msg_id column. For
            // example, data6 "abc" looks for "abc/avatar" and then "abc/thumb" under the temp
            // folder.
            String msgId = cursor.getString(8);
            String logoPath = CytaTiaUtil.CYTATIA_TEMPF_FOLDER + msgId + "/avatar";
            String thumbPath = CytaTiaUtil.CYTATIA_TEMPF_FOLDER + msgId + "/thumb";
            File logoF = new File(logoPath);
            File thumbF = new File(thumbPath);
            // An avatar file takes priority over a thumbnail, and the built-in avatar drawable is
            // the fallback. Each branch sets the visibility of both views, because a recycled row
            // may still carry the other branch's state.
            if (logoF.exists()) {
                Bitmap logo = CardUtils.loadBitmap(logoPath);
                viewHolder.avatar.setImageBitmap(logo);
                viewHolder.avatar.setVisibility(View.VISIBLE);
                viewHolder.thumb.setVisibility(View.GONE);
            } else if (thumbF.exists()) {
                Bitmap logo = CardUtils.loadBitmap(thumbPath);
                viewHolder.thumb.setImageBitmap(logo);
                viewHolder.thumb.setVisibility(View.VISIBLE);
                viewHolder.avatar.setVisibility(View.GONE);
            } else {
                viewHolder.avatar.setVisibility(View.VISIBLE);
                viewHolder.thumb.setVisibility(View.GONE);
                viewHolder.avatar.setImageResource(R.drawable.avatar);
            }
        }

        @Override
        public Object getItem(int i) {
            Cursor cursor = getCursor();
            if(cursor.moveToPosition(i)){
                return new CytaTiaEntity(cursor.getString(2),
                        cursor.getInt(3),
                        cursor.getString(4),
                        cursor.getInt(6),
                        cursor.getString(7),
                        0,
                        cursor.getString(8));
            }
            return null;
        }
    }

    /**
     * Holds the row views that bindView looks up once and stores as the row's tag.
     */
    class ViewHolder {
        public RoundRectImageView avatar;
        public ImageView thumb;
        public TextView name;
        public TextView source;
        public TextView time;
    }

    @Override
    protected boolean useNewToolBar() {
        return true;
    }
}
