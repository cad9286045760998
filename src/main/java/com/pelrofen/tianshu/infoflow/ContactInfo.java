/*
 * Models a contact shown under a card in the info-flow feature, built from a server JSONObject or
 * filled through setters. Structured name and organization arrays come from JSON, while emails,
 * phones, card images, sync and source fields live in private fields reached only through
 * accessors. The displayed name is displayName, taken from the first NameData at construction or
 * replaced by setName. Avatar URLs are built on the SAPI base from TianShuAPI.getUserInfo(), and
 * canChatScope combines receive_msg_flag with card_id to decide whether messaging is allowed.
 */
package com.pelrofen.tianshu.infoflow;

import com.pelrofen.jcard.NameData;
import com.pelrofen.jcard.OrganizationData;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.imhttp.BaseJsonObj;
import com.pelrofen.tianshu.imhttp.Stoken;

import app.net.UrlEncoder;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快名片信息流API 用来在张名片下面的联系人, contact
 *
 */
public class ContactInfo extends Stoken {
    private static final String TAG = "ContactInfo";
    private static final long serialVersionUID = 7032578565370604278L;

    /**
     * One phone entry: a numeric type code, an optional label and the number itself. The
     * one-argument constructor makes a type 2 entry with no label, which both getPhone and
     * getMobiles accept.
     */
    public static class PhoneData implements Serializable {
        private static final long serialVersionUID = -2274902396747763303L;

        public PhoneData(int type, String label, String data) {
            this.type = type;
            this.label = label;
            this.data = data;
        }

        public PhoneData(String phone) {
            this.type = 2;
            this.label = null;
            this.data = phone;
        }

        public int type; //  2-> PHONE_MOBILE;7->PHONE_OTHER
        public String label;
        public String data;
    }

    public ContactInfo() {
        super(null);
    }

    public ContactInfo(JSONObject obj) {
        super(obj);
        // Runs after the field initializers, so this displayName survives. Only the first NameData
        // is used, and an empty name array leaves displayName null.
        if (name != null && name.length > 0) {
            displayName = name[0].getForamtedName();
        }
    }

    private String mSyncCID = null; // 同步id
    private String mProfileKey;
    private int mSource_type;
    private String mSource_data;
    private String mSource_id;

    public long upload_time;
    public NameData[] name;
    public String industry;
    public String industry_id;
    public String largeavatar;
    public String photo;
    public OrganizationData[] org;
    public String user_id;
    public String town_city; // 城市
    public String town_province;  //省份
    public int zmxy_status;
    public int receive_msg_flag; // SCOPE_ALL 或 SCOPE_HAS_MYCARD
    public static final int SCOPE_ALL = 0;
    public static final int SCOPE_HAS_MYCARD = 1;

    /**
     * These initializers run after super(obj) returns, so both lists start empty on every
     * construction. setEmails and setPhones may later store null: getEmail, getPhone, getMobiles
     * and the add methods check for that, while getEmails and getPhones return the null as is.
     */
    private ArrayList<String> mEmails = new ArrayList<String>();
    private ArrayList<PhoneData> mPhones = new ArrayList<PhoneData>();

    private long card_id; // 名片id是否大于0，判断是否有名片
    private long modify_time;
    // front
    private String mFrontImageThumb;
    private String mFrontImage;
    private int mFrontRotation;
    // back
    private String mBackImage;
    private int mBackImageRotation;

    /**
     * Filled by the JSON constructor from name[0] or by setName; getName returns it.
     */
    private String displayName = null;

    public String getAvatar() {
        return photo;
    }

    public String buildAvatarUrl() {
        if (photo != null) {
            if (photo.startsWith("file://")) {
                return photo; //本地路径
            }
            return TianShuAPI.getUserInfo().getSAPI() + "/download_multimedia?url="
                    + UrlEncoder.encodeUTF8(photo);
        }
        return null;
    }

    public String getLargeAvatar() {
        return largeavatar;
    }

    public String buildLargeAvatarUrl() {
        if (largeavatar != null && largeavatar.length() > 0) {
            return TianShuAPI.getUserInfo().getSAPI() + "/download_multimedia?url="
                    + UrlEncoder.encodeUTF8(largeavatar);
        }
        return null;
    }

    public void setAvatar(String url) {
        photo = url;
    }

    public String getTownCity() {
        return town_city;
    }

    public void setTownCity(String town_city) {
        this.town_city = town_city;
    }

    public String getTownProvince() {
        return town_province;
    }

