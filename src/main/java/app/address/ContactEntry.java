/*
 * Models one editable contact field, such as a phone, email or address, together with the Android
 * row view that edits it, and converts it to and from a byte array. A caller builds an entry from
 * values or from bytes via createEntity, then calls an attach or bind method, which inflates or
 * adopts the view, fills it from data, and wires the label spinner, delete button, focus and text
 * listeners. Edits flow back through afterTextChanged and the label spinner, which update state
 * and the mXEdit bit flags and notify the EntryListener or ItemSelectListener. fresh copies the
 * trimmed view text back into data, and toBytes calls it before writing, so a view must be bound
 * before serializing.
 */
package app.address;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrofen.camcard.CardUtils;

import app.files.PhoneNumberFormatWatcher;
import com.pelrofen.camcard.enterprise.util.CCEUtils;

import com.pelrofen.log4a.Logger;
import com.pelrofen.log4a.Log4A;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements TextWatcher itself so that each bound text view reports edits to afterTextChanged.
 */
public class ContactEntry implements TextWatcher {
    /**
     * Field kinds; the value is the first int written after the marker byte and decides which
     * class createEntity builds.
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

    /**
     * New entries start in STATE_INSERT; edits move STATE_NORMAL to STATE_MODIFIED, and onDelete
     * moves STATE_NORMAL or STATE_MODIFIED to STATE_DELETE.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_INSERT = 1;
    public static final int STATE_MODIFIED = 2;
    public static final int STATE_DELETE = 3;
    public int type;
    public int subtype;
    public String label;
    public String data;
    Logger logger = Log4A.getLogger("ContactEntiry");
    EntryListener listener;
    ItemSelectListener itemSelectListener;
    ViewGroup container;
    View view;
    Context context;
    public boolean isMerged = false;
    public boolean mIsFromLib = false;
    /**
     * Optional bounds handed to EntryListener.onFocus when the data field gains focus; may be
     * null.
     */
    int[] trimBound;
    /**
     * -1 until setRowID assigns a row; serialized with the entry.
     */
    long rowId = -1;
    /**
     * When set on an event-day entry, initLs hides the label whose id is 3 unless the current
     * subtype is 3.
     */
    boolean eventLabel = false;
    /**
     * True when the spinner shows this.label as an extra first item because it matched no
     * predefined label.
     */
    boolean customLabel = false;
    /**
     * Spinner position last seen; a selection equal to it is not forwarded, which keeps initLs's
     * own setSelection from being reported as a change.
     */
    int labelIndex = 0;
    int state = STATE_INSERT;
    /**
     * Bit flags OR-ed together: 1 after changeLable alters the subtype, 4 after any text change,
     * so both give 5.
     */
    public int mXEdit = 0;

    /**
     * Leaves subtype 0 and label and data null.
     */
    public ContactEntry(int type) {
        this.type = type;
    }

    /**
     * Phone data is normalized by CCEUtils.formatPhoneNumber; other types keep the string as
     * passed.
     */
    public ContactEntry(int type, int subtype, String label, String data, int[] trimBound) {
        this.type = type;
        this.subtype = subtype;
        this.label = label;
        if (type == TYPE_PHONE) {
            data = CCEUtils.formatPhoneNumber(data);
        }
        this.data = data;
        this.trimBound = trimBound;
    }

    public ContactEntry(int type, int subtype, String label, String data) {
        this(type, subtype, label, data, null);
    }

    /**
     * Reads every field through readFields and then closes the stream; an IOException becomes a
     * generic Exception, while other failures, such as a failed cast, propagate unchanged and
     * leave the stream open.
     */
    public ContactEntry(ObjectInputStream parcel) throws Exception {
        try {
            readFields(parcel);
            parcel.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("data read error");
        }
    }

