/*
 * Holds a single-value contact entry that carries an isAuth flag on top of the base entry data.
 * attach builds one single-item edit row and locks the label and value when isAuth is true.
 * buildOperation calls fresh and then emits an insert, update or delete for the card content
 * provider. The flag is streamed as one boolean after the base data.
 */
package com.pelrofen.camcard.entity;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrofen.camcard.R;
import com.pelrofen.camcard.provider.CardContacts;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SNSContactEntity extends ContactEntity{
    /**
     * This Boolean is unboxed in attach and writeData, so it must not be set to null.
     */
    public Boolean isAuth = Boolean.valueOf(false);
    
    public SNSContactEntity(int type){
    	super(type);
    }
    
    public SNSContactEntity(int type, int label, String label_custom, String data){
    	super(type, label, label_custom, data);
    }
    
    public SNSContactEntity(int type, int label, String label_custom, String data, boolean isAuth){
    	super(10, label, label_custom, data);
    	this.isAuth = isAuth;
    }

    public SNSContactEntity(int type, int label, String label_custom, String data, int[] bb, boolean isAuth){
    	super(10, label, label_custom, data, bb);
    	this.isAuth = isAuth;
    }
    
    public SNSContactEntity(int type, boolean isAuth){
    	super(10);
    	this.isAuth = isAuth;
    }
    
    public SNSContactEntity(ObjectInputStream ois) throws Exception{
        super(ois);
        readData(ois);
    }
    
    public Boolean getIsAuth() {
        return isAuth;
    }
    
    public void setIsAuth(Boolean isAuth) {
        this.isAuth = isAuth;
    }

    /**
     * Uses the same state switch as the organization entry: 0 gives null and 1 an insert unless
     * empty. 2 gives an update, or a delete when empty, and 3 a delete of rowId.
     */
    @Override
    public ContentProviderOperation buildOperation(long from)
    {
        ContentProviderOperation operation = null;
        ContentProviderOperation.Builder option = null;
    
        fresh();
        boolean nullForInternal = isEmptyInternal();
        switch(state){
        case 0:
            return null;
        case 1:
            if(!nullForInternal ){
                option = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
                // The single box is written as its first four ints joined by commas, e.g.
                // {1,2,3,4} becomes "1,2,3,4".
                if(recBox != null){
                	String tmp = recBox[0] + "," + recBox[1] + "," + recBox[2] + "," + recBox[3];
                	option.withValue("data10", tmp);
                }
                if(!mIsFromLib){
                    mXEdit = 8;
                }
            }else{
                return null;
            }
            break;
        case 2:
            if(!nullForInternal){
                option = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI, rowId));
                // On update, a missing box clears data10 instead of leaving the stored value in
                // place.
                if(recBox != null){
                	String tmp = recBox[0] + "," + recBox[1] + "," + recBox[2] + "," + recBox[3];
                	option.withValue("data10", tmp);
                }else
                    option.withValue("data10", null);
            }else{
                return ContentProviderOperation.newDelete(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI, rowId)).build();
            }
            break;
        case 3:
            return ContentProviderOperation.newDelete(ContentUris.withAppendedId(CardContacts.CardContent.CONTENT_URI, rowId)).build();
        default:
            break;
        }
        option.withValue("contact_id",  from);
        option.withValue("content_mimetype",    type);
        option.withValue("data2",        subtype);
        if(mXEdit > 0){
            option.withValue("data12", String.valueOf(mXEdit));
        }
        option.withValue("data4", String.valueOf(isAuth));
        if(subtype == 0)
            option.withValue("data3", label);
        // For type 6, this later withValue replaces the flag text put into data4 just above with
        // subtype. A custom label then also goes to data5, besides data3.
        if(type == 6){
        	option.withValue("data4", subtype);
        	if(subtype == 0){
        		option.withValue("data5", label);
        	}
        }

        option.withValue("data1", data);
        operation = option.build();
        
        return operation;
    }
    
    /**
     * Inflates and adds the row only when no view exists yet; repeated calls just store the new
     * context, parent and callbacks.
     */
    @Override
    public View attach(Context context, ViewGroup parent, OnEntityClick onClick, OnLabelSelect onSelect){
        this.parent     = parent;
        this.mContext   = context;
        this.onClick    = onClick;
        this.onSelect   = onSelect;
        if(view == null){
            view = View.inflate(context, R.layout.entry_single_item, null);
        
            initLs();
            // An isAuth entry gets a disabled label spinner and no label handler, and below a
            // disabled value box with the plain background and no focus handler.
            if(isAuth){
                Spinner ls = (Spinner)view.findViewById(R.id.label);
                ls.setSelected(false);
                ls.setEnabled(false);
            }else{
                attachLable();
            }
            
            TextView tv = (TextView)view.findViewById(R.id.data);
            tv.setText(data);
            tv.setInputType(getType(type));
            if(isAuth){
                tv.setEnabled(false);
                tv.setBackgroundResource(R.drawable.global_edittext_bg);
            }else{
                attachFocus();
            }
            attachDelete();
            attachTextChange(tv);
            
            parent.addView(view);
        }
        return view;
    }
    
    /**
     * Reads the one boolean that writeData appends after the base data; it must run after
     * super(ois) has consumed the base fields.
     */
    void readData(ObjectInputStream ois) throws Exception {
    	setIsAuth(ois.readBoolean());
    }

    @Override
    void writeData(ObjectOutputStream oos) throws IOException {
    	super.writeData(oos);
        oos.writeBoolean(isAuth);
    }
    
    public static void main(String[] args) {}
    
}
