/*
 * Declares a Checkable that also supplies two integer resource values for its checked and
 * unchecked states.
 */
package com.pelrofen.view;

import android.widget.Checkable;

public interface CheckableResource extends Checkable {
	
	public int getCheckRes();
	public int getUncheckRes();

}
