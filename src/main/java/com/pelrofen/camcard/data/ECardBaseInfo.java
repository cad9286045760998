/*
 * Holds the basic part of a card as public fields, with the JSON object passed to the ApiContent
 * constructor. Two helpers read a rotation from the second entry of the front or back photo array,
 * and any missing or non-numeric value becomes 0.
 */
package com.pelrofen.camcard.data;

import com.pelrofen.jcard.Birthday;
import com.pelrofen.jcard.NameData;
import com.pelrofen.jcard.NickNameData;
import com.pelrofen.tianshu.base.ApiContent;

import org.json.JSONObject;

public class ECardBaseInfo extends ApiContent {

    public NameData name[];
    public String namepy;
    public String account;
    public String largeavatar;
    public String signature;
    public NickNameData nickname[];
    public Birthday birthday[];
    public String hometown_city;
    public String hometown_province;
    public String town_city;
    public String town_province;
    public String industry_id;
    public int cardstate;
    public int cloudcheck;

    public String templateid;

	public String cardphoto[];
	public String backphoto[];



    public ECardBaseInfo( JSONObject jObject ) {
		super( jObject );
	}

    /**
     * Turns null or non-numeric text into 0; "90" gives 90, "abc" prints a stack trace and gives
     * 0.
     */
    private int parseString2Int(String rate){
        int r = 0;
        if(rate != null){
            try {
                r = Integer.parseInt(rate);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return r;
    }

    /**
     * Needs at least two entries and reads index 1; {"a", "270"} gives 270, while a null or
     * one-entry array gives 0.
     */
    public int getCardPhotoRotate(){
        int r = 0;
        if(cardphoto != null && cardphoto.length >= 2){
           r = parseString2Int(cardphoto[1]);
        }
        return  r;
    }

    /**
     * Same rule as the front photo, applied to backphoto.
     */
    public int getBackPhotoRotate(){
        int r = 0;
        if(backphoto != null && backphoto.length >= 2){
            r = parseString2Int(backphoto[1]);
        }
        return  r;
    }

}
