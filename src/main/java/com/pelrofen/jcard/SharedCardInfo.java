/*
 * Models a shared business-card response: a token-style result whose vcfjson array holds
 * CardInfoData entries, one per card. Each entry keeps the card's fields as public arrays or
 * strings; the constructors hand the JSONObject to the superclasses, so this code parses nothing
 * itself. The accessors mostly return the arrays unchanged. The photo accessors read a photo array
 * as a URL in element 0, plus an optional rotation angle as text in element 1.
 */
package com.pelrofen.jcard;

import com.pelrofen.tianshu.imhttp.BaseJsonObj;
import com.pelrofen.tianshu.imhttp.Stoken;

import java.util.Arrays;

import org.json.JSONObject;

public class SharedCardInfo extends Stoken {

    private static final long serialVersionUID = -6883231039892539000L;

    /**
     * Card entries of the response; nothing here fills or checks it, so callers must allow for
     * null.
     */
    public CardInfoData[] vcfjson;

    /**
     * One card's contact fields; photo arrays hold the image in element 0 and, when there are
     * exactly two elements, an angle string in element 1.
     */
    public static class CardInfoData extends BaseJsonObj {
        public String[] cardphoto;

        public String[] backphoto;

        public PhoneData[] telephone;

        public NickNameData[] nickname;

        public EmailData[] email;

        public PostalData[] address;

        public Birthday[] birthday;

        public EventData[] anniversary;

        public WebSiteData[] weburl;

        public OrganizationData[] org;
        
        public NameData[] name;
        
        public IMData[] im;
        
        public String photo;
        
        public String templateid;

        public SnsData[] sns;//社群
        
        public String largeavatar;
        
        /**
         * None of the fields has an initializer, so whatever the superclass assigns during
         * super(jobj) is not overwritten afterwards.
         */
        public CardInfoData(JSONObject jobj) {
            super(jobj);
        }

        public PostalData[] getAddress() {
            return address;
        }

        public Birthday[] getBirthday() {
            return birthday;
        }

        /**
         * Returns element 0 even when the array has no angle; null when the array is null or
         * empty.
         */
        public String getCardBackPhoto() {
            if (backphoto != null && backphoto.length > 0) {
                return backphoto[0];
            }
            return null;
        }

        /**
         * The angle counts only when the array has exactly two elements: {"u", "90"} gives 90,
         * while one or three elements give 0. Non-numeric text in element 1 makes Integer.valueOf
         * throw NumberFormatException.
         */
        public int getCardBackPhotoAngle() {
            if (backphoto != null && backphoto.length == 2) {
                return Integer.valueOf(backphoto[1]);
            }
            return 0;
        }

        public String getCardPhoto() {
            if (cardphoto != null && cardphoto.length > 0) {
                return cardphoto[0];
            }
            return null;
        }

        /**
         * Same rule as the back photo: {"u", "270"} gives 270, any other length gives 0, and
         * non-numeric text throws NumberFormatException.
         */
        public int getCardPhotoAngle() {
            if (cardphoto != null && cardphoto.length == 2) {
                return Integer.valueOf(cardphoto[1]);
            }
            return 0;
        }

        public OrganizationData[] getCompanies() {
            return org;
        }

        public EmailData[] getEmails() {
            return email;
        }

        public EventData[] getEvents() {
            return anniversary;
        }
        
        public IMData[] getIm() {
            return im;
        }
        
        public String getLargeAvatar() {
            return largeavatar;
        }

        /**
         * Only the first NameData is returned; null when the array is absent or empty.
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
        
        public String getPhoto() {
            return photo;
        }

        public SnsData[] getSns() {
            return sns;
        }

        public String getTemplateId() {
            return templateid;
        }
        public WebSiteData[] getWebSites() {
            return weburl;
        }

        @Override
        public String toString() {
            // The label reads SharedCardInfo although it prints a CardInfoData; the im and sns
            // arrays are left out of the text.
            return "SharedCardInfo [ cardphoto=" + Arrays.toString(cardphoto) + ",\n backphoto="
                    + Arrays.toString(backphoto) + ",\n telephone=" + Arrays.toString(telephone)
                    + ",\n nickname=" + Arrays.toString(nickname) + ",\n email="
                    + Arrays.toString(email) + ",\n address=" + Arrays.toString(address)
                    + ",\n birthday=" + Arrays.toString(birthday) + ",\n anniversary="
                    + Arrays.toString(anniversary) + ",\n weburl=" + Arrays.toString(weburl)
                    + ",\n org=" + Arrays.toString(org) + ", \n name=" + Arrays.toString(name)
                    + ", \n templateId=" + templateid + ", \n photo=" + photo
                    + ", \n largeAvatar=" + largeavatar + "]";
        }
    }

    /**
     * Builds a normal response from server JSON.
     */
    public SharedCardInfo(JSONObject jobj) {
        super(jobj);
    }

    /**
     * Builds an error result from a code, a message and a time, with no JSON.
     */
    public SharedCardInfo(int errorCode, String message, long time) {
        super(errorCode, message, time);
    }
}
