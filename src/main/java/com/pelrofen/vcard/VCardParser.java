/*
 * Parses vCard text as a whole: parse first reads every line, then joins the physical lines of
 * each property into one logical line by the rule its encoding needs. It cuts that line at the
 * first unquoted colon and builds a Property with parseLine. parse itself tracks whether it is
 * inside a card and turns BEGIN and END into the constructor's entry start and end calls. VERSION
 * is checked and not forwarded, and every other property goes to onProperty. The version string
 * from the subclass drives both the VERSION check and the 2.1-only branches for base64 block
 * joining and narrower unescaping.
 */
package com.pelrofen.vcard;

import android.util.Base64;

import com.pelrofen.vcard.exception.VCardException;
import com.pelrofen.vcard.exception.VCardVersionException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads vCard text of one version (the subclasses name it) and hands each property to a
 * VCardEntryConstructor. Unfolds continued lines, joins quoted-printable soft breaks and 2.1's
 * base64 blocks, reads 2.1's bare parameters and 3.0/4.0's TYPE= lists, decodes
 * quoted-printable, base64 and data: URIs and the CHARSET, and undoes the escapes.
 * A VERSION other than the parser's throws VCardVersionException; a card that is not
 * BEGIN:VCARD ... END:VCARD with name:value lines throws VCardException.
 */
public abstract class VCardParser {

    /** One property: name, TYPE words, other parameters, and its decoded value. */
    static class Property {
        /**
         * The group prefix is removed and the name is upper-cased, so "item1.tel" becomes "TEL".
         */
        String name;
        /**
         * TYPE words are kept in the order read, with PREF taken out into pref.
         */
        final List<String> types = new ArrayList<String>();
        /**
         * Keys are upper-cased. A repeated parameter keeps its last value.
         */
        final Map<String, String> params = new HashMap<String, String>();
        boolean pref;
        /** The value split on unescaped ';', each component unescaped. */
        List<String> values = new ArrayList<String>();
        /** The whole value unescaped. */
        String text;
        /** Decoded binary value (base64 or data: URI), else null. */
        byte[] bytes;
        /** The unfolded line as read, to keep properties nobody interprets. */
        String line;

        /**
         * Any index past the end gives null, so callers can read optional components without
         * checking the size.
         */
        String value(int i) {
            return i < values.size() ? values.get(i) : null;
        }
    }

    private final String mVersion;

    protected VCardParser(String version) {
        mVersion = version;
    }

    private boolean isV21() {
        return "2.1".equals(mVersion);
    }

    public void parse(InputStream is, VCardEntryConstructor constructor) throws IOException, VCardException {
        // ISO-8859-1 keeps every byte, so each value is decoded later with its own CHARSET.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
        List<String> lines = new ArrayList<String>();
        String l;
        while ((l = reader.readLine()) != null) {
            lines.add(l);
        }
        constructor.onStart();
        boolean inCard = false;
        int i = 0;
        while (i < lines.size()) {
            String line = lines.get(i++);
            // Blank lines are skipped anywhere, inside or outside a card.
            if (line.trim().length() == 0) {
                continue;
            }
            // A header folded before its colon is rebuilt by appending continuation lines, without
            // their first space or tab, until a colon appears.
            while (line.indexOf(':') < 0 && i < lines.size() && isContinuation(lines.get(i))) {
                line += lines.get(i++).substring(1);
            }
            int colon = headerEnd(line);
            if (colon < 0) {
                throw new VCardException("Not a name:value line: " + line);
            }
            String header = line.substring(0, colon).toUpperCase();
            // The test looks at the upper-cased header, so a lower-case encoding word also
            // matches. A trailing '=' is a soft break: it is removed and the next physical line is
            // appended, even without leading whitespace.
            if (header.contains("QUOTED-PRINTABLE")) {
                while (line.endsWith("=") && i < lines.size()) {
                    line = line.substring(0, line.length() - 1) + lines.get(i++);
                }
            } else if (isV21() && (header.contains("BASE64") || header.contains("ENCODING=B"))) {
                while (i < lines.size() && lines.get(i).trim().length() > 0 && lines.get(i).indexOf(':') < 0) {
                    line += lines.get(i++).trim();
                }
            } else {
                // This is ordinary folding: each following line that starts with a space or tab is
                // appended without that first character.
                while (i < lines.size() && isContinuation(lines.get(i))) {
                    line += lines.get(i++).substring(1);
                }
            }
            Property p = parseLine(line, colon);
            if ("BEGIN".equals(p.name)) {
                // A BEGIN inside a card, or a BEGIN of anything other than VCARD, throws.
                if (!"VCARD".equalsIgnoreCase(p.text.trim()) || inCard) {
                    throw new VCardException("Unexpected BEGIN:" + p.text);
                }
                inCard = true;
                constructor.onEntryStarted();
            } else if (!inCard) {
                // Any property before the first BEGIN throws, VERSION included.
                throw new VCardException("Expected BEGIN:VCARD, got " + p.name);
            } else if ("END".equals(p.name)) {
                if (!"VCARD".equalsIgnoreCase(p.text.trim())) {
                    throw new VCardException("Unexpected END:" + p.text);
                }
                inCard = false;
                constructor.onEntryEnded();
            } else if ("VERSION".equals(p.name)) {
                // The trimmed value must equal the parser's version string exactly.
                if (!mVersion.equals(p.text.trim())) {
                    throw new VCardVersionException("Version " + p.text.trim() + ", expected " + mVersion);
                }
            } else {
                constructor.onProperty(p);
            }
        }
        if (inCard) {
            throw new VCardException("END:VCARD missing");
        }
        constructor.onEnd();
    }

