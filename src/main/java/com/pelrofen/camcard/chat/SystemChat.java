/*
 * Shows the system messages, those of type "0", as a scrolling list that is read from a content
 * provider. In onStart the activity updates the status of these messages and starts a CursorLoader
 * with id 1. The loader queries the provider by type URI, sorted oldest first, and hands its
 * cursor to the adapter. The adapter fills the title, content and time views of each row by cursor
 * index. In onStop the activity destroys the loader and updates the message status again.
 */
package com.pelrofen.camcard.chat;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;

import app.files.MessageUtil;
import app.message2.MessageContract;

public class SystemChat extends ActionBarActivity{
    
    private ListView listView;
    private SystemChatAdapter adapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CardUtils.isTabletDevice(this)) {
			wrapDialog(getWindow());
		}

        setContentView(R.layout.activity_systemchat);
        listView = (ListView) findViewById(R.id.systemchat_listView);
        // The adapter starts without a cursor until the loader delivers one, and its from/to
        // arrays are empty, so the superclass binds no columns and bindView fills every view
        // itself.
        adapter = new SystemChatAdapter(this, R.layout.item_systemchat_listview, null, new String[] {},
                new int[] {});
        listView.setAdapter(adapter);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // "0" is the system message type
        MessageUtil.updateMessageStatusByType(this, "0");
        // 初始化Loader
        SystemChatLoaderCallbacks logoutLoaderCallbacks = new SystemChatLoaderCallbacks();
        // This id must match the one passed to destroyLoader in onStop.
        getSupportLoaderManager().initLoader(1, null, logoutLoaderCallbacks);

    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Destroying the loader leads to onLoaderReset, which detaches the cursor from the
        // adapter.
        getSupportLoaderManager().destroyLoader(1);
        MessageUtil.updateMessageStatusByType(this, "0");
    }
    
    
    class SystemChatAdapter extends SimpleCursorAdapter {

        public SystemChatAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            TextView title = (TextView) view.findViewById(R.id.item_systemchat_title);
            TextView content = (TextView) view.findViewById(R.id.item_systemchat_content);
            TextView time = (TextView) view.findViewById(R.id.item_systemchat_time);
            
            // These indexes follow the projection order in onCreateLoader: 1 is time, 2 is data1,
            // 3 is data2 and 4 is data3. Reordering the projection means changing them here.
            title.setText(cursor.getString(4));
            content.setText(cursor.getString(2)+"\n"+cursor.getString(3));
            time.setText(CardUtils.dateFormat(cursor.getLong(1)));
        }

    }
    
    class SystemChatLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            adapter.swapCursor(data);
            // Rows arrive sorted "time ASC", so the last position holds the newest message; with 5
            // rows this selects position 4.
            listView.setSelection(adapter.getCount()-1);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
            // The type "0" is appended to the contract's type URI, the same type whose status
            // onStart updates.
            String SYSTEM = MessageContract.CONTENT_URI_TYPE + "0";
            Uri uri = Uri.parse(SYSTEM);

            String[] projections = { 
                    "_id", "time",
                    "data1", "data2",
                    "data3"
            };

            CursorLoader cursorLoader = new CursorLoader(SystemChat.this, uri,
                    projections, null, null, "time ASC");
            return cursorLoader;
        }

        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {
            // Clears the adapter so it keeps no reference to the cursor the loader is releasing.
            adapter.swapCursor(null);
        }

    }
    
}
