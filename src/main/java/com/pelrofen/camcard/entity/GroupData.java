/*
 * A serializable holder for one contact group, with a selection flag and a default-group marker.
 * It is keyed either by a numeric id with a member count, or by the corpTagId string.
 */
package com.pelrofen.camcard.entity;

import java.io.Serializable;

public class GroupData implements Serializable {
    
    private static final long serialVersionUID = -2363829698735261130L;

    /**
     * corpTagId 用于标识 企业中的数据
     */

    long groupId;

    String groupName;

    String corpTagId;

    int count;

    /**
     * Neither constructor sets this flag, so every group starts unchecked until setChecked is
     * called.
     */
    boolean checked;

    boolean googleDefaultGroup = false;

    /**
     * Used for groups keyed by number: corpTagId stays null.
     */
    public GroupData(long id, String name, int count) {
        this.groupId = id;
        this.groupName = name;
        this.count = count;
    }
    /**
     * Used for groups keyed by tag: groupId and count stay 0.
     */
    public GroupData(String corpTagId,String name) {
        this.corpTagId = corpTagId;
        this.groupName = name;
    }

    public String getCorpTagId() {
        return corpTagId;
    }

    public int getCount() {
        return count;
    }

    public long getId() {
        return groupId;
    }

    public String getName() {
        return groupName;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isGoogleDefaultGroup() {
        return googleDefaultGroup;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setGoogleDefaultGroup(boolean mDefaultGroup) {
        this.googleDefaultGroup = mDefaultGroup;
    }

}
