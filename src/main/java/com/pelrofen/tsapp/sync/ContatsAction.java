/*
 * Serializes one contact as an upload action. getInputStream builds CRLF-separated header lines:
 * the revision with its action label, Time, and Name (the name plus .vcf, with optional tags after
 * a semicolon). For anything but a delete it then adds a Size line, the content bytes and a
 * blank-line terminator. getSize reports the byte length of the last stream built, so it must be
 * called after getInputStream.
 */
package com.pelrofen.tsapp.sync;

import com.pelrofen.tianshu.UploadAction;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ContatsAction extends UploadAction {
    String mContent;
    long mContactId;
    long size = 0;
    String mTags;

    public ContatsAction(String name, int revision, String group, long time, int action, String filePath) {
        super(name, revision, group, time, action, filePath);
    }

    /**
     * The content-based constructors pass an empty filePath; this one and the tagged one also use
     * an empty group.
     */
    public ContatsAction(String content, String name, int action, int lastRevision, long time, long contactId) {
        this(name, lastRevision, "", time, action, "");
        mContent = content;
        mContactId = contactId;
    }
    
    public ContatsAction(String content, String name, int action, int lastRevision, long time, long contactId, String tags) {
        this(name, lastRevision, "", time, action, "");
        mContent = content;
        mContactId = contactId;
        mTags = tags;
    }

    public ContatsAction(String content, String name, String group, int action, int lastRevision, long time, long contactId) {
        this(name, lastRevision, group, time, action, "");
        mContent = content;
        mContactId = contactId;
    }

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
        buf.append("Name=" + name + ".vcf");
        // Tags share the Name line, e.g. name "a" with tags "t" gives Name=a.vcf;t.
        if (mTags != null) {
            buf.append(";" + mTags);
        }
        buf.append("\r\n");
        
        byte[] out;
        
        // action 2 is an erase: header only, no body
        if (action == ACTION_DELETE) {
            buf.append("\r\n");
            out = buf.toString().getBytes();
        } else {
            byte[] card = mContent.getBytes();
            // Size counts encoded bytes, not characters, so non-ASCII content makes it larger than
            // the string length.
            buf.append("Size=" + card.length);
            buf.append("\r\n");
            String str = buf.toString();
            
            byte[] temp = str.getBytes();
            int len = temp.length;
            // Four extra bytes hold the closing CRLF CRLF: a 40-byte header and a 5-byte card give
            // 49 bytes, with the card at 40 to 44 and the terminator at 45 to 48.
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
