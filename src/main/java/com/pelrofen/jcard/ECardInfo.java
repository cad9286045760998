/*
 * Holds one electronic business card as public fields filled through the Stoken constructor from a
 * JSON object, and exposes them through getters. Most getters return fields as they are. The photo
 * getters unpack arrays of photo reference plus angle, and getName picks the first name entry.
 * getNamePy and getCorpPy return separate fields set only through their setters, not the public
 * namepy and corppy fields.
 */
package com.pelrofen.jcard;

import com.pelrofen.tianshu.imhttp.Stoken;

import org.json.JSONObject;

public class ECardInfo extends Stoken {
    /**
     * These initializers run after the superclass constructor returns, so both fields are "" until
     * the setters are called.
     */
    private String mNamePy = "";
    private String mCorpPy = "";
    public String account;
    public PostalData address[];
    public String backphoto[];
    public String cardphoto[];
    public String corppy;
    public EmailData email[];
    public OrganizationData org[];
    public String largeavatar;
    public NameData name[];
    public String namepy;
    public String photo;
    public PhoneData telephone[];
    public IMData im[];
    public WebSiteData weburl[];
    public String town_city;
    public String town_province;
    public String hometown_city;
    public String hometown_province;
    public String industry_id;
    public int zmxy_status;

    public long upload_time;
    public String templateid;
    public SnsData[] sns;

    public ECardInfo(JSONObject jsonData) {
        super(jsonData);
    }

    /**
     * Returns 0 for null or non-numeric text instead of throwing: "90" gives 90, and "abc" gives 0
     * after printing the stack trace.
     */
    private int parseString2Int(String str) {
        if (str == null) {
            return 0;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            return 0;
        }
    }

    public String getAccount() {
        return account;
    }

    public PostalData[] getAddress() {
        return address;
    }

    public String getAvatar() {
        return photo;
    }

    public String getCardBackPhoto() {
        if (backphoto != null && 0 < backphoto.length) {
            return backphoto[0];
        }
        return null;
    }

    /**
     * The angle is read only when the array has exactly two entries, so {"p","90"} gives 90 and
     * {"p"} gives 0.
     */
    public int getCardBackPhotoAngle() {
        if (backphoto != null && 2 == backphoto.length) {
            return parseString2Int(backphoto[1]);
        }
        return 0;
    }

    public String getCardPhoto() {
        if (null != cardphoto && 0 < cardphoto.length) {
            return cardphoto[0];
        }
        return null;
    }

    public int getCardPhotoAngle() {
        if (null != cardphoto && 2 == cardphoto.length) {
            return parseString2Int(cardphoto[1]);
        }
        return 0;
    }

    public OrganizationData[] getCompanies() {
        return org;
    }

    public String getCorpPy() {
        return mCorpPy;
    }

    public EmailData[] getEmails() {
        return email;
    }

    public String getHometownCity() {
        return hometown_city;
    }

    public String getHometownProvince() {
        return hometown_province;
    }

    public IMData[] getImList() {
        return im;
    }

    public String getIndustryId() {
        return industry_id;
    }

    public String getLargeAvatar() {
        return largeavatar;
    }

    /**
     * Only the first name entry is used; a null or empty array gives null.
     */
    public NameData getName() {
        if (name == null || name.length == 0) {
            return null;
        }
        return name[0];
    }

    public String getNamePy() {
        return mNamePy;
    }

    public PhoneData[] getPhones() {
        return telephone;
    }

    public SnsData[] getSnsList() {
        return sns;
    }

    public String getTownCity() {
        return town_city;
    }

    public String getTownProvince() {
        return town_province;
    }

    public long getUploadTime() {
        return upload_time;
    }

    public WebSiteData[] getWebSites() {
        return weburl;
    }

    public int getZmxy_status() {
        return zmxy_status;
    }

    public void setCorpPy(String corpPy) {
        mCorpPy = corpPy;
    }

    public void setNamePy(String name) {
        mNamePy = name;
    }

    public void setZmxy_status(int zmxy_status) {
        this.zmxy_status = zmxy_status;
    }

}
