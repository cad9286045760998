/*
 * Shows the messages pushed after a card upload as a list, loaded from the message provider
 * through a CursorLoader. onCreate builds the list with an adapter that has no cursor yet. onStart
 * starts the loader and onStop destroys it, so each return to the foreground runs a fresh query.
 * The callbacks swap each result into the adapter, and the screen finishes itself when a load
 * returns no rows. Tapping any row opens MainFrameActivity and closes this screen.
 */
package com.pelrofen.camcard.cytatia.activitys;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.MainFrameActivity;
import com.pelrofen.camcard.enterprise.R;

import app.files.MessageUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.message2.MessageContract;

/**
 * 上传名片后推送的消息
 */
public class CardUploadMessageActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private CardUploadAdapter adapter;

    private CardUploadLoaderCallbacks loaderCallbacks;
    /**
     * Loader id used by both initLoader in onStart and destroyLoader in onStop, so the two calls
     * must use the same value.
     */
    private final int LOAD_UPLOAD_CARD_MESSAGE = 111;

    /**
     * Starts MainFrameActivity and then finishes this activity, so going back from the main frame
     * does not return to this list.
     */
    private void returnToMainFrame() {
        Intent intent = new Intent(this, MainFrameActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_upload_message);
        listView = (ListView) findViewById(R.id.lv_upload_card_message);
        // The adapter starts with a null cursor and empty column mappings; the cursor arrives
        // later from the loader, and bindView sets the row text itself.
        adapter = new CardUploadAdapter(this, R.layout.item_upload_card_message, null, new String[0], new int[0]);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        MessageUtil.updateUploadCardMessageRead(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        returnToMainFrame();
    }

    class CardUploadLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @Override
        public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
            // The column order fixes the indexes that bindView reads: 1 is data3, 2 is data4 and 3
            // is data2.
            String projection[] = new String[]{"_id",
                    "data3",
                    "data4",
                    "data2"};
            // Selects only rows of type 11, sorted on data2 descending, which is the column
            // bindView shows as the time.
            return new CursorLoader(CardUploadMessageActivity.this, MessageContract.CONTENT_URI, projection, "type=11", null, "data2 DESC");
        }

        @Override
        public void onLoaderReset(Loader loader) {
            adapter.swapCursor(null);
        }

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            // The cast makes Java pick the typed overload below instead of calling this method
            // again.
            onLoadFinished(loader, (Cursor) o);
        }

        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            adapter.swapCursor(cursor);
            // An empty non-null result closes the screen, while a null cursor leaves it open with
            // an empty list.
            if(cursor!=null && cursor.getCount()<=0){
                finish();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        loaderCallbacks = new CardUploadLoaderCallbacks();
        LoaderManager.getInstance(this).initLoader(LOAD_UPLOAD_CARD_MESSAGE, null, loaderCallbacks);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Destroying the loader here, and creating it again in onStart, makes every restart reload
        // from the provider rather than reuse the old result.
        LoaderManager.getInstance(this).destroyLoader(LOAD_UPLOAD_CARD_MESSAGE);
    }

    class CardUploadAdapter extends SimpleCursorAdapter {

        public CardUploadAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            MessageViewHolder viewHolder = new MessageViewHolder();
            viewHolder.timeView = (TextView) view.findViewById(R.id.tv_upload_card_time);
            viewHolder.msgView = (TextView) view.findViewById(R.id.tv_upload_card_msg);
            view.setTag(viewHolder);
            try {
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // data2 is read as seconds since the epoch and multiplied by 1000 for Date, so
                // "60" becomes 60000 ms. A null or non-numeric value throws, and the exception is
                // caught below.
                viewHolder.timeView.setText(sf.format(new Date(Long.parseLong(cursor.getString(3))*1000)));
                // The format string receives data4 first and data3 second.
                viewHolder.msgView.setText(getString(R.string.ccb_135_upload_card_message_content, cursor.getString(2), cursor.getString(1)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        class MessageViewHolder {
            TextView msgView;
            TextView timeView;
        }
    }
}
