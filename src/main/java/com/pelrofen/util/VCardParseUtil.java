/*
 * Turns text into a BCREngine.ResultCard, using the first parsed vCard entry when there is one and
 * falling back to native signature recognition otherwise.
 */
package com.pelrofen.util;

import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

import java.util.ArrayList;

public class VCardParseUtil {

	boolean isStop = false;

	public static BCREngine.ResultCard parse(String str) {
		BCREngine.ResultCard rs = new BCREngine.ResultCard();
		ArrayList<VCardEntry> cardEntrys = VCard.parse(str);
		if (cardEntrys != null && cardEntrys.size() > 0) {
			VCardEntry entry = cardEntrys.get(0);
			fill(entry, rs);
		} else {
			// A negative return from RecogSignature makes parse return null, so callers must
			// handle null only on this path.
			int ret = BCREngine.RecogSignature(str, rs);
			if (ret < 0) {
				rs = null;
			}
		}
		return rs;
	}

    static void fill(VCardEntry entry , BCREngine.ResultCard rs){

    }

}
