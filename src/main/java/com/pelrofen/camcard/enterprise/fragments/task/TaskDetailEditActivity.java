/*
 * Form screen for one task, with the mode chosen by whether a TaskDetail arrived in the intent.
 * onCreate fills the fields from that detail or from the loose extras, and the date row opens a
 * picker that stores an end-of-day time. Save or delete starts a SaveTask, which calls the API off
 * the main thread. Its onPostExecute then either posts refresh events and finishes with a result,
 * or shows a toast chosen by the error code.
 */
package com.pelrofen.camcard.enterprise.fragments.task;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.sales.api.TaskDetail;
import com.pelrofen.camcard.sales.api.TaskInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.Calendar;

import event.TaskInfoRefreshEvent;
import event.TaskUpdateEvent;

/**
 * Creates a task (the related client and the person in charge may come as extras) or, with
 * EXTRA_TASK_ID and extra_task_detail, edits or deletes one. A deletion answers
 * TaskInfoFragment.EXTRA_TASK_EDIT_DELETED.
 */
public class TaskDetailEditActivity extends ActionBarActivity implements View.OnClickListener {

    private EditText titleEdit;
    private EditText noteEdit;
    private TextView expireText;
    private TaskDetail detail;
    /**
     * -1 means no id was passed. It is read only by the delete and update paths, and both need a
     * detail, since the delete button is hidden without one.
     */
    private long taskId = -1;
    private String relatedId;
    /**
     * A value of 0 or less means no charger was chosen; creating a task then falls back to the
     * current user's id.
     */
    private long chargeId = -1;
    /**
     * A positive value is a real due time. Zero or negative means none, which showExpireTime shows
     * as the no-expiry text.
     */
    private long expireTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_detail_edit);
        titleEdit = (EditText) findViewById(R.id.edt_task_title);
        noteEdit = (EditText) findViewById(R.id.edt_task_note);
        expireText = (TextView) findViewById(R.id.tv_task_expire_time);
        expireText.setOnClickListener(this);
        findViewById(R.id.btn_task_save).setOnClickListener(this);
        View delete = findViewById(R.id.btn_task_delete);
        delete.setOnClickListener(this);

        Intent intent = getIntent();
        taskId = intent.getLongExtra("EXTRA_TASK_ID", -1);
        detail = (TaskDetail) intent.getSerializableExtra("extra_task_detail");
        relatedId = intent.getStringExtra("EXTRA_RELATED_ID");
        chargeId = intent.getLongExtra("EXTRA_CHARGE_ID", -1);
        String relatedName = intent.getStringExtra("EXTRA_RELATED_NAME");
        String chargeName = intent.getStringExtra("EXTRA_CHARGE_NAME");
        // A new task without a date gets the same negative time as a quick add.
        expireTime = -System.currentTimeMillis();
        // A detail overrides every extra, so editing shows the stored related card and charger
        // even if extras were also passed.
        if (detail != null) {
            titleEdit.setText(detail.title);
            noteEdit.setText(detail.note);
            relatedId = detail.related_card;
            relatedName = detail.related_card_name;
            chargeId = detail.charger;
            chargeName = detail.charger_name;
            expireTime = detail.expire_time;
            setTitle(R.string.c_task_edit_title);
        } else {
            setTitle(R.string.c_task_add_title);
        }
        // Delete is offered only in edit mode.
        delete.setVisibility(detail != null ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_task_charger)).setText(chargeName);
        ((TextView) findViewById(R.id.tv_task_related)).setText(relatedName);
        showExpireTime();
    }

    private void showExpireTime() {
        // Example: the starting value -currentTimeMillis is negative, so a new task shows the
        // no-expiry label until a date is picked.
        if (expireTime > 0) {
            expireText.setText(DateFormat.getDateFormat(this).format(expireTime));
        } else {
            expireText.setText(R.string.c_task_no_expire_time);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_task_expire_time) {
            final Calendar c = Calendar.getInstance();
            // With no due time yet, the picker opens on today's date.
            if (expireTime > 0) {
                c.setTimeInMillis(expireTime);
            }
            new DatePickerDialog(this, (view, year, month, day) -> {
                // The time is set to 23:59:59 of the chosen day, so the task falls due at the very
                // end of that day rather than at its start.
                c.set(year, month, day, 23, 59, 59);
                expireTime = c.getTimeInMillis();
                showExpireTime();
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        } else if (id == R.id.btn_task_save) {
            String title = titleEdit.getText().toString().trim();
            // The title is required; the note may be empty.
            if (TextUtils.isEmpty(title)) {
                Toast.makeText(this, R.string.c_task_no_title_msg, Toast.LENGTH_SHORT).show();
                return;
            }
            // The params order is title, then note; doInBackground reads them as params[0] and
            // params[1].
            new SaveTask(false).execute(title, noteEdit.getText().toString().trim());
        } else if (id == R.id.btn_task_delete) {
            // Delete passes no params; the delete branch of doInBackground never reads them.
            new SaveTask(true).execute();
        }
    }

    private class SaveTask extends AsyncTask<String, Object, Integer> {
        /**
         * Picks the API call, and is also sent back as EXTRA_TASK_EDIT_DELETED on success.
         */
        private final boolean delete;

        SaveTask(boolean delete) {
            this.delete = delete;
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                if (delete) {
                    MainApplication.getCCSApi().deleteTask(taskId);
                } else if (detail == null) {
                    // Example: with no EXTRA_CHARGE_ID, chargeId stays -1, so the new task is
                    // assigned to the current user.
                    long charger = chargeId > 0 ? chargeId : CCEUtils.getMyUserId(TaskDetailEditActivity.this);
                    TaskInfo task = new TaskInfo(params[0], charger, System.currentTimeMillis(),
                            expireTime, relatedId, 0, params[1]);
                    MainApplication.getCCSApi().createTask(task, 0);
                } else {
                    // Builds a separate TaskInfo from the detail's JSON, so the edits below leave
                    // detail unchanged as the baseline for diff.
                    TaskInfo edited = new TaskInfo(detail.toJSONObject());
                    edited.title = params[0];
                    edited.note = params[1];
                    edited.expire_time = expireTime;
                    JSONObject change = edited.diff(detail);
                    // An empty diff skips the network call but still returns 0, so the screen
                    // closes as if saved.
                    if (change.length() > 0) {
                        MainApplication.getCCSApi().updateTask(change, taskId + "", System.currentTimeMillis(), 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Server errors keep their code for onPostExecute. Any other exception becomes -1,
                // which falls through to the network-error toast.
                return e instanceof BaseException ? ((BaseException) e).code : -1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The activity may have been closed while the request ran; in that case no UI is
            // touched.
            if (isFinishing()) {
                return;
            }
            if (result == 0) {
                // Both events are posted before finish so that other screens reload their task
                // data.
                EventBus.getDefault().post(new TaskUpdateEvent());
                EventBus.getDefault().post(new TaskInfoRefreshEvent());
                setResult(RESULT_OK, new Intent().putExtra(TaskInfoFragment.EXTRA_TASK_EDIT_DELETED, delete));
                finish();
            } else if (result == 109 || result == 112) {
                Toast.makeText(TaskDetailEditActivity.this, R.string.s_no_permission, Toast.LENGTH_SHORT).show();
            } else if (result == 113) {
                Toast.makeText(TaskDetailEditActivity.this, R.string.c_task_not_exits, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(TaskDetailEditActivity.this, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
