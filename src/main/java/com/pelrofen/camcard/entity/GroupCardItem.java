/*
 * Groups one card's display name with its list of GroupActionItem contact methods and tracks
 * select-all and search-match state for it. searchContent records whether the card matched on its
 * name or on one method, and where; creatMatchedGroupCardItem then builds a filtered copy from
 * that state, so it must be called after a search. Select-all is kept in step with the items by
 * setAllGroupActionItemCheckState and can be checked against them with checkActionItemState.
 */
package com.pelrofen.camcard.entity;

import java.util.ArrayList;
import java.util.Iterator;

public class GroupCardItem {
    private long cardId;
    private String displayName;
    private ArrayList<GroupActionItem> groupActionList;
    private boolean isSelectAll;
    private boolean isCardMatch = false;
    private boolean isGroupItemMatch = false;
    /**
     * Index of the first matching contact method from the last searchContent that matched on a
     * method; -1 until then.
     */
    private int groupItemMatchIndex = -1;

    public GroupCardItem(long cardId, String displayName, ArrayList<GroupActionItem> groupActionList, boolean isSelectAll) {
        super();
        this.cardId = cardId;
        this.displayName = displayName;
        this.groupActionList = groupActionList;
        this.isSelectAll = isSelectAll;
    }

    public GroupCardItem(long cardId, String displayName, ArrayList<GroupActionItem> groupActionList, boolean isSelectAll, boolean isCardMatch, boolean isGroupItemMatch, int groupItemMatchIndex) {
        super();
        this.cardId = cardId;
        this.displayName = displayName;
        this.groupActionList = groupActionList;
        this.isSelectAll = isSelectAll;
        this.isCardMatch = isCardMatch;
        this.isGroupItemMatch = isGroupItemMatch;
        this.groupItemMatchIndex = groupItemMatchIndex;
    }
    
    public boolean isCardMatch() {
        return isCardMatch;
    }

    public boolean isGoupItemMatch() {
        return isGroupItemMatch;
    }

    public void setCardMatch(boolean isCardMatch) {
        this.isCardMatch = isCardMatch;
    }

    public void setGroupItemMatch(boolean isGroupItemMatch) {
        this.isGroupItemMatch = isGroupItemMatch;
    }
    

    public long getCardId() {
        return cardId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ArrayList<GroupActionItem> getGroupActionList() {
        return groupActionList;
    }

    public boolean isSelectAll() {
        return isSelectAll;
    }
    
    public int getGroupActionListSize(){
        return (groupActionList != null) ? groupActionList.size() : 0;
    }
    
    /**
     * Returns null instead of throwing when the list is null or the index is outside 0 to size-1,
     * so a size of 3 allows indexes 0, 1 and 2.
     */
    public GroupActionItem getGroupActionItem(int index){
        return ((groupActionList != null) && (index < groupActionList.size()) && (index >= 0)) ? groupActionList.get(index) : null;
    }
    
    public void setCardId(long cardId) {
        this.cardId = cardId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setGroupActionList(ArrayList<GroupActionItem> groupActionList) {
        this.groupActionList = groupActionList;
    }

    /**
     * Also marks every item as needing an update; with a null list nothing changes, including
     * isSelectAll.
     */
    public void setAllGroupActionItemCheckState(boolean isCheck){
        if(groupActionList != null){
            for(GroupActionItem currentItem : groupActionList){
                currentItem.setCheck(isCheck);
                currentItem.setNeedUpdate(true);
            }
            this.isSelectAll = isCheck;
        }
    }
    
    /**
     * The name is tested first with a case-sensitive substring check; a name hit leaves the
     * method-match flag false and the index as it was, and only without one are contact methods
     * scanned in list order.
     */
    public boolean searchContent(String searchText){
        boolean isMatch = false;
        if(searchText != null){
            if((displayName != null) && displayName.contains(searchText)){
                isCardMatch = true;
                isGroupItemMatch = false;
                isMatch = true;
            } else if(groupActionList != null){
                boolean foundMatchMethod = false;
                int currentIndex = 0;
                Iterator<GroupActionItem> iterator = groupActionList.iterator();
                GroupActionItem currentItem;
                // The counter advances only past non-matching items, so breaking on the first hit
                // leaves it at that item's position; a hit on the third item gives index 2.
                while(iterator.hasNext()){
                    currentItem = iterator.next();
                    if(currentItem.getContactMethod() != null && currentItem.getContactMethod().contains(searchText)){
                        foundMatchMethod = true;
                        break;
                    }
                    currentIndex ++;
                }
                
                if(foundMatchMethod){
                    isCardMatch = true;
                    isGroupItemMatch = true;
                    groupItemMatchIndex = currentIndex;
                    isMatch = true;
                }
            }
            
        }
        
        return isMatch;
    }
    
    /**
     * Returns null unless the last search matched the card. On a method match the copy holds just
     * the one matching item, for example the item at index 2; on a name match it shares this
     * card's own list rather than a new one.
     */
    public GroupCardItem creatMatchedGroupCardItem(){
        if(isCardMatch){
            ArrayList<GroupActionItem> groupActionListTmp = null;
            if(isGroupItemMatch){
                groupActionListTmp = new ArrayList<GroupActionItem>();
                groupActionListTmp.add(groupActionList.get(groupItemMatchIndex));
            } else {
                groupActionListTmp = groupActionList;
            }
            return new GroupCardItem(cardId, displayName, groupActionListTmp, isSelectAll, isCardMatch, isGroupItemMatch, groupItemMatchIndex);
        }
        
        return null;
    } 
    
    public void setBooleanSelectAll(boolean isSelectAll){
        this.isSelectAll = isSelectAll;
    }
    
    // An empty list does not count as all selected.
    public boolean checkActionItemState(){
        boolean allChecked = false;
        if(groupActionList != null){
            for(GroupActionItem currentItem : groupActionList){
                if(!currentItem.isCheck()){
                    return false;
                }
                allChecked = true;
            }
            
            return allChecked;
        }
        
        return allChecked;
    }
    
}
