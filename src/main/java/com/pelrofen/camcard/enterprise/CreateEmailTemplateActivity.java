/*
 * Edits an email subject and body template stored as JSON, with keys subject and content, in
 * emailtemplate.dat under Const.DIR_EMAIL_TEMPLATE. onCreate loads the file into the two fields,
 * or the c_note_template string when the read comes back empty. The four placeholder buttons
 * insert a string resource at the caret of whichever field has focus. The save menu item writes
 * the fields back, or deletes the file when both are blank, and then closes the screen.
 */
package com.pelrofen.camcard.enterprise;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.camcard.enterprise.util.Const;

public class CreateEmailTemplateActivity extends ActionBarActivity implements View.OnClickListener {

    private EditText subjectEdit = null;
    private EditText contentEdit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_template);

        findViewById(R.id.tv_email_template_last_name).setOnClickListener(this);
        findViewById(R.id.tv_email_template_first_name).setOnClickListener(this);
        findViewById(R.id.tv_email_template_name).setOnClickListener(this);
        findViewById(R.id.tv_email_template_note).setOnClickListener(this);
        subjectEdit = (EditText) findViewById(R.id.edt_email_theme);
        contentEdit = (EditText) findViewById(R.id.edt_email_detail);

        loadTemplate();
    }

    private void loadTemplate() {
        // An empty read falls back to the c_note_template resource, which must itself be JSON with
        // subject and content keys.
        String str = FileUtil.readFileString(Const.DIR_EMAIL_TEMPLATE + "emailtemplate.dat");
        if (TextUtils.isEmpty(str)) {
            str = getString(R.string.c_note_template);
        }
        try {
            // If a key is missing, getString throws JSONException, which is logged; subject is set
            // before content, so a missing content key still leaves the subject filled.
            JSONObject object = new JSONObject(str);
            subjectEdit.setText(object.getString("subject"));
            subjectEdit.setSelection(subjectEdit.getText().length());
            contentEdit.setText(object.getString("content"));
            contentEdit.setSelection(contentEdit.getText().length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null for any other view id; insertText ignores a null string.
        String strSubject = null;
        int id = v.getId();
        if (id == R.id.tv_email_template_last_name) {
            strSubject = getString(R.string.c_email_theme_lastname);

        } else if (id == R.id.tv_email_template_first_name) {
            strSubject = getString(R.string.c_email_theme_firstname);

        } else if (id == R.id.tv_email_template_name) {
            strSubject = getString(R.string.c_email_theme_name);
        } else if (id == R.id.tv_email_template_note) {
            strSubject = getString(R.string.c_email_theme_note);
        }
        // When neither field has focus, nothing is inserted.
        if (subjectEdit.hasFocus()) {
            insertText(subjectEdit, strSubject);
        } else if (contentEdit.hasFocus()) {
            insertText(contentEdit, strSubject);
        }
    }

    private void insertText(EditText editText, String subject) {
        if (TextUtils.isEmpty(subject) || editText == null) {
            return;
        }
        int curPos = editText.getSelectionStart();
        Editable ed = editText.getEditableText();
        // A caret at or past the end, or -1 with no selection, appends instead of inserting.
        if (curPos < 0 || curPos >= editText.length()) {
            ed.append(subject);
        } else {
            ed.insert(curPos, subject);
        }
        // Example: inserting 6 characters at caret 4 in a 10-character text moves the caret to 10,
        // just after the inserted text.
        editText.setSelection(curPos + subject.length());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            saveTemplate();
        }
        // The super call still runs after saving, so the base class also sees the item.
        return super.onOptionsItemSelected(item);
    }

    private void saveTemplate() {
        JSONObject object = new JSONObject();
        try {
            String subJect = subjectEdit.getText().toString().trim();
            String content = contentEdit.getText().toString().trim();
            // Both fields are trimmed; when both are blank the file is deleted, so the next load
            // shows the default template.
            if (TextUtils.isEmpty(subJect) && TextUtils.isEmpty(content)) {
                new File(Const.DIR_EMAIL_TEMPLATE + "emailtemplate.dat").delete();
            } else {
                object.put("subject", subJect);
                object.put("content", content);
                FileUtil.saveFile(object.toString(), Const.DIR_EMAIL_TEMPLATE + "emailtemplate.dat", false);
            }
            // The screen closes only after the save or delete; a JSONException leaves it open.
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean useNewToolBar() {
        return true;
    }

    @Override
    protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE;
    }

    @Override
    protected EdgeToEdgeManager.BarStyle getNavigationBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE;
    }
}
