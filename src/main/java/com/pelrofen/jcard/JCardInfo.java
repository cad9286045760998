/*
 * Full record of one card, filled through the BaseJsonObj constructor from JSON, with getters that
 * mostly return fields unchanged. A few getters derive values: the photo getters split
 * photo-plus-angle arrays, getCreateTime scales timecreate, and the pinyin getters split namepy on
 * ";". toString lists every field on its own line and renders arrays with Arrays.toString.
 */
package com.pelrofen.jcard;

import com.pelrofen.tianshu.imhttp.BaseJsonObj;

import java.util.Arrays;

import org.json.JSONObject;

public class JCardInfo extends BaseJsonObj {
    public PostalData[] address;
    public String[] backphoto;
    public EventData[] anniversary;
    public Birthday[] birthday;
    public String[] cardphoto;
    public String cloudcheckowner;
    public String corppy;
    public EmailData[] email;
    public IMData[] im;
    public NameData[] name;
    public NickNameData[] nickname;
    public OrganizationData[] org;
    /**
     * getCreateTime multiplies this fractional value by 1000.
     */
    public double timecreate;
    public PhoneData[] telephone;
    public SnsData[] sns;

    public String[] pid;
    public String[] gid;
    public String uid;

    public String ar;
    public String namepy;
    public String corpsort;
    public String photo;
    public String largeavatar;
    public String author;
    public String[] takeadr;

    public String templateid;
    public int source;
    public int cloudcheck;
    public int cardstate;
    public int taskstate;
    public String profilekey;
    public String note;
    public String cid;
    public String exchangedate;
    public WebSiteData[] weburl;

    private static final long serialVersionUID = -6883231039892539034L;

    public JCardInfo(JSONObject jsonData) {
        super(jsonData);
    }

    public PostalData[] getAddress() {
        return address;
    }

    public String getAvatar() {
        return photo;
    }

    public Birthday[] getBirthday() {
        return birthday;
    }

    public String getCardBackPhoto() {
        if (backphoto != null && 0 < backphoto.length) {
            return backphoto[0];
        }
        return null;
    }

    /**
     * The angle is read only when the array has exactly two entries. Unlike ECardInfo, it is
     * parsed with Integer.valueOf, so a null or non-numeric second entry throws
     * NumberFormatException instead of returning 0.
     */
    public int getCardBackPhotoAngle() {
        if (backphoto != null && 2 == backphoto.length) {
            return Integer.valueOf(backphoto[1]);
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
            return Integer.valueOf(cardphoto[1]);
        }
        return 0;
    }

    public int getCardSource() {
        return source;
    }

    public int getCardState() {
        return cardstate;
    }

    public String getCid() {
        return cid;
    }

    public int getCloudState() {
        return cloudcheck;
    }

    public OrganizationData[] getCompanies() {
        return org;
    }

    public String getCorpSort() {
        return corpsort;
    }

    /**
     * The product is truncated toward zero, so 1.2345 gives 1234.
     */
    public long getCreateTime() {
        return (long) (timecreate * 1000);
    }

    public EmailData[] getEmails() {
        return email;
    }

    public EventData[] getEvents() {
        return anniversary;
    }

    public IMData[] getImList() {
        return im;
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

    public NickNameData[] getNickname() {
        return nickname;
    }

    public PhoneData[] getPhones() {
        return telephone;
    }

    public String getProfileKey() {
        return profilekey;
    }

    public String getPyCorp() {
        return corppy;
    }

    /**
     * Returns the text before the first ";" in namepy: "zhang;san" gives "zhang", and a string
     * without ";" is returned whole.
     */
    public String getPyFamilyName() {
        if (namepy == null) {
            return null;
        }
        return namepy.split(";")[0];
    }

    /**
     * "zhang;san" gives "san" and ";san" gives "san". "zhang" and "zhang;" both give null, because
     * split drops trailing empty strings.
     */
    public String getPyGivenName() {
        if (namepy == null) {
            return null;
        }
        String[] tmp = namepy.split(";");
        if (tmp.length > 1) {
            return tmp[1];
        } else {
            return null;
        }
    }

    public String getPyName() {
        return namepy;
    }

    public SnsData[] getSnsList() {
        return sns;
    }

    public String[] getTakenAdr() {
        return takeadr;
    }

    public String getTemplateId() {
        return templateid;
    }

    public String getUid() {
        return uid;
    }

    public WebSiteData[] getWebSites() {
        return weburl;
    }

    @Override
    public String toString() {
        // Array elements are printed with their own toString.
        return "jCardInfo [namepy=" + namepy + ",\n corppy=" + corppy
                + ",\n corpsort=" + corpsort + ",\n templateid=" + templateid
                + ",\n timecreate=" + timecreate + ",\n cardstate="
                + cardstate + ",\n cloudcheck=" + cloudcheck
                + ",\n cloudcheckowner=" + cloudcheckowner + ",\n source="
                + source + ",\n cid=" + cid + ",\n pid=" + Arrays.toString(pid)
                + ",\n gid=" + Arrays.toString(gid) + ",\n uid=" + uid
                + ",\n ar=" + ar + ",\n profilekey=" + profilekey
                + ",\n taskstate=" + taskstate + ",\n cardphoto="
                + Arrays.toString(cardphoto) + ",\n backphoto="
                + Arrays.toString(backphoto) + ",\n largeavatar=" + largeavatar
                + ",\n author=" + author + ",\n note=" + note
                + ",\nexchangedate=" + exchangedate + ",\n takeadr="
                + Arrays.toString(takeadr) + ",\n photo=" + photo
                + ",\n telephone=" + Arrays.toString(telephone)
                + ",\n nickname=" + Arrays.toString(nickname) + ",\n email="
                + Arrays.toString(email) + ",\n address="
                + Arrays.toString(address) + ",\n im=" + Arrays.toString(im)
                + ",\n sns=" + Arrays.toString(sns) + ",\n birthday="
                + Arrays.toString(birthday) + ",\n anniversary="
                + Arrays.toString(anniversary) + ",\n weburl="
                + Arrays.toString(weburl) + ",\n org=" + Arrays.toString(org)
                + ",\n name=" + Arrays.toString(name) + "]";
    }

}
