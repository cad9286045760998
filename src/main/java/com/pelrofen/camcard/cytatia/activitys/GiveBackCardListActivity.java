/*
 * Hosts GiveBackCardListFragment in the empty_content layout and gives it this activity's intent
 * extras as its arguments. An optional title comes from the "EXTRA_ACTIVITY_TITLE" extra.
 * MessageUtil.updateUnreadMessageToRead runs once on each creation.
 */
package com.pelrofen.camcard.cytatia.activitys;

import android.os.Bundle;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.cytatia.fragments.GiveBackCardListFragment;
import com.pelrofen.camcard.enterprise.R;
import android.text.TextUtils;

import app.files.MessageUtil;

/**
 * Display the GiveBackCardInfo list
 *
 */
public class GiveBackCardListActivity extends ActionBarActivity {

    private GiveBackCardListFragment fragment = null;

    @Override
    protected EdgeToEdgeManager.BarStyle getNavigationBarStyle() {
        return EdgeToEdgeManager.BarStyle.GRAY_F2F2F2;
    }

    @Override
    protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_content);
        fragment =  new GiveBackCardListFragment();
        fragment.setArguments(getIntent().getExtras());
        // replace leaves a single fragment in R.id.content_fragment, including when onCreate runs
        // again after the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
        String title = getIntent().getStringExtra("EXTRA_ACTIVITY_TITLE");
        // TextUtils.isEmpty treats a missing extra and an empty string the same way, so either one
        // keeps the default title.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        // A failure in this call is only logged, so the list still appears.
        try {
            MessageUtil.updateUnreadMessageToRead(this);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean useNewToolBar() {
        return true;
    }
}
