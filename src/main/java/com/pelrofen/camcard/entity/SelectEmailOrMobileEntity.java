/*
 * Serializable holder for one selected value with an edit flag, a country code and a state, all
 * public and unset until assigned.
 */
package com.pelrofen.camcard.entity;

import java.io.Serializable;

public class SelectEmailOrMobileEntity implements Serializable {
    /**
     * Number or email
     */
    public String mData;

    public boolean mXedit;

    public CountryCode mCountryCode;

    public int mState;

    private static final long serialVersionUID = 733877455765732312L;

}
