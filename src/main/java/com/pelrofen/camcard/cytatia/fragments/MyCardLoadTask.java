package com.pelrofen.camcard.cytatia.fragments;

import android.content.Context;
import android.os.AsyncTask;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.vcard.VCardEntry;

import app.util.CardEntryLoader;

/**
 * Reads my card from the private mycard.vcf off the main thread and hands it to the callback.
 */
class MyCardLoadTask extends AsyncTask<Void, Void, VCardEntry> {
    private final Context context;
    private final VCardEntryCallback callback;

    MyCardLoadTask(Context context, VCardEntryCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected VCardEntry doInBackground(Void... params) {
        return CardEntryLoader.loadCardEntry(Const.DIR_PRIVATE + "mycard.vcf");
    }

    @Override
    protected void onPostExecute(VCardEntry entry) {
        if (callback != null) {
            callback.onVCardEntry(entry);
        }
    }
}
