/*
 * Collects search conditions from the form and turns them into the JSON of an
 * AdvanceSearchPostBody. The intent type picks one of three outcomes for that JSON: change a saved
 * filter, add a named filter, or open the results screen. showConditions fills the form from a
 * saved filter's JSON and buildPostBody builds it back, using the same field and time-type mapping
 * both ways.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.FilterInfo;
import com.pelrofen.camcard.sales.api.AdvanceSearchPostBody;
import com.pelrofen.camcard.sales.api.CreateTimeInfo;
import com.pelrofen.camcard.sales.api.SqlQueryInfo;
import com.pelrofen.camcard.sales.api.XsQueryInfo;

import app.util.FilterManager;

import org.json.JSONException;

/**
 * Advanced client search: card fields (company, name, title, department, email, city) and a
 * create-time range, built into an AdvanceSearchPostBody.
 * EXTRA_ADVANCE_SEARCH_TYPE 1 edits the saved filter EXTRA_ADVANCE_SEARCH_INFO, 2 saves a new
 * named filter; both end with RESULT_OK. Without a type the search runs in
 * AdvanceSearchResultActivity (EXTRA_SEARCH_KEY).
 */
public class AdvancedSearchActivity extends ActionBarActivity implements View.OnClickListener {

    public static final String EXTRA_ADVANCE_SEARCH_TYPE = "EXTRA_ADVANCE_SEARCH_TYPE";
    public static final String EXTRA_ADVANCE_SEARCH_INFO = "EXTRA_ADVANCE_SEARCH_INFO";
    public static final int TYPE_EDIT_FILTER = 1;
    public static final int TYPE_NEW_FILTER = 2;

    /**
     * 0 when the extra is missing, which means a plain search.
     */
    private int type;
    /**
     * May be null; the edit path checks for it before use.
     */
    private FilterInfo editFilter;
    private EditText nameEdit;
    private EditText companyEdit;
    private EditText personEdit;
    private EditText positionEdit;
    private EditText departmentEdit;
    private EditText emailEdit;
    private EditText cityEdit;
    private RadioGroup timeGroup;

    @Override
    protected boolean useNewToolBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_search_layout);
        type = getIntent().getIntExtra(EXTRA_ADVANCE_SEARCH_TYPE, 0);
        editFilter = (FilterInfo) getIntent().getSerializableExtra(EXTRA_ADVANCE_SEARCH_INFO);

        nameEdit = findViewById(R.id.et_filter_name);
        companyEdit = findViewById(R.id.et_search_company);
        personEdit = findViewById(R.id.et_search_name);
        positionEdit = findViewById(R.id.et_search_position);
        departmentEdit = findViewById(R.id.et_search_department);
        emailEdit = findViewById(R.id.et_search_email);
        cityEdit = findViewById(R.id.et_search_city);
        timeGroup = findViewById(R.id.rg_create_time);
        findViewById(R.id.btn_advanced_search).setOnClickListener(this);

        // Only a saved filter has a name.
        boolean isFilter = type == TYPE_EDIT_FILTER || type == TYPE_NEW_FILTER;
        findViewById(R.id.layout_filter_name).setVisibility(isFilter ? View.VISIBLE : View.GONE);
        setTitle(isFilter ? R.string.cc_advanced_search_filter_title : R.string.cc_advanced_search_title);
        if (type == TYPE_EDIT_FILTER && editFilter != null) {
            nameEdit.setText(editFilter.name);
            // editFilter.data holds the JSON that onClick stores, so a saved filter reopens with
            // its own conditions.
            showConditions(AdvanceSearchPostBody.parse(editFilter.data));
        }
    }

    private void showConditions(AdvanceSearchPostBody body) {
        XsQueryInfo xs = body.xs_query;
        if (xs != null) {
            companyEdit.setText(xs.company);
            personEdit.setText(xs.last_name);
            positionEdit.setText(xs.position);
            departmentEdit.setText(xs.department);
            emailEdit.setText(xs.email);
            cityEdit.setText(xs.city);
        }
        // A body without sql_query or time counts as type 0, shown as "all".
        int timeType = body.sql_query != null && body.sql_query.time != null ? body.sql_query.time.extra_time_type : 0;
        // 1 today, 2 week, 3 month; any other value selects the all-time button.
        timeGroup.check(timeType == 1 ? R.id.rb_time_today : timeType == 2 ? R.id.rb_time_week
                : timeType == 3 ? R.id.rb_time_month : R.id.rb_time_all);
    }

    /**
     * Trimmed text, or null when blank, so blank fields stay null in the body.
     */
    private static String textOf(EditText edit) {
        String text = edit.getText().toString().trim();
        return TextUtils.isEmpty(text) ? null : text;
    }

    /** The conditions as the server's search body; empty fields are left out. */
    private AdvanceSearchPostBody buildPostBody() {
        AdvanceSearchPostBody body = new AdvanceSearchPostBody();
        XsQueryInfo xs = new XsQueryInfo();
        xs.company = textOf(companyEdit);
        xs.last_name = textOf(personEdit);
        xs.position = textOf(positionEdit);
        xs.department = textOf(departmentEdit);
        xs.email = textOf(emailEdit);
        xs.city = textOf(cityEdit);
        body.xs_query = xs;
        int checked = timeGroup.getCheckedRadioButtonId();
        // Reverse of the mapping in showConditions: rb_time_week gives 2, and no selection or
        // rb_time_all gives 0.
        int timeType = checked == R.id.rb_time_today ? 1 : checked == R.id.rb_time_week ? 2
                : checked == R.id.rb_time_month ? 3 : 0;
        // The window is stored as a relative type; the list resolves it when the search runs.
        CreateTimeInfo time = CCEUtils.getCreateTimeInfoWithType(timeType);
        SqlQueryInfo sql = new SqlQueryInfo(null);
        sql.time = time;
        body.sql_query = sql;
        return body;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_advanced_search) {
            return;
        }
        String searchKey;
        try {
            // If serialization throws, the click does nothing visible.
            searchKey = buildPostBody().toJSONObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (type == TYPE_EDIT_FILTER || type == TYPE_NEW_FILTER) {
            // Filters need a non-blank name before anything is saved.
            String name = textOf(nameEdit);
            if (name == null) {
                Toast.makeText(this, R.string.cc_advanced_search_name_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            if (type == TYPE_EDIT_FILTER && editFilter != null) {
                FilterManager manager = FilterManager.getInstance(this);
                // The stored entry is found with FilterInfo.equals against the passed filter and
                // edited in place; when none matches, nothing changes but commit is still reached.
                for (FilterInfo info : manager.getFilterInfo()) {
                    if (info.equals(editFilter)) {
                        info.name = name;
                        info.data = searchKey;
                        break;
                    }
                }
                manager.commit();
            } else if (!CCEUtils.addNewZDYFilter(this, name, searchKey)) {
                // An empty or already used name saves nothing.
                Toast.makeText(this, R.string.cc_advanced_search_name_used, Toast.LENGTH_SHORT).show();
                return;
            }
            // Both filter paths end here only after a successful save.
            setResult(RESULT_OK);
            finish();
        } else {
            // This screen stays open underneath the results.
            Intent intent = new Intent(this, AdvanceSearchResultActivity.class);
            intent.putExtra("EXTRA_SEARCH_KEY", searchKey);
            startActivity(intent);
        }
    }
}
