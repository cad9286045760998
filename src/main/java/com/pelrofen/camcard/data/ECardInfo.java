/*
 * Gathers the parts of a card, namely basic info, contacts, work, education and products, under
 * one upload time, and adds helpers for the main name and a recognition state. Two pinyin strings
 * live only in this object, start as null and change only through their setters.
 */
package com.pelrofen.camcard.data;

import com.pelrofen.jcard.NameData;
import com.pelrofen.tianshu.base.ApiContent;

import org.json.JSONObject;

public class ECardInfo extends ApiContent {
	
	public long upload_time;
	public ECardBaseInfo basic_info;
	public ECardContactInfo contact_info;
	public ECardCompanyInfo[] work_info;
	public ECardEducationInfo[] education_info;
	public ECardAchievement[] product_info; 
	public int zmxy_status;

	private String namePy= null;
	private String corpPy = null;

	public ECardInfo( JSONObject jObject ) {
		super( jObject );
	}
	
	/**
	 * Returns the first name entry, or null when there is no basic info or its name array is null
	 * or empty.
	 */
	public NameData getName(){
	    return (basic_info == null || basic_info.name == null || basic_info.name.length <= 0?null:basic_info.name[0]);
	}
	
	
	public void setNamePy(String nameStr){
		namePy = nameStr;
	}
	public String getNamePy(){
		return namePy;
	}
	
	public String getCorpPy() {
		return corpPy;
	}

	public void setCorpPy(String corpPy) {
		this.corpPy = corpPy;
	}

	/**
	 * Packs two values as cloudcheck * 10 + cardstate, so cloudcheck 1 and cardstate 2 give 12;
	 * with no basic info it returns -1. The two parts only split back apart while cardstate stays
	 * within 0 to 9.
	 */
	public int getRecognizeState(){
		return basic_info != null? basic_info.cloudcheck * 10 + basic_info.cardstate : -1;
	}
	

}
