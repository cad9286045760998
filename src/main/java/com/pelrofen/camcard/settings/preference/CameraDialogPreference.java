/*
 * A checkbox preference that is disabled when external storage is reported absent or free space is
 * insufficient. When checked, it shows a one-button notice about using the system camera; each
 * toggle logs an event code.
 */
package com.pelrofen.camcard.settings.preference;

import android.app.Activity;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import app.res.DialogHelper;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.log.Logger;

public class CameraDialogPreference extends CheckBoxPreference {

	public CameraDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CameraDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Storage defaults to present, so a context that is not an Activity is gated by the space
		// check alone.
		boolean bSdCardExistance = true;
		boolean hasEnoughSpace = CardUtils.hasEnoughSpace();
		if (getContext() instanceof Activity) {
			BcrApplication bcr = (BcrApplication) ((Activity) getContext()).getApplication();
			if (bcr != null) {
				bSdCardExistance = bcr.getSdCardStatus();
			}
		}
		setEnabled(bSdCardExistance && hasEnoughSpace);
		// Dependent preferences are disabled while this one is checked.
		setDisableDependentsState(true);
	}
	
	@Override
	protected void onClick() {
		super.onClick();
		// super.onClick has already toggled the value, so isChecked reports the new state.
		if (isChecked()) {
			new DialogHelper.Builder(getContext())
			.setTitle(R.string.dlg_title)
			.setMessage(R.string.note_use_system_camera)
			.setNeutralButton(R.string.button_ok, null)
			.setCancelable(false)
			.create().show();
			Logger.print(2003);
		}
		else {
			Logger.print(2023);
		}
	}

}
