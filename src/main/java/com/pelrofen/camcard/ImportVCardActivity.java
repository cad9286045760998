/*
 * An activity that only runs the base creation step and sets no content view.
 */
package com.pelrofen.camcard;

import android.app.Activity;
import android.os.Bundle;

public class ImportVCardActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	}
	
}