    /**
     * Reads in exactly the order writeFields writes: marker byte, type, subtype, rowId, isMerged,
     * state, trimBound, mXEdit, label, data; a change to one side must be mirrored on the other.
     */
    private void readFields(ObjectInputStream parcel) throws Exception {
        if (parcel.readByte() == 0xff)
            throw new Exception("data error");
        type = parcel.readInt();
        subtype = parcel.readInt();
        rowId = parcel.readLong();
        isMerged = parcel.readBoolean();
        state = parcel.readInt();
        // trimBound is stored as a serialized int array object and may come back null.
        trimBound = (int[]) parcel.readObject();
        mXEdit = parcel.readInt();
        // label and data are written through writeString, so they arrive as non-null strings.
        label = parcel.readObject().toString();
        data = parcel.readObject().toString();
    }

    void writeFields(ObjectOutputStream out) throws IOException {
        // Leading zero byte is the marker that readFields and createEntity read first.
        out.writeByte((byte) 0);
        out.writeInt(type);
        out.writeInt(subtype);
        out.writeLong(rowId);
        out.writeBoolean(isMerged);
        out.writeInt(state);
        out.writeObject(trimBound);
        out.writeInt(mXEdit);
        writeString(out, label);
        writeString(out, data);
    }

    /**
     * Null is written as an empty string so the reader's toString calls receive an object.
     */
    final void writeString(ObjectOutputStream out, String value)
            throws IOException {
        if (value == null)
            value = "";
        out.writeObject(value);
    }

