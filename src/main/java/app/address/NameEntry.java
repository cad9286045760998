/*
 * Edits a contact's structured name: prefix, given, middle, family and suffix. bind copies the
 * stored strings into five text boxes, hides the prefix, middle and suffix boxes through a hidden
 * expander checkbox, and attaches focus and text-change listeners from ContactEntry. fresh later
 * copies the trimmed box text back into the fields; isValid and the serialization methods depend
 * on that copy. Entries are written with writeFields and rebuilt through the stream constructor,
 * which reads the same five strings in the same order.
 */
package app.address;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.CardUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class NameEntry extends ContactEntry {
    public String prefix;
    public String givenname;
    public String middlename;
    public String famillyname;
    public String suffix;
    /**
     * The prefix, middle-name and suffix boxes, in that order; the expander listener toggles
     * exactly these three together.
     */
    View[] views;

    /**
     * Passes entry code 1 to ContactEntry. trimBound goes into the inherited field, and bind
     * checks it to choose between bindFocusListener and bindViewFocusListener.
     */
    public NameEntry(String prefix, String givenname, String middlename, String famillyname, String suffix, int[] trimBound) {
        super(1);

        this.prefix = prefix;
        this.givenname = givenname;
        this.middlename = middlename;
        this.famillyname = famillyname;
        this.suffix = suffix;
        this.trimBound = trimBound;

    }
    
    /**
     * A null trimBound makes bind attach bindViewFocusListener to each box instead of bounded
     * focus listeners.
     */
    public NameEntry(String prefix, String givenname, String middlename, String famillyname, String suffix) {
        this(prefix, givenname, middlename, famillyname, suffix, null);
    }
    
    /**
     * ContactEntry reads its own fields first, then readFields takes the five name strings. This
     * matches the order writeFields produces.
     */
    public NameEntry(ObjectInputStream stream) throws Exception {
    	super(stream);
    	readFields(stream);
    }

    /**
     * Runs the full bind, then stores the listener for the entry's callbacks.
     */
    @Override
    public View bind(View parent, EntryListener listener, boolean newView) {
    	bind(parent, newView);
    	this.listener = listener ;
    	return parent;
    }

    @Override
    public void bind(View parent, boolean newView) {
        this.view = parent;
        
        // The array is rebuilt on each bind, so the expander callback always acts on the boxes of
        // the most recently bound view.
        views = new View[3];
        views[0] = parent.findViewById(R.id.box_name_prefix);
        views[1] = parent.findViewById(R.id.box_middle_name);
        views[2] = parent.findViewById(R.id.box_name_suffix);
        ((TextView)views[0]).setText(this.prefix);
        ((TextView)views[1]).setText(this.middlename);
        ((TextView)views[2]).setText(this.suffix);
        
        ((TextView)parent.findViewById(R.id.box_first_name)).setText(this.givenname);
        ((TextView)parent.findViewById(R.id.box_last_name)).setText(this.famillyname);
        
        // The checkbox is never shown. It exists only to drive the visibility of the three
        // optional boxes.
        CheckBox btn = (CheckBox) parent.findViewById(R.id.btn_entry_expander);
        btn.setVisibility(View.GONE);
        btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(View v : views){
                	v.setVisibility(isChecked? View.GONE : View.VISIBLE);
                }
            }
        });
        // The listener is installed first, so switching to checked fires it and hides prefix,
        // middle and suffix, leaving first and last name visible. CompoundButton only notifies on
        // a real change, so a box that is already checked gets no callback.
        btn.setChecked(true);
        // With bounds, all five boxes share the same trimBound array; without bounds, each box
        // gets the plain view focus listener.
        if(trimBound != null){
        	bindFocusListener(R.id.box_name_prefix, trimBound);
        	bindFocusListener(R.id.box_middle_name, trimBound);
        	bindFocusListener(R.id.box_name_suffix, trimBound);
        	bindFocusListener(R.id.box_first_name, trimBound);
        	bindFocusListener(R.id.box_last_name, trimBound);
        }else{
        	bindViewFocusListener(views[0]);
        	bindViewFocusListener(views[1]);
        	bindViewFocusListener(views[2]);
        	bindViewFocusListener(parent.findViewById(R.id.box_first_name));
        	bindViewFocusListener(parent.findViewById(R.id.box_last_name));
        }
        // Watchers are added after every setText above, so filling the boxes from the fields does
        // not count as a user edit.
        bindTextWatchersById(R.id .box_name_prefix);
        bindTextWatchersById(R.id .box_middle_name);
        bindTextWatchersById(R.id .box_name_suffix);
        bindTextWatchersById(R.id .box_first_name);
        bindTextWatchersById(R.id .box_last_name);
    }
    
    /**
     * Same as the two-argument bind, but calls the single-argument bind, and the listener is
     * stored only after binding finishes.
     */
    @Override
    public View bind(View v, EntryListener listener){
    	bind(v);
    	this.listener = listener ;
    	return v;
    }
    
    
    
    /**
     * Repeats the steps of bind(View, boolean): fill the boxes, hide the optional three, attach
     * focus listeners, then text watchers.
     */
    @Override
    public void bind(View v) {
        this.view = v;
        
        views = new View[3];
        views[0] = v.findViewById(R.id.box_name_prefix);
        views[1] = v.findViewById(R.id.box_middle_name);
        views[2] = v.findViewById(R.id.box_name_suffix);
        ((TextView)views[0]).setText(this.prefix);
        ((TextView)views[1]).setText(this.middlename);
        ((TextView)views[2]).setText(this.suffix);
        
        ((TextView)v.findViewById(R.id.box_first_name)).setText(this.givenname);
        ((TextView)v.findViewById(R.id.box_last_name)).setText(this.famillyname);
        
        CheckBox btn = (CheckBox) v.findViewById(R.id.btn_entry_expander);
        btn.setVisibility(View.GONE);
        btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(View v : views){
                	v.setVisibility(isChecked? View.GONE : View.VISIBLE);
                }
            }
        });
        btn.setChecked(true);
        if(trimBound != null){
        	bindFocusListener(R.id.box_name_prefix, trimBound);
        	bindFocusListener(R.id.box_middle_name, trimBound);
        	bindFocusListener(R.id.box_name_suffix, trimBound);
        	bindFocusListener(R.id.box_first_name, trimBound);
        	bindFocusListener(R.id.box_last_name, trimBound);
        }else{
        	bindViewFocusListener(views[0]);
        	bindViewFocusListener(views[1]);
        	bindViewFocusListener(views[2]);
        	bindViewFocusListener(v.findViewById(R.id.box_first_name));
        	bindViewFocusListener(v.findViewById(R.id.box_last_name));
        }
        bindTextWatchersById(R.id .box_name_prefix);
        bindTextWatchersById(R.id .box_middle_name);
        bindTextWatchersById(R.id .box_name_suffix);
        bindTextWatchersById(R.id .box_first_name);
        bindTextWatchersById(R.id .box_last_name);
    }
    
    /**
     * Formats the stored fields, so edits in the boxes show up only after fresh() has copied them
     * back.
     */
    @Override
    public String format() {
        return CardUtils.formatName(prefix, givenname, middlename, famillyname, suffix);
    }
    /**
     * Requires a prior bind, since it reads from view. Each value is trimmed, so input that is
     * only spaces becomes an empty string.
     */
    @Override
    public void fresh(){
    	 givenname = ((TextView)view.findViewById(R.id.box_first_name)).getText().toString().trim();
         famillyname = ((TextView)view.findViewById(R.id.box_last_name)).getText().toString().trim();
         middlename = ((TextView)view.findViewById(R.id.box_middle_name)).getText().toString().trim();
         suffix = ((TextView)view.findViewById(R.id.box_name_suffix)).getText().toString().trim();
         prefix = ((TextView)view.findViewById(R.id.box_name_prefix)).getText().toString().trim();
    }

    /**
     * Checks the stored fields without calling fresh. A field counts as empty when it is null or
     * "", and the result is true only if all five are empty.
     */
    @Override
    public boolean isEmptyInternal() {
        return TextUtils.isEmpty(givenname) && TextUtils.isEmpty(famillyname)
                && TextUtils.isEmpty(middlename) && TextUtils.isEmpty(suffix) && TextUtils.isEmpty(prefix);
    }
    /**
     * Calls fresh first, so the result reflects what is on screen. It returns true as soon as any
     * one of the five trimmed values is non-empty.
     */
    @Override
    public boolean isValid(){
    	fresh();
    	return !TextUtils.isEmpty(prefix) || !TextUtils.isEmpty(givenname)
                || !TextUtils.isEmpty(middlename) || !TextUtils.isEmpty(famillyname) || !TextUtils.isEmpty(suffix);
    }

	/**
	 * Reads five objects in the order writeFields writes them: prefix, given, middle, family,
	 * suffix. Each object is turned into a String with toString.
	 */
	void readFields(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		prefix = stream.readObject().toString();
        givenname = stream.readObject().toString();
        middlename = stream.readObject().toString();
        famillyname = stream.readObject().toString();
        suffix = stream.readObject().toString();
	}
	/**
	 * The base fields go first, then the five name strings. Reordering either side breaks the
	 * stream constructor.
	 */
	@Override
	void writeFields(ObjectOutputStream stream) throws IOException {
		super.writeFields(stream);
		writeString(stream, prefix);
        writeString(stream, givenname);
        writeString(stream, middlename);
        writeString(stream, famillyname);
        writeString(stream, suffix);
	}
}
