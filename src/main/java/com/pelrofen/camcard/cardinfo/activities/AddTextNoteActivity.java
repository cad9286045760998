package com.pelrofen.camcard.cardinfo.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.util.NoteUtil;

import java.util.Calendar;

/**
 * Screen that adds or edits a card's text note: type -1 (no extra) adds a note, type 0 edits the
 * text note noteId, type 6 edits the card's legacy note given in "oldNote". Notes are kept in the
 * local note table through NoteUtil; an alarm time set here is stored with the note and
 * scheduled. Subclasses may save elsewhere by overriding initEditNoteView, save and deleteNote.
 */
public class AddTextNoteActivity extends ActionBarActivity {

    private static final String CONTACT_ID = "contact_id";

    private static final int REQ_QUICK_NOTE = 1;

    /** True while notes are saved on this device; subclasses set it before super.onCreate. */
    protected boolean isLocal = true;

    /** -1 adds a note, 0 edits the note noteId, 6 edits the legacy note. */
    protected int type = -1;

    protected long noteId = -1;

    protected long contactId = -1;

    /** The text the screen opened with, shown in the editor; null for a new note. */
    protected String preText = null;

    /** Wall-clock time of the note's alarm; 0 when none is set. */
    protected long alarmTime = 0;

    private EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addtextnote);
        Intent intent = getIntent();
        contactId = intent.getLongExtra(CONTACT_ID, -1);
        type = intent.getIntExtra("type", -1);
        noteId = intent.getLongExtra("noteId", -1);
        getSupportActionBar().setTitle(getString(R.string.c_note_title_add_text));

        mEditText = (EditText) findViewById(R.id.note_addText_editText);
        findViewById(R.id.tv_quick_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent quick = new Intent(AddTextNoteActivity.this, QuickNoteActivity.class);
                quick.putExtra("EXTRA_IS_LOCAL", isLocal);
                startActivityForResult(quick, REQ_QUICK_NOTE);
            }
        });
        findViewById(R.id.note_addText_alarmClock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAlarmTime();
            }
        });

        initEditNoteView();
        if (preText != null) {
            mEditText.setText(preText);
            mEditText.setSelection(preText.length());
        }
    }

    /** Fills preText (and the alarm time) from the note being edited. */
    protected void initEditNoteView() {
        if (type == 0) {
            NoteUtil.TextNoteEntity note = NoteUtil.getTextById(this, noteId);
            if (note != null) {
                preText = note.text;
                alarmTime = note.alarmTime;
            }
        } else if (type == 6) {
            preText = getIntent().getStringExtra("oldNote");
        }
    }

    private void pickAlarmTime() {
        final Calendar calendar = Calendar.getInstance();
        if (alarmTime > System.currentTimeMillis()) {
            calendar.setTimeInMillis(alarmTime);
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                new TimePickerDialog(AddTextNoteActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        alarmTime = calendar.getTimeInMillis();
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_QUICK_NOTE && resultCode == RESULT_OK && data != null) {
            String quickNote = data.getStringExtra("EXTRA_QUICKNOTE");
            if (!TextUtils.isEmpty(quickNote)) {
                mEditText.getText().insert(mEditText.getSelectionStart(), quickNote);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_note_add, menu);
        if (type == 0) {
            menu.add(Menu.NONE, R.id.note_delete, Menu.NONE, R.string.c_note_delete);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            quitNotice();
        } else if (id == R.id.save) {
            String text = mEditText.getText().toString();
            if (TextUtils.isEmpty(text.trim())) {
                finish();
            } else {
                save(text);
            }
        } else if (id == R.id.note_delete) {
            deleteNote();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        quitNotice();
    }

    /** Asks whether to save only when the text differs from what the screen opened with. */
    private void quitNotice() {
        final String text = mEditText.getText().toString();
        if (TextUtils.isEmpty(text.trim()) || TextUtils.equals(text, preText)) {
            finish();
            return;
        }
        NoteUtil.quitNotice(this, new NoteUtil.QuitNoticeCallback() {
            @Override
            public void onSave() {
                save(text);
            }

            @Override
            public void onQuit() {
                finish();
            }
        });
    }

    protected void save(String text) {
        long now = System.currentTimeMillis();
        if (type == 0) {
            NoteUtil.UpdateText(this, contactId, noteId, text, alarmTime, 0);
            NoteUtil.removeNoteAlarm(this, noteId);
            if (alarmTime > now) {
                NoteUtil.addNoteAlarm(this, contactId, alarmTime, noteId, text);
            }
        } else if (type == 6) {
            ContentValues values = new ContentValues();
            values.put("data1", text);
            getContentResolver().update(CardContacts.CardContent.CONTENT_URI, values,
                    "content_mimetype = 8 AND contact_id = ?", new String[]{String.valueOf(contactId)});
        } else {
            long rowId = NoteUtil.saveText(this, contactId, text, now, alarmTime);
            if (alarmTime > now) {
                NoteUtil.addNoteAlarm(this, contactId, alarmTime, rowId, text);
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    protected void deleteNote() {
        NoteUtil.deleteNoteById(this, noteId);
        setResult(RESULT_OK);
        finish();
    }
}
