/*
 * Represents a contact group as an upload action. The constructor writes a body of Version, Name
 * and an optional Description line. getInputStream frames that body like ContatsAction, but with
 * Name set to the action name plus .group. A delete sends the header only, and getSize returns the
 * length recorded by the last getInputStream call.
 */
package com.pelrofen.tsapp.sync;

import android.content.ContentResolver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class GroupAction extends ContatsAction {

    long size;
    ContentResolver resolver;
    String body;

    public GroupAction(String name, int revision, String group, long time, int action, String filePath) {
        super(name, revision, group, time, action, filePath);
    }

    /**
     * True only when the whole string parses as an int, so "12" passes while "1.5", "" or a value
     * past the int range fail.
     */
    boolean isNumber(String str) {
        boolean isNum = true;
        try {
            Integer.valueOf(str);
        } catch (NumberFormatException e) {
            isNum = false;
        }
        return isNum;
    }

    public GroupAction(long id, String name, String groupName, String description,
    		String photo, int action, int lastRevision, long time) {
        // Delegates with group CamCard and an empty path; the next lines then set the contact id
        // and replace the action with the caller's.
        this(name, lastRevision, "CamCard", time, 3, "");
        this.mContactId = id;
        this.action = action;
        this.time = time;

        StringBuilder builder = new StringBuilder();
        builder.append("Version=1.0" + "\r\n");
        builder.append("Name=" + groupName + "\r\n");
        // A null description leaves the Description line out entirely, and Group.parse then leaves
        // that field null.
        if (description != null) {
            builder.append("Description=" + description + "\r\n");
        }

        body = builder.toString();
    }

    @Override
    public long getContactId() {
        return mContactId;
    }

    @Override
    public InputStream getInputStream() {

        StringBuffer buf = new StringBuffer();

        buf.append(revision + " " + getAction(action));
        buf.append("\r\n");
        buf.append("Time=" + time);
        buf.append("\r\n");
        // The header Name is the action's name, not the groupName written inside the body.
        buf.append("Name=" + name + ".group");
        buf.append("\r\n");
        byte[] out;

        // action 2 is an erase: header only, no body
        if (action == ACTION_DELETE) {
            buf.append("\r\n");
            out = buf.toString().getBytes();
        } else {
            byte[] card = body.getBytes();
            buf.append("Size=" + card.length);
            buf.append("\r\n");
            String str = buf.toString();

            byte[] temp = str.getBytes();
            int len = temp.length;
            out = new byte[len + card.length + 4];
            int index = 0;
            System.arraycopy(temp, 0, out, 0, len);
            index += len;
            System.arraycopy(card, 0, out, index, card.length);
            index += card.length;
            out[index++] = '\r';
            out[index++] = '\n';
            out[index++] = '\r';
            out[index++] = '\n';
        }
        size = out.length;

        InputStream sis = new ByteArrayInputStream(out);
        return sis;

    }

    @Override
    public long getSize() {
        return size;
    }

}
