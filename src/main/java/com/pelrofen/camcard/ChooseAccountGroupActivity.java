/*
 * Hosts an AccountSelectedDialog as an ordinary fragment inside its own layout, with itself
 * registered as the click listener. OK and Cancel both just close the screen without setting a
 * result, and child item clicks do nothing.
 */
package com.pelrofen.camcard;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.entity.AccountData;
import com.pelrofen.view.AccountSelectedDialog;

import java.util.List;

/**
 * this class is  used for  choose  account and group.
 */
public class ChooseAccountGroupActivity extends ActionBarActivity implements AccountSelectedDialog.OnChooseClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_account_group_container);
		// The dialog is added into the R.id.choose_account_fragment container rather than shown as
		// a floating dialog, so this activity supplies the window.
		AccountSelectedDialog dialog = AccountSelectedDialog.newInstance(true,false, null, false, false, this);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.choose_account_fragment, dialog);
		ft.commit();
	}
	
	@Override
	public void onOkBtnClick(List<AccountData> list, boolean isNewAccount) {
		this.finish();
	}

	@Override
	public void onCancelBtnClick() {
		this.finish();
	}

    @Override public void onChildItemClick(){}
	
	
}
