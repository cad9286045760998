/*
 * Models a note record (type, author, place, body text, image URLs, local images, audio entries)
 * built from JSON, with static parsers for a single object or an array. To save edits, diff
 * compares this note with an edited copy and returns a JSONObject holding only the fields that
 * differ, with values taken from the copy. canEdit and canDelete read positional flags in the
 * permission string, getNoteTypeStrResId maps a type code to a string resource, and equals
 * identifies notes by note_id alone.
 */
package com.pelrofen.camcard.sales.api;

import android.text.TextUtils;

import com.pelrofen.camcard.enterprise.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteInfo extends BaseJsonObj {
    /**
     * Codes stored in type; getNoteTypeStrResId maps each to a string resource.
     */
    public static final String TYPE_VISIT_OTHER = "visit_to";
    public static final String TYPE_VISIT_ME = "to_visit";
    public static final String TYPE_PHONE = "conference_call";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_OTHER = "other";
    /**
     * Read by position: index 1 controls editing and index 2 controls deletion, each allowed only
     * when the character is y or Y.
     */
    public String permission;
    public long note_id;
    public long user_id;
    public String user_name;
    public String file_name;
    public String name;
    public String company;
    public String title;
    public String type;
    public String position;
    /**
     * diff sends this together with position whenever position changes.
     */
    public String lnglat;
    public @Deprecated
    int status;
    public long create_time;
    public @Deprecated
    long upload_time;

    /**
     * Remote image URLs; getImage returns the first one, setImage replaces the array with a single
     * entry, and diff compares the arrays entry by entry.
     */
    public String[] url;

    /**
     * The note body lives in this wrapper's text, which diff sends nested as info.text.
     */
    public info info;

    /**
     * Kept only on this object; neither diff, equals nor the parsers read it.
     */
    private int local_type;

    public String[] images;

    public String[] thumbs;

    public AudioBean[] audio;

    public String localNoteId;

    /**
     * Nested holder so the body is represented as an object with a text key rather than a bare
     * string.
     */
    public static class info extends BaseJsonObj {
        public String text;

        public info(String info) {
            super(null);
            text = info;
        }

        public info(JSONObject obj) {
            super(obj);
        }
    }


    public NoteInfo() {
        super(null);
    }

    public NoteInfo(JSONObject obj) {
        super(obj);
    }

    /**
     * Returns null for null or empty input and on any JSON error, including a non-object element.
     */
    public static ArrayList<NoteInfo> parse(String src) {
        if (TextUtils.isEmpty(src)) {
            return null;
        }

        try {
            JSONArray array = new JSONArray(src);
            final int count = array.length();

            ArrayList<NoteInfo> listToRes = new ArrayList<NoteInfo>(count);
            for (int i = 0; i < count; i++) {
                listToRes.add(new NoteInfo(array.getJSONObject(i)));
            }

            return listToRes;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null or empty input returns null, but malformed JSON returns an empty NoteInfo, because the
     * exception leaves the default bean in place.
     */
    public static NoteInfo parse2(String src) {
        if (TextUtils.isEmpty(src)) {
            return null;
        }

        NoteInfo bean = new NoteInfo();

        // The input is already known to be non-empty here, so a parse is always attempted.
        if (!TextUtils.isEmpty(src)) {
            try {
                bean = new NoteInfo(new JSONObject(src));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return bean;
    }

    /**
     * Builds a fresh wrapper on each call; getInfo then returns this text.
     */
    public void setText(String info) {
        this.info = new info(info);
    }

    /**
     * Returns null when no wrapper exists, so callers need not check info first.
     */
    public String getInfo() {
        if (info == null) {
            return null;
        }
        return info.text;
    }

    /**
     * Returns null for a missing or empty array; otherwise only the first URL, even when there are
     * more.
     */
    public String getImage() {
        if (url == null || url.length == 0) {
            return null;
        }
        return url[0];
    }

    public void setImage(String imageUrl) {
        url = new String[1];
        url[0] = imageUrl;
    }

    public int getLocalType() {
        return local_type;
    }

    public void setLocalType(int lt) {
        local_type = lt;
    }

    /**
     * Any unrecognised code falls back to the visit_other resource; type must be non-null because
     * equals is called on it. Example: "email" gives c_record_type_email, and "meeting" gives
     * c_record_type_visit_other.
     */
    public static int getNoteTypeStrResId(String type) {
        int resId = R.string.c_record_type_visit_other;
        if (type.equals(TYPE_VISIT_OTHER)) {
            resId = R.string.c_record_type_visit_other;
        } else if (type.equals(TYPE_VISIT_ME)) {
            resId = R.string.c_record_type_visit_me;
        } else if (type.equals(TYPE_PHONE)) {
            resId = R.string.c_record_type_phone;
        } else if (type.equals(TYPE_EMAIL)) {
            resId = R.string.c_record_type_email;
        } else if (type.equals(TYPE_OTHER)) {
            resId = R.string.c_record_type_other;
        }
        return resId;
    }

    /**
     * A null or empty permission denies editing. Example: "nYn" has 'Y' at index 1, so the result
     * is true.
     */
    public boolean canEdit() {

        if (TextUtils.isEmpty(permission)) {
            return false;
        }

        char onlyRead = permission.charAt(1);
        return onlyRead == 'y' || onlyRead == 'Y';

    }

    /**
     * Same empty rule as canEdit. Example: "yyn" has 'n' at index 2, so the result is false.
     */
    public boolean canDelete() {

        if (TextUtils.isEmpty(permission)) {
            return false;
        }

        char onlyRead = permission.charAt(2);
        return onlyRead == 'y' || onlyRead == 'Y';

    }

    /**
     * Treats this as the old state and target as the new one; unchanged fields are left out, so an
     * identical target yields an empty object. Example: when only type moves from "email" to
     * "other", the result is {"type":"other"}.
     */
    public JSONObject diff(NoteInfo target) {

        JSONObject obj = new JSONObject();

        try {

            if (!TextUtils.equals(this.type, target.type)) {
                obj.put("type", target.type);
            }

            // lnglat rides along only with a position change; when only lnglat differs, nothing is
            // added for it.
            if (!TextUtils.equals(this.position, target.position)) {
                obj.put("position", target.position);
                obj.put("lnglat", target.lnglat);
            }

            // TextUtils.equals treats two nulls as equal, so when neither note has info nothing is
            // added.
            if (!TextUtils.equals(this.getInfo(), target.getInfo())) {
                // 字段是info.text
                JSONObject infoObj = new JSONObject();
                // When target has no info, putting a null value removes the key, so an empty info
                // object is sent.
                infoObj.put("text", target.getInfo());
                obj.put("info", infoObj);
            }

            // Compared numerically; zero on both sides counts as unchanged.
            if (this.create_time != target.create_time) {
                obj.put("create_time", target.create_time);
            }

            // Any difference sends the whole target list rather than a delta; a null target array
            // sends an empty JSON array.
            boolean isUrlChange = !isUrlEquals(target);
            if (isUrlChange) {
                JSONArray urls = new JSONArray();
                if (target.url != null) {
                    for (String url : target.url) {
                        urls.put(url);
                    }
                }
                obj.put("url", urls);
            }

        } catch (JSONException e) {
            // On failure, the keys added before the exception are still returned.
            e.printStackTrace();
        }

        return obj;

    }

    /**
     * Two null arrays are equal; null against non-null, or different lengths, are unequal;
     * otherwise entries are compared by position with null-safe TextUtils.equals. Example:
     * ["a","b"] against ["a","c"] returns false at index 1.
     */
    private boolean isUrlEquals(NoteInfo bean) {
        if (this.url == null && bean.url == null) {
            return true;
        }

        if (this.url != null && bean.url != null && this.url.length == bean.url.length) {
            final int length = this.url.length;
            for (int i = 0; i < length; i++) {
                if (!TextUtils.equals(this.url[i], bean.url[i])) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Identity is note_id alone, so notes with different content but the same id are equal, and
     * notes whose id is still the default 0 all match one another.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof NoteInfo) {
            NoteInfo thiz = this;
            NoteInfo other = (NoteInfo) o;
            if (thiz.note_id == other.note_id) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "NoteInfo{" +
                "permission='" + permission + '\'' +
                ", note_id=" + note_id +
                ", user_id=" + user_id +
                ", user_name='" + user_name + '\'' +
                ", file_name='" + file_name + '\'' +
                ", name='" + name + '\'' +
                ", company='" + company + '\'' +
                ", title='" + title + '\'' +
                ", type='" + type + '\'' +
                ", position='" + position + '\'' +
                ", lnglat='" + lnglat + '\'' +
                ", status=" + status +
                ", create_time=" + create_time +
                ", upload_time=" + upload_time +
                ", url=" + Arrays.toString(url) +
                ", info=" + info +
                ", local_type=" + local_type +
                ", images=" + Arrays.toString(images) +
                ", thumbs=" + Arrays.toString(thumbs) +
                ", audio=" + Arrays.toString(audio) +
                ", localNoteId='" + localNoteId + '\'' +
                '}';
    }

    /**
     * One audio attachment of a note, with its JSONObject handed to the base class.
     */
    public static class AudioBean extends BaseJsonObj {
        public String size;
        public String duration;
        public String upload_time;
        public String uploader;
        public String file_url;
        public String audio_id;
        public String title;
        public String ai_summary;
        public int status;
        public String task_id;

        public AudioBean(JSONObject obj) {
            super(obj);
        }
    }

    /**
     * Stores a copy, so later changes to the caller's array do not reach the note; a null argument
     * throws when its length is read. getImages returns the stored array itself.
     */
    public void setImages(String[] images) {
        this.images = Arrays.copyOf(images, images.length);
    }

    public String[] getImages() {
        return this.images;
    }

    /**
     * Same copy rule as setImages, including the failure on a null argument.
     */
    public void setThumbs(String[] thumbs) {
        this.thumbs = Arrays.copyOf(thumbs, thumbs.length);
    }

    public String[] getThumbs() {
        return this.thumbs;
    }

    public void setLocalNoteId(String uri) {
        this.localNoteId = uri;
    }
}