    public void setTownProvince(String town_provice) {
        this.town_province = town_provice;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getIndustryId() {
        return industry_id;
    }

    public void setIndustryId(String industry_id) {
        this.industry_id = industry_id;
    }

    public String getName() {
        return displayName;
    }

    /**
     * Changes only displayName; the name array and its NameData stay as parsed.
     */
    public void setName(String name) {
        displayName = name;
    }

    /**
     * the company of card.org[0]
     */
    public String getCompany() {
        if (org != null && org.length >= 1) {
            return org[0].getCompany();
        }
        return null;
    }

    public String getDepartment() {
        if (org != null && org.length >= 1) {
            return org[0].getDepartment();
        }
        return null;
    }

    public String getTitle() {
        if (org != null && org.length >= 1) {
            return org[0].getTitle();
        }
        return null;
    }

    /**
     * Serializes org back into a JSON array string, "[]" when org is null; an entry whose
     * toJSONObject fails is skipped after its stack trace is printed.
     */
    public String getOrganization() {
        JSONArray array = new JSONArray();
        if (org != null) {
            for (BaseJsonObj organization : org) {
                try {
                    array.put(organization.toJSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return array.toString();
    }

    /**
     * Inverse of getOrganization. Null input, an empty array or unparsable text leave org
     * unchanged. If an element is not an object, org has already been replaced and holds null from
     * that index on.
     */
    public void setOrganization(String orgStr) {
        if (orgStr != null) {
            try {
                JSONArray jsonArray = new JSONArray(orgStr);
                if (jsonArray.length() > 0) {
                    int len = jsonArray.length();
                    this.org = new OrganizationData[len];
                    for (int i = 0; i < len; i++) {
                        this.org[i] = new OrganizationData(jsonArray.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces org with a single entry built from {"VALUE":[company, department, job]}, with nulls
     * becoming ""; for example ("X", null, "Y") gives ["X","","Y"].
     */
    public void setOrganization(String company, String department, String job) {
        JSONArray value = new JSONArray();
        value.put(company == null ? "" : company);
        value.put(department == null ? "" : department);
        value.put(job == null ? "" : job);

        OrganizationData[] os = new OrganizationData[1];
        JSONObject obi = new JSONObject();
        try {
            obi.put("VALUE", value);
            OrganizationData o = new OrganizationData(obi);
            os[0] = o;
            this.org = os;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public OrganizationData[] getOrgs() {
        return org;
    }

    /**
     * the first email in mEmails, return null if no email exist
     */
    public String getEmail() {
        if (mEmails != null && mEmails.size() > 0) {
            return mEmails.get(0);
        }
        return null;
    }

    /**
     * Appends without checking for duplicates or null; getEmail returns the first element added.
     */
    public void addEmail(String email) {
        if (mEmails == null) {
            mEmails = new ArrayList<String>();
        }
        mEmails.add(email);
    }

    public ArrayList<String> getEmails() {
        return mEmails;
    }

    public void setEmails(ArrayList<String> emailList) {
        mEmails = emailList;
    }

    /**
     * Will return the first phone if it is a mobile or other phone, other wise
     * return null
     */
    public String getPhone() {
        // Only the first entry is examined: if it has type 2 or 7 its number is returned,
        // otherwise null, even when a later entry is a mobile.
        if (mPhones != null && mPhones.size() > 0) {
            PhoneData data = mPhones.get(0);
            if (data.type == 2 || data.type == 7) { //PHONE_MOBILE PHONE_OTHER
                return data.data;
            }
        }
        return null;
    }

    public void addMobile(String mobile) {
        PhoneData data = new PhoneData(mobile);
        addPhone(data);
    }

    public ArrayList<PhoneData> getPhones() {
        return mPhones;
    }

    public void setPhones(ArrayList<PhoneData> phones) {
        mPhones = phones;
    }

    public void addPhone(PhoneData phone) {
        if (mPhones == null) {
            mPhones = new ArrayList<PhoneData>();
        }
        mPhones.add(phone);
    }

    /**
     * return only the mobiles, type 2 or 17
     */
    public ArrayList<PhoneData> getMobiles() {
        // Unlike getPhone, this accepts types 2 and 17 and scans every entry, so a type 7 number
        // shows in getPhone but not here. It returns an empty list, never null.
        ArrayList<PhoneData> mobilesList = new ArrayList<PhoneData>();
        if (mPhones != null) {
            for (PhoneData phone : mPhones) {
                if (phone.type == 2 || phone.type == 17) { //PHONE_MOBILE PHONE_MSH_MOBILE
                    mobilesList.add(phone);
                }
            }
        }
        return mobilesList;
    }

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String userId) {
        user_id = userId;
    }

    public long getModifyTime() {
        return modify_time;
    }

    public void setModifyTime(long modifyTime) {
        modify_time = modifyTime;
    }

    public long getCardId() {
        return card_id;
    }

    public void setCardId(long card_id) {
        this.card_id = card_id;
    }

    /**
     * Flag 0 allows chat, flag 1 allows it only when card_id > 0, and any other flag value denies
     * it; for example, flag 1 with card_id 0 gives false.
     */
    public boolean canChatScope() {
        return receive_msg_flag == SCOPE_ALL || (receive_msg_flag == SCOPE_HAS_MYCARD
                && card_id > 0);
    }

    public String getFrontImage() {
        return mFrontImage;
    }

    public String getFrontImageThumb() {
        return mFrontImageThumb;
    }

    public int getFrontRotation() {
        return mFrontRotation;
    }

    public void setFrontImage(String frontImage) {
        mFrontImage = frontImage;
    }

    public void setFrontImageThumb(String frontImageThumb) {
        mFrontImageThumb = frontImageThumb;
    }

    public void setFrontRotation(int frontRotation) {
        mFrontRotation = frontRotation;
    }

    public String getBackImage() {
        return mBackImage;
    }

    public int getBackImageRotation() {
        return mBackImageRotation;
    }

    public void setBackImage(String backImage) {
        mBackImage = backImage;
    }

    public void setBackImageRotation(int backRotation) {
        mBackImageRotation = backRotation;
    }

    public String getSyncCID() {
        return mSyncCID;
    }

    public void setSyncCID(String sync_id) {
        mSyncCID = sync_id;
    }

    public String getProfileKey() {
        return mProfileKey;
    }

    public void setProfileKey(String profile_key) {
        mProfileKey = profile_key;
    }

    public int getSourceType() {
        return mSource_type;
    }

    public void setSourceType(int type) {
        mSource_type = type;
    }

    public String getSourceData() {
        return mSource_data;
    }

    public void setSourceData(String source_data) {
        mSource_data = source_data;
    }

    public String getSourceId() {
        return mSource_id;
    }

    public void setSourceId(String sourceID) {
        this.mSource_id = sourceID;
    }

}
