/*
 * Event-day field that shows its value on a DateButton from the entry_date layout instead of a
 * plain text field, always with type EVENTDAY. The hasBirthDay flag controls whether initLs offers
 * the birthday label. The flag is not serialized, so an entity built from a stream starts without
 * it until changeEventLable sets it.
 */
package com.pelrofen.camcard.entity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelrofen.camcard.R;
import com.pelrofen.view.DateButton;

import java.io.ObjectInputStream;

public class EventDayEntity extends ContactEntity {

  public EventDayEntity(int subtype, String label, String data, boolean hasbirth) {
    super(TYPE_EVENTDAY, subtype, label, data);
    hasBirthDay = hasbirth;
  }

  public EventDayEntity(ObjectInputStream objectInput) throws Exception {
    super(objectInput);
  }

  public View attach(Context context, ViewGroup parent,
      final OnEntityClick onClick, final OnLabelSelect onSelect) {
    this.parent = parent;
    this.mContext = context;
    this.onClick = onClick;
    this.onSelect = onSelect;
    // Built only once, like the base row. The label listener is wired before initLs fills the
    // spinner, and the lsWhich value set there keeps that initial selection from being reported.
    if (view == null) {
      view = View.inflate(context, R.layout.entry_date, null);
      attachLable();
      attachDelete();
      initLs();

      DateButton db = (DateButton) view.findViewById(R.id.data);
      // The date is set before the text watcher is attached, so loading it does not mark the entry
      // modified.
      db.setDate(data);
      parent.addView(view);
      attachTextChange(db);
    }
    return view;
  }

  public View attach(Context context, ViewGroup parent, boolean isShowDelete,
      final OnEntityClick onClick, final OnLabelSelect onSelect, boolean isCorpUser) {
    this.parent = parent;
    this.mContext = context;
    this.onClick = onClick;
    this.onSelect = onSelect;
    if (view == null) {
      view = View.inflate(context, R.layout.entry_date, null);
      attachLable();
      attachDelete(isShowDelete);
      initLs();

      DateButton db = (DateButton) view.findViewById(R.id.data);
      db.setDate(data);
      // The corp flag only picks the DateButton background drawable.
      db.setBackgroundResource(isCorpUser ? R.drawable.global_edittext_bg_corp : R.drawable.global_edittext_bg);
      parent.addView(view);
      attachTextChange(db);
    }
    return view;
  }
}
