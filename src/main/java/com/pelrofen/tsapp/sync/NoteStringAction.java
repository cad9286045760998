/*
 * Wraps a text note linked to a card sync id as an upload action. It frames the note as revision
 * and action label, Time, Name used as given, then Size, the content bytes and CRLF CRLF. A delete
 * ends after the header, and getSize is 0 until getInputStream has built the bytes.
 */
package com.pelrofen.tsapp.sync;

import com.pelrofen.tianshu.UploadAction;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class NoteStringAction extends UploadAction {

    long size = 0;
    String cardSyncId = null;
    String content = null;

    public NoteStringAction(String name, int revision, String group, long time, int action, String filePath) {
        super(name, revision, group, time, action, filePath);
    }

    /**
     * Keeps the sync id and note text for the caller; filePath is empty because the body comes
     * from content.
     */
    public NoteStringAction(String name, int revision, String group, long time, int action, String id, String cont) {
        super(name, revision, group, time, action, "");
        cardSyncId = id;
        content = cont;
    }

    public String getCardSyncId() {
        return cardSyncId;
    }

    public String getContent() {
        return content;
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
            // Non-delete actions need content, which only the seven-argument constructor sets.
            byte[] card = content.getBytes();
            buf.append("Size=" + card.length);
            buf.append("\r\n");
            String str = buf.toString();

            byte[] temp = str.getBytes();
            int len = temp.length;
            // Length is header bytes plus content bytes plus 4, e.g. 30 + 10 + 4 = 44.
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
