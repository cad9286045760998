/*
 * Base activity that tells the application, which must implement AppActionInterface, each time one
 * of its activities is created or destroyed.
 */
package com.pelrofen.camcard;

import android.os.Bundle;

import com.pelrofen.actionbar.ActionBarActivity;

public class CcActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AppActionInterface)this.getApplication()).increaseActivities();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((AppActionInterface)this.getApplication()).decreaseActivities();
	}

}