    private static boolean isContinuation(String line) {
        return line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t');
    }

    /** Index of the ':' ending name and parameters (quoted parameter values may hold ':'). */
    private static int headerEnd(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                // Quotes toggle a flag, so in X-IS-LABEL="Room 1:2":x the colon inside the quotes
                // is skipped.
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> splitUnquoted(String s, char sep) {
        // Uses the same quote rule as headerEnd. The quotes stay in each part for unquote to
        // strip. An empty string gives one empty part.
        List<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == sep && !quoted) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    private static String unquote(String s) {
        // Strips one pair of surrounding quotes after trimming. A lone '"' is left as it is.
        s = s.trim();
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private Property parseLine(String line, int colon) throws VCardException, UnsupportedEncodingException {
        Property p = new Property();
        p.line = line;
        // Parameter values (custom labels) are UTF-8 like the values.
        List<String> head = splitUnquoted(new String(latin1(line.substring(0, colon)), "UTF-8"), ';');
        String name = head.get(0).trim();
        int dot = name.lastIndexOf('.');
        // The name must be non-empty after the group prefix is removed, so a line like "item1.:x"
        // throws.
        p.name = (dot >= 0 ? name.substring(dot + 1) : name).toUpperCase();
        if (p.name.length() == 0) {
            throw new VCardException("Property without a name: " + line);
        }
        String encoding = null;
        String charset = "UTF-8";
        for (int k = 1; k < head.size(); k++) {
            String param = head.get(k).trim();
            if (param.length() == 0) {
                continue;
            }
            int eq = param.indexOf('=');
            String key = eq < 0 ? null : param.substring(0, eq).trim().toUpperCase();
            String val = eq < 0 ? param : unquote(param.substring(eq + 1));
            // A bare 2.1 parameter is an encoding word if it names an encoding, and otherwise a
            // TYPE word.
            if (key == null) {
                String up = val.toUpperCase();
                if (up.equals("QUOTED-PRINTABLE") || up.equals("BASE64") || up.equals("8BIT") || up.equals("7BIT")) {
                    encoding = up;
                } else {
                    addType(p, val);
                }
            } else if (key.equals("TYPE")) {
                // TYPE=home,work gives two TYPE words. A PREF among them sets pref instead.
                for (String t : val.split(",")) {
                    addType(p, unquote(t));
                }
            } else if (key.equals("ENCODING")) {
                encoding = val.toUpperCase();
            } else if (key.equals("CHARSET")) {
                charset = val;
            } else if (key.equals("PREF")) {
                // Any PREF value, such as PREF=1, only sets the flag. The number itself is not
                // kept.
                p.pref = true;
            } else {
                p.params.put(key, val);
            }
        }
        // Because the line was read as ISO-8859-1, each char of raw still stands for exactly one
        // original byte.
        String raw = line.substring(colon + 1);
        byte[] bytes;
        if ("QUOTED-PRINTABLE".equals(encoding)) {
            bytes = decodeQuotedPrintable(raw);
        } else if ("BASE64".equals(encoding) || "B".equals(encoding)) {
            // BASE64 (2.1) and B (3.0) both keep the decoded bytes in p.bytes. The same bytes are
            // also decoded with the charset to fill text and values.
            p.bytes = decodeBase64(raw, line);
            bytes = p.bytes;
        } else if (raw.regionMatches(true, 0, "data:", 0, 5) && raw.contains(";base64,")) {
            // 4.0: data:image/jpeg;base64,....
            String media = raw.substring(5, raw.indexOf(';'));
            if (media.contains("/")) {
                addType(p, media.substring(media.indexOf('/') + 1));
            }
            p.bytes = decodeBase64(raw.substring(raw.indexOf(";base64,") + 8), line);
            bytes = p.bytes;
        } else {
            bytes = latin1(raw);
        }
        String value;
        try {
            // A charset unknown to the platform becomes a VCardException rather than an I/O error.
            value = new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            throw new VCardException("Unknown charset " + charset);
        }
        // The value is split before it is unescaped, so escaped semicolons stay inside a
        // component. "a\;b;c" gives text "a;b;c" and values ["a;b","c"].
        p.text = unescape(value);
        for (String v : splitStructured(value)) {
            p.values.add(unescape(v));
        }
        return p;
    }

    private static void addType(Property p, String t) {
        // Empty words are dropped, as from a trailing comma in TYPE=home,.
        if (t.length() == 0) {
            return;
        }
        if (t.equalsIgnoreCase("PREF")) {
            p.pref = true;
        } else {
            p.types.add(t);
        }
    }

    private static byte[] latin1(String s) {
        try {
            // ISO-8859-1 is always supported and maps each char from 0 to 255 to one byte, so this
            // reverses the reader's decoding.
            return s.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] decodeBase64(String s, String line) throws VCardException {
        try {
            // Whitespace is removed first, because joined 2.1 blocks and folded lines may still
            // contain spaces. Android's Base64 throws IllegalArgumentException on bad input, which
            // becomes a VCardException here.
            return Base64.decode(s.replaceAll("\\s", ""), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new VCardException("Bad base64 value: " + line);
        }
    }

    static byte[] decodeQuotedPrintable(String s) throws VCardException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // "=XX" becomes one byte, so "Caf=C3=A9" gives bytes 43 61 66 C3 A9, which decode as
            // UTF-8 to "Café". An '=' with fewer than two chars after it is dropped.
            if (c == '=' && i + 2 < s.length()) {
                try {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                } catch (NumberFormatException e) {
                    throw new VCardException("Bad quoted-printable value: " + s);
                }
                i += 2;
            } else if (c != '=') {
                // Other chars are written as their low eight bits, which is their original byte
                // given the ISO-8859-1 reading.
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    /** Splits on ';' not escaped by a backslash. */
    private static List<String> splitStructured(String value) {
        List<String> parts = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash and the char after it are copied together and never split on, so the
            // escape survives for unescape. "a\;b;c" gives ["a\;b","c"], and there is always at
            // least one part.
            if (c == '\\' && i + 1 < value.length()) {
                cur.append(c).append(value.charAt(++i));
            } else if (c == ';') {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        return parts;
    }

    /** 2.1 escapes only ';' and '\'; 3.0 and 4.0 also ',' and newlines as \n. */
    private String unescape(String s) {
        // With no backslash there is nothing to undo, so the same string is returned without
        // copying.
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                if (n == ';' || n == '\\') {
                    sb.append(n);
                    i++;
                    continue;
                }
                // In 2.1, "\," stays as both chars. Other unknown escapes, such as "\t", and a
                // trailing lone backslash are kept as they are in every version.
                if (!isV21() && (n == ',' || n == 'n' || n == 'N')) {
                    sb.append(n == ',' ? ',' : '\n');
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
