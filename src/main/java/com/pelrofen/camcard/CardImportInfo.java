/*
 * Mutable holder for one imported card: its paths, ids, parsed vCard and front angle. cardId
 * starts at -1, while vcard and templateId start at null.
 */
package com.pelrofen.camcard;

import com.pelrofen.vcard.VCardEntry;

public class CardImportInfo {
    public String name;
    public String email;
    public long cardId = -1;
    public String cardPath;
    public String backCardPath;
    public String thumbPath;
    public String headPath;
    public String vcardFileName;
    public VCardEntry vcard = null;
    public String templateId = null;
    public String syncCardId;
    public int frontAngle;
}
