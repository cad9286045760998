package com.pelrofen.vcard;

/** Reads vCard 4.0 text; a card of another version throws VCardVersionException. */
public class VCardParser_V40 extends VCardParser {
    public VCardParser_V40() {
        super("4.0");
    }
}
