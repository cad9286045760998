/*
 * Lets the user keep their own list of quick note actions: the list is loaded into mNoteActions
 * when the screen opens, shown through an ArrayAdapter that wraps that same list, and changed in
 * place by a single edit dialog. Each add, rename or delete made in the dialog rewrites the whole
 * list to its file right away, so nothing is pending when the screen closes. mAdapter is created
 * in onCreate and used by saveNoteActions, so saves can only follow onCreate.
 */
package com.pelrofen.camcard.cardinfo.activities;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import app.res.DialogHelper;
import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.encryptfile.ISEncryptFile;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Edits the note actions that QuickNoteActivity offers: add one from the menu, tap one to rename or
 * delete it. The list is kept as a JSON array of strings in DIR_QUICKNOTE/note_action.dat, the
 * file QuickNoteActivity reads on resume; while that file is missing the default actions are shown.
 */
public class ModifyNoteActionActivity extends ActionBarActivity {

    /**
     * File name inside Const.DIR_QUICKNOTE, shared by loadNoteActions and saveNoteActions.
     */
    private static final String ACTION_FILE = "note_action.dat";

    /**
     * The adapter holds this very list, so changes to it show once notifyDataSetChanged is called.
     */
    private final ArrayList<String> mNoteActions = new ArrayList<String>();

    private ArrayAdapter<String> mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_note_action);
        getSupportActionBar().setTitle(getString(R.string.s_quick_note_modify_noteaction));
        // The same company look as QuickNoteActivity for server notes.
        if (!getIntent().getBooleanExtra("EXTRA_IS_LOCAL", true)) {
            Drawable bg = getResources().getDrawable(R.drawable.actionbar_background_company);
            getSupportActionBar().setBackgroundDrawable(bg);
        }

        // Must run before the adapter is built so the first bind already shows the loaded or
        // default actions.
        loadNoteActions();
        ListView listView = (ListView) findViewById(R.id.list_modify_note_action);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mNoteActions);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row index goes straight to the dialog, so it matches the index in
                // mNoteActions.
                showEditDialog(position);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_modify_note_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_add_note_action) {
            showEditDialog(-1);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * position -1 adds a new action; any other position renames or deletes that action. Blank
     * text is not kept.
     */
    private void showEditDialog(final int position) {
        final EditText edit = new EditText(this);
        edit.setSingleLine();
        if (position >= 0) {
            // Prefills the current text and puts the cursor at its end for editing.
            edit.setText(mNoteActions.get(position));
            edit.setSelection(edit.getText().length());
        }
        DialogHelper.Builder builder = new DialogHelper.Builder(this)
                .setTitle(position >= 0 ? R.string.s_note_action_edit : R.string.s_note_action_add)
                .setView(edit)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = edit.getText().toString().trim();
                        // Blank or spaces-only input closes the dialog without touching the list
                        // or the file.
                        if (TextUtils.isEmpty(text)) {
                            return;
                        }
                        if (position >= 0) {
                            mNoteActions.set(position, text);
                        } else {
                            mNoteActions.add(text);
                        }
                        saveNoteActions();
                    }
                })
                .setNegativeButton(R.string.cancle_button, null);
        if (position >= 0) {
            // Delete is offered only when editing an existing row, never when adding.
            builder.setNeutralButton(R.string.c_card_holder_menu_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // position is an int, so this removes by index, not by matching text.
                    mNoteActions.remove(position);
                    saveNoteActions();
                }
            });
        }
        builder.create().show();
    }

    private void loadNoteActions() {
        // Cleared first so a reload never appends to entries already held.
        mNoteActions.clear();
        String itemStr = null;
        File file = new File(Const.DIR_QUICKNOTE + ACTION_FILE);
        if (file.exists()) {
            try {
                InputStream fis = FileCryptUtil.getCorrectInputStream(file);
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                byte[] temp = new byte[1024];
                int size;
                while ((size = fis.read(temp)) != -1) {
                    baos.write(temp, 0, size);
                }
                fis.close();
                // Bytes are decoded with the platform default charset, the same one
                // OutputStreamWriter uses when saving.
                itemStr = new String(baos.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Covers both a missing file and a failed or empty read.
        if (TextUtils.isEmpty(itemStr)) {
            // The default resource goes through the same JSON parse, so it has to be a JSON array
            // text.
            itemStr = getString(R.string.s_quick_note_action_default);
        }
        try {
            JSONArray jsonArray = new JSONArray(itemStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                mNoteActions.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveNoteActions() {
        // Refreshes the list first, so the screen updates even if writing the file then fails.
        mAdapter.notifyDataSetChanged();
        JSONArray jsonArray = new JSONArray();
        for (String action : mNoteActions) {
            jsonArray.put(action);
        }
        try {
            File dir = new File(Const.DIR_QUICKNOTE);
            // The folder may not exist before the first save.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The whole list is written each time, replacing the file.
            ISEncryptFile.FileOutputStream fOut = new ISEncryptFile.FileOutputStream(
                    new File(dir, ACTION_FILE), false);
            BufferedWriter output = new BufferedWriter(new OutputStreamWriter(fOut));
            output.write(jsonArray.toString());
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
