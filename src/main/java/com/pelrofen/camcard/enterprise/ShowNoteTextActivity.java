/*
 * Shows a text note passed in by intent. When the note is local, or the caller grants edit
 * permission, it offers an edit action that opens CCAddTextNoteActivity. Edits come back through
 * onActivityResult. A returned text replaces the shown note and marks the screen as changed. An
 * empty text, or a result without data, closes this screen with RESULT_OK. The changed flag
 * decides whether leaving through home or back reports RESULT_OK to the caller.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;

public class ShowNoteTextActivity extends ActionBarActivity {
    private static final String TAG = "ShowNoteTextActivity";
    public static final String EXTRA_DATA = "EXTRA_DATA";
    private static final int REQUESTCODE_UPDATE = 101;

    /**
     * Set only in onActivityResult after a successful edit. Home and back read it to decide
     * whether the caller gets RESULT_OK.
     */
    private boolean isChanged = false;
    private boolean isLocal = false;
    /**
     * Stays -1 when the intent has no "noteId". The value -101 takes its own edit path in
     * onOptionsItemSelected.
     */
    private long mNote_Id = -1;
    private String mNoteData = ""; // show data
    private long mCardId = -1;
    private boolean canEdit = false;
    private TextView mData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the action bar is the toolbar ActionBarActivity puts in with the content view
        setContentView(R.layout.note_text_show);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_HOME_AS_UP);

        Intent intent = getIntent();
        // isLocal picks the action bar background, decides whether the edit menu appears, and
        // selects which extras the edit screen receives.
        isLocal = intent.getExtras().getBoolean("EXTRA_IS_LOCAL", false);
        if (!isLocal) {
            Drawable drawable = getResources().getDrawable(R.drawable.actionbar_background_company);
            getSupportActionBar().setBackgroundDrawable(drawable);
        }

        mData = (TextView) findViewById(R.id.tv_note_text_show);

        if (intent != null) {
            mNote_Id = intent.getLongExtra("noteId", -1);
            mNoteData = intent.getStringExtra(EXTRA_DATA);
            mCardId = intent.getLongExtra("contact_id", -1);
            canEdit = intent.getBooleanExtra("EXTRA_PERMISSION", false);
            mData.setText(mNoteData);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The edit menu is inflated only for local notes or when EXTRA_PERMISSION was true.
        // Otherwise no menu_edit item exists to be selected.
        if (isLocal || canEdit) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.edit_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_edit) {
            Intent intent = new Intent(this, CCAddTextNoteActivity.class);
            intent.putExtra("EXTRA_IS_LOCAL", isLocal);
            if (isLocal) {
                // A local note with id -101 sends its current text as "oldNote" with type 6. It is
                // started without a request code, so onActivityResult never sees its outcome and
                // isChanged stays as it was.
                if (mNote_Id == -101) {
                    intent.putExtra("type", 6);
                    intent.putExtra("oldNote", mNoteData);
                    intent.putExtra("contact_id", mCardId);
                    startActivity(intent);
                } else {
                    // Other local notes pass only the note id, with type 0, and the result comes
                    // back under REQUESTCODE_UPDATE.
                    intent.putExtra("type", 0);
                    intent.putExtra("noteId", mNote_Id);
                    intent.putExtra("contact_id", mCardId);
                    startActivityForResult(intent, REQUESTCODE_UPDATE);

                }
            } else {
                // A non-local note also sends its current text as EXTRA_NOTE_DATA, besides the id
                // and contact id.
                intent.putExtra("type", 0);
                intent.putExtra("noteId", mNote_Id);
                intent.putExtra("EXTRA_NOTE_DATA", mNoteData);
                intent.putExtra("contact_id", mCardId);
                startActivityForResult(intent, REQUESTCODE_UPDATE);
            }
        } else if (itemId == android.R.id.home) {
            // RESULT_OK is returned only after an edit changed the note; otherwise finish leaves
            // the default result.
            if (isChanged) {
                setResult(RESULT_OK);
            }
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // After an edit, back sets RESULT_OK before closing, so the caller knows to refresh.
        if (isChanged) {
            setResult(RESULT_OK);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results of the edit request count. A cancelled edit leaves the shown
        // text and isChanged untouched.
        if ((resultCode == RESULT_OK) && (requestCode == REQUESTCODE_UPDATE)) {
            if (data != null) {
                isChanged = true;
                mNoteData = data.getStringExtra(EXTRA_DATA);
                // An empty returned text, such as a cleared note, closes this screen instead of
                // showing a blank note.
                if (TextUtils.isEmpty(mNoteData)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    mData.setText(mNoteData);
                }
            } else {
                // A successful edit that returns no data is still treated as a change, and the
                // screen closes.
                setResult(RESULT_OK);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
