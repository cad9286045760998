/*
 * Shows a static network error layout, and on tablets wraps the window as a dialog first.
 */
package com.pelrofen.camcard.qrexchange;

import android.os.Bundle;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;

public class NetworkErrorActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The orientation and the window wrapping are applied before setContentView, so the layout
        // is inflated into the window as already set up.
        CardUtils.setOrientation(this);
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
        setContentView(R.layout.activity_networkerror);

    }
    
}
