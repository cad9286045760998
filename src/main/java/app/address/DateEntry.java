/*
 * Date-valued contact field whose row uses a date layout with a DateButton instead of a plain text
 * field, while reusing the base class's serialization, label spinner and state tracking.
 */
package app.address;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelrofen.view.DateButton;

import java.io.ObjectInputStream;

public class DateEntry extends ContactEntry {

    /**
     * isShow sets eventLabel, which makes initLs hide the label with id 3 unless subType is 3.
     */
    public DateEntry(int subType, String lable, String data, boolean isShow) {
        super(ContactEntry.TYPE_EVENTDAY, subType, lable, data);
        eventLabel = isShow;
    }
    public DateEntry(ObjectInputStream parcel) throws Exception {
        super(parcel);
    }


    /**
     * Unlike the base attach, binds the spinner and delete button before initLs, fills the
     * DateButton from data, and adds watchers after adding the view; the data field gets no focus
     * listener.
     */
    @Override
    public View attach(Context context, ViewGroup container, boolean showDel, EntryListener l,
                       ItemSelectListener i, boolean ocr) {
        this.container = container;
        this.context = context;
        listener = l;
        itemSelectListener = i;
        if (view == null) {
            view = View.inflate(context, com.pelrofen.camcard.enterprise.R.layout.entry_date, null);
            bindLabelSpinner();
            bindDeleteButtonMode(showDel);
            initLs();
            DateButton tv = (DateButton) view.findViewById(com.pelrofen.camcard.enterprise.R.id.data);
            tv.setDate(data);
            container.addView(view);
            // DateButton is passed as a TextView, so changes to its text mark the entry modified;
            // the type is never phone here, so no phone formatter is added.
            addTextWatchers(tv);
        }
        return view;
    }

    @Override
    public View attach(Context context, ViewGroup container, EntryListener l,
                       ItemSelectListener i) {
        this.container = container;
        this.context = context;
        listener = l;
        itemSelectListener = i;
        if (view == null) {
            view = View.inflate(context, com.pelrofen.camcard.enterprise.R.layout.entry_date, null);
            bindLabelSpinner();
            bindDeleteButton();
            initLs();
            DateButton tv = (DateButton) view.findViewById(com.pelrofen.camcard.enterprise.R.id.data);
            tv.setDate(data);
            container.addView(view);
            addTextWatchers(tv);
        }
        return view;
    }
}
