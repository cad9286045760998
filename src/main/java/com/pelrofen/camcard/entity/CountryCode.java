/*
 * A serializable value that holds a dialing code, a country name and an ISO field. Equality rests
 * on the dialing code, and for codes shared by several countries it also compares the country
 * name.
 */
package com.pelrofen.camcard.entity;

import android.text.TextUtils;

import java.io.Serializable;

public class CountryCode implements Serializable {
    private static final long serialVersionUID = -149508491541657249L;

    private String ccIso;
    private String code;
    private String country;

    private static final String[] SAME_COUNTRY_CODES = new String[] { "1", "7", "590", "599" };


    /**
     * Returns true when the code matches one of SAME_COUNTRY_CODES. TextUtils.equals treats two
     * nulls as equal and a null and a non-null as unequal.
     */
    private boolean isSpecialCountryCode(String code) {
        for (String temp : SAME_COUNTRY_CODES) {
            if (TextUtils.equals(code, temp)) {
                return true;
            }
        }
        return false;
    }

	public boolean equals(Object obj){
		if(obj instanceof CountryCode) {
		    CountryCode other = (CountryCode)obj;
			// Two entries with code "1" but different countries are unequal, while two entries
			// with code "44" are equal whatever their country. The ISO field is never compared.
			if(isSpecialCountryCode(other.getCode())) {
		        return TextUtils.equals(this.code, other.getCode()) && TextUtils.equals(this.country, other.getCountry());
	        }
			return TextUtils.equals(this.code, other.getCode());
		}
		return false;
	}
	
	public String getCcIso() {
		return ccIso;
	}

	public String getCode() {
		return code;
	}

	public String getCountry() {
		return country;
	}

	public void setCcIso(String ccIso) {
		this.ccIso = ccIso;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * String conversion yields only the country name, with neither the code nor the ISO field.
	 */
	public String toString(){
		return country;
	}

    }
