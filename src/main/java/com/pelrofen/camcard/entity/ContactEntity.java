/*
 * Models one editable field of a contact card, such as a phone number, email or address, and keeps
 * its on-screen row, its edit state and its stored row in step. An attach or bind call inflates or
 * adopts the view and wires the focus, label, delete and text listeners. Those listeners move
 * state from NORMAL to MODIFIED or DELETE and set bits in mXEdit. buildOperation then reads the
 * current text back through fresh and turns the state into an insert, an update, a delete or
 * nothing on the card content URI. toBytes and createEntity round-trip an entity through writeData
 * and readData, which must keep the same field order.
 */
package com.pelrofen.camcard.entity;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class ContactEntity implements TextWatcher {

  private static final String TAG = "ContactEntiry";

  /**
   * Content kinds: the value is written as content_mimetype in buildOperation and selects the
   * subclass in createEntity.
   */
  public static final int TYPE_NAME = 1;
  public static final int TYPE_PHONE = 2;
  public static final int TYPE_ADDRESS = 3;
  public static final int TYPE_ORG = 4;
  public static final int TYPE_EMAIL = 5;
  public static final int TYPE_IM = 6;
  public static final int TYPE_WEBSITE = 7;
  public static final int TYPE_NOTE = 8;
  public static final int TYPE_NICKNAME = 9;
  public static final int TYPE_SNS = 10;
  public static final int TYPE_EVENTDAY = 11;
  public static final int TYPE_AVATAR = 15;

  public int type;
  /**
   * A subtype of 0 means a custom label, which buildOperation stores in data3, and for IM also in
   * data5.
   */
  public int subtype;
  public String label;
  public String data;

  /**
   * Stored row id used in the update and delete URIs; it stays -1 until setRowID or readData sets
   * it.
   */
  long rowId = -1;
  /**
   * True when the spinner's index 0 holds this entry's own label, prepended by initLs, so the
   * standard labels start at index 1.
   */
  boolean hasCustom = false;
  boolean hasBirthDay = false;
  /**
   * Spinner index last shown or reported; the selection listener compares against it to ignore
   * callbacks for the position already selected.
   */
  int lsWhich = 0;
  public boolean isMerged = false;
  public boolean mIsFromLib = false;
  /**
   * Edit bits later written as data12: 1 when the subtype changes, 4 on any text edit, and 8 alone
   * for a new entry inserted while not from the library. For example, a subtype change followed by
   * typing gives 1|4 = 5.
   */
  public int mXEdit = 0;

  public static final int STATE_NORMAL = 0;
  public static final int STATE_INSERT = 1;
  public static final int STATE_MODIFIED = 2;
  public static final int STATE_DELETE = 3;

  /**
   * New entities start as INSERT, so buildOperation inserts them unless state is set to NORMAL
   * through setInsertMode(false), setState or setMode.
   */
  int state = STATE_INSERT;

  View bindView;
  View view;
  Context mContext;
  OnEntityClick onClick;
  OnLabelSelect onSelect;

  Logger logger = Log4A.getLogger(TAG);

  ViewGroup parent;

  public ViewGroup getParent() {
    return parent;
  }

  public void setRowID(long rowID) {
    this.rowId = rowID;
  }

  /**
   * Four ints, written to data10 as a comma-joined string and passed to onFocus; may be null.
   */
  int[] recBox;

  public ContactEntity(int type) {
    this.type = type;
  }

  public ContactEntity(int type, int subtype, String label,
      String data, int[] recBox) {
    super();

    this.type = type;
    this.subtype = subtype;
    this.label = label;
    this.data = data;

    this.recBox = recBox;
  }

  /**
   * Restores the fields with readData and closes the stream. An IOException is rethrown as a plain
   * Exception, and other failures propagate unchanged.
   */
  public ContactEntity(ObjectInputStream objectInput) throws Exception {
    try {
      readData(objectInput);
      objectInput.close();
    } catch (IOException e) {
      e.printStackTrace();
      throw new Exception("data read error");
    }
  }
  
  public void setInsertMode(boolean enable) {
    if (enable) {
      state = STATE_INSERT;
    } else {
      state = STATE_NORMAL;
    }
  }

  public void setState(int state) {
  	this.state = state;
  }
  
  public int getState() {
  	return state;
  }

  /**
   * Needs an attached view, because initLs rebuilds the label widgets from it. Only a real subtype
   * change sets bit 1, but any call on a NORMAL entity marks it MODIFIED.
   */
  public void changeLable(int subtype, String label) {
    if (this.subtype != subtype) {
      mXEdit |= 1;
    }
    this.subtype = subtype;
    this.label = label;
    initLs();
    if (state == STATE_NORMAL) {
      state = STATE_MODIFIED;
    }
  }
  
  /**
   * Rebuilds the label list so the birthday choice is added or removed; the edit state is left
   * unchanged.
   */
  public void changeEventLable(boolean hasBirth) {
    this.hasBirthDay = hasBirth;
    initLs();
  }

  public void setXEdit(int edit) {
    this.mXEdit = edit;
  }
  
  public ContactEntity(int type, int subtype, String label, String data) {
    this(type, subtype, label, data, null);
  }

  public View attach(Context context, ViewGroup parent,
      final OnEntityClick onClick, final OnLabelSelect onSelect, boolean merged) {
    // Delegates the build, then marks the entry merged and sets a fixed background color on the
    // row. Both happen on every call, even when the view already existed.
    View ret = attach(context, parent, onClick, onSelect);
    isMerged = merged;
    ret.setBackgroundColor(0x33FFFFFF);
    return ret;
  }

  public View attach(Context context, ViewGroup parent,
      final OnEntityClick onClick, final OnLabelSelect onSelect) {
    this.parent = parent;
    this.mContext = context;
    this.onClick = onClick;
    this.onSelect = onSelect;
    // The row is inflated and added to parent only once; later calls just refresh parent, context
    // and callbacks and return the same view.
    if (view == null) {
      view = View.inflate(context, R.layout.entry_single_item, null);
      initLs();
      TextView d = ((TextView) view.findViewById(R.id.data));
      if (type == TYPE_PHONE) {
        // Phone text is converted for display by extNumToEXT; buildOperation converts it back with
        // extNumToComma before storing.
        data = CardUtils.extNumToEXT(data);
      }
      // Text is set before the watcher is attached, so loading the value does not fire
      // afterTextChanged and mark the entry modified.
      d.setText(data);
      d.setInputType(getType(type));
      attachFocus();
      attachLable();
      attachDelete();
      attachTextChange(d);

      parent.addView(view);
    }
    return view;
  }

  public View attach(Context context, ViewGroup parent, boolean showDelete,
      final OnEntityClick onClick, final OnLabelSelect onSelect) {
    this.parent = parent;
    this.mContext = context;
    this.onClick = onClick;
    this.onSelect = onSelect;

    if (view == null) {
      view = View.inflate(context, R.layout.entry_single_item, null);
      initLs();
      TextView d = ((TextView) view.findViewById(R.id.data));
      d.setText(data);
      d.setInputType(getType(type));
      attachFocus();
      attachLable();
      attachDelete(showDelete);
      attachTextChange(d);

      parent.addView(view);
    }
    return view;
  }
  
  public View attach(Context context, ViewGroup parent, boolean showDelete,
      final OnEntityClick onClick, final OnLabelSelect onSelect, boolean isCorpUser) {
    this.parent = parent;
    this.mContext = context;
    this.onClick = onClick;
    this.onSelect = onSelect;

    if (view == null) {
      view = View.inflate(context, R.layout.entry_single_item, null);
      initLs();
      TextView d = ((TextView) view.findViewById(R.id.data));
      d.setText(data);
      d.setBackgroundResource(isCorpUser ? R.drawable.global_edittext_bg_corp : R.drawable.global_edittext_bg);
      d.setInputType(getType(type));
      attachFocus();
      attachLable();
      attachDelete(showDelete);
      attachTextChange(d);

      parent.addView(view);
    }
    return view;
  }

  /**
   * Shows either a fixed TextView label or a Spinner of choices. With no OnLabelSelect the label
   * is read-only; otherwise the Spinner lists the type's labels and selects this entry's label.
   * Needs view and mContext set, so call it only after attach.
   */
  public void initLs() {
    Spinner ls = (Spinner) view.findViewById(R.id.label);
    TextView ll = (TextView) view.findViewById(R.id.spin_label);
    if (onSelect == null) {
      ll.setVisibility(View.VISIBLE);
      ls.setVisibility(View.GONE);
      if (type == TYPE_IM || type == TYPE_SNS) {
        ll.setText(label);
      } else if (type == TYPE_PHONE) {
        // Mobile-like subtypes, including a custom label of IPHONE in any case, read as mobile,
        // and fax subtypes read as fax. Every other phone subtype, listed or not, falls back to
        // the generic phone label.
        if (subtype == Phone.TYPE_MOBILE
            || subtype == Phone.TYPE_WORK_MOBILE
            || (subtype == Phone.TYPE_CUSTOM && "IPHONE"
                .equalsIgnoreCase(label))) {
          ll.setText(mContext.getString(R.string.mobile));
        } else if (subtype == Phone.TYPE_HOME || subtype == Phone.TYPE_WORK
            || subtype == Phone.TYPE_PAGER || subtype == Phone.TYPE_MAIN
            || subtype == Phone.TYPE_CALLBACK || subtype == Phone.TYPE_CAR
            || subtype == Phone.TYPE_COMPANY_MAIN || subtype == Phone.TYPE_ISDN
            || subtype == Phone.TYPE_OTHER || subtype == Phone.TYPE_RADIO
            || subtype == Phone.TYPE_ASSISTANT
            || subtype == Phone.TYPE_MMS) {
          ll.setText(mContext.getString(R.string.label_phone));
        } else if (subtype == Phone.TYPE_FAX_HOME
            || subtype == Phone.TYPE_FAX_WORK
            || subtype == Phone.TYPE_OTHER_FAX) {
          ll.setText(mContext.getString(R.string.fax));
        } else {
          ll.setText(mContext.getString(R.string.label_phone));
        }
      } else if(type == TYPE_EMAIL){
    	  ll.setText(mContext.getString(R.string.label_email));
      }else if(type == TYPE_ORG){
    	  ll.setText(mContext.getString(R.string.label_org));
      }else if(type == TYPE_WEBSITE){
    	  ll.setText(mContext.getString(R.string.label_web));
      }else if(type == TYPE_ADDRESS){
    	  ll.setText(mContext.getString(R.string.label_address));
      }else{
    	  ll.setText(label);
      }
    } else {
      ll.setVisibility(View.GONE);
      ls.setVisibility(View.VISIBLE);
      int position = -1;
      CardUtils.LabelSet tl = CardUtils.getLabels(mContext.getResources(), type);
      String[] typeList = tl.label;
      int[] typeIdList = tl.ids;
      // Sized for exactly one label with id 3 being dropped; it is only used when removeBirth is
      // set.
      String[] StaticList = new String[typeList.length - 1];
      boolean removeBirth = false;
      // only one birthday entry is allowed, so other event days drop that label
      if (type == TYPE_EVENTDAY && hasBirthDay && this.subtype != 3) {
        removeBirth = true;
        // Copies every label whose id is not 3 and keeps their order; for example, ids {1,2,3,4}
        // keep the labels at indexes 0, 1 and 3.
        for (int i= 0, j = 0; i < typeIdList.length; i++) {
          if (typeIdList[i] != 3) {
            StaticList[j] = typeList[i];
            j++;
          }
        }
      }

      // add adpater to Spinner
      String[] entries = removeBirth ? StaticList : typeList;
      ArrayAdapter<String> aspinner = new ArrayAdapter<String>(mContext,
          R.layout.simple_spinner_item, entries);
      aspinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      ls.setAdapter(aspinner);

      aspinner.notifyDataSetChanged();
      // Subtype 0 is never matched against the list, so a custom label always takes the branch
      // below. Other subtypes are matched by label text, not by id.
      if (this.subtype != 0) {
        for (int i=0;i<entries.length;i++) {
          if (label.equals(entries[i])) {
            position = i;
            break;
          }
        }
      }

      if (position > -1) {
        ls.setSelection(position);
        hasCustom = false;
      } else {
        // An unmatched label is prepended as a one-off choice at index 0. For example, the label
        // Club over {Home, Work} gives {Club, Home, Work} with Club selected and hasCustom true.
        position = 0;
        ArrayList<String> moreList = new ArrayList<String>(
          Arrays.asList(entries));
        moreList.add(0, label);
        // add adpater
        ArrayAdapter<String> moreSpinner = new ArrayAdapter<String>(
          mContext, R.layout.simple_spinner_item, moreList);
        moreSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ls.setAdapter(moreSpinner);
        moreSpinner.notifyDataSetChanged();

        ls.setSelection(0);
        hasCustom = true;
      }
      CardUtils.info(TAG, "initLs position=" + position  + "  " + ls.getSelectedItemPosition());
      // Recording the index stops the listener from reporting this programmatic selection as a
      // user choice.
      lsWhich = position;
    }

  }

  public void setPrimary(boolean isPrimary) {
  }
  
  public boolean isPrimary() {
    return false;
  }

  /**
   * Adopts a caller-supplied TextView as the whole view, so fresh reads it directly; only the text
   * watcher is attached here.
   */
  public void bind(View view) {
    this.view=view;
    TextView d=(TextView) view;
    d.setText(data);
    d.setInputType(getType(type));

    attachTextChange(d);
  }

  public void bind(View view, boolean isCorpUser) {
    this.view=view;
    TextView d=(TextView) view;
    d.setText(data);
    d.setInputType(getType(type));

    attachTextChange(d);
  }
  
  /**
   * Sets the callback before binding so focus events reach it; focus reports carry recBox.
   */
  public View bind(View view, OnEntityClick onClick) {
    this.onClick=onClick;
    bind(view);
    attachFocus(view);
    return view;
  }
  
  public View bind(View view, OnEntityClick onClick, boolean isCorpUser) {
    this.onClick=onClick;
    bind(view);
    attachFocus(view);
    return view;
  }

  protected void attachTextChange(int id) {
    TextView c = (TextView) view.findViewById(id);
    attachTextChange(c);
  }

  protected void attachTextChange(TextView tv) {
    tv.addTextChangedListener(this);
  }

  /**
   * Unlike attachFocus(View), this reports the box passed in instead of recBox and looks the
   * target up by id inside the row.
   */
  protected void attachFocus(int viewId, final int[] box) {
    View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (onClick != null && hasFocus) {
          onClick.onFocus(ContactEntity.this, v, box);
        }
      }
    };
    view.findViewById(viewId).setOnFocusChangeListener(listener);
  }

  protected void attachFocus() {
    View v = view.findViewById(R.id.data);
    attachFocus(v);
  }
  
  protected void attachFocus(View v) {
    View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (onClick != null && hasFocus) {
          onClick.onFocus(ContactEntity.this, v, recBox);
        }
      }
    };
    v.setOnFocusChangeListener(listener);
  }

  /**
   * The listener fires only for positions other than lsWhich, so re-selecting the current label or
   * the selection made by initLs is not reported.
   */
  protected void attachLable() {
    Spinner ls = (Spinner) view.findViewById(R.id.label);

    ls.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view,
          int position, long id) {
        if (position != lsWhich) {
          if (onSelect != null)
            onSelect.onItemSelect(ContactEntity.this, position, hasCustom);
          lsWhich = position;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });
  }

  /**
   * onDelete removes the row and updates state before the callback runs, so OnDelete sees the new
   * state.
   */
  protected void attachDelete() {
    View del = view.findViewById(R.id.delete);
    del.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        onDelete();
        if (onClick != null) {
          onClick.OnDelete(ContactEntity.this);
        }
      }
    });
  }

  /**
   * When hidden, the button is made INVISIBLE, so it keeps its space in the layout, and it gets no
   * click handler.
   */
  protected void attachDelete(boolean showDelte) {
    if (showDelte) {
      attachDelete();
    } else {
      View del = view.findViewById(R.id.delete);
      del.setVisibility(View.INVISIBLE);
    }
  }

  public boolean isFromLib() {
    return mIsFromLib;
  }

  public void setIsFromLib(boolean isFromLib) {
    this.mIsFromLib = isFromLib;
  }

  public boolean isDeleted() {
    return state == STATE_DELETE;
  }

  /**
   * Always removes the row from parent. A stored entry (NORMAL or MODIFIED) becomes DELETE and
   * returns false, so buildOperation later deletes its row; any other state is left as is and
   * returns true.
   */
  public boolean onDelete() {
    parent.removeView(view);
    if (state == STATE_MODIFIED || state == STATE_NORMAL) {
      state = STATE_DELETE;
      return false;
    }
    return true;
  }

  /**
   * Reads the live text from the row, unlike the data field, which only updates on fresh.
   */
  public String getData() {
    return ((TextView) view.findViewById(R.id.data)).getText().toString();
  }

  /**
   * Copies the trimmed text from the view into data; call it before any read of data that should
   * reflect the user's edits.
   */
  public void fresh() {
    if (view instanceof TextView) {
      data = ((TextView) view).getText().toString().trim();
    } else {
      data = ((TextView) view.findViewById(R.id.data)).getText().toString()
          .trim();
    }
  }

  /**
   * Checks the data field, so call fresh first to test the current text.
   */
  public boolean isEmpty() {
    return isEmptyInternal() || isDeleted();
  }

  protected boolean isEmptyInternal() {
    return TextUtils.isEmpty(data);
  }

  public boolean isInsert() {
    return state == STATE_INSERT;
  }

  public boolean isModify() {
    return state == STATE_MODIFIED;
  }

  public String format() {
    return data;
  }

  /**
   * Maps the entity type to a keyboard input type; types not listed get plain text.
   */
  int getType(int t) {
    int type = InputType.TYPE_CLASS_TEXT;
    switch (t) {
      case TYPE_EMAIL:
        type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        break;
      case TYPE_PHONE:
        type = InputType.TYPE_CLASS_PHONE;
        break;
      case TYPE_NOTE:
        type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        break;
      case TYPE_WEBSITE:
        type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
        break;
    }
    return type;
  }

  @Override
  public void afterTextChanged(Editable s) {
    if (onClick != null) {
      onClick.onTextChange(this);
    }
    
    mXEdit |= 4;
    
    if (state == STATE_NORMAL) {
      state = STATE_MODIFIED;
    }
    logger.debug("afterTextChanged" + state);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count,
      int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }
  
  /**
   * Builds the provider operation that saves this entry under contactId, or returns null when
   * nothing needs writing. It calls fresh first, so the current text decides emptiness. An empty
   * new entry is skipped, and an emptied stored entry is deleted by rowId.
   */
  public ContentProviderOperation buildOperation(long contactId) {
    ContentProviderOperation.Builder builder = null;
    fresh();
    boolean empty = isEmptyInternal();
    switch (state) {
      case STATE_NORMAL: {
        return null;
      }
      case STATE_DELETE: {
        return ContentProviderOperation.newDelete(
            ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI, rowId)).build();
      }
      case STATE_INSERT: {
        if (!empty) {
          builder = ContentProviderOperation
              .newInsert(CardContacts.CardContent.CONTENT_URI);
          if (recBox != null) {
            // The box is stored as four comma-joined numbers; for example, {10, 20, 110, 60}
            // becomes "10,20,110,60".
            String box = recBox[0] + "," + recBox[1]+ "," + recBox[2]
                + "," + recBox[3];
            builder.withValue("data10", box);
          }
          // Entries taken from the library keep their earlier mXEdit bits; others have them
          // replaced by 8 alone.
          if (!mIsFromLib) {
            // mark as a newly added entry
            mXEdit = 1 << 3;
          }
        } else {
          return null;
        }

        break;
      }
      case STATE_MODIFIED: {
        if (!empty) {
          builder = ContentProviderOperation.newUpdate(ContentUris
              .withAppendedId(CardContacts.CardContent.CONTENT_URI, rowId));
          if (recBox != null) {
            String nbox = recBox[0] + "," + recBox[1]+ "," + recBox[2]
                + "," + recBox[3];
            builder.withValue("data10", nbox);
          } else {
            // A null box clears any previously stored box on update.
            builder.withValue("data10", null);
          }
        } else {
          return ContentProviderOperation.newDelete(
              ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI, rowId))
              .build();
        }
        break;
      }
      default:
        break;
    }

    builder.withValue("contact_id", contactId);
    builder.withValue("content_mimetype", type);
    builder.withValue("data2", subtype);
    // data12 is left out of the operation when no edit bit is set.
    if (mXEdit > 0) {
      builder.withValue("data12", String.valueOf(mXEdit));
    }
    // Subtype 0 marks a custom label, which goes into data3.
    if (subtype == 0)
      builder.withValue("data3", label);
    if (type == ContactEntity.TYPE_IM) {
      builder.withValue("data4", subtype);
      if (subtype == 0)
        builder.withValue("data5", label);
    } else if (type == ContactEntity.TYPE_PHONE) {
      // Converts the phone text back for storage; this also overwrites the data field.
      data = CardUtils.extNumToComma(data);
    }
    builder.withValue("data1", data);

    return builder.build();
  }

  /**
   * Writes null as an empty string, so readData's toString gets an object for label and data.
   */
  final void wirteString(ObjectOutputStream out, String s) throws IOException {
    if (s == null) {
      s = "";
    }
    out.writeObject(s);
  }

  /**
   * Serializes through writeData after fresh, so the bytes hold the current text. Any failure
   * yields the one-byte array {-1} instead of throwing.
   */
  public final byte[] toBytes() {
    fresh();
    byte[] ret = null;
    ByteArrayOutputStream bout = null;
    ObjectOutputStream out = null;

    try {
      bout = new ByteArrayOutputStream();
      out = new ObjectOutputStream(bout);

      writeData(out);

      out.close();
      ret = bout.toByteArray();
      bout.close();
    } catch (Exception e) {
      e.printStackTrace();
      ret = new byte[] {(byte) -1};
    }
    return ret;
  }

  private void readData(ObjectInputStream objectInput) throws Exception {
    // Fields are read in exactly the order writeData writes them; changing one requires changing
    // the other.
    int flag = objectInput.readByte();
    if (flag == 0xFF) {
      throw new Exception("data error");
    }
    type = objectInput.readInt();
    subtype = objectInput.readInt();
    rowId = objectInput.readLong();
    isMerged = objectInput.readBoolean();
    state = objectInput.readInt();
    // recBox comes back null when it was null on write.
    recBox = (int[]) objectInput.readObject();
    mXEdit = objectInput.readInt();

    label = objectInput.readObject().toString();
    data = objectInput.readObject().toString();
  }

  void writeData(ObjectOutputStream objectOut) throws IOException {
    // The leading flag byte 0 marks valid data; createEntity and readData read it before anything
    // else.
    objectOut.writeByte((byte) 0x00);
    objectOut.writeInt(type);
    objectOut.writeInt(subtype);
    objectOut.writeLong(rowId);
    objectOut.writeBoolean(isMerged);
    objectOut.writeInt(state);
    objectOut.writeObject(recBox);
    objectOut.writeInt(mXEdit);

    wirteString(objectOut, label);
    wirteString(objectOut, data);
  }

  /**
   * Peeks at the flag byte and type, then reopens a fresh stream from the start, because the
   * chosen constructor's readData reads the flag byte itself. Types with no case here, such as IM
   * and AVATAR, return null, and so does any read failure.
   */
  public static ContactEntity createEntity(byte[] data) {
    ContactEntity ret = null;
    try {
      ObjectInputStream out = new ObjectInputStream(new ByteArrayInputStream(data));
      int flag = out.readByte();
      if (flag == 0xFF) {
        return null;
      }
      int type = out.readInt();
      out.close();

      out = new ObjectInputStream(new ByteArrayInputStream(data));
      switch (type) {
        case ContactEntity.TYPE_ADDRESS: {
          ret = new AddressEntity(out);
          break;
        }
        case ContactEntity.TYPE_NICKNAME:
        case ContactEntity.TYPE_EMAIL:
        case ContactEntity.TYPE_PHONE:
        case ContactEntity.TYPE_WEBSITE:
        case ContactEntity.TYPE_NOTE: {
          ret = new ContactEntity(out);
          break;
        }
        case ContactEntity.TYPE_EVENTDAY: {
          ret = new EventDayEntity(out);
          break;
        }
        case ContactEntity.TYPE_SNS: {
          ret = new SNSContactEntity(out);
          break;
        }
        case ContactEntity.TYPE_ORG: {
          ret = new OrganizationEntity(out);
          break;
        }
        case ContactEntity.TYPE_NAME: {
          ret = new NameEntity(out);
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      ret = null;
    }
    return ret;
  }

  public void setMode(int mode){
    state = mode;
  }
  
  public void setTrimBound(int[] bound){
    recBox = bound;
  }

  public int[] getTrimBound(){
    return recBox;
  }

  public int getType() {
    return type;
  }  
  
  /**
   * Only phone and email are checked; every other type returns false. An email must pass
   * CardUtils.isEmailFormated and be longer than seven characters.
   */
  public boolean isValid() {
    boolean isValid = false;
    if (type == ContactEntity.TYPE_PHONE) {
      fresh();
      String s = getData();
      isValid = isPhone(s);
    } else if (type == ContactEntity.TYPE_EMAIL) {
      fresh();
      String data = getData();
      isValid = CardUtils.isEmailFormated(data) && data.length() > 7;
    }
    return isValid;
  }
  
  /**
   * Matches when the text contains seven consecutive digits anywhere; for example, 555-1234567
   * passes, but 555-1234 does not.
   */
  public boolean isPhone(String phone) {
    java.util.regex.Pattern p = java.util.regex.Pattern.compile(".*\\d{7}.*",
        Pattern.CASE_INSENSITIVE);
    java.util.regex.Matcher m = p.matcher(phone);
    return m.matches();
  }

  /**
   * Row callbacks: onFocus gives the box for the focused field, onTextChange fires after each
   * edit, and OnDelete fires after the row is removed.
   */
  public interface OnEntityClick {
    public void onFocus(ContactEntity parent, View view, int[] box);

    public void onTextChange(ContactEntity parent);

    public void OnDelete(ContactEntity parent);
  }

  /**
   * position indexes the spinner's current list; when hasCustom is true, index 0 is the entry's
   * own label and the standard labels start at 1.
   */
  public interface OnLabelSelect {
    public void onItemSelect(ContactEntity parent, int position,
        boolean hasCustom);
  }
}
