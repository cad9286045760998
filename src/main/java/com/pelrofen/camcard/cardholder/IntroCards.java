/*
 * Plain data holder for one card, with public fields for its name, image and vCard file paths,
 * email, angle, parsed vCard and template id.
 */
package com.pelrofen.camcard.cardholder;

import com.pelrofen.vcard.VCardEntry;

public class IntroCards{
    public long cardId = -1;
    public String name;
    public String cardPath;
    public String headPath;
    public String thumbPath;
    public String backCardPath;
    public String vcardFileName;
    public String syncCardId;
    public String email;
    public int frontAngle;
    public VCardEntry vcard = null;
    public String templateId = null;
}
