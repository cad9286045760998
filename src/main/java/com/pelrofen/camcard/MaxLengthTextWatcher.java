/*
 * TextWatcher that, after each edit, removes a fixed set of excluded characters, caps the text at
 * maxLength characters and writes the result back into the Editable.
 */
package com.pelrofen.camcard;

import android.text.Editable;
import android.text.TextWatcher;

public class MaxLengthTextWatcher implements TextWatcher {

    private int maxLength;

    public MaxLengthTextWatcher(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String str = s.toString();
        CharSequence sq = filterText(str);
        // The cap applies to the filtered text. For example, with maxLength 3, "a;bcd" filters to
        // "abcd" and then becomes "abc".
        if(sq.length() > maxLength) { 
            sq = sq.subSequence(0, maxLength);
        } 
        // The guard matters because replace triggers this watcher again. On that second call the
        // text is already filtered and short enough, so no further replace happens and the loop
        // ends.
        if(str.length() > maxLength || !str.equals(sq.toString())) {
            s.replace(0, str.length(), sq);
        }
    }

    public final char EXCLUDED_CHARACTERS[] = {':', ';', '\t', '\r', '\n', '\\', '"', '='};
    // Drops the excluded characters and a '-' that directly follows a leading "X"
    private CharSequence filterText(String token) {
        if (token == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            // A dash is dropped when the only character kept so far is 'X', which also drops
            // repeated dashes: "X-12" becomes "X12", "X--3" becomes "X3", and "AX-1" keeps its
            // dash.
            if (c != '-' || sb.length() != 1 || sb.charAt(0) != 'X') {
                boolean skip = false;
                for (int a = 0; a < EXCLUDED_CHARACTERS.length; a++) {
                    if (EXCLUDED_CHARACTERS[a] == c) {
                        skip = true;
                        break;
                    }
                }
                if(!skip) sb.append(c);
            }
        }
        return sb.toString();
    }
}
