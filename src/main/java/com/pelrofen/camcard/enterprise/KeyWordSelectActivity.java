/*
 * Lets the user edit ten search keyword fields (company, department, title, address parts, name
 * and email) and hands them back to the caller. The values arrive as EXTRA_ string extras on the
 * launching intent and leave under the same keys in the result intent, trimmed, with RESULT_OK.
 * Cancel finishes without setting a result, so the caller gets the default canceled result and no
 * data.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelrofen.actionbar.ActionBarActivity;

public class KeyWordSelectActivity extends ActionBarActivity implements View.OnClickListener {
    /**
     * Each field is bound in onCreate and matches one EXTRA_ key that is used for both the
     * incoming value and the returned value.
     */
    private EditText companyEdit = null;
    private EditText departmentEdit = null;
    private EditText titleEdit = null;
    private EditText countryEdit = null;
    private EditText provinceEdit = null;
    private EditText cityEdit = null;
    private EditText streetEdit = null;
    private EditText postcodeEdit = null;
    private EditText nameEdit = null;
    private EditText emailEdit = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keyword_select);
        findViewById(R.id.btn_keyword_ok).setOnClickListener(this);
        findViewById(R.id.btn_keyword_cancel).setOnClickListener(this);
        companyEdit = (EditText) findViewById(R.id.edt_keyword_company);
        departmentEdit = (EditText) findViewById(R.id.edt_keyword_department);
        titleEdit = (EditText) findViewById(R.id.edt_keyword_jobtitle);
        countryEdit = (EditText) findViewById(R.id.edt_keyword_country);
        provinceEdit = (EditText) findViewById(R.id.edt_keyword_province);
        cityEdit = (EditText) findViewById(R.id.edt_keyword_city);
        streetEdit = (EditText) findViewById(R.id.edt_keyword_street);
        postcodeEdit = (EditText) findViewById(R.id.edt_keyword_postcode);
        nameEdit = (EditText) findViewById(R.id.edt_keyword_name);
        emailEdit = (EditText) findViewById(R.id.edt_keyword_email);
        Intent intent = getIntent();
        // A missing extra yields null, which setText displays as an empty field.
        if (intent != null) {
            companyEdit.setText(intent.getStringExtra("EXTRA_COMPANY"));
            departmentEdit.setText(intent.getStringExtra("EXTRA_DEPARTMENT"));
            titleEdit.setText(intent.getStringExtra("EXTRA_TITLE"));
            countryEdit.setText(intent.getStringExtra("EXTRA_COUNTRY"));
            provinceEdit.setText(intent.getStringExtra("EXTRA_PROVINCE"));
            cityEdit.setText(intent.getStringExtra("EXTRA_CITY"));
            streetEdit.setText(intent.getStringExtra("EXTRA_STREET"));
            postcodeEdit.setText(intent.getStringExtra("EXTRA_POSTCODE"));
            nameEdit.setText(intent.getStringExtra("EXTRA_NAME"));
            emailEdit.setText(intent.getStringExtra("EXTRA_EMAIL"));
        }
    }

    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        // Only the OK and cancel buttons are registered with this listener, and both of them
        // finish the activity.
        if(viewID == R.id.btn_keyword_ok) {
            Intent data = new Intent();
            // All ten keys are always written, so a blank field comes back as an empty string
            // rather than as a missing extra; trimming turns " Sales " into "Sales".
            data.putExtra("EXTRA_COMPANY", companyEdit.getText().toString().trim());
            data.putExtra("EXTRA_DEPARTMENT", departmentEdit.getText().toString().trim());
            data.putExtra("EXTRA_TITLE", titleEdit.getText().toString().trim());
            data.putExtra("EXTRA_COUNTRY", countryEdit.getText().toString().trim());
            data.putExtra("EXTRA_PROVINCE", provinceEdit.getText().toString().trim());
            data.putExtra("EXTRA_CITY", cityEdit.getText().toString().trim());
            data.putExtra("EXTRA_STREET", streetEdit.getText().toString().trim());
            data.putExtra("EXTRA_POSTCODE", postcodeEdit.getText().toString().trim());
            data.putExtra("EXTRA_NAME", nameEdit.getText().toString().trim());
            data.putExtra("EXTRA_EMAIL", emailEdit.getText().toString().trim());
            setResult(RESULT_OK, data);
            finish();
        } else if(viewID == R.id.btn_keyword_cancel) {
            // No setResult call is made here, so nothing the user typed is returned.
            finish();
        }
    }
}
