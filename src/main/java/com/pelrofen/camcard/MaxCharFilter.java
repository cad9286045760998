/*
 * An input filter that caps the total length of edited text. It trims incoming text to the room
 * left and tells an optional listener when the cap is hit.
 */
package com.pelrofen.camcard;

import android.text.InputFilter;
import android.text.Spanned;

public class MaxCharFilter implements InputFilter {
	private int MAX_CHARS = 50;
	CatchMaxListener mCatchMaxListener;
	
	public static interface CatchMaxListener{
		public void onCatchMax(CharSequence source, int max_count, int catch_count);
	}


    public MaxCharFilter(int maxChars) {
    	this(maxChars, null);
    }

    public MaxCharFilter(int maxChars, CatchMaxListener listener) {
    	this.MAX_CHARS = maxChars;
    	this.mCatchMaxListener = listener;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend) {

        CharSequence result = null;

        // Example: max 50, 45 characters present, 8 typed with nothing replaced. Then dlen is 45
        // and keep is 5, and 53 > 50, so only the first 5 characters are kept. A null result means
        // the input is accepted unchanged.
        int dlen = dest.length() - (dend - dstart);
        int slen = source.length();
        // the existing text outside the replaced range counts against the limit
        int keep = MAX_CHARS - dlen;
        if ((dlen + slen) > MAX_CHARS) {
            if(mCatchMaxListener != null){
            	mCatchMaxListener.onCatchMax(source, MAX_CHARS, slen);
            }
            result = source.subSequence(0, keep);
        }
        return result;
    }

}
