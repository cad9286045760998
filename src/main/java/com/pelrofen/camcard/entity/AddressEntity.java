/*
 * An editable postal address entry that keeps six address strings and optional recognition boxes.
 * attach inflates an entry layout once, fills six text fields and wires an expander checkbox that
 * hides the province, country and PO box fields while it is checked. fresh copies edited text back
 * into the fields, and buildOperation turns them into an insert, update or delete on CardContent
 * rows, chosen by the inherited state. fresh, getStreet, showAllField and buildOperation all read
 * from view, so attach must run first. readData and writeData stream the same fields in the same
 * order.
 */
package com.pelrofen.camcard.entity;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelrofen.camcard.R;
import com.pelrofen.camcard.provider.CardContacts;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AddressEntity extends ContactEntity {

	/**
	 * buildOperation stores these in the data4 to data9 columns, and a joined form of them in
	 * data1.
	 */
	public String street, extended_address, city, region, country, postcode;
	/**
	 * The province, country and PO box views, which the expander hides or shows together.
	 */
	View[] detailsView;
	/**
	 * True while the detail views are shown; the checkbox listener keeps it as the inverse of the
	 * checked state.
	 */
	boolean isMoreShowed = false;
	/**
	 * Up to two boxes of four ints. Index 0 serves every field but postcode, which uses index 1,
	 * and both are written into data10.
	 */
	int[][] recBoxes;

	public AddressEntity(int subtype, String name, String street,
			String pobox, String city, String state, String country,
			String postcode, int[][] recBoxes) {
		super(3, subtype, name, null);
		this.street = street;
		this.extended_address = pobox;
		this.city = city;
		this.region = state;
		this.country = country;
		this.postcode = postcode;
		// A null or single-entry array is dropped, so recBoxes stays null: no focus boxes are
		// attached, an insert omits data10 and an update clears it.
		if (recBoxes != null && recBoxes.length > 1) {
			this.recBoxes = recBoxes;
			// A missing postcode box falls back to the first one. The array is stored by
			// reference, so this also changes the caller's array.
			if (recBoxes[1] == null) {
				recBoxes[1] = recBoxes[0];
			}
		}
	}

	/**
	 * The superclass reads its part of the stream first, then readData reads this entry's fields
	 * in the order writeData wrote them.
	 */
	public AddressEntity(ObjectInputStream ois) throws Exception {
		super(ois);
		readData(ois);
	}

	public AddressEntity(int subtype, String name, String street,
			String pobox, String city, String state, String country,
			String postcode) {
		this(subtype, name, street, pobox, city, state, country, postcode,
				null);
	}

	public boolean isMoreFieldShowed() {
		return isMoreShowed;
	}

	/**
	 * Checked means collapsed, so the checkbox gets the inverse of isshow; view must already
	 * exist.
	 */
	public void showAllField(boolean isshow) {
		isMoreShowed = isshow;
		CheckBox cb = (CheckBox) view.findViewById(R.id.btn_entry_expander);
		cb.setChecked(!isshow);
	}

	/**
	 * Inflates and adds the view to parent only on the first call. Later calls just swap context
	 * and callbacks and return the same view.
	 */
	@Override
	public View attach(Context context, ViewGroup parent,
			OnEntityClick onClick, OnLabelSelect onSelect) {
		this.parent = parent;
		this.mContext = context;
		this.onClick = onClick;
		this.onSelect = onSelect;
		if (view == null) {
			view = View.inflate(context, R.layout.entry_address, null);
			detailsView = new View[3];
			detailsView[0] = view.findViewById(R.id.box_province);
			detailsView[1] = view.findViewById(R.id.box_country);
			detailsView[2] = view.findViewById(R.id.box_pobox);
			((TextView) detailsView[0]).setText(this.region);
			((TextView) detailsView[1]).setText(this.country);
			((TextView) detailsView[2]).setText(this.extended_address);

			((TextView) view.findViewById(R.id.box_street))
					.setText(this.street);
			((TextView) view.findViewById(R.id.box_city)).setText(this.city);
			((TextView) view.findViewById(R.id.box_postcode))
					.setText(this.postcode);

			CheckBox cb = (CheckBox) view
					.findViewById(R.id.btn_entry_expander);
			// Checked hides the three detail views and unchecked shows them.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					isMoreShowed = !isChecked;
					for (View v : detailsView) {
						v.setVisibility(isChecked ? View.GONE : View.VISIBLE);
					}

				}
			});
			// Starts collapsed; the listener is registered first so that, if this changes the
			// state, it also hides the details.
			cb.setChecked(true);

			initLs();
			// Postcode gets its own box; the other five fields share box 0.
			if (recBoxes != null) {
				attachFocus(R.id.box_province, recBoxes[0]);
				attachFocus(R.id.box_country, recBoxes[0]);
				attachFocus(R.id.box_city, recBoxes[0]);
				attachFocus(R.id.box_street, recBoxes[0]);
				attachFocus(R.id.box_pobox, recBoxes[0]);
				attachFocus(R.id.box_postcode, recBoxes[1]);
			}

			attachTextChange(R.id.box_province);
			attachTextChange(R.id.box_country);
			attachTextChange(R.id.box_city);
			attachTextChange(R.id.box_pobox);
			attachTextChange(R.id.box_street);
			attachTextChange(R.id.box_postcode);

			attachLable();
			attachDelete();
			// Reached only on first inflation, so the view is never added to parent twice.
			parent.addView(view);
		}

		return view;
	}
	/**
	 * Delegates with isAsia false, which selects the standard layout.
	 */
	@Override
	public View attach(Context context, ViewGroup parent
			,boolean isShowDelete , OnEntityClick onClick, OnLabelSelect onSelect,boolean isCorp) {
		return attach(context, parent, isShowDelete, onClick, onSelect, isCorp, false);
	}

	/**
	 * Same flow as the four-argument attach, but it picks the layout from isAsia, the field
	 * backgrounds from isCorp and the delete button state from isShowDelete.
	 */
	public View attach(Context context, ViewGroup parent
			,boolean isShowDelete , OnEntityClick onClick, OnLabelSelect onSelect,boolean isCorp,boolean isAsia) {
		this.parent = parent;
		this.mContext = context;
		this.onClick = onClick;
		this.onSelect = onSelect;
		if (view == null) {
			// Both layouts must contain every id looked up below, since each lookup is cast
			// without a null check.
			view = View.inflate(context, isAsia ?R.layout.entry_address_asia: R.layout.entry_address, null);
			detailsView = new View[3];
			detailsView[0] = view.findViewById(R.id.box_province);
			detailsView[1] = view.findViewById(R.id.box_country);
			detailsView[2] = view.findViewById(R.id.box_pobox);
			((TextView) detailsView[0]).setText(this.region);
			((TextView) detailsView[1]).setText(this.country);
			((TextView) detailsView[2]).setText(this.extended_address);

			((TextView) view.findViewById(R.id.box_street))
					.setText(this.street);
			((TextView) view.findViewById(R.id.box_city)).setText(this.city);
			((TextView) view.findViewById(R.id.box_postcode))
					.setText(this.postcode);
			((TextView) detailsView[0]).setBackgroundResource(isCorp?R.drawable.global_edittext_bg_corp:R.drawable.global_edittext_bg);
			((TextView) detailsView[1]).setBackgroundResource(isCorp?R.drawable.global_edittext_bg_corp:R.drawable.global_edittext_bg);
			((TextView) detailsView[2]).setBackgroundResource(isCorp?R.drawable.global_edittext_bg_corp:R.drawable.global_edittext_bg);
			((TextView) view.findViewById(R.id.box_street)).setBackgroundResource(isCorp?R.drawable.global_edittext_bg_corp:R.drawable.global_edittext_bg);
			((TextView) view.findViewById(R.id.box_city)).setBackgroundResource(isCorp?R.drawable.global_edittext_bg_corp:R.drawable.global_edittext_bg);
			((TextView) view.findViewById(R.id.box_postcode)).setBackgroundResource(isCorp?R.drawable.global_edittext_bg_corp:R.drawable.global_edittext_bg);

			CheckBox cb = (CheckBox) view
					.findViewById(R.id.btn_entry_expander);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					isMoreShowed = !isChecked;
					for (View v : detailsView) {
						v.setVisibility(isChecked ? View.GONE : View.VISIBLE);
					}

				}
			});
			cb.setChecked(true);

			initLs();
			if (recBoxes != null) {
				attachFocus(R.id.box_province, recBoxes[0]);
				attachFocus(R.id.box_country, recBoxes[0]);
				attachFocus(R.id.box_city, recBoxes[0]);
				attachFocus(R.id.box_street, recBoxes[0]);
				attachFocus(R.id.box_pobox, recBoxes[0]);
				attachFocus(R.id.box_postcode, recBoxes[1]);
			}

			attachTextChange(R.id.box_province);
			attachTextChange(R.id.box_country);
			attachTextChange(R.id.box_city);
			attachTextChange(R.id.box_pobox);
			attachTextChange(R.id.box_street);
			attachTextChange(R.id.box_postcode);

			attachLable();
			attachDelete(isShowDelete);
			parent.addView(view);
		}

		return view;
	}


	/**
	 * Joins PO box, street, city, region, postcode and country with single spaces. A null field is
	 * skipped but its space is kept, so an entry with only city "Oslo" and country "Norway" yields
	 * "  Oslo   Norway".
	 */
	public String formated() {
		StringBuilder sb = new StringBuilder("");
		if (this.extended_address != null)
			sb.append(this.extended_address);
		sb.append(" ");
		if (this.street != null)
			sb.append(this.street);
		sb.append(" ");

		if (this.city != null)
			sb.append(this.city);
		sb.append(" ");
		if (this.region != null)
			sb.append(this.region);
		sb.append(" ");
		if (this.postcode != null)
			sb.append(this.postcode);
		sb.append(" ");
		if (this.country != null)
			sb.append(this.country);
		return sb.toString();

	}

	/**
	 * Overwrites all six fields with trimmed text from view, so blank boxes become "" rather than
	 * null.
	 */
	@Override
	public void fresh() {
		TextView tv = (TextView) view.findViewById(R.id.box_pobox);
		this.extended_address = tv.getText().toString().trim();

		tv = (TextView) view.findViewById(R.id.box_street);
		this.street = tv.getText().toString().trim();

		tv = (TextView) view.findViewById(R.id.box_city);
		this.city = tv.getText().toString().trim();

		tv = (TextView) view.findViewById(R.id.box_province);
		this.region = tv.getText().toString().trim();

		tv = (TextView) view.findViewById(R.id.box_country);
		this.country = tv.getText().toString().trim();

		tv = (TextView) view.findViewById(R.id.box_postcode);
		this.postcode = tv.getText().toString().trim();

	}

	/**
	 * True only when all six fields are null or empty.
	 */
	@Override
	public boolean isEmptyInternal() {
		return TextUtils.isEmpty(extended_address)
				&& TextUtils.isEmpty(street) && TextUtils.isEmpty(city)
				&& TextUtils.isEmpty(region) && TextUtils.isEmpty(country)
				&& TextUtils.isEmpty(postcode);
	}
	
	/**
	 * Reads the untrimmed text straight from the view rather than the street field, so it reflects
	 * edits not yet picked up by fresh.
	 */
	public String getStreet(){
		return  ((TextView) view.findViewById(R.id.box_street)).getText().toString();
	}

	/**
	 * Calls fresh first so the row reflects on-screen edits. State 0 gives null, 1 an insert (or
	 * null if empty), 2 an update (or a delete if empty) and 3 a delete.
	 */
	@Override
	public ContentProviderOperation buildOperation(long id) {
		ContentProviderOperation.Builder builder = null;
		fresh();
		boolean isEmpty = isEmptyInternal();
		switch (state) {

		case 0:
			return null;
		case 1:
			if (isEmpty)
				return null;
			builder = ContentProviderOperation
					.newInsert(CardContacts.CardContent.CONTENT_URI);
			if (recBoxes != null){
				// Eight comma-separated ints, with -1s for a missing box; boxes {1,2,3,4} and null
				// give "1,2,3,4,-1,-1,-1,-1".
				String bstr = 
					(recBoxes[0] == null ? "-1,-1,-1,-1," :
							(recBoxes[0][0] + ","
							+ recBoxes[0][1] + "," + recBoxes[0][2]
							+ "," + recBoxes[0][3]+",")) + 
					(recBoxes[1] == null ? "-1,-1,-1,-1" :
							(recBoxes[1][0] + ","
							+ recBoxes[1][1] + "," + recBoxes[1][2]
							+ "," + recBoxes[1][3]));
				builder.withValue("data10",
						bstr);
			}

			// When isFromLib() is false, mXEdit becomes 8, which goes to data12 below.
			if (!super.isFromLib()) {
				mXEdit = 8;
			}
			break;
		case 2:
			// an update that clears every field removes the row
			if (isEmpty)
				return ContentProviderOperation
						.newDelete(ContentUris.withAppendedId(
								CardContacts.CardContent.CONTENT_URI, rowId)).build();
			builder = ContentProviderOperation
					.newUpdate(ContentUris.withAppendedId(
							CardContacts.CardContent.CONTENT_URI, rowId));

			// Without boxes, an update sets data10 to null instead of keeping the stored value.
			if (recBoxes != null){
				String bstr = 
					(recBoxes[0] == null ? "-1,-1,-1,-1,"
							: 
							recBoxes[0][0] + "," + recBoxes[0][1]
									+ "," + recBoxes[0][2] + ","
									+ recBoxes[0][3] + ",")+
					(recBoxes[1] == null ? "-1,-1,-1,-1" :
						(recBoxes[1][0] + ","
						+ recBoxes[1][1] + "," + recBoxes[1][2]
						+ "," + recBoxes[1][3]));
				builder.withValue("data10",
						bstr);
			}
			else
				builder.withValue("data10", null);
			break;
		// Deletes the row by rowId whatever the field contents are.
		case 3:
			builder = ContentProviderOperation
					.newDelete(ContentUris.withAppendedId(
							CardContacts.CardContent.CONTENT_URI, rowId));
			return builder.build();

		}
		// Columns shared by insert and update.
		builder.withValue("contact_id", id);
		builder.withValue("content_mimetype", type);
		builder.withValue("data2", subtype);

		// data12 is written only when mXEdit is positive.
		if (mXEdit > 0)
			builder.withValue(
					"data12", String
							.valueOf(mXEdit));

		// The custom label is stored only for subtype 0.
		if (subtype == 0)
			builder
					.withValue("data3",
							this.label);
		builder.withValue("data4", street);
		builder.withValue("data5",
				this.extended_address);
		builder.withValue("data6", city);
		builder.withValue("data7", region);
		builder.withValue("data8", postcode);
		builder.withValue("data9", country);
		builder.withValue("data1", this
				.formated());
		return builder.build();
	}

	/**
	 * Must read in the same order as writeData writes. Each value goes through toString, and
	 * recBoxes is restored as written, without the constructor's length check or fallback.
	 */
	void readData(ObjectInputStream ois) throws Exception {
		street = ois.readObject().toString();
		extended_address = ois.readObject().toString();
		city = ois.readObject().toString();
		region = ois.readObject().toString();
		country = ois.readObject().toString();
		postcode = ois.readObject().toString();

		this.recBoxes = (int[][]) ois.readObject();
	}

	/**
	 * Writes the superclass data first, then six strings, then recBoxes, matching readData.
	 */
	@Override
	void writeData(ObjectOutputStream oos) throws IOException {
		super.writeData(oos);
		wirteString(oos, street);
		wirteString(oos, extended_address);
		wirteString(oos, city);
		wirteString(oos, region);
		wirteString(oos, country);
		wirteString(oos, postcode);

		oos.writeObject(recBoxes);

	}

	/**
	 * Returns the stored array itself, so changes made through it affect this entry.
	 */
	public int[][] getAddTrimBound() {
		return recBoxes;
	}
}
