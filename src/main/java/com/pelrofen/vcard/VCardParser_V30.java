package com.pelrofen.vcard;

/** Reads vCard 3.0 text; a card of another version throws VCardVersionException. */
public class VCardParser_V30 extends VCardParser {
    public VCardParser_V30() {
        super("3.0");
    }
}