    /**
     * Peeks at the marker and type with a throwaway stream, then reopens a fresh stream over the
     * same bytes so the chosen constructor starts from the beginning, where readFields expects the
     * marker again. For example, bytes from a phone entry carry type 2 and yield a plain
     * ContactEntry. Types with no case here, such as TYPE_IM and TYPE_AVATAR, and any exception
     * while reading give null.
     */
    public static ContactEntry createEntity(byte[] bytes) {
        try {
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(bytes));
            if (ois.readByte() == 0xff)
                return null;
            int type = ois.readInt();
            ois.close();
            ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            switch (type) {
                case TYPE_NAME:
                    return new NameEntry(ois);
                case TYPE_PHONE:
                    return new ContactEntry(ois);
                case TYPE_ADDRESS:
                    return new AddressEntry(ois);
                case TYPE_EMAIL:
                    return new ContactEntry(ois);
                case TYPE_ORG:
                    return new OrgEntry(ois);
                case TYPE_WEBSITE:
                    return new ContactEntry(ois);
                case TYPE_NOTE:
                    return new ContactEntry(ois);
                case TYPE_NICKNAME:
                    return new ContactEntry(ois);
                case TYPE_SNS:
                    return new SingleEntry(ois);
                case TYPE_EVENTDAY:
                    return new DateEntry(ois);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the view text into data via fresh first, so the view must already be attached or
     * bound. A serialization exception returns a one-byte array holding 0xff instead of a stream.
     */
    public final byte[] toBytes() {
        fresh();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            writeFields(oos);
            oos.close();
            byte[] bytes = baos.toByteArray();
            baos.close();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[] {(byte)0xff};
    }

    /**
     * With outlook true the delete button is wired to onDelete; otherwise it is made INVISIBLE, so
     * it still keeps its space in the row.
     */
    protected void bindDeleteButtonMode(boolean outlook) {
        if (outlook) {
            bindDeleteButton();
        } else {
            View deleteItem = view.findViewById(com.pelrofen.camcard.enterprise.R.id.delete);
            deleteItem.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * onDelete runs before the listener is told, so the listener sees the view already removed and
     * the state already updated.
     */
    protected void bindDeleteButton() {
        view.findViewById(com.pelrofen.camcard.enterprise.R.id.delete).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onDelete();
                        if (listener != null) {
                            listener.OnDelete(ContactEntry.this);
                        }
                    }

                });
    }

    /**
     * Inflates the row only on the first call; later calls just replace context, container and
     * listeners and return the existing view without adding it again. Order matters: initLs needs
     * view and context set, a phone number has its extension converted before it is shown, and
     * text watchers are added after setText so the initial fill does not mark the entry modified.
     */
    public View attach(Context context, ViewGroup container, EntryListener l,
                       ItemSelectListener i) {
        this.container = container;
        this.context = context;
        listener = l;
        itemSelectListener = i;
        if (view == null) {
            view = View.inflate(context, com.pelrofen.camcard.enterprise.R.layout.entry_single_item, null);
            initLs();
            TextView data = (TextView) view.findViewById(com.pelrofen.camcard.enterprise.R.id.data);
            if (type == TYPE_PHONE) {
                // 处理 ext
                this.data = CardUtils.extNumToEXT(this.data);
            }
            data.setText(this.data);
            data.setInputType(inputTypeFor(type));
            bindDataField();
            bindLabelSpinner();
            bindDeleteButton();
            addTextWatchers(data);
            container.addView(view);
        }
        return view;
    }

    /**
     * Sets isMerged and tints the returned view on every call, even when the view already existed.
     */
    public View attach(Context context, ViewGroup container, EntryListener l,
                       ItemSelectListener i, boolean isMerged) {
        View v = attach(context, container, l, i);
        this.isMerged = isMerged;
        // translucent white background
        v.setBackgroundColor(0x33ffffff);
        return v;
    }

    /**
     * Same flow as the four-argument attach except that showDel decides whether the delete button
     * is wired or hidden.
     */
    public View attach(Context context, ViewGroup container, boolean showDel, EntryListener l,
                       ItemSelectListener i, boolean ocr) {
        this.container = container;
        this.context = context;
        listener = l;
        itemSelectListener = i;
        if (view == null) {
            view = View.inflate(context, com.pelrofen.camcard.enterprise.R.layout.entry_single_item, null);
            initLs();
            TextView data = (TextView) view.findViewById(com.pelrofen.camcard.enterprise.R.id.data);
            if (type == TYPE_PHONE) {
                // 处理 ext
                this.data = CardUtils.extNumToEXT(this.data);
            }
            data.setText(this.data);
            data.setInputType(inputTypeFor(type));
            bindDataField();
            bindLabelSpinner();
            bindDeleteButtonMode(showDel);
            addTextWatchers(data);
            container.addView(view);
        }
        return view;
    }

    /**
     * Unlike the other single-item attach methods, this one shows data as stored, without the
     * phone extension conversion.
     */
    public View attach(Context context, ViewGroup container,
                       boolean showDelete, EntryListener l, ItemSelectListener i) {
        this.container = container;
        this.context = context;
        listener = l;
        itemSelectListener = i;
        if (view == null) {
            view = View.inflate(context, com.pelrofen.camcard.enterprise.R.layout.entry_single_item, null);
            initLs();
            TextView data = (TextView) view.findViewById(com.pelrofen.camcard.enterprise.R.id.data);
            data.setText(this.data);
            data.setInputType(inputTypeFor(type));
            bindDataField();
            bindLabelSpinner();
            bindDeleteButtonMode(showDelete);
            addTextWatchers(data);
            container.addView(view);
        }
        return view;
    }

    /**
     * Focus reports from the data field carry the entry's trimBound.
     */
    protected void bindDataField() {
        bindViewFocusListener(view.findViewById(com.pelrofen.camcard.enterprise.R.id.data));
    }

    /**
     * Adopts v itself as the data TextView, so fresh later reads v directly; each call adds
     * another set of text watchers to v.
     */
    public void bind(View v) {
        view = v;
        TextView data = (TextView) view;
        data.setText(this.data);
        data.setInputType(inputTypeFor(type));
        addTextWatchers(data);
    }

    public void bind(View v, boolean bindListener) {
        view = v;
        TextView data = (TextView) view;
        data.setText(this.data);
        data.setInputType(inputTypeFor(type));
        addTextWatchers(data);
    }

    public ViewGroup getParent() {
        return container;
    }

    /**
     * Unlike fresh, returns the text untrimmed and leaves data unchanged.
     */
    public String getData() {
        return ((TextView) view.findViewById(com.pelrofen.camcard.enterprise.R.id.data)).getText()
                .toString();
    }

    /**
     * The listener is set before bind so focus and text callbacks from v reach it.
     */
    public View bind(View v, EntryListener l) {
        listener = l;
        bind(v);
        bindViewFocusListener(v);
        return v;
    }

    public View bind(View v, EntryListener l, boolean editable) {
        listener = l;
        bind(v);
        bindViewFocusListener(v);
        return v;
    }

    /**
     * Checks the data field, not the view, so it reflects the last fresh or the constructor; a
     * deleted entry counts as empty.
     */
    public boolean isEmpty() {
        return isEmptyInternal() || isDeleted();
    }

    /**
     * Base test treats null and empty data as empty.
     */
    protected boolean isEmptyInternal() {
        return TextUtils.isEmpty(data);
    }

    /**
     * Handles both binding styles: bind makes view the TextView itself, while attach inflates a
     * layout with a data child. Trimming turns "  a " into "a".
     */
    public void fresh() {
        if (view instanceof TextView) {
            data = ((TextView) view).getText().toString().trim();
        } else {
            data = ((TextView) view.findViewById(com.pelrofen.camcard.enterprise.R.id.data)).getText()
                    .toString().trim();
        }
    }

    public void setState(int s) {
        state = s;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public void setRowID(long id) {
        rowId = id;
    }

    public void setXEdit(int edit) {
        mXEdit = edit;
    }

    /**
     * On gaining focus, reports trimBound to the listener and puts the cursor after the last
     * character; on losing focus, hides the cursor.
     */
    protected void bindViewFocusListener(View view) {
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (listener != null && hasFocus) {
                    listener.onFocus(ContactEntry.this, v, trimBound);
                }
                if (v instanceof EditText) {
                    if (hasFocus) {
                        EditText et = (EditText) v;
                        et.setCursorVisible(true);
                        et.setSelection(et.getText().length());
                    } else {
                        ((EditText) v).setCursorVisible(false);
                    }
                }
            }

        });
    }

    /**
     * Same behaviour as bindViewFocusListener, but for the child view with resID and reporting the
     * given bounds instead of trimBound.
     */
    protected void bindFocusListener(int resID, final int[] bounds) {
        View view = this.view.findViewById(resID);
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (listener != null && hasFocus) {
                    listener.onFocus(ContactEntry.this, v, bounds);
                }
                if (v instanceof EditText) {
                    if (hasFocus) {
                        EditText et = (EditText) v;
                        et.setCursorVisible(true);
                        et.setSelection(et.getText().length());
                    } else {
                        ((EditText) v).setCursorVisible(false);
                    }
                }
            }
        });
    }

    protected void bindTextWatchersById(int id) {
        TextView tv = (TextView) view.findViewById(id);
        addTextWatchers(tv);
    }

    /**
     * Forwards a selection only when it differs from labelIndex, then records it; customLabel
     * tells the listener whether position 0 is the entry's own label rather than a predefined one.
     */
    protected void bindLabelSpinner() {
        Spinner spinner = (Spinner) view.findViewById(com.pelrofen.camcard.enterprise.R.id.label);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v,
                                       int position, long arg3) {
                if (position != labelIndex) {
                    if (itemSelectListener != null) {
                        itemSelectListener.onItemSelect(ContactEntry.this, position,
                                customLabel);
                    }
                    labelIndex = position;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public String format() {
        return data;
    }

    /**
     * Accepts any string containing seven consecutive digits; for example "555 1234567" matches,
     * while "555-1234" has at most four digits in a row and does not.
     */
    public boolean isPhone(String phone) {
        Pattern p = Pattern.compile(".*\\d{7}.*",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(phone);
        return m.matches();
    }

    public boolean isValid() {
        if (type == TYPE_PHONE) {
            fresh();
            return isPhone(getData());
        } else if (type == TYPE_EMAIL) {
            fresh();
            final String email = getData();
            if (CardUtils.isEmailFormated(email) && email.length() > 7) {
                return true;
            }
        }
        return false;
    }

    public void setPrimary(boolean primary) {

    }

    public boolean isPrimary() {
        return false;
    }

    public void setInsertMode(boolean insert) {
        if (insert) {
            state = STATE_INSERT;
        } else {
            state = STATE_NORMAL;
        }
    }

    public void setMode(int mode) {
        state = mode;
    }

    /**
     * Phone fields also get a PhoneNumberFormatWatcher; each call adds new watchers, so
     * registering the same view twice reports each edit twice.
     */
    protected void addTextWatchers(TextView tv) {
        tv.addTextChangedListener(this);
        if (type == TYPE_PHONE) {
            tv.addTextChangedListener(new PhoneNumberFormatWatcher());
        }
    }

    public int[] getTrimBound() {
        return trimBound;
    }

    public void setTrimBound(int[] trimBound) {
        this.trimBound = trimBound;
    }

    /**
     * Builds the label area. Without an ItemSelectListener a fixed text label is shown; with one,
     * a spinner of predefined labels is built and the current label selected. It reads view,
     * context, type, subtype and label, so it must run after attach has set them.
     */
    public void initLs() {
        Spinner spinner = (Spinner) view.findViewById(com.pelrofen.camcard.enterprise.R.id.label);
        TextView labelText = (TextView) view.findViewById(com.pelrofen.camcard.enterprise.R.id.spin_label);
        if (itemSelectListener == null) {
            labelText.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            // IM and SNS entries, and types with no mapping below, show the stored label as is.
            if ((type != TYPE_IM) && (type != TYPE_SNS)) {
                if (type == TYPE_PHONE) {
                    // Mobile, work mobile, or a custom label equal to "IPHONE" in any case show
                    // the mobile text; the fax subtypes show fax; all other phone subtypes show
                    // the generic phone text.
                    if (subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE
                            || (subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM && "IPHONE"
                                    .equalsIgnoreCase(label))) {
                        labelText.setText(context.getString(com.pelrofen.camcard.enterprise.R.string.mobile));
                    } else if (subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_CAR
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_ISDN
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MAIN
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MMS
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_PAGER
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_RADIO
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_TELEX
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
                        labelText.setText(context.getString(com.pelrofen.camcard.enterprise.R.string.label_phone));
                    } else if (subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK
                            || subtype == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX) {
                        labelText.setText(context.getString(com.pelrofen.camcard.enterprise.R.string.fax));
                    } else {
                        labelText.setText(context.getString(com.pelrofen.camcard.enterprise.R.string.label_phone));
                    }
                } else if (type == TYPE_EMAIL) {
                    labelText.setText(context.getString(com.pelrofen.camcard.enterprise.R.string.label_email));
                } else if (type == TYPE_ORG) {
                    labelText.setText(context.getString(com.pelrofen.camcard.enterprise.R.string.label_org));
                } else if (type == TYPE_WEBSITE) {
                    labelText.setText(context.getString(com.pelrofen.camcard.enterprise.R.string.label_web));
                } else if (type == TYPE_ADDRESS) {
                    labelText.setText(context.getString(com.pelrofen.camcard.enterprise.R.string.label_address));
                } else {
                    labelText.setText(label);
                }
            } else {
                labelText.setText(label);
            }
        } else {
            labelText.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            // label and ids are parallel arrays: label[k] is the display text for subtype ids[k].
            CardUtils.LabelSet labels = CardUtils.getLabels(context.getResources(), type);
            String[] label2 = labels.label;
            final int[] typeInt = labels.ids;
            // Holds one fewer label than the full set, for the filtered event-day list.
            String[] truncedLabel = new String[label2.length - 1];
            if ((type == TYPE_EVENTDAY) && eventLabel) {
                // Drops the label whose id is 3 unless the entry already has that subtype; for
                // example ids {1, 2, 3} with labels {A, B, C} leave {A, B}.
                if (subtype != 3) {
                    int i = 0;
                    for (int k = 0; k < typeInt.length; k++) {
                        if (typeInt[k] != 3) {
                            truncedLabel[i] = label2[k];
                            i++;
                        }
                    }
                    label2 = truncedLabel;
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    com.pelrofen.camcard.enterprise.R.layout.simple_spinner_item, label2);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            int idx = -1;
            // Subtype 0 skips matching, so the stored label is shown as a custom first item; for
            // other subtypes label must be non-null because equals is called on it.
            if (subtype != 0) {
                for (int i = 0; i < label2.length; i++) {
                    if (this.label.equals(label2[i])) {
                        idx = i;
                        break;
                    }
                }
            }
            // Stays 0 on the custom path, which matches the prepended item.
            int position = 0;
            if (idx > -1) {
                spinner.setSelection(idx);
                customLabel = false;
                position = idx;
            } else {
                // label is not one of the predefined ones: show it as the first item
                ArrayList<String> list = new ArrayList<String>(Arrays.asList(label2));
                list.add(0, this.label);
                adapter = new ArrayAdapter<String>(context,
                        com.pelrofen.camcard.enterprise.R.layout.simple_spinner_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                spinner.setSelection(0);
                customLabel = true;
            }
            CardUtils.info("ContactEntiry", "initLs position=" + position + "  " +
                    spinner.getSelectedItemPosition());
            // Recording the position keeps the spinner's own initial selection event from being
            // forwarded as a user change.
            labelIndex = position;
        }
    }

    /**
     * Sets flag 1 in mXEdit only when the subtype actually changes, then rebuilds the spinner for
     * the new label; an entry in STATE_INSERT or STATE_DELETE keeps its state.
     */
    public void changeLable(int subtype, String label) {
        if (this.subtype != subtype)
            mXEdit |= 1;
        this.subtype = subtype;
        this.label = label;
        initLs();
        if (state == STATE_NORMAL) {
            state = STATE_MODIFIED;
        }
    }

    /**
     * Rebuilds the label list so the event-day filtering in initLs takes effect at once.
     */
    public void changeEventLable(boolean change) {
        eventLabel = change;
        initLs();
    }

    /**
     * Maps the field type to a keyboard class; types not listed get plain text.
     */
    int inputTypeFor(int type) {
        int inputInt = EditorInfo.TYPE_CLASS_TEXT;
        switch (type) {
            case ContactEntry.TYPE_PHONE:
                inputInt = EditorInfo.TYPE_CLASS_PHONE;
                break;
            case ContactEntry.TYPE_EMAIL:
                inputInt = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case ContactEntry.TYPE_NOTE:
                inputInt = EditorInfo.TYPE_CLASS_TEXT
                        | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            case ContactEntry.TYPE_WEBSITE:
                inputInt = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
                break;
            default:
                break;
        }
        return inputInt;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Notifies the listener before updating state, so the listener still sees the previous state,
     * such as STATE_NORMAL on the first edit of a stored entry.
     */
    public void afterTextChanged(Editable s) {
        // If listener is "null", update state only.
        if (listener != null) {
            listener.onTextChange(ContactEntry.this);
        }
        mXEdit |= 4;
        if (state == STATE_NORMAL) {
            state = STATE_MODIFIED;
        }
        logger.debug("afterTextChanged" + state);
    }

    /**
     * Removes the view from its container in every state. Returns false after marking a normal or
     * modified entry deleted; returns true, with state unchanged, for an entry in STATE_INSERT or
     * already in STATE_DELETE.
     */
    public boolean onDelete() {
        container.removeView(view);
        if (state == STATE_MODIFIED || state == STATE_NORMAL) {
            state = STATE_DELETE;
            return false;
        }
        return true;
    }

    public boolean isDeleted() {
        return state == STATE_DELETE;
    }

    public boolean isModify() {
        return state == STATE_MODIFIED;
    }

    public boolean isInsert() {
        return state == STATE_INSERT;
    }

    /**
     * OnDelete follows the delete button's onDelete, onTextChange follows each edit, and onFocus
     * fires when a bound field gains focus.
     */
    public interface EntryListener {
        public void OnDelete(ContactEntry ce);

        public void onTextChange(ContactEntry ce);

        public void onFocus(ContactEntry ce, View view, int[] bounds);
    }

    /**
     * Receives spinner positions that differ from the last one; custom is true when the list
     * starts with the entry's own label.
     */
    public interface ItemSelectListener {
        public void onItemSelect(ContactEntry ce, int position, boolean custom);
    }

    public boolean isFromLib() {
        return mIsFromLib;
    }

    public void setIsFromLib(boolean b) {
        mIsFromLib = b;
    }

}
