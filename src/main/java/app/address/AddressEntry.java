/*
 * Holds one postal address as six strings and shows them in an editable form, using one of two
 * layouts chosen by isAsia. attach builds the form once and wires its focus, text, label and
 * delete handlers. fresh copies the trimmed form text back into the fields. writeFields and
 * readFields store and restore the six strings and then trimBound2, in the same order. fresh and
 * the getters look views up in the view built by attach, using the isAsia value from the most
 * recent attach call.
 */
package app.address;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AddressEntry extends ContactEntry {

    /**
     * Holds two bound arrays. Index 0 is passed for the province, country, city, street and pobox
     * boxes, and index 1 for the postcode box.
     */
    int[][] trimBound2;

    public String street;
    public String extended_address;
    public String city;
    public String region;
    public String country;
    public String postcode;

    View[] views;

    /**
     * Picks the layout and every view ID used below; attach sets it on each call.
     */
    public boolean isAsia;

    public AddressEntry(int id, String label, String street
    , String extended_address, String city, String region, String country,
            String postcode, int[][] trimBound2) {
        super(3, id, label, null);

        this.street = street;
        this.extended_address = extended_address;
        this.city = city;
        this.region = region;
        this.country = country;
        this.postcode = postcode;

        // A null, empty or one-element array leaves trimBound2 null, so attach falls back to the
        // plain focus listeners. A null second bound is replaced in the caller's own array, so the
        // postcode box then shares the first bound.
        if (null != trimBound2 && trimBound2.length > 1) {
            this.trimBound2 = trimBound2;

            if (null == trimBound2[1]) {
                trimBound2[1] = trimBound2[0];
            }
        }

    }

    public AddressEntry(int id, String label, String street
    , String extended_address, String city, String region, String country,
            String postcode) {
        // Passes no bounds, so this entry always gets the plain focus listeners.
        this(id, label, street, extended_address,
                city, region, country, postcode, null);
    }

    public AddressEntry(ObjectInputStream stream) throws Exception {
        super(stream);

        // The superclass consumes its part of the stream first, matching writeFields, which writes
        // the superclass fields before the address fields.
        readFields(stream);
    }

    /**
     * Joins the pobox, street, city, region, postcode and country values, in that order, with a
     * space after each but the last. Null parts add nothing, but their separators stay. For
     * example, city "Paris" and country "France" with all else null give "  Paris   France", with
     * two leading spaces and three between. An entry with every field null gives five spaces.
     */
    public String formated() {

        StringBuilder sb = new StringBuilder();
        if (null != extended_address) {
            sb.append(extended_address);
        }
        sb.append(" ");
        if (null != street) {
            sb.append(street);
        }
        sb.append(" ");
        if (null != city) {
            sb.append(city);
        }
        sb.append(" ");
        if (null != region) {
            sb.append(region);
        }
        sb.append(" ");
        if (null != postcode) {
            sb.append(postcode);
        }
        sb.append(" ");
        if (null != country) {
            sb.append(country);
        }

        return sb.toString();
    }

    @Override
    public View attach(Context context, ViewGroup container, boolean editMode
            , EntryListener listener, ItemSelectListener itemSelectListener, boolean isReadMode) {
        // Defaults to the non-Asia layout.
        return attach(context, container,editMode,listener,itemSelectListener,isReadMode,false);
    }

    public View attach(Context context, ViewGroup container, boolean editMode,
            EntryListener listener, ItemSelectListener itemSelectListener,
            boolean isReadMode,boolean isAsia) {
        // These are overwritten on every call, even when the view already exists.
        this.container = container;
        this.context = context;
        this.listener = listener;
        this.itemSelectListener = itemSelectListener;
        this.isAsia = isAsia;

        // Inflation, wiring and adding to the container happen only on the first call; later calls
        // just return the existing view.
        if (view == null) {
            int res = isAsia?R.layout.entry_address_asia:R.layout.entry_address;
            view = View.inflate(context, res, null);
            // Holds, in order, the province, country and pobox boxes, which are used for the
            // initial text, pobox visibility and fallback focus listeners.
            views = new View[3];
            views[0] = view.findViewById(isAsia?R.id.box_province_asia:R.id.box_province);
            views[1] = view.findViewById(isAsia?R.id.box_country_asia:R.id.box_country);
            views[2] = view.findViewById(isAsia?R.id.box_pobox_asia:R.id.box_pobox);

            ((TextView) views[0]).setText(region);
            ((TextView) views[1]).setText(country);
            ((TextView) views[2]).setText(extended_address);

            TextView streetView = (TextView) view.findViewById(isAsia?R.id.box_street_asia:R.id.box_street);
            streetView.setText(street);
            TextView cityView = (TextView) view.findViewById(isAsia?R.id.box_city_asia:R.id.box_city);
            cityView.setText(city);
            TextView postcodeView = (TextView) view.findViewById(isAsia?R.id.box_postcode_asia:R.id.box_postcode);
            postcodeView.setText(postcode);

            // The pobox box is hidden when there is no extended address, so an empty row does not
            // show.
            if (TextUtils.isEmpty(extended_address)) {
                views[2].setVisibility(View.GONE);
            } else {
                views[2].setVisibility(View.VISIBLE);
            }

            initLs();
            // With bounds, listeners are bound by view ID and handed a bound array, with the
            // postcode box alone getting index 1. Without bounds, the views themselves get the
            // plain listener.
            if (null != trimBound2) {
                bindFocusListener(isAsia?R.id.box_province_asia:R.id.box_province, trimBound2[0]);
                bindFocusListener(isAsia?R.id.box_country_asia:R.id.box_country, trimBound2[0]);
                bindFocusListener(isAsia?R.id.box_city_asia:R.id.box_city, trimBound2[0]);
                bindFocusListener(isAsia?R.id.box_street_asia:R.id.box_street, trimBound2[0]);
                bindFocusListener(isAsia?R.id.box_pobox_asia:R.id.box_pobox, trimBound2[0]);
                bindFocusListener(isAsia?R.id.box_postcode_asia:R.id.box_postcode, trimBound2[1]);
            } else {
                bindViewFocusListener(views[0]);
                bindViewFocusListener(views[1]);
                bindViewFocusListener(views[2]);
                bindViewFocusListener(streetView);
                bindViewFocusListener(cityView);
                bindViewFocusListener(postcodeView);
            }

            // All six boxes get text watchers whichever focus-listener branch was taken.
            bindTextWatchersById(isAsia?R.id.box_province_asia:R.id.box_province);
            bindTextWatchersById(isAsia?R.id.box_country_asia:R.id.box_country);
            bindTextWatchersById(isAsia?R.id.box_city_asia:R.id.box_city);
            bindTextWatchersById(isAsia?R.id.box_pobox_asia:R.id.box_pobox);
            bindTextWatchersById(isAsia?R.id.box_street_asia:R.id.box_street);
            bindTextWatchersById(isAsia?R.id.box_postcode_asia:R.id.box_postcode);

            bindLabelSpinner();

            bindDeleteButtonMode(editMode);

            container.addView(view);
        }
        return view;
    }

    @Override
    public boolean isEmptyInternal() {
        // True only when all six parts are null or empty; a single filled part makes the entry
        // non-empty.
        return TextUtils.isEmpty(this.extended_address)
                && TextUtils.isEmpty(this.street) && TextUtils.isEmpty(this.city)
                && TextUtils.isEmpty(this.region) && TextUtils.isEmpty(this.country)
                && TextUtils.isEmpty(this.postcode);
    }

    @Override
    public void fresh() {
        // Reads each box from the current view and trims it. An empty box therefore stores ""
        // rather than null.
        this.extended_address = ((TextView) this.view
                .findViewById(isAsia?R.id.box_pobox_asia:R.id.box_pobox)).getText().toString().trim();
        this.street = ((TextView) this.view
                .findViewById(isAsia?R.id.box_street_asia:R.id.box_street)).getText().toString().trim();
        this.city = ((TextView) this.view
                .findViewById(isAsia?R.id.box_city_asia:R.id.box_city)).getText().toString().trim();
        this.region = ((TextView) this.view
                .findViewById(isAsia?R.id.box_province_asia:R.id.box_province)).getText().toString().trim();
        this.country = ((TextView) this.view
                .findViewById(isAsia?R.id.box_country_asia:R.id.box_country)).getText().toString().trim();
        this.postcode = ((TextView) this.view
                .findViewById(isAsia?R.id.box_postcode_asia:R.id.box_postcode)).getText().toString().trim();

    }

    /**
     * Returns the same array the entry holds, so changes by the caller affect later focus binding
     * and serialization.
     */
    public int[][] getAddTrimBound() {
        return trimBound2;
    }

    public TextView getCityTextView() {
        return (TextView) view.findViewById(isAsia?R.id.box_city_asia:R.id.box_city);
    }

    public TextView getCountryTextView() {
        return (TextView) view.findViewById(isAsia?R.id.box_country_asia:R.id.box_country);
    }

    public TextView getExtendedAddressTextView() {
        return (TextView) view.findViewById(isAsia?R.id.box_pobox_asia:R.id.box_pobox);
    }

    public TextView getPostcodeTextView() {
        return (TextView) view.findViewById(isAsia?R.id.box_postcode_asia:R.id.box_postcode);
    }

    public TextView getProvinceTextView() {
        return (TextView) view.findViewById(isAsia?R.id.box_province_asia:R.id.box_province);
    }

    public TextView getStreetTextView() {
        return (TextView) view.findViewById(isAsia?R.id.box_street_asia:R.id.box_street);
    }

    /**
     * Must read in the exact order writeFields writes: street, pobox, city, region, country,
     * postcode, then the bound array. Each string is taken through toString on the stored object.
     */
    void readFields(ObjectInputStream stream) throws IOException,
            ClassNotFoundException {
        street = stream.readObject().toString();
        extended_address = stream.readObject().toString();
        city = stream.readObject().toString();
        region = stream.readObject().toString();
        country = stream.readObject().toString();
        postcode = stream.readObject().toString();

        trimBound2 = (int[][]) stream.readObject();
    }

    @Override
    void writeFields(ObjectOutputStream stream) throws IOException {
        // The superclass fields go first so that a stream-built entry can read them back through
        // super(stream) before calling readFields.
        super.writeFields(stream);

        writeString(stream, street);
        writeString(stream, extended_address);
        writeString(stream, city);
        writeString(stream, region);
        writeString(stream, country);
        writeString(stream, postcode);

        // Written as a plain object, so a null trimBound2 reads back as null and the entry keeps
        // the plain focus listeners.
        stream.writeObject(trimBound2);
    }

}
