/*
 * A preference row that either sets or removes a password kept in the default SharedPreferences
 * under "cardHolder_Password". init reads the stored value once to choose the row's title and
 * click listener, and it builds both dialogs up front. A successful set or removal swaps the
 * listener, so the same row switches between the two modes without being rebuilt. Setting stores
 * the processed value together with the flag "encript_cardHolder_Password" set to 1. Removal
 * compares the typed text against the stored value, unprocessed first when that flag is 1, and
 * clears the key on a match.
 */
package com.pelrofen.camcard.settings.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import app.res.DialogHelper;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.log.Logger;
import com.pelrofen.camcard.OpenInterfaceActivity;

public class PasswordDialogPreference extends Preference {
	private final int SET_PWD_DLG = 4;
	private final int REMOVE_PWD_DLG = 5;
	/**
	 * Dialog for entering a new password twice.
	 */
	private Dialog lockDig;
	
	/**
	 * Dialog for entering the current password so it can be removed.
	 */
	private Dialog unLockDlg;
	private EditText unlock_box;
	private EditText lock_box;
	/**
	 * Stored value read in init; the removal handler rereads it from preferences before comparing.
	 */
	private String pwdStr = null;
	
	public PasswordDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PasswordDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Used while no password is stored: it shows the set dialog, focuses the first field and
	 * raises the soft keyboard.
	 */
	private OnPreferenceClickListener setPwdOnPreferenceClickListener = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {	
			lockDig.show();
			if (lock_box != null) {
				lock_box.requestFocus();
				OpenInterfaceActivity.showSoftKeyboard(getContext(), lock_box);
			}
			Logger.print(1115);
			return true;
		}
	};
	
	/**
	 * Used while a password is stored.
	 */
	private OnPreferenceClickListener removePwdOnPreferenceClickListener = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {	
			unLockDlg.show();
			if (unlock_box != null) {
				OpenInterfaceActivity.showSoftKeyboard(getContext(), unlock_box);
			}
			
			return true;
		}
	};
	
	void init() {
		// A non-empty stored string selects removal mode; null or empty keeps the row's existing
		// title and summary and selects set mode.
		pwdStr = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("cardHolder_Password", null);
		if(pwdStr != null && pwdStr.length() > 0) {
			setTitle(R.string.remove_password_title);
			setSummary(R.string.remove_password_summary);
			setOnPreferenceClickListener(removePwdOnPreferenceClickListener);
		}else {
			setOnPreferenceClickListener(setPwdOnPreferenceClickListener);
		}
		
		View view = LayoutInflater.from(getContext()).inflate(R.layout.group_editor_unlock, null);
		unlock_box = (EditText) view.findViewById(R.id.unlock_pwd_box);
		unlock_box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		final CheckBox checkBox = (CheckBox)view.findViewById(R.id.unlockCheckBox);
		
		// Cancel hides the dialog, empties the field and re-masks the text.
		unLockDlg = new DialogHelper.Builder
				(getContext()).setTitle(R.string.remove_pwd).setView(view).setNegativeButton(R.string.cancle_button, new DialogInterface.OnClickListener() {
				
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					unLockDlg.dismiss();
					unlock_box.setText("");
					checkBox.setChecked(false);
					
				}
				
			}).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
					
					// The value is reread here rather than taken from init, because a set in this
					// same session may have changed it.
					pwdStr = sp.getString("cardHolder_Password", null);
					// Only values saved with flag 1 pass through CardUtils.getCardHolderProcessPwd
					// with false. Values without the flag (the default is 0) are compared exactly
					// as stored.
					if (pwdStr != null && pwdStr.trim().length() > 0 && 
							sp.getInt("encript_cardHolder_Password",0) == 1) {
						pwdStr = CardUtils.getCardHolderProcessPwd(pwdStr, false);
					}
					String pwd = unlock_box.getText().toString();
					
					if(pwd != null && pwd.equals(pwdStr)) {
						// Writing null for the key removes it. The row then switches back to set
						// mode.
						sp.edit().putString("cardHolder_Password",  null).commit();
						unLockDlg.dismiss();
						setTitle(R.string.set_password_title);
	                    setSummary(R.string.set_password_summary);
						setOnPreferenceClickListener(setPwdOnPreferenceClickListener);
						
					}else {
						Toast.makeText(getContext(), R.string.unlock_failed, Toast.LENGTH_LONG).show();
					}
					// Both fields are reset on success and on failure, so the next opening starts
					// empty and masked.
					unlock_box.setText("");
					checkBox.setChecked(false);
						
				}
			}).create();
		
		// The checkbox toggles between masked and visible text for the unlock field.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					unlock_box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}else {
					unlock_box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		
		OpenInterfaceActivity.showSoftKeyboard(getContext(), unlock_box);
		
		View lock_view = LayoutInflater.from(getContext()).inflate(R.layout.group_editor_lock, null);
		lock_box = (EditText) lock_view.findViewById(R.id.lock_new_pwd_box);
		final EditText lockBoxAgain = (EditText) lock_view.findViewById(R.id.lock_pwd_again_box);
		final CheckBox lockCheckBox = (CheckBox)lock_view.findViewById(R.id.lockCheckBox);
		
		lock_box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		lockBoxAgain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		lockDig = new DialogHelper.Builder
				(getContext()).setTitle(R.string.set_pwd).setView(lock_view).setNegativeButton(R.string.cancle_button, new DialogInterface.OnClickListener() {
				
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					lockDig.dismiss();
					lock_box.setText("");
					lockBoxAgain.setText("");
					lockCheckBox.setChecked(false);
					
				}
				
			}).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The entries must match and be non-empty. For example, "abc" and "abc" are
					// stored processed with flag 1; "abc" and "abd" show lock_failed; two empty
					// entries match but still show lock_failed.
					String pwd = lock_box.getText().toString();
					String pwdAgain = lockBoxAgain.getText().toString();
					
					if(pwd != null && pwd.equals(pwdAgain)) {
						
						if (pwd.length() > 0) {
							pwd = CardUtils.getCardHolderProcessPwd(pwd,true);
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
							// The flag is written in the same commit so removal knows to process
							// the value back before comparing.
							sp.edit().putString("cardHolder_Password", pwd).putInt("encript_cardHolder_Password",1).commit();
							lockDig.dismiss();
							setTitle(R.string.remove_password_title);
		                    setSummary(R.string.remove_password_summary);
							setOnPreferenceClickListener(removePwdOnPreferenceClickListener);
						}
						else {
							Toast.makeText(getContext(), R.string.lock_failed, Toast.LENGTH_LONG).show();
						}
						
						
					} else {
						
						Toast.makeText(getContext(), R.string.lock_failed, Toast.LENGTH_LONG).show();
					}
					lock_box.setText("");
					lockBoxAgain.setText("");
					lockCheckBox.setChecked(false);
					
				}
			}).create();
		
		// One checkbox reveals or masks both new-password fields together.
		lockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					lock_box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					lockBoxAgain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}else {
					lock_box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					lockBoxAgain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		OpenInterfaceActivity.showSoftKeyboard(getContext(), lock_box);
	}
}
