/*
 * Holds an organization entry of company, department and job title, plus an optional array of
 * three four-int boxes, one per field. An attach overload inflates the edit row once and fills it
 * from the fields. buildOperation first calls fresh to copy the trimmed box text back, so a view
 * must already be attached. It then turns the entry into an insert, update or delete on the card
 * content provider. The stream constructor and writeData handle the base data first and then this
 * class's fields, in the same order.
 */
package com.pelrofen.camcard.entity;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrofen.camcard.R;
import com.pelrofen.camcard.provider.CardContacts;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class OrganizationEntity extends ContactEntity{
    
    public String company;
    public String department;
    public String title ;
    
    //[Company, Department, Position]
    int[][] recBoxes ;
    
    /**
     * Written to the is_primary column by buildOperation and read or set through the isPrimary and
     * setPrimary overrides.
     */
    public boolean isPrimary = false;
    
    
    @Override
    public void setPrimary(boolean b){
    	isPrimary = b;
    }
    @Override
    public boolean isPrimary(){
    	return isPrimary;
    }

    
    /**
     * recBoxes is kept only when it has exactly three entries; null or any other length leaves the
     * field null, so attach and buildOperation skip all box handling.
     */
    public OrganizationEntity(int subtype, String label, String company, String department, String title, int[][] recBoxes){
        super(4, subtype, label, null);
        this.company    = company;
        this.department = department;
        this.title      = title;
        if(recBoxes != null && recBoxes.length == 3)
        	this.recBoxes = recBoxes;
    }
    
    /**
     * Base fields are read through super first, then this class's fields through readData,
     * matching the order writeData uses.
     */
    public OrganizationEntity(ObjectInputStream ois) throws Exception{
        super(ois);
        readData(ois);
    }
    
    public OrganizationEntity(int subtype, String label, String company, String department, String title){
        this(subtype, label, company, department, title, null);
    }
    
    /**
     * The row is inflated, filled and added to parent only on the first call. Later calls just
     * store the new context, parent and callbacks and return the same view, without refilling the
     * text from the fields.
     */
    @Override
    public View attach(final Context context, ViewGroup parent, OnEntityClick onClick, OnLabelSelect onSelect){
        
        this.parent     = parent;
        this.mContext   = context;
        this.onClick    = onClick;
        this.onSelect   = onSelect;
        if(view == null){
            view = View.inflate(context, R.layout.entry_org, null);
        
            ((TextView)view.findViewById(R.id.box_company)).setText(company);
            ((TextView)view.findViewById(R.id.box_department)).setText(department);
            ((TextView)view.findViewById(R.id.box_jobtitle)).setText(title);
            
            // Box index 0 goes with company, 1 with department and 2 with title, so the array must
            // keep that order.
            if(recBoxes != null){
	            attachFocus(R.id.box_company, recBoxes[0]);
	            attachFocus(R.id.box_department, recBoxes[1]);
	            attachFocus(R.id.box_jobtitle, recBoxes[2]);
            }
            
            initLs();
            attachLable();
            attachDelete();
            attachTextChange(R.id.box_company);
            attachTextChange(R.id.box_department);
            attachTextChange(R.id.box_jobtitle);
            
            parent.addView(view);
        }
        
        return view;
    }
    
    /**
     * Same as the four-argument attach, except that isShowDelete is passed on to attachDelete.
     */
    @Override
    public View attach(Context context, ViewGroup parent, boolean isShowDelete, OnEntityClick onClick, OnLabelSelect onSelect){
        
        this.parent     = parent;
        this.mContext   = context;
        this.onClick    = onClick;
        this.onSelect   = onSelect;
        if(view == null){
            view = View.inflate(context, R.layout.entry_org, null);
        
            ((TextView)view.findViewById(R.id.box_company)).setText(company);
            ((TextView)view.findViewById(R.id.box_department)).setText(department);
            ((TextView)view.findViewById(R.id.box_jobtitle)).setText(title);
            
            if(recBoxes != null){
	            attachFocus(R.id.box_company, recBoxes[0]);
	            attachFocus(R.id.box_department, recBoxes[1]);
	            attachFocus(R.id.box_jobtitle, recBoxes[2]);
            }
            
            initLs();
            attachLable();
            attachDelete(isShowDelete);
            attachTextChange(R.id.box_company);
            attachTextChange(R.id.box_department);
            attachTextChange(R.id.box_jobtitle);
            
            parent.addView(view);
        }
        
        return view;
    }
    
    /**
     * Like the isShowDelete overload, but also gives all three text boxes the corp background when
     * isCorp is true and the default edit background otherwise.
     */
    @Override
    public View attach(final Context context, ViewGroup parent, boolean isShowDelete, OnEntityClick onClick, OnLabelSelect onSelect, boolean isCorp){
        
        this.parent     = parent;
        this.mContext   = context;
        this.onClick    = onClick;
        this.onSelect   = onSelect;
        if(view == null){
            view = View.inflate(context, R.layout.entry_org, null);
        
            ((TextView)view.findViewById(R.id.box_company)).setText(company);
            ((TextView)view.findViewById(R.id.box_department)).setText(department);
            ((TextView)view.findViewById(R.id.box_jobtitle)).setText(title);
            
            ((TextView)view.findViewById(R.id.box_company)).setBackgroundResource(isCorp?R.drawable.global_edittext_bg_corp:R.drawable.global_edittext_bg);
            ((TextView)view.findViewById(R.id.box_department)).setBackgroundResource(isCorp?R.drawable.global_edittext_bg_corp:R.drawable.global_edittext_bg);
            ((TextView)view.findViewById(R.id.box_jobtitle)).setBackgroundResource(isCorp?R.drawable.global_edittext_bg_corp:R.drawable.global_edittext_bg);
            
            if(recBoxes != null){
	            attachFocus(R.id.box_company, recBoxes[0]);
	            attachFocus(R.id.box_department, recBoxes[1]);
	            attachFocus(R.id.box_jobtitle, recBoxes[2]);
            }
            
            initLs();
            attachLable();
            attachDelete(isShowDelete);
            attachTextChange(R.id.box_company);
            attachTextChange(R.id.box_department);
            attachTextChange(R.id.box_jobtitle);
            
            parent.addView(view);
        }
        
        return view;
    }
    

    
    /**
     * Needs an attached view, since findViewById is called on view directly. The stored values are
     * the trimmed box text.
     */
    @Override
    public void fresh(){
        company = ((TextView)view.findViewById(R.id.box_company)).getText().toString().trim();
        department = ((TextView)view.findViewById(R.id.box_department)).getText().toString().trim();
        title = ((TextView)view.findViewById(R.id.box_jobtitle)).getText().toString().trim();
    }
    /**
     * True only when all three fields are null or empty; one non-empty field is enough to keep the
     * entry.
     */
    @Override
    public boolean isEmptyInternal(){
        return TextUtils.isEmpty(company) && TextUtils.isEmpty(department) && TextUtils.isEmpty(title);
    }
    
    public boolean isEmptyTitle() {
        return TextUtils.isEmpty(title);
    }
    
    public boolean isEmptyCompany() {
        return TextUtils.isEmpty(company);
    }
    
    /**
     * Unlike fresh, returns the raw untrimmed box text and leaves the company field unchanged.
     */
    public String getCompany()
    {
    	return ((TextView)view.findViewById(R.id.box_company)).getText().toString();
    }
    
    public String getDepartment()
    {
    	return ((TextView)view.findViewById(R.id.box_department)).getText().toString();
    }
    
    public String getJobtitle()
    {    	
    	return ((TextView)view.findViewById(R.id.box_jobtitle)).getText().toString();
    }
    
    // Company, department and title joined by spaces
    public String formated(){
    	// Empty parts are skipped and the result is trimmed. With company empty, department
    	// "Sales" and title "Manager", the builder holds " Sales Manager" and "Sales Manager" is
    	// returned. All three empty gives an empty string.
    	StringBuilder sb= new StringBuilder();
    	if(!TextUtils.isEmpty(company))
    		sb.append(company);
		if(!TextUtils.isEmpty(department)){
			sb.append(" ");
			sb.append(department);
		}
		if(!TextUtils.isEmpty(title)){
			sb.append(" ");
			sb.append(title);
		}
		return sb.toString().trim();
    }
    
    @Override
    public ContentProviderOperation buildOperation(long from) {
        
        ContentProviderOperation operation = null;
        ContentProviderOperation.Builder option = null;
    
        // fresh runs first, so the emptiness check and the column values below reflect the current
        // text boxes.
        fresh();
        boolean nullForInternal = isEmptyInternal();
        // state 0 yields no operation and 1 an insert. 2 yields an update, or a delete once every
        // field is empty, and 3 a delete of rowId. Only the insert and update paths reach the
        // shared column values after the switch.
        switch(state){
        case 0:
            return null;
        case 1:
            if(!nullForInternal){
                option = ContentProviderOperation.newInsert(CardContacts.CardContent.CONTENT_URI);
                if(recBoxes != null){
                	
                	// The three boxes are flattened into twelve comma-separated ints, and a null
                	// box is written as four -1 values. For example, {1,2,3,4}, null, {5,6,7,8}
                	// gives "1,2,3,4,-1,-1,-1,-1,5,6,7,8". Only indices 0 to 3 of each box are
                	// read.
                	String tmp = "";
                	if(recBoxes[0] == null) tmp += "-1,-1,-1,-1,";
                	else tmp += (recBoxes[0][0] + "," + recBoxes[0][1] + "," + recBoxes[0][2] + "," + recBoxes[0][3]+ ",");

                	if(recBoxes[1] == null) tmp += "-1,-1,-1,-1,";
                	else tmp += (recBoxes[1][0] + "," + recBoxes[1][1] + "," + recBoxes[1][2] + "," + recBoxes[1][3]+ ",");
                	
                	if(recBoxes[2] == null) tmp += "-1,-1,-1,-1";
                	else tmp += (recBoxes[2][0] + "," + recBoxes[2][1] + "," + recBoxes[2][2] + "," + recBoxes[2][3]);
                	                	
                	option.withValue("data10", tmp);
                }
                // A new entry without mIsFromLib gets mXEdit 8, which ends up in data12 below.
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
                // On update, a null recBoxes writes data10 as null and clears stored boxes,
                // whereas an insert just omits the column.
                if(recBoxes != null){
                	String tmp = "";
                	if(recBoxes[0] == null) tmp += "-1,-1,-1,-1,";
                	else tmp += (recBoxes[0][0] + "," + recBoxes[0][1] + "," + recBoxes[0][2] + "," + recBoxes[0][3]+ ",");

                	if(recBoxes[1] == null) tmp += "-1,-1,-1,-1,";
                	else tmp += (recBoxes[1][0] + "," + recBoxes[1][1] + "," + recBoxes[1][2] + "," + recBoxes[1][3]+ ",");
                	
                	if(recBoxes[2] == null) tmp += "-1,-1,-1,-1";
                	else tmp += (recBoxes[2][0] + "," + recBoxes[2][1] + "," + recBoxes[2][2] + "," + recBoxes[2][3]);
                	option.withValue("data10", tmp);
                }else
                    option.withValue("data10", null);
            }else{
                // Clearing every field turns an update into a delete of the existing row.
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
        // data3 carries the custom label only when subtype is 0.
        if(subtype == 0)
            option.withValue("data3", label);
        // Company, department and title go to data6, data5 and data4, and data1 gets the joined
        // text from formated.
        option.withValue("data6",       company);
        option.withValue("data5",      department);
        option.withValue("data4",          title);
        option.withValue("data1",         formated());
        option.withValue("is_primary",   isPrimary);//是否是主属性
        // data12 is written only when mXEdit is positive, so zero leaves the column out of the
        // operation.
        if(mXEdit > 0){
            option.withValue("data12", String.valueOf(mXEdit));
        }        
        operation = option.build();
        
        return operation;
    }

    /**
     * Reads must follow writeData's order exactly: company, department, title, then the box array.
     * A null object read here would throw on toString.
     */
    void readData(ObjectInputStream ois) throws Exception {
        company       = ois.readObject().toString();
        department    = ois.readObject().toString();
        title         = ois.readObject().toString();
        recBoxes      = (int[][])ois.readObject();
    }

    /**
     * Base data is written before this class's fields, matching the super(ois)-then-readData order
     * of the stream constructor.
     */
    @Override
    void writeData(ObjectOutputStream oos)throws IOException{
        super.writeData(oos);
        
        wirteString(oos, company);
        wirteString(oos, department);
        wirteString(oos, title);
        oos.writeObject(recBoxes);
    }
    
    /**
     * Returns the stored array itself, so changes made by the caller show up in this entry and in
     * later buildOperation output.
     */
    public int[][] getOrgTrimBound(){
    	return recBoxes;
    }
    
    /**
     * Counts the non-empty fields on each side and is true only for strictly more. Company and
     * title here (2) against only a company there (1) gives true, while equal counts give false.
     */
    public boolean moreThan(OrganizationEntity other){
    	int num = 3;
    	if(TextUtils.isEmpty(this.company))
    		num -= 1;
    	if(TextUtils.isEmpty(this.department))
    		num -= 1;
    	if(TextUtils.isEmpty(this.title))
    		num -= 1;
    	
    	int numOther = 3;
    	if(TextUtils.isEmpty(other.company))
    		numOther -= 1;
    	if(TextUtils.isEmpty(other.department))
    		numOther -= 1;
    	if(TextUtils.isEmpty(other.title))
    		numOther -= 1;
    	return num > numOther;
    }
    
}
