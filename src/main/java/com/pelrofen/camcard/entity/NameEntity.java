/*
 * Holds one contact name as five parts (prefix, given, middle, family, suffix), shows them in edit
 * fields of a bound view, and turns them into a ContentProviderOperation on the CardContacts card
 * content table. bind must run first, because fresh, isValid and buildOperation read the current
 * text back from the bound view into the fields. The same five parts are serialized in a fixed
 * order after the parent's data, and readData must consume them in that order.
 */
package com.pelrofen.camcard.entity;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class NameEntity extends ContactEntity {

	public String givenname;
	public String middlename;
	public String famillyname;

	public String suffix;
	public String prefix;

	/**
	 * Prefix, middle-name and suffix fields, in that order, shown or hidden together by the
	 * expander checkbox.
	 */
	View detailsView[];

	public NameEntity(ObjectInputStream data) throws Exception {
		super(data);
		readData(data);
	}

	public NameEntity(String prefix, String firstname, String middlename, String lastname, String suffix) {
		this(prefix, firstname, middlename, lastname, suffix, null);
	}

	/**
	 * rec is stored unchecked; when non-null, buildOperation reads its first four entries, so it
	 * needs at least four.
	 */
	public NameEntity(String prefix, String firstname, String middlename, String lastname, String suffix, int[] rec) {
		super(1);
		this.prefix = prefix;
		this.givenname = firstname;
		this.middlename = middlename;
		this.famillyname = lastname;
		this.suffix = suffix;
		this.recBox = rec;
	}

	@Override
	public View bind(View view, ContactEntity.OnEntityClick click) {
		bind(view);
		this.onClick = click;
		return view;
	}
	
	@Override
	public View bind(View view, ContactEntity.OnEntityClick click, boolean mIsCorp) {
		bind(view, mIsCorp);
		this.onClick = click;
		return view;
	}

	/**
	 * Fills the five fields from the stored parts, then hooks focus handling (only with a rec
	 * array) and text-change handling to each one.
	 */
	@Override
	public void bind(View view) {
		this.view = view;

		detailsView = new View[3];
		detailsView[0] = view.findViewById(R.id.box_name_prefix);
		detailsView[1] = view.findViewById(R.id.box_middle_name);
		detailsView[2] = view.findViewById(R.id.box_name_suffix);

		((TextView) detailsView[0]).setText(this.prefix);
		((TextView) detailsView[1]).setText(this.middlename);
		((TextView) detailsView[2]).setText(this.suffix);

		((TextView) view.findViewById(R.id.box_first_name)).setText(this.givenname);
		((TextView) view.findViewById(R.id.box_last_name)).setText(this.famillyname);

		CheckBox ck = (CheckBox) view.findViewById(R.id.btn_entry_expander);

		ck.setVisibility(View.GONE);

		ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				for (View v : detailsView)
					v.setVisibility(isChecked ? View.GONE : View.VISIBLE);

			}
		});

		// The listener is registered first so this call can fire it and hide the three detail
		// fields; CompoundButton calls the listener only when the checked state changes, so a box
		// already checked leaves them as they were.
		ck.setChecked(true);

		if (this.recBox != null) {
			attachFocus(R.id.box_name_prefix, this.recBox);
			attachFocus(R.id.box_middle_name, this.recBox);
			attachFocus(R.id.box_name_suffix, this.recBox);
			attachFocus(R.id.box_first_name, this.recBox);
			attachFocus(R.id.box_last_name, this.recBox);
		}

		attachTextChange(R.id.box_name_prefix);
		attachTextChange(R.id.box_middle_name);
		attachTextChange(R.id.box_name_suffix);
		attachTextChange(R.id.box_first_name);
		attachTextChange(R.id.box_last_name);
	}
	
	/**
	 * Same steps as the one-argument bind, plus a corporate or standard edit-text background on
	 * all five fields chosen by mIsCorp.
	 */
	@Override
	public void bind(View view, boolean mIsCorp) {
        this.view = view;

        detailsView = new View[3];
        detailsView[0] = view.findViewById(R.id.box_name_prefix);
        detailsView[1] = view.findViewById(R.id.box_middle_name);
        detailsView[2] = view.findViewById(R.id.box_name_suffix);

        ((TextView) detailsView[0]).setText(this.prefix);
        ((TextView) detailsView[1]).setText(this.middlename);
        ((TextView) detailsView[2]).setText(this.suffix);

        ((TextView) view.findViewById(R.id.box_first_name)).setText(this.givenname);
        ((TextView) view.findViewById(R.id.box_last_name)).setText(this.famillyname);
        
        ((TextView) detailsView[0]).setBackgroundResource(mIsCorp ? R.drawable.global_edittext_bg_corp : R.drawable.global_edittext_bg);
        ((TextView) detailsView[1]).setBackgroundResource(mIsCorp ? R.drawable.global_edittext_bg_corp : R.drawable.global_edittext_bg);
        ((TextView) detailsView[2]).setBackgroundResource(mIsCorp ? R.drawable.global_edittext_bg_corp : R.drawable.global_edittext_bg);
        ((TextView) view.findViewById(R.id.box_first_name)).setBackgroundResource(mIsCorp ? R.drawable.global_edittext_bg_corp : R.drawable.global_edittext_bg);
        ((TextView) view.findViewById(R.id.box_last_name)).setBackgroundResource(mIsCorp ? R.drawable.global_edittext_bg_corp : R.drawable.global_edittext_bg);

        CheckBox ck = (CheckBox) view.findViewById(R.id.btn_entry_expander);

        ck.setVisibility(View.GONE);

        ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                for (View v : detailsView)
                    v.setVisibility(isChecked ? View.GONE : View.VISIBLE);

            }
        });

        ck.setChecked(true);

        if (this.recBox != null) {
            attachFocus(R.id.box_name_prefix, this.recBox);
            attachFocus(R.id.box_middle_name, this.recBox);
            attachFocus(R.id.box_name_suffix, this.recBox);
            attachFocus(R.id.box_first_name, this.recBox);
            attachFocus(R.id.box_last_name, this.recBox);
        }

        attachTextChange(R.id.box_name_prefix);
        attachTextChange(R.id.box_middle_name);
        attachTextChange(R.id.box_name_suffix);
        attachTextChange(R.id.box_first_name);
        attachTextChange(R.id.box_last_name);
    }

	@Override
	public void fresh() {
		// Trimming means a field holding only spaces becomes an empty string, which
		// isEmptyInternal and isValid treat as empty.
		givenname = ((TextView) view.findViewById(R.id.box_first_name)).getText().toString().trim();
		famillyname = ((TextView) view.findViewById(R.id.box_last_name)).getText().toString().trim();
		middlename = ((TextView) view.findViewById(R.id.box_middle_name)).getText().toString().trim();
		suffix = ((TextView) view.findViewById(R.id.box_name_suffix)).getText().toString().trim();
		prefix = ((TextView) view.findViewById(R.id.box_name_prefix)).getText().toString().trim();
	}

	@Override
	public boolean isEmptyInternal() {

		// Uses the stored fields without calling fresh, so it can differ from isValid until the
		// view text has been read back; TextUtils.isEmpty counts both null and zero-length as
		// empty.
		return TextUtils.isEmpty(givenname) && TextUtils.isEmpty(famillyname) && TextUtils.isEmpty(middlename)
				&& TextUtils.isEmpty(suffix) && TextUtils.isEmpty(prefix);
	}

	@Override
	public String format() {
		return CardUtils.formatName(prefix, givenname, middlename, famillyname, suffix);
	}

	@Override
	public ContentProviderOperation buildOperation(long id) {
		ContentProviderOperation op = null;

		// Pulls the latest view text into the fields before any value below is written.
		fresh();

		ContentProviderOperation.Builder builder = null;

		switch (state) {
		// State 0 produces no operation and returns null before anything else is set.
		case 0:
			return op;
		case 1:
			builder = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
			if (recBox != null) {
				// Joins the first four rec entries with commas, for example {10, 20, 30, 40} gives
				// "10,20,30,40".
				String v = new StringBuilder().append(recBox[0]).append(",").append(recBox[1]).append(",")
						.append(recBox[2]).append(",").append(recBox[3]).toString();
				builder.withValue("data10", v);
			}
			
			// Only inserts set mXEdit here, to 8 unless mIsFromLib is true, which later makes
			// data12 "8".
			if (!mIsFromLib) {
				mXEdit = 8;
			}
			break;
		case 2:
			builder = ContentProviderOperation.newUpdate(
					ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI, this.rowId));

			if (recBox != null) {
				String v = new StringBuilder().append(recBox[0]).append(",").append(recBox[1]).append(",")
						.append(recBox[2]).append(",").append(recBox[3]).toString();
				builder.withValue("data10", v);
			} else {
				// An update with no rec array clears data10, while state 3 leaves data10
				// untouched.
				builder.withValue("data10", null);
			}

			break;
		case 3:
			builder = ContentProviderOperation.newUpdate(
					ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI, this.rowId));

			break;
		default:

			break;
		}

		builder.withValue("contact_id", id);

		 builder.withValue("content_mimetype", type);
		 // data2 and data3 take subtype and label here but are written again below with the given
		 // and family names, and a builder keeps the last value given for a key.
		 builder.withValue("data2", subtype);
		 builder.withValue("data3", label);
		if (mXEdit > 0) {
			builder.withValue("data12", String.valueOf(mXEdit));
		}

		builder.withValue("data4", prefix);
		builder.withValue("data6", suffix);

		builder.withValue("data2", givenname);
		builder.withValue("data5", middlename);
		builder.withValue("data3", famillyname);

		// data8 and data7 hold the result of CardUtils.getStringPinyin for the family and given
		// names, called with true and false respectively.
		String t = CardUtils.getStringPinyin(famillyname, true);
		builder.withValue("data8", t);

		t = CardUtils.getStringPinyin(givenname, false);
		builder.withValue("data7", t);

		// data1 gets the combined display string from CardUtils.formatName over all five parts.
		builder.withValue("data1", format());
		op = builder.build();

		return op;
	}

	/**
	 * Read order must match writeData: prefix, given, middle, family, suffix.
	 */
	void readData(ObjectInputStream ois) throws Exception {
		prefix = ois.readObject().toString();
		givenname = ois.readObject().toString();
		middlename = ois.readObject().toString();
		famillyname = ois.readObject().toString();
		suffix = ois.readObject().toString();

	}

	@Override
	 void writeData(ObjectOutputStream oos) throws IOException {
		super.writeData(oos);
		wirteString(oos, prefix);
		wirteString(oos, givenname);
		wirteString(oos, middlename);
		wirteString(oos, famillyname);
		wirteString(oos, suffix);

	}

	/**
	 * Reads the view first, so bind must have run; true when at least one of the five trimmed
	 * parts is non-empty.
	 */
	@Override
	public boolean isValid() {
		fresh();
		return !TextUtils.isEmpty(prefix) || !TextUtils.isEmpty(givenname) || !TextUtils.isEmpty(middlename)
				|| !TextUtils.isEmpty(famillyname) || !TextUtils.isEmpty(suffix);
	}

}
