/*
 * Holds the people entries of a card-holder response in one array, mData.
 */
package com.pelrofen.camcard.sales.api;

import org.json.JSONObject;

/**
 * 名片夹接口返回数据
 *
 */
@SuppressWarnings("unused")
public class ContactList extends BaseJsonObj {

    public PeopleItem[] mData;

    public ContactList(JSONObject obj) {
        super(obj);
    }
}
