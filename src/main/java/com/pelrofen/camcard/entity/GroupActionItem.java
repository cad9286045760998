/*
 * Mutable record for one contact method belonging to a card: its card and row ids, an integer MIME
 * type code, the method text and label, and three flags for checked, default and needs-update.
 * GroupCardItem reads the text when searching and sets checked and needs-update on all of a card's
 * items at once.
 */
package com.pelrofen.camcard.entity;

public class GroupActionItem {
    private long cardId;
    private long rowId;
    private int mimeType;
    private String contactMethod;
    private String contactLabel;
    private boolean isChecked;
    private boolean isDefault;
    private boolean needUpdate;

    /**
     * Stores every argument as given with no checks; the checked parameter becomes isChecked, read
     * back through isCheck.
     */
    public GroupActionItem(long cardId, long rowId, int mimeType, String contactMethod, String contactLabel, boolean checked, boolean isDefault,boolean needUpdate) {
        super();
        this.cardId = cardId;
        this.rowId = rowId;
        this.mimeType = mimeType;
        this.contactMethod = contactMethod;
        this.contactLabel = contactLabel;
        this.isChecked = checked;
        this.isDefault = isDefault;
        this.needUpdate = needUpdate;
    }

    public long getCardId() {
        return cardId;
    }

    public String getContactMethod() {
        return contactMethod;
    }

    public String getContactLabel() {
        return contactLabel;
    }
    
    public boolean isCheck(){
        return isChecked;
    }
    
    /**
     * Nothing in this class clears the flag; it stays true until setNeedUpdate(false) is called.
     */
    public boolean needUpdate(){
        return needUpdate;
    }
    
    public long getRowId() {
        return rowId;
    }
    public int getMimeType() {
        return mimeType;
    }
    public boolean isDefault() {
        return isDefault;
    }
    
    public void setCardId(long cardId){
        this.cardId = cardId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }
    
    public void setMimeType(int mimeType) {
        this.mimeType = mimeType;
    }
    
    /**
     * Changes only the checked flag; callers that need the change tracked set needUpdate as well,
     * as GroupCardItem does.
     */
    public void setCheck(boolean isChecked){
        this.isChecked = isChecked;
    }
    
    public void setDefault(boolean isDefault){
        this.isDefault = isDefault;
    }
    
    public void setNeedUpdate(boolean needUpdate){
        this.needUpdate = needUpdate;
    }
    
    public void setContactMethod(String contactMethod){
        this.contactMethod = contactMethod;
    }
    
    public void setContactLabel(String contactLabel){
        this.contactLabel = contactLabel;
    }
        
    
}
