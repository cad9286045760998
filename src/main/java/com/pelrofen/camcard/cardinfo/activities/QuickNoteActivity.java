/*
 * Builds a quick-note line from the checked note actions and an optional product name, and hands
 * it back to the calling screen as its result. Each onResume reloads the actions from
 * note_action.dat, or from a string resource if that file is empty, and the product history from
 * note_product.dat. It then restores the checks that were recorded when the footer opened
 * ModifyNoteActionActivity. The save item is shown only while an action is checked or the product
 * field has text, and the item-click listener, the text watcher and onResume all recompute this
 * from the same two flags. Saving moves the product to the front of the history, writes the
 * history back as a JSON array, sets RESULT_OK and finishes.
 */
package com.pelrofen.camcard.cardinfo.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.view.MyAutoCompleteTextView;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class QuickNoteActivity extends ActionBarActivity {
    private static final String TAG = "QuickNoteActivity";

    private ListView mListView = null;
    private MyAutoCompleteTextView mProduct = null;
    private ActionAdatpter mAdapter = null;
    /**
     * Shared by reference with mAdapter, so reloading must clear and refill this same list rather
     * than replace it. Checked item ids are indexes into it.
     */
    private ArrayList<String> mNoteActions = new ArrayList<String>();
    /**
     * Texts of the checked actions, taken when the footer is clicked. The list is reread from file
     * on return, so onResume matches by text, not by position.
     */
    private ArrayList<String> mSeletedActions = new ArrayList<String>();
    /**
     * Replaced on every resume and kept newest first. It is also the backing list of the
     * auto-complete adapter.
     */
    private ArrayList<String> mProductList = new ArrayList<String>();
    /**
     * Defaults to true when the caller sends no extra. It chooses between the private and company
     * drawables here and in the adapter.
     */
    private boolean isLocal = true;
    private boolean hasProduct = false;
    private boolean hasActionItem = false;

    private MenuItem mMenuSave = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_note);

        isLocal = getIntent().getBooleanExtra("EXTRA_IS_LOCAL", true);

        mListView = (ListView) this.findViewById(R.id.list_note_actions);
        // Footer item that opens the editor for the note actions
        View view = LayoutInflater.from(this).inflate(R.layout.note_action_item, null);
        if (isLocal) {
            ((CheckBox) view.findViewById(R.id.ck_note_action_item)).setButtonDrawable(R.drawable.ic_edit_action_private);
        } else {
            ((CheckBox) view.findViewById(R.id.ck_note_action_item)).setButtonDrawable(R.drawable.ic_edit_action_company);
        }
        TextView tv = (TextView) view.findViewById(R.id.tv_note_action_item);
        tv.setText(R.string.s_quick_note_modify_noteaction);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These ids equal list positions, because getItemId returns the position and
                // hasStableIds is true. A ListView only reports checked ids when the adapter has
                // stable ids.
                long[] ids = mListView.getCheckedItemIds();
                mSeletedActions.clear();
                if (ids != null) {
                    for (long id : ids) {
                        mSeletedActions.add(mNoteActions.get((int) id));
                    }
                }

                Intent intent = new Intent(QuickNoteActivity.this, ModifyNoteActionActivity.class);
                intent.putExtra("EXTRA_IS_LOCAL", isLocal);
                startActivity(intent);
            }
        });
        // Added before setAdapter; older ListView versions reject addFooterView once an adapter is
        // set.
        mListView.addFooterView(view);

        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter = new ActionAdatpter(this, mNoteActions);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long[] ids = mListView.getCheckedItemIds();;
                // A null or empty id array counts as nothing checked.
                hasActionItem = (ids == null) ? false : ids.length > 0;

                if (hasActionItem || hasProduct) {
                    setSaveMenuVisible(true);
                } else {
                    setSaveMenuVisible(false);
                }
            }
        });

        mProduct = (MyAutoCompleteTextView) findViewById(R.id.edt_note_product);
        mProduct.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text still counts as a product here, but save trims it and then
                // drops it.
                hasProduct = !TextUtils.isEmpty(s);

                if (hasActionItem || hasProduct) {
                    setSaveMenuVisible(true);
                } else {
                    setSaveMenuVisible(false);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a threshold of 1, suggestions appear only after a character is typed.
                // Tapping the empty field shows the whole history instead, if there is any.
                if (TextUtils.isEmpty(mProduct.getText().toString().trim())) {
                    if (mProductList != null && mProductList.size() > 0) {
                        mProduct.showDropDown();
                    }
                }
            }
        });
        mProduct.setThreshold(1);

        if (!isLocal) {
            Drawable bg = getResources().getDrawable(R.drawable.actionbar_background_company);
            getSupportActionBar().setBackgroundDrawable(bg);
            mProduct.setBackgroundResource(R.drawable.global_edittext_bg_corp);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so edits made in the action editor appear when the user comes
        // back.
        initNoteItems();
        initAutoCompleteAdapter();

        // Positions beyond the reloaded list are never touched. A remembered action that no longer
        // exists simply stays unchecked.
        final int count = mNoteActions.size();
        for (int i=0; i<count; i++) {
            if (mSeletedActions.contains(mNoteActions.get(i))) {
                mListView.setItemChecked(i, true);
            } else {
                mListView.setItemChecked(i, false);
            }
        }

        // Deferred to the message queue so the check states set above are read after this callback
        // returns. If the menu is not created yet, setSaveMenuVisible does nothing.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                long[] ids = mListView.getCheckedItemIds();;
                hasActionItem = (ids == null) ? false : ids.length > 0;

                if (hasActionItem || hasProduct) {
                    setSaveMenuVisible(true);
                } else {
                    setSaveMenuVisible(false);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        mMenuSave = menu.findItem(R.id.menu_save);
        mMenuSave.setIcon(R.drawable.ic_menu_done);

        // Posted, so the save item is hidden after menu creation finishes. It reappears only
        // through setSaveMenuVisible.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                mMenuSave.setVisible(false);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ignores calls made before onCreateOptionsMenu has set mMenuSave. It only touches the item
     * when its visibility actually changes.
     */
    private void setSaveMenuVisible(boolean bVisible) {
        if (mMenuSave != null) {
            if (bVisible && !mMenuSave.isVisible()) {
                mMenuSave.setVisible(true);
            } else if (!bVisible && mMenuSave.isVisible()) {
                mMenuSave.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_save) {
            save();
        }

        return super.onOptionsItemSelected(item);
    }

    private void save() {
        // Joins the checked actions in the order the ids are returned. For example, actions [A, B,
        // C] with ids {0, 2} give "A, C".
        long[] ids = mListView.getCheckedItemIds();;
        StringBuilder sb = new StringBuilder();
        if (ids != null) {
            for (long id : ids) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(mNoteActions.get((int) id));
            }
        }

        String product = mProduct.getText().toString().trim();
        if (!TextUtils.isEmpty(product)) {
            // Removing first keeps the history free of duplicates. For example, history [x, y]
            // saved with "y" becomes [y, x].
            if (mProductList.contains(product)) {
                mProductList.remove(product);
            }
            mProductList.add(0, product);
            saveProduct(mProductList);
        }

        Intent intent = new Intent();
        intent.putExtra("EXTRA_QUICKNOTE", getQuickNote(product, sb.toString()));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Uses the s_quicknote template only when both parts are present, and appends a newline in
     * every case. Product "P" with no actions gives "P\n", and both parts empty give "\n".
     */
    private String getQuickNote(String product, String noteAction) {
        String quickNote;
        if (TextUtils.isEmpty(product)) {
            quickNote = noteAction + '\n';
        } else if (TextUtils.isEmpty(noteAction)) {
            quickNote = product + '\n';
        } else {
            String template = getResources().getString(R.string.s_quicknote, product, noteAction);
            quickNote = template + '\n';
        }

        return quickNote;
    }

    private void saveProduct(ArrayList<String> productList) {
        JSONArray jsonArray = new JSONArray();
        // Empty entries are skipped, so a blank product never reaches the file.
        for (String product : productList) {
            if (!TextUtils.isEmpty(product)) {
                jsonArray.put(product);
            }
        }

        String productStr = jsonArray.toString();
        if (!TextUtils.isEmpty(productStr)) {
            try {
                // Const.DIR_QUICKNOTE is used as a prefix, so it must end with a separator.
                File file = new File (Const.DIR_QUICKNOTE + "note_product.dat");
                if (!file.exists()) {
                    // The folder is made only by the action editor, so it may not exist yet.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }

                ISEncryptFile.FileOutputStream fOut = new ISEncryptFile.FileOutputStream(file,false);
                OutputStreamWriter osw = new OutputStreamWriter(fOut);
                BufferedWriter output = new BufferedWriter(osw);
                output.write(jsonArray.toString());
                output.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initNoteItems() {
        // Cleared first, so rereading on each resume does not duplicate entries.
        mNoteActions.clear();

        String itemStr = readFileString(Const.DIR_QUICKNOTE + "note_action.dat");
        if (TextUtils.isEmpty(itemStr)) {
            // The fallback resource goes through the same JSON parsing, so it must hold a JSON
            // array of strings.
            itemStr = getString(R.string.s_quick_note_action_default);
        }

        if (!TextUtils.isEmpty(itemStr)) {
            try {
                JSONArray jsonArray = new JSONArray(itemStr);
                int count = jsonArray.length();
                for (int i=0; i<count; i++) {
                    mNoteActions.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Needed because the list was changed in place behind the adapter.
        mAdapter.notifyDataSetChanged();
    }

    private void initAutoCompleteAdapter() {
        // A fresh list from file each time. save later changes this same object, which is also the
        // dropdown's data.
        mProductList = getProductList();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, mProductList);
        mProduct.setAdapter(adapter);
        mProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // After a suggestion is picked, the cursor moves to the end of the inserted text.
                int pos = mProduct.getText().toString().length();
                mProduct.setSelection(pos);
            }
        });
    }

    private ArrayList<String> getProductList() {
        String itemStr = readFileString(Const.DIR_QUICKNOTE + "note_product.dat");
        ArrayList<String> productList = new ArrayList<String>();

        // A missing, unreadable or empty file gives an empty history instead of null.
        if (!TextUtils.isEmpty(itemStr)) {
            try {
                JSONArray jsonArray = new JSONArray(itemStr);
                int count = jsonArray.length();
                for (int i=0; i<count; i++) {
                    productList.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mAdapter.notifyDataSetChanged();
        return productList;
    }

    /**
     * Returns null when the path is empty, the file does not exist or reading throws. Callers test
     * the result with TextUtils.isEmpty, so null acts like an empty file.
     */
    private String readFileString(String path) {
        String fileStr = null;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    // FileCryptUtil.getCorrectInputStream picks the stream used to read the file,
                    // which is then read to its end.
                    InputStream fis = FileCryptUtil.getCorrectInputStream(file);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                    int size = 1024;
                    byte[] temp = new byte[size];

                    while (true) {
                        // read returns -1 at end of stream. Each chunk of up to 1024 bytes is
                        // copied by its actual length, so a short last read adds no stale bytes.
                        size = fis.read(temp);
                        if (size == -1) {
                            break;
                        }
                        baos.write(temp, 0, size);
                    }

                    byte[] fileContent = baos.toByteArray();
                    baos.close();
                    fis.close();
                    // Decodes with the platform default charset.
                    fileStr = new String(fileContent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return fileStr;
    }

    /**
     * Shows one checkbox row per action string. It declares stable ids so the list can report
     * checked ids.
     */
    public class ActionAdatpter extends BaseAdapter {
        private Context mContext = null;
        private List<String> mList = new ArrayList<String>();

        public ActionAdatpter(Context context, List<String> objects) {
            super();
            this.mContext = context;
            this.mList = objects;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.note_action_item, null);
            }

            // The drawable is set on every bind, not only on inflate, because recycled rows arrive
            // here as well.
            if (isLocal) {
                ((CheckBox) view.findViewById(R.id.ck_note_action_item)).setButtonDrawable(R.drawable.check_box_bg);
            } else {
                ((CheckBox) view.findViewById(R.id.ck_note_action_item)).setButtonDrawable(R.drawable.check_box_bg_corp);
            }
            TextView tv = (TextView) view.findViewById(R.id.tv_note_action_item);
            tv.setText(mList.get(position));

            return view;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns an empty string when there is no list; otherwise the action text.
            return mList == null ? "" : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which is why callers cast checked ids back to int to
            // index mNoteActions.
            return position;
        }
    }
}
