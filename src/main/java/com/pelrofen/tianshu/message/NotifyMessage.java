package com.pelrofen.tianshu.message;

import java.io.BufferedReader;
import java.io.IOException;

public class NotifyMessage extends Message {

    String title;
    String body;
    public NotifyMessage(int version, long msgid, String sessionid, String title, String body,
            long from, long to)
    {
        super(version,  msgid, sessionid, from, to);
        this.type=1;
        this.title = title;
        this.body = body;
    }

    /**
     * Reads "Key: value" header lines up to the first "Body" line, then treats every remaining
     * line as body text.
     */
    public NotifyMessage(BufferedReader reader, String sessionid, int version, long id)
            throws IOException {
        super(version, id, sessionid);
        this.type = 1;
        StringBuffer bodybuff = new StringBuffer();
        String line = null;
        while ((line = reader.readLine()) != null) {
            int colon = line.indexOf(":");
            // Lines without a colon, or other than Body ending in one, are skipped, so "Title:"
            // alone leaves title unset.
            if (colon == -1 || (colon == line.length() - 1 && !line.substring(0, colon).trim().equals("Body"))) {
                continue;
            }
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (key.equals("From")) {
                // A From or To value that is not a valid long throws NumberFormatException out of
                // the constructor.
                this.from = Long.parseLong(value.trim());
            }else if (key.equals("To")) {
                this.to = Long.parseLong(value.trim());
            }
            else if (key.equals("Title")) {
                this.title = value;
            }
            else if (key.equals("Body")) {
                bodybuff.append(value);
                // Stops header parsing so that later lines are kept as body text even when they
                // contain colons.
                break;
            }
        }
        while ((line = reader.readLine()) != null) {
            // Lines are joined with "\n". For example, "Body: a" followed by "b" gives "a\nb".
            bodybuff.append("\n" + line);
        }
        this.body = bodybuff.toString();
    }

    @Override
    public String format() {
        // The title and the body are on lines of their own, so a title "t" and body "b" give
        // "Title:t\r\nBody:b".
        return "Title:" + title + "\r\n" + "Body:" + body;
    }

}
