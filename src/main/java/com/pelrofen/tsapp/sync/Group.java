/*
 * Parses a group record of CRLF-separated Key=value lines into version, name and description;
 * unknown keys are skipped, and keys that are absent leave their fields null.
 */
package com.pelrofen.tsapp.sync;

public class Group {
    String version;
    String name;
    String photoId;
    String description;
    String filename;

    public static Group parse(String string) {
        Group group = new Group();
        String[] lines = string.split("\r\n");
        for (int i = 0, size = lines.length; i < size; i++) {
            // Only the text between the first and second '=' is kept as the value, and a line
            // without '=' gets an empty value.
            String[] kv = lines[i].split("=");
            String key = kv[0];
            String value = "";
            if (kv.length > 1) {
                value = kv[1];
            }
            if (key.equals("Version")) {
                group.version = value;
            } else if (key.equals("Name")) {
                group.name = value;
            } else if (key.equals("Photo-Android")) {
                // ignored
            } else if (key.equals("Color")) {
                // ignored
            } else if (key.equals("Description")) {
                group.description = value;
                // Turns the two-character sequence backslash-n back into real newlines.
                group.description = group.description.replace("\\n", "\n");
            }
        }
        return group;
    }

    @Override
    public String toString() {
        return "Group:{" + "name:" + name + "}";
    }

}
