/*
 * Email field that can be locked. When the checked flag is set, each attach variant overridden
 * here disables the label, text and delete controls after the base class has built or returned the
 * row. The flag is not part of the serialized bytes, so the stream constructor takes it as a
 * separate argument.
 */
package com.pelrofen.camcard.entity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelrofen.camcard.R;

import java.io.ObjectInputStream;

public class EmailContactEntity extends ContactEntity {

  private boolean isChecked = false;

  public EmailContactEntity(int type, int subtype, String label,
      String data, boolean checked) {
    super(type, subtype, label, data);
    this.isChecked = checked;
  }

  public EmailContactEntity(int type, int subtype, String label,
      String data, int[] recBox, boolean checked) {
    super(type, subtype, label, data, recBox);
    this.isChecked = checked;
  }

  public EmailContactEntity(int type, boolean checked) {
    super(type);
    this.isChecked = checked;
  }
  
  public EmailContactEntity(ObjectInputStream objectInput, boolean checked) throws Exception {
    super(objectInput);
    this.isChecked = checked;
  }

  public boolean isChecked() {
    return this.isChecked;
  }

  /**
   * Changing the flag after attach does not touch controls already shown; it takes effect only at
   * the next attach call.
   */
  public void setChecked(boolean isChecked) {
    this.isChecked = isChecked;
  }
  
  public View attach(Context context, ViewGroup parent,
      final OnEntityClick onClick, final OnLabelSelect onSelect, boolean merged) {
    View ret = super.attach(context, parent, onClick, onSelect, merged);
    // Runs on every call, even when the base class returns a row that was already built.
    if (isChecked) {
      ret.findViewById(R.id.label).setEnabled(false);
      ret.findViewById(R.id.data).setEnabled(false);
      ret.findViewById(R.id.delete).setEnabled(false);
    }
    return ret;
  }

  public View attach(Context context, ViewGroup parent,
      final OnEntityClick onClick, final OnLabelSelect onSelect) {
    View ret = super.attach(context, parent, onClick, onSelect);
    if (isChecked) {
      ret.findViewById(R.id.label).setEnabled(false);
      ret.findViewById(R.id.data).setEnabled(false);
      ret.findViewById(R.id.delete).setEnabled(false);
    }
    return ret;
  }

}
