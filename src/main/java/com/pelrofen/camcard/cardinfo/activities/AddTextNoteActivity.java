package com.pelrofen.camcard.cardinfo.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import app.res.DialogHelper;
import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.util.CardInfoUtil;
import com.pelrofen.util.NoteUtil;
import com.pelrofen.view.DateTimePickerDialog;

import java.util.GregorianCalendar;

/**
 * Writes a text note for a card, or edits one, with an optional alarm. The "type" extra 0 edits
 * the note row "noteId", 6 edits the card's old note given in "oldNote"; without it a new note is
 * added. Subclasses can keep notes elsewhere by overriding initEditNoteView, save and deleteNote.
 */
public class AddTextNoteActivity extends ActionBarActivity implements View.OnClickListener,
        DateTimePickerDialog.OnDateTimeSetListener {

    private static final String CONTACT_ID = "contact_id";

    private static final int REQ_QUICK_NOTE = 1;

    /** 0 edits a note row, 6 the card's old note, -1 adds a new note. */
    protected int type = -1;

    protected long noteId = -1;

    protected long contactId = -1;

    /** False when the note is kept on the server; then it is never written to the note table. */
    protected boolean isLocal = true;

    /** The text the screen opened with, null for a new note. */
    protected String preText = null;

    /** 闹钟 */
    private long alarm = 0;

    private EditText mEditText;

    private CheckedTextView mCheckedTextView;

    private TextView mDateTimeLabel;

    private DateTimePickerDialog dateTimePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CardUtils.isTabletDevice(AddTextNoteActivity.this)) {
            wrapDialog(getWindow());
        }
        setContentView(R.layout.activity_addtextnote);

        Intent intent = getIntent();
        contactId = intent.getLongExtra(CONTACT_ID, -1);
        type = intent.getIntExtra("type", -1);
        noteId = intent.getLongExtra("noteId", -1);

        mEditText = (EditText) findViewById(R.id.note_addText_editText);
        mCheckedTextView = (CheckedTextView) findViewById(R.id.note_addText_alarmClock);
        mCheckedTextView.setOnClickListener(this);
        mDateTimeLabel = (TextView) findViewById(R.id.note_addText_label_alarm);
        mDateTimeLabel.setOnClickListener(this);
        findViewById(R.id.tv_quick_note).setOnClickListener(this);
        dateTimePickerDialog = new DateTimePickerDialog(this, 0, true, this);
        // The old note has no alarm of its own.
        if (type == 6) {
            mCheckedTextView.setVisibility(View.GONE);
        }

        initEditNoteView();
        if (preText != null) {
            mEditText.setText(preText);
            mEditText.setSelection(preText.length());
        }
        if (alarm > 0) {
            mCheckedTextView.setChecked(true);
            mDateTimeLabel.setVisibility(View.VISIBLE);
            mDateTimeLabel.setText(NoteUtil.dateFormat(alarm));
        }
        getSupportActionBar().setTitle(getString(type == -1 ? R.string.c_note_title_add_text
                : R.string.c_note_title_edit_text));
    }

    /**
     * Loads the text (and alarm) of the note being edited into preText. A new note starts empty.
     */
    protected void initEditNoteView() {
        if (type == 0) {
            NoteUtil.TextNoteEntity note = NoteUtil.getTextById(this, noteId);
            if (note != null) {
                preText = note.text;
                alarm = note.alarmTime;
            }
        } else if (type == 6) {
            preText = getIntent().getStringExtra("oldNote");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // An existing note can also be deleted here.
        getMenuInflater().inflate(type == -1 ? R.menu.activity_note_add : R.menu.activity_note_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            quitNotice();
        } else if (id == R.id.save) {
            String text = mEditText.getText().toString();
            // An empty note is not kept.
            if (TextUtils.isEmpty(text.trim())) {
                finish();
            } else {
                save(text);
            }
        } else if (id == R.id.note_delete) {
            new DialogHelper.Builder(this).setTitle(R.string.c_note_delete_title)
                    .setMessage(R.string.c_note_delete)
                    .setPositiveButton(R.string.c_card_holder_menu_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteNote();
                        }
                    }).setNegativeButton(R.string.cancle_button, null).create().show();
        }
        return true;
    }

    /**
     * Writes the note to the note table (or the card's old note for type 6) and closes the screen
     * with RESULT_OK. A checked alarm is registered for the note's row.
     */
    protected void save(String text) {
        long alarmTime = mCheckedTextView.isChecked() ? alarm : 0;
        if (type == 6) {
            CardInfoUtil.updateOldNoteById(this, contactId, text);
        } else if (type == 0) {
            NoteUtil.UpdateText(this, contactId, noteId, text, alarmTime, 0);
            // The old alarm of this row is replaced by the new one, if any.
            NoteUtil.removeNoteAlarm(this, noteId);
            if (alarmTime > 0) {
                NoteUtil.addNoteAlarm(this, contactId, alarmTime, noteId, text);
            }
        } else if (alarmTime > 0) {
            long id = NoteUtil.saveText(this, contactId, text, System.currentTimeMillis(), alarmTime);
            NoteUtil.addNoteAlarm(this, contactId, alarmTime, id, text);
        } else {
            NoteUtil.saveText(this, contactId, text, System.currentTimeMillis());
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Deletes the note being edited (the old note for type 6) and closes the screen with
     * RESULT_OK.
     */
    protected void deleteNote() {
        if (type == 6) {
            CardInfoUtil.deleteOldNoteById(this, contactId);
        } else if (noteId > 0) {
            NoteUtil.deleteNoteById(this, noteId);
        }
        setResult(RESULT_OK);
        finish();
    }

    private void quitNotice() {
        final String text = mEditText.getText().toString();
        // Nothing to ask when the text is unchanged or, for a new note, still empty.
        boolean changed = preText == null ? !TextUtils.isEmpty(text.trim()) : !preText.equals(text);
        if (!changed) {
            finish();
        } else {
            NoteUtil.quitNotice(AddTextNoteActivity.this, new NoteUtil.QuitNoticeCallback() {
                @Override
                public void onSave() {
                    if (TextUtils.isEmpty(text.trim())) {
                        finish();
                    } else {
                        save(text);
                    }
                }

                @Override
                public void onQuit() {
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        quitNotice();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen quick note is put in at the cursor.
        if (requestCode == REQ_QUICK_NOTE && resultCode == RESULT_OK && data != null) {
            String quickNote = data.getStringExtra("EXTRA_QUICKNOTE");
            if (!TextUtils.isEmpty(quickNote)) {
                int start = Math.max(mEditText.getSelectionStart(), 0);
                mEditText.getText().insert(start, quickNote);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_quick_note) {
            Intent intent = new Intent(this, QuickNoteActivity.class);
            intent.putExtra("EXTRA_IS_LOCAL", isLocal);
            startActivityForResult(intent, REQ_QUICK_NOTE);
        } else if (id == R.id.note_addText_alarmClock) {
            // Unchecking clears the alarm. Checking only happens in onDateTimeSet, so cancelling
            // the picker leaves the box unchecked.
            if (mCheckedTextView.isChecked()) {
                mCheckedTextView.setChecked(false);
                mDateTimeLabel.setVisibility(View.GONE);
                alarm = 0;
            } else {
                dateTimePickerDialog.show(0);
            }
        } else if (id == R.id.note_addText_label_alarm) {
            dateTimePickerDialog.show(alarm);
        }
    }

    @Override
    public void onDateTimeSet(DatePicker view, int year, int month, int day, TimePicker timeView,
            int hour, int minute) {
        mCheckedTextView.setChecked(true);
        mDateTimeLabel.setVisibility(View.VISIBLE);
        GregorianCalendar gc = new GregorianCalendar(year, month, day, hour, minute, 0);
        alarm = gc.getTimeInMillis();
        mDateTimeLabel.setText(NoteUtil.dateFormat(alarm));
    }

    @Override
    public void onCalcel() {
    }
}
