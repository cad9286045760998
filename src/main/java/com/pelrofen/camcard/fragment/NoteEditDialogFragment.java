/*
 * Edits the free-text note of one card. On creation it reads any existing note from the card
 * content provider, shows it in a lined ten-line editor inside a dialog and raises the keyboard.
 * On OK it writes the trimmed text back and updates the card's sync state. The read sets
 * isHaveNote, and saving uses that flag to choose between inserting a note row and updating the
 * existing one, so onCreateDialog must run before any save. Cancel closes without writing.
 */
package com.pelrofen.camcard.fragment;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.res.DialogHelper;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.mycard.LinedEditText;
import com.pelrofen.camcard.provider.CardContacts;

public class NoteEditDialogFragment extends DialogFragment {

    private EditText mEditText;
    private long mCardDatabaseId;
    /**
     * Set true by getDatabaseNote when a note row exists and read by saveNote2Database to pick
     * update over insert; it stays false when no row was found.
     */
    private boolean isHaveNote = false;
    /**
     * Argument key holding the card's database id.
     */
    private static final String CARD_DATABASE_ID = "card_database_id";

    /**
     * Passing the id through arguments keeps it available when the framework re-creates the
     * fragment.
     */
    public static final NoteEditDialogFragment newInstance(long cardDatabaseId) {
        NoteEditDialogFragment fragment = new NoteEditDialogFragment();
        Bundle args = new Bundle();
        args.putLong(CARD_DATABASE_ID, cardDatabaseId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor so the framework can re-instantiate the fragment; state arrives
     * through arguments, not here.
     */
    public NoteEditDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mCardDatabaseId = getArguments().getLong(CARD_DATABASE_ID);
        // The provider query runs on the calling thread while the dialog is being built.
        String note = getDatabaseNote(getActivity(), mCardDatabaseId);

        mEditText = new LinedEditText(getActivity());
        // Ten fixed lines with top gravity keep the text starting at the top line, with a vertical
        // scroll bar for longer notes.
        mEditText.setEllipsize(TextUtils.TruncateAt.END);
        mEditText.setGravity(Gravity.TOP);
        mEditText.setLines(10);
        mEditText.setText(note);
        mEditText.setBackgroundColor(Color.WHITE);
        mEditText.setVerticalScrollBarEnabled(true);
        
        //显示键盘
        // Posted on the EditText, so it runs on the UI thread 300 ms after the EditText is attached
        // to the dialog window; asking earlier is ignored. It asks through the EditText's own
        // context, which stays set after the dialog is dismissed.
        mEditText.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager =(InputMethodManager)mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEditText,InputMethodManager.SHOW_IMPLICIT);
            }
            
          },300);
        
        // The EditText is the dialog's whole content view; the negative button has no listener, so
        // it only dismisses.
        Dialog dialog = new DialogHelper.Builder(getActivity())
                .setTitle(R.string.hint_note)
                .setView(mEditText)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The text is read when OK is tapped, so the saved note is
                                // whatever the user typed, not the loaded value.
                                saveNote2Database(getActivity(), mEditText
                                        .getText().toString(), mCardDatabaseId);
                            }

                        }).setNegativeButton(android.R.string.cancel, null)
                .create();
        return dialog;
    }

    private String getDatabaseNote(Context context, long cardDatabaseId) {
        String note = "";

        // Note rows are those with content_mimetype 8 for this contact; the id is appended to the
        // selection as a literal.
        String where = "content_mimetype = 8 and contact_id = "
                + cardDatabaseId;
        Cursor cursor = context.getContentResolver().query(
                CardContacts.CardContent.CONTENT_URI,
                new String[] { "data1" }, where, null,
                null);
        // Only the first matching row is read; with no row the note stays empty and isHaveNote
        // stays false.
        if (cursor != null && cursor.moveToFirst()) {
            note = cursor.getString(0);
            isHaveNote = true;
        }
        if (cursor != null) {
            cursor.close();
        }

        return note;
    }

    private void saveNote2Database(Context context, String content,
            long cardDatabaseId) {
        ContentValues values = new ContentValues();
        // The text is stored trimmed, so leading and trailing whitespace is dropped, and a note
        // that trims to empty is still written.
        values.put("data1", content.trim());
        String where = "content_mimetype = 8 and contact_id = "
                + cardDatabaseId;
        // A new row also gets its mimetype and contact_id, so the same where clause finds it on
        // the next open and later saves update it.
        if (!isHaveNote) {
            values.put("content_mimetype", 8);
            values.put("contact_id", cardDatabaseId);
            context.getContentResolver().insert(
                    CardContacts.CardContent.CONTENT_URI, values);
        } else {
            // The update uses the same selection as the read, so it rewrites every note row of
            // this contact.
            context.getContentResolver().update(
                    CardContacts.CardContent.CONTENT_URI, values, where, null);
        }

        //update sync state
        CardContacts.updateContactSyncStat(context,cardDatabaseId,3,true);

    }
}
