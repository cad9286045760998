/*
 * Records an audio note for a contact into a temporary file with a generated name and counts the
 * elapsed seconds with a Timer. An alarm time can be picked through a date-time dialog. On save
 * the recording is moved to the permanent sound folder and stored as a note, and when the alarm
 * checkbox is on, a note alarm is scheduled as well. The toggle button drives start and stop
 * through the shared MyMediaRecorder instance. count serves both as the displayed length and as
 * the sign that something was recorded. Pausing, menu actions and back all stop recording before
 * any save or delete.
 */
package com.pelrofen.camcard.cardinfo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.view.DateTimePickerDialog;
import com.pelrofen.camcard.cardinfo.MyMediaRecorder;
import app.net.ShortUuid;
import com.pelrofen.util.NoteUtil;

import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class AddSoundNoteActivity extends ActionBarActivity implements View.OnClickListener,
        DateTimePickerDialog.OnDateTimeSetListener {

    @SuppressWarnings("unused")
    private static final String TAG = AddSoundNoteActivity.class.getSimpleName();

    private static final String CONTACT_ID = "contact_id";

    private long contactId;

    private ToggleButton soundRecord;

    private TextView lengthTextView;

    private TextView mDateTimeLabel;

    private CheckedTextView mCheckedTextView;

    private CountTimerTask countTimerTask;

    private Timer timer;

    /**
     * Seconds recorded, incremented once per tick by CountTimerTask; zero means nothing was
     * recorded, which skips the save prompt.
     */
    private int count = 0;

    /**
     * Generated once per activity, so recording again reuses the same temporary file after
     * deleting the previous take.
     */
    private String soundName;

    /** 闹钟 */
    private long alarm = 0;

    private DateTimePickerDialog dateTimePickerDialog;

    /**
     * Recording stops when count exceeds 599, which happens on the 600th one-second tick, after
     * ten minutes.
     */
    private static final int MAX_TIME = 600 - 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CardUtils.setOrientation(this);
        if(CardUtils.isTabletDevice(AddSoundNoteActivity.this)){
        	wrapDialog(getWindow());
        }
        setContentView(R.layout.activity_addsoundnote);
        getSupportActionBar().setTitle(getString(R.string.c_note_title_add_sound));

        findViewById(R.id.note_addSound_alarmClock).setOnClickListener(this);
        soundRecord = (ToggleButton) findViewById(R.id.note_addSound_record);
        soundRecord.setOnClickListener(this);
        lengthTextView = (TextView) findViewById(R.id.note_addSound_length);
        Intent intent = getIntent();
        contactId = intent.getLongExtra(CONTACT_ID, -1);
        soundName = ShortUuid.gen() + ".mp4";

        mCheckedTextView = (CheckedTextView) findViewById(R.id.note_addSound_alarmClock);
        mCheckedTextView.setOnClickListener(this);
        mDateTimeLabel = (TextView) findViewById(R.id.note_addSound_label_alarm);
        mDateTimeLabel.setOnClickListener(this);
        dateTimePickerDialog = new DateTimePickerDialog(this, 0, true, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new Timer is created on each resume because onPause cancels the old one, and a
        // cancelled java.util.Timer cannot schedule further tasks.
        timer = new Timer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
        }
        // Ends any running recording when the screen leaves the foreground.
        stop();
    }

    /**
     * Ticks on the Timer thread and hands the label update and the limit check to the UI thread,
     * since stopRecord touches the toggle view.
     */
    class CountTimerTask extends TimerTask {
        @Override
        public void run() {
            count++;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lengthTextView.setText(NoteUtil.secondFormat(count));
                    if (count > MAX_TIME) {
                        stopRecord();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_note_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stopping first ensures the recorder has finished the file before it is saved or
        // discarded.
        stop();
        int id = item.getItemId();
        if (id == android.R.id.home) {
            quitNotice();
        } else if (id == R.id.save) {
            // Only a recording with a non-zero length is saved, but the screen closes either way.
            if (count > 0) {
                save();
            }
            finish();
        }
        return true;
    }

    private void quitNotice() {
        if (count == 0) {
            finish();
        } else {
            NoteUtil.quitNotice(AddSoundNoteActivity.this, new NoteUtil.QuitNoticeCallback() {
                @Override
                public void onSave() {
                    save();
                    finish();
                }

                @Override
                public void onQuit() {
                    NoteUtil.deleteFile(NoteUtil.SOUNDFOLDER_TEMP + soundName);
                    finish();
                }

            });
        }
    }

    private void stop() {
        // The toggle's checked state is used as the sign that a recording is in progress.
        if (soundRecord.isChecked()) {
            stopRecord();
        }
    }

    @Override
    public void onBackPressed() {
        stop();
        quitNotice();
    }

    private void save() {
        // The file is moved out of the temporary folder first, so the stored note points to the
        // permanent path.
        NoteUtil.moveFile(NoteUtil.SOUNDFOLDER_TEMP + soundName, NoteUtil.SOUNDFOLDER + soundName);
        // With the alarm on, the note is saved together with the alarm time, and the returned note
        // id is used to schedule the alarm notification.
        if (mCheckedTextView.isChecked()) {
            long noteId = NoteUtil.saveSound(this, contactId, NoteUtil.SOUNDFOLDER + soundName,
                    count, System.currentTimeMillis(), alarm);
            NoteUtil.addNoteAlarm(this, contactId, alarm, noteId,
                    getString(R.string.c_notification_content_sound));

        } else {
            NoteUtil.saveSound(this, contactId, NoteUtil.SOUNDFOLDER + soundName, count,
                    System.currentTimeMillis());
        }
    }

    private void stopRecord() {
        // Cancelling the task stops counting but keeps count as the recorded length.
        MyMediaRecorder.getInstance().stopRecord();
        if (countTimerTask != null) {
            countTimerTask.cancel();
        }
        soundRecord.setChecked(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.note_addSound_record:
                // The click has already flipped the toggle, so a checked state here means the user
                // asked to start recording.
                if (soundRecord.isChecked()) {
                    NoteUtil.deleteFile(NoteUtil.SOUNDFOLDER_TEMP + soundName);
                    count = 0;
                    lengthTextView.setText(NoteUtil.secondFormat(count));

                    // On too little free space the toggle is reset and no recording starts; count
                    // has already been cleared to 0.
                    if (!CardUtils.hasEnoughSpace()) {
                        Toast.makeText(AddSoundNoteActivity.this, R.string.sdcard_not_enough, Toast.LENGTH_LONG).show();
                        soundRecord.setChecked(false);
                        return;
                    }

                    boolean ret = MyMediaRecorder.getInstance().startRecord(
                            NoteUtil.SOUNDFOLDER_TEMP + soundName);
                    if (ret) {
                        count = 0;
                        lengthTextView.setText(NoteUtil.secondFormat(count));
                        countTimerTask = new CountTimerTask();
                        // The first tick comes after one second and then every second, so count
                        // matches whole seconds recorded.
                        timer.schedule(countTimerTask, 1000, 1000);
                    } else {
                        soundRecord.setChecked(false);
                    }
                } else {
                    stopRecord();
                }
                break;
            case R.id.note_addSound_alarmClock:
                // When the alarm is already on, a click clears it; otherwise the picker opens at
                // 0, and the checkbox is only set once onDateTimeSet fires.
                if (mCheckedTextView.isChecked()) {
                    mCheckedTextView.setChecked(false);
                    mDateTimeLabel.setVisibility(View.GONE);
                    alarm = 0;
                } else {
                    dateTimePickerDialog.show(0);
                }
                break;

            case R.id.note_addSound_label_alarm:
                // Tapping the label reopens the picker at the currently chosen alarm time.
                dateTimePickerDialog.show(alarm);
                break;

            default:
                break;
        }
    }

    @Override
    public void onDateTimeSet(DatePicker view, int year, int month, int day, TimePicker timeView,
            int hour, int minute) {
        mCheckedTextView.setChecked(true);
        mDateTimeLabel.setVisibility(View.VISIBLE);
        // The month from DatePicker is zero-based, like GregorianCalendar's, so it is passed
        // unchanged; seconds are fixed at 0.
        GregorianCalendar gc = new GregorianCalendar(year, month, day, hour, minute, 0);
        alarm = gc.getTimeInMillis();
        mDateTimeLabel.setText(NoteUtil.dateFormat(alarm));
    }

    @Override
    public void onCalcel() {
    }

}
