/*
 * Hosts the application's login fragment in a container, or forwards straight to the main activity
 * when the launching Intent asks for it. onCreate styles the action bar, checks EXTRA_GOMAIN, then
 * sets the orientation and the tablet window. It adds the fragment supplied by BcrApplication only
 * on a fresh start, so a restored activity keeps the fragment it already has.
 */
package com.pelrofen.tsapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.ActionBar;
import android.view.Window;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;

public class LoginAccountActivity extends ActionBarActivity {
	public static final String EXTRA_GOMAIN = "EXTRA_GOMAIN";
	public static final String EXTRA_LOGIN_EMAIL = "com.pelrofen.camcard.Extra.email";
	
	public static final String ACTION_RELOGIN = "com.pelrofen.camcard.RELOGIN";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			Drawable actionBarIcon = getResources().getDrawable(R.drawable.actionbar_background_company);
			getSupportActionBar().setBackgroundDrawable(actionBarIcon);
		}
		Intent intent = getIntent();
		if(intent != null) {
			// When true, the same Intent with all its extras is retargeted at BcrApplication's
			// main class and this activity finishes; finish does not return, so the rest of
			// onCreate below still runs.
			boolean needGomain = intent.getBooleanExtra(EXTRA_GOMAIN, false);
			if(needGomain) {
				intent.setClass(this, ((BcrApplication)getApplicationContext()).getMainClass());
				startActivity(intent);
				finish();
			}
		}
		CardUtils.setOrientation(this);
		if (CardUtils.isTabletDevice(this)) {
			Window window = getWindow();
			wrapDialog(window);
		}
		setContentView(R.layout.fragment_container);
		if (savedInstanceState == null) {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(R.id.container, ((BcrApplication)getApplication()).getLoginFragment());
			transaction.commit();
		}
	}

}
