/*
 * Finishes itself as soon as it is created, showing nothing.
 */
package com.pelrofen.camcard.enterprise;

import android.app.Activity;
import android.os.Bundle;

public class BlankActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
