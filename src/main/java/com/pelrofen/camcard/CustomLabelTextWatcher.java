/*
 * TextWatcher that, after each edit, strips disallowed characters and truncates the text to a
 * maximum length. It rewrites the Editable only when the result differs from what was typed.
 */
package com.pelrofen.camcard;

import android.text.Editable;
import android.text.TextWatcher;

public class CustomLabelTextWatcher implements TextWatcher {
    private int mMaxLength;
    
    // Shold exclude the following characters.
    public final char[] EXCLUDED_CHARACTERS =
            new char[] {':', ';', '\t', '\r', '\n', '\\', '"', '='};
    
    public CustomLabelTextWatcher(int maxLen) {
        super();
        mMaxLength = maxLen;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        String val = s.toString();
        // val is never null here, so filter returns a string, not null.
        CharSequence newVal = filter(val);
        // Truncation happens after filtering, so removed characters do not count toward the limit.
        if (newVal.length() > mMaxLength) {
            newVal = newVal.subSequence(0, mMaxLength);
        }
        
        // replace fires afterTextChanged again, but the second pass finds the text already
        // filtered and short enough, so it makes no further change and the recursion stops.
        if (val.length() > mMaxLength || !val.equals(newVal)) {
            s.replace(0, val.length(), newVal);
        }
    }
    
    /**
     * Removes the excluded characters, and drops a '-' typed right after
     * a single leading 'X'.
     */
    private CharSequence filter(String str) {
        if (str != null) {
            StringBuilder newStr = new StringBuilder();
            for (int i=0; i<str.length(); i++) {
                char c = str.charAt(i);
                
                boolean addChar = true;                
                // For example, "X-1" becomes "X1", and "X--1" also becomes "X1" because newStr is
                // still just "X" at the second dash, while "AX-" keeps its dash.
                if (c == '-' && newStr.length() == 1
                        && newStr.charAt(0) == 'X') {
                    addChar = false;
                } else {
                    for (int j=0; j<EXCLUDED_CHARACTERS.length; j++) {
                        if (EXCLUDED_CHARACTERS[j] == c) {
                            addChar = false;
                            break;
                        }
                    }
                }

                if (addChar) {
                    newStr.append(c);
                }
            }

            return newStr.toString();
        }
        
        return null;
    }

}
