/*
 * Serializable value holding an integer id, a title and an optional tag id; the two-argument
 * constructor leaves tagId null, so callers of getTagId must handle null.
 */
package com.pelrofen.camcard.enterprise.filter.bean;

import java.io.Serializable;

public class FilterItemBean implements Serializable {

    private int id;
    private String tagId;
    private String title;

    public FilterItemBean(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public FilterItemBean(int id, String title, String tagId) {
        this.id = id;
        this.title = title;
        this.tagId = tagId;
    }

    public int getId() {
        return id;
    }

    public String getTagId() {
        return tagId;
    }

    public String getTitle() {
        return title;
    }
}
