/*
 * Base activity that sets the support action bar's display options on creation and turns a tap on
 * the home (up) item into a back press.
 */
package com.pelrofen.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pelrofen.log4a.Logger;

/**
 * <p> this is ActionBar Activity</p>
 */
public class BaseActionBarActivity extends AppCompatActivity {
    private static final String TAG = "BaseActionBarActivity";

    /**
     * Passed directly to ActionBar.setDisplayOptions; onCreate uses only ACTIONBAR_STYLE_SHOW_UP.
     */
    public static final int ACTIONBAR_STYLE_DEFAULT = 0x00 | 26;
    public static final int ACTIONBAR_STYLE_NO_TITLE = 0x00 | 22;
    public static final int ACTIONBAR_STYLE_SHOW_UP = 0x00 | 30;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ACTIONBAR_STYLE_SHOW_UP);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            try {
                // Exceptions from the back press are logged rather than rethrown, and the home
                // item is reported as handled either way.
                onBackPressed();
            } catch (Exception e) {
                Logger.LOGE(TAG, "onOptionsItemSelected onBackPressed()", e);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
