/*
 * Edits one organization entry: company, department and job title, plus a primary flag. attach
 * inflates the entry_org layout once, fills the three boxes and wires the focus listeners, label
 * spinner, delete button and text watchers. It then adds the view to the container, giving every
 * entry after the first a top margin. onDelete clears that margin on whatever child becomes first.
 * fresh copies trimmed box text back into the fields, which formated, moreThan, isEmptyInternal
 * and writeFields then read.
 */
package app.address;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import com.pelrofen.camcard.enterprise.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class OrgEntry extends ContactEntry {
    public String company;
    public String department;
    public String title;
    public boolean isPrimary = false;
    /**
     * Holds one bound array per box, in the order company, department, title. The constructor
     * accepts only a three-row array, so any stored value can be indexed 0 to 2.
     */
    int[][] orgTrimBound;

    public OrgEntry(int type, String custom_label, String company, String department, String title) {
        this(type, custom_label, company, department, title, null);
    }
    
    /**
     * Passes entry code 4 and null data to ContactEntry. A bounds array of any other length, for
     * example two rows, is dropped, and attach falls back to bindViewFocusListener for all three
     * boxes.
     */
    public OrgEntry(int type, String custom_label, String company, String department, String title, int[][] trimBound) {
        super(4, type, custom_label, null);
        this.company = company;
        this.department = department;
        this.title = title;
        if(trimBound != null && trimBound.length == 3){
        	 this.orgTrimBound = trimBound;
        }
    }
    
    /**
     * Base fields are read first, then readFields takes company, department, title and the bounds
     * array.
     */
    public OrgEntry(ObjectInputStream stream) throws Exception {
    	super(stream);
    	readFields(stream);
    }
    
	/**
	 * The layout is inflated and added only on the first call. Later calls refresh container,
	 * context and listeners and return the existing view without adding it again.
	 */
	@Override
	public View attach(Context context, ViewGroup parent, boolean deleteMode, EntryListener listener, ItemSelectListener itemSelectListener) {
		this.container = parent;
		this.context = context;
		this.listener = listener ;
		this.itemSelectListener = itemSelectListener;
		if(view == null){
			view = View.inflate(context, R.layout.entry_org, null);
			((TextView)view.findViewById(R.id.box_company)).setText(company);
			((TextView)view.findViewById(R.id.box_department)).setText(department);
			((TextView)view.findViewById(R.id.box_jobtitle)).setText(title);
			 if (orgTrimBound != null) {
				 bindFocusListener(R.id.box_company, orgTrimBound[0]);
				 bindFocusListener(R.id.box_department, orgTrimBound[1]);
				 bindFocusListener(R.id.box_jobtitle, orgTrimBound[2]);
			  }else{
				  bindViewFocusListener(view.findViewById(R.id.box_company));
				  bindViewFocusListener(view.findViewById(R.id.box_department));
				  bindViewFocusListener(view.findViewById(R.id.box_jobtitle));
			  }
			 // Runs before bindLabelSpinner, matching the order SingleEntry uses.
			 initLs();
			bindLabelSpinner();
			bindDeleteButtonMode(deleteMode) ;
			// Watchers are attached after the setText calls, so the initial values do not trigger
			// them.
			bindTextWatchersById(R.id.box_company);
			bindTextWatchersById(R.id.box_department);
			bindTextWatchersById(R.id.box_jobtitle);
			// The view was inflated with no parent, so it receives layout params only here, from
			// the container's defaults.
			parent.addView(view);
			// Only entries after the first get the common margin. The cast applies only when the
			// container's default params are MarginLayoutParams.
			if(parent.getChildCount() > 1){
				LayoutParams lp = view.getLayoutParams();
				if(lp instanceof MarginLayoutParams){
					MarginLayoutParams mlp = (MarginLayoutParams)lp;
					mlp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.common_margin);
					view.setLayoutParams(mlp);
				}
			}
		}
		return view;
	}
	/**
	 * Runs the same steps as the deleteMode overload above.
	 */
	@Override
	public View attach(Context context, ViewGroup parent, boolean deleteMode,EntryListener listener, ItemSelectListener itemSelectListener, boolean newView) {
		this.container = parent;
		this.context = context;
		this.listener = listener ;
		this.itemSelectListener = itemSelectListener;
		if(view == null){
			view = View.inflate(context, R.layout.entry_org, null);
			((TextView)view.findViewById(R.id.box_company)).setText(company);
			((TextView)view.findViewById(R.id.box_department)).setText(department);
			((TextView)view.findViewById(R.id.box_jobtitle)).setText(title);
			 if (orgTrimBound != null) {
				 bindFocusListener(R.id.box_company, orgTrimBound[0]);
				 bindFocusListener(R.id.box_department, orgTrimBound[1]);
				 bindFocusListener(R.id.box_jobtitle, orgTrimBound[2]);
			  }else{
				  bindViewFocusListener(view.findViewById(R.id.box_company));
				  bindViewFocusListener(view.findViewById(R.id.box_department));
				  bindViewFocusListener(view.findViewById(R.id.box_jobtitle));
			  }
			 initLs();
			bindLabelSpinner();
			bindDeleteButtonMode(deleteMode) ;
			bindTextWatchersById(R.id.box_company);
			bindTextWatchersById(R.id.box_department);
			bindTextWatchersById(R.id.box_jobtitle);
			parent.addView(view);
			if(parent.getChildCount() > 1){
				LayoutParams lp = view.getLayoutParams();
				if(lp instanceof MarginLayoutParams){
					MarginLayoutParams mlp = (MarginLayoutParams)lp;
					mlp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.common_margin);
					view.setLayoutParams(mlp);
				}
			}
		}
		return view;
	}
	/**
	 * Differs from the other overloads only in using bindDeleteButton rather than
	 * bindDeleteButtonMode.
	 */
	@Override
	public View attach(Context context, ViewGroup parent, EntryListener listener, ItemSelectListener itemSelectListener) {
		this.container = parent;
		this.context = context;
		this.listener = listener ;
		this.itemSelectListener = itemSelectListener;
		if(view == null){
			view = View.inflate(context, R.layout.entry_org, null);
			((TextView)view.findViewById(R.id.box_company)).setText(company);
			((TextView)view.findViewById(R.id.box_department)).setText(department);
			((TextView)view.findViewById(R.id.box_jobtitle)).setText(title);
			 if (orgTrimBound != null) {
				 bindFocusListener(R.id.box_company, orgTrimBound[0]);
				 bindFocusListener(R.id.box_department, orgTrimBound[1]);
				 bindFocusListener(R.id.box_jobtitle, orgTrimBound[2]);
			  }else{
				  bindViewFocusListener(view.findViewById(R.id.box_company));
				  bindViewFocusListener(view.findViewById(R.id.box_department));
				  bindViewFocusListener(view.findViewById(R.id.box_jobtitle));
			  }
			initLs();
			bindLabelSpinner();
			bindDeleteButton() ;
			bindTextWatchersById(R.id.box_company);
			bindTextWatchersById(R.id.box_department);
			bindTextWatchersById(R.id.box_jobtitle);
			parent.addView(view);
			if(parent.getChildCount() > 1){
				LayoutParams lp = view.getLayoutParams();
				if(lp instanceof MarginLayoutParams){
					MarginLayoutParams mlp = (MarginLayoutParams)lp;
					mlp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.common_margin);
					view.setLayoutParams(mlp);
				}
			}
		}
		return view;
	}
	
	/**
	 * Joins the non-empty parts with single spaces, and the final trim removes the leading space
	 * when company is empty. For example, an empty company with "Sales" and "Lead" builds " Sales
	 * Lead" and returns "Sales Lead".
	 */
	public String formated(){
	    StringBuilder f= new StringBuilder();
	    if(!TextUtils.isEmpty(company)){
	      f.append(company);
	    }
        if(!TextUtils.isEmpty(department)){
          f.append(" ").append(department);
        }
        if(!TextUtils.isEmpty(title)){
          f.append(" ").append(title);
        }
	    return f.toString().trim();
	}
	/**
	 * Uses the stored fields, not the box text, so call fresh first to reflect edits.
	 */
	@Override
	public boolean isEmptyInternal() {
	    return (TextUtils.isEmpty(company) && TextUtils.isEmpty(department) && TextUtils.isEmpty(title));
	}
	/**
	 * The order must match writeFields. orgTrimBound is cast from whatever object was written,
	 * which may be null.
	 */
	void readFields(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		company = stream.readObject().toString();
        department = stream.readObject().toString();
        title = stream.readObject().toString();
        orgTrimBound = (int[][]) stream.readObject();
	}

	@Override
	void writeFields(ObjectOutputStream stream) throws IOException {
		super.writeFields(stream);
		writeString(stream, company);
        writeString(stream, department);
        writeString(stream, title);
        stream.writeObject(orgTrimBound);
	}
	/**
	 * Each score is the count of non-empty fields: start at 2 or 3 depending on company, then
	 * subtract one for each of department and title that is empty. For example, ("Acme", "",
	 * "CEO") scores 3-1=2 and ("Acme", "Sales", "CEO") scores 3, so the first is not more than the
	 * second. Equal counts return false.
	 */
	public boolean moreThan(OrgEntry org2){
	    int compty = TextUtils.isEmpty(company) ? 2 : 3;
	    compty-= TextUtils.isEmpty(department) ? 1 :0;
	    compty -= TextUtils.isEmpty(title)? 1 : 0;
	    
	    int compty2 = TextUtils.isEmpty(org2.company) ? 2 : 3;
	    compty2-= TextUtils.isEmpty(org2.department) ? 1 :0;
	    compty2 -= TextUtils.isEmpty(org2.title) ? 1 :0;
	    
	    return compty > compty2;
	    
	}

    /**
     * Needs the view created by attach. Values are trimmed, unlike the getCompany, getDepartment
     * and getJobtitle getters.
     */
    @Override
    public void fresh() {
        company = ((TextView)view.findViewById(R.id.box_company)).getText().toString().trim();
        department = ((TextView)view.findViewById(R.id.box_department)).getText().toString().trim();
        title = ((TextView)view.findViewById(R.id.box_jobtitle)).getText().toString().trim();
    }

	@Override
	public void setPrimary(boolean primary) {
		isPrimary = primary;
	}

	@Override
	public boolean isPrimary() {
		return isPrimary ;
	}
	/**
	 * After the base removal, whichever child is now first has its top margin reset to 0, so it
	 * does not keep the spacing attach gave to non-first entries. container must have been set by
	 * attach.
	 */
	@Override
	public boolean onDelete() {
		boolean result = super.onDelete();
		if(container.getChildCount() > 0){
			View topView = container.getChildAt(0);
			LayoutParams lp = topView.getLayoutParams();
			if(lp instanceof MarginLayoutParams){
				MarginLayoutParams mlp = (MarginLayoutParams)lp;
				mlp.topMargin = 0;
				topView.setLayoutParams(mlp);
			}
		}
		return result;
	}
	public boolean isEmptyCompany(){
		return TextUtils.isEmpty(company);
	}
	public boolean isEmptyTitle(){
		return TextUtils.isEmpty(title);
	}
	/**
	 * Reads the live box text untrimmed, which can differ from the company field until fresh runs.
	 */
	public String getCompany(){
		return ((TextView)view.findViewById(R.id.box_company)).getText().toString();
	}
	
	public String getDepartment(){
		return ((TextView)view.findViewById(R.id.box_department)).getText().toString();
	}
	
	public String getJobtitle(){
		return ((TextView)view.findViewById(R.id.box_jobtitle)).getText().toString();
	}
	public int[][] getOrgTrimBound(){
		return orgTrimBound;
	}
}
