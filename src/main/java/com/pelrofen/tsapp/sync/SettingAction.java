/*
 * Builds the settings.txt upload record that names the default my-card file. It uses the same
 * revision, Time, Name, Size and CRLF framing as the other actions, and a delete sends the header
 * alone.
 */
package com.pelrofen.tsapp.sync;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

@Deprecated
public class SettingAction extends ContatsAction {

    long size;
    /**
     * Hides the inherited mContent; getInputStream here reads this field.
     */
    String mContent;

    public SettingAction(int lastRevision, long time, int action, String groupName) {
        // Name is fixed to settings.txt and group to CamCard, and the file path is null since the
        // body is held in memory.
        super("settings.txt", lastRevision, "CamCard", time, action, null);
        StringBuilder builder = new StringBuilder();
        builder.append("Version=1.0");
        builder.append("\r\n");
        // groupName "me" yields Default-mycard=me.vcf, while null leaves the value empty.
        builder.append("Default-mycard=").append(groupName == null ? "" : groupName + ".vcf");
        mContent = builder.toString();
        mContactId = -1;
    }

    @Override
    public long getSize() {
        return size;
    }
    
    @Override
    public InputStream getInputStream() {
        StringBuffer buf = new StringBuffer();
        buf.append(revision + " " + getAction(action));
        buf.append("\r\n");
        buf.append("Time=" + time);
        buf.append("\r\n");
        buf.append("Name=" + name);
        buf.append("\r\n");
        byte[] out;
        // action 2 is an erase: header only, no body
        if (action == ACTION_DELETE) {
            buf.append("\r\n");
            out = buf.toString().getBytes();
        } else {
            byte[] card = mContent.getBytes();
            buf.append("Size=" + card.length);
            buf.append("\r\n");
            String str = buf.toString();
            byte[] temp = str.getBytes();
            int len = temp.length;
            // The body ends without a CRLF, so the four trailing bytes supply the line end and the
            // blank line.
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

}
