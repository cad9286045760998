/*
 * Edits a single labeled value, such as one data string with a label spinner, using the
 * entry_single_item layout. When isAuth is true, attach leaves the label spinner unbound, disables
 * the data box and gives it the corp background instead of binding the data field. Text watchers
 * and the delete button are attached either way. isAuth is serialized after the base ContactEntry
 * fields and read back in the same position.
 */
package app.address;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SingleEntry extends ContactEntry {
    public Boolean isAuth = false;

    /**
     * Passes entry code 10 to ContactEntry and records isAuth.
     */
    public SingleEntry(int type, boolean isAuth) {
        super(10);
        this.isAuth = isAuth;
    };

    public SingleEntry(int entryType) {
        super(entryType);
    }

    public SingleEntry(int entryType, int custom_count, String custom_label, String data) {
        super(entryType, custom_count, custom_label, data);
    }

    /**
     * Also uses entry code 10, as do the trimBound overload below and the boolean constructor
     * above.
     */
    public SingleEntry(int entryType, int custom_count, String custom_label, String data, boolean isAuth) {
        super(10, custom_count, custom_label, data);
        this.isAuth = isAuth;
    }
    
    public SingleEntry(int entryType, int custom_count, String custom_label, String data, int[] trimBound, boolean isAuth) {
        super(10, custom_count, custom_label, data, trimBound);
        this.isAuth = isAuth;
    }
    
    public SingleEntry(ObjectInputStream stream) throws Exception {
    	super(stream);
    	readFields(stream);
    }
    
    /**
     * Inflates and adds the view only the first time. Later calls just update container, context
     * and listeners.
     */
    @Override
    public View attach(Context context, ViewGroup parent, EntryListener listener,
            ItemSelectListener itemSelectListener) {
        this.container = parent;
        this.context = context;
        this.listener = listener;
        this.itemSelectListener = itemSelectListener;
        if (view == null) {
            view = View.inflate(context, R.layout.entry_single_item, null);
            initLs();
            if(isAuth){
            	((Spinner)view.findViewById(R.id.label)).setSelected(false);
            }else{
            	bindLabelSpinner();
            }
            
            TextView dataView = (TextView)view.findViewById(R.id.data);
            dataView.setText(this.data);
            // The input type comes from the stored type through inputTypeFor.
            dataView.setInputType(inputTypeFor(this.type));
            if(isAuth){//如果是授权的置灰
            	dataView.setEnabled(false);
            	dataView.setBackgroundResource(R.drawable.global_edittext_bg_corp);
            }else{
            	bindDataField();
            }
            bindDeleteButton();
            // Watchers are added after setText, so the initial data does not trigger them.
            addTextWatchers(dataView);
            parent.addView(view);
        }
        return view;
    }
    
    /**
     * Called from the stream constructor after ContactEntry has read its fields. It reads the
     * single boolean that writeFields appends.
     */
    void readFields(ObjectInputStream stream) throws IOException {
    	setIsAuth(stream.readBoolean());
	}
    @Override
    void writeFields(ObjectOutputStream stream) throws IOException {
    	super.writeFields(stream);
    	stream.writeBoolean(isAuth);
	}
    
	public static void main(String[] s) {

    }

	public Boolean getIsAuth() {
		return isAuth;
	}

	public void setIsAuth(Boolean isAuth) {
		this.isAuth = isAuth;
	}
}
