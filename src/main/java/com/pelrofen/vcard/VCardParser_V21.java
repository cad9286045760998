package com.pelrofen.vcard;

/** Reads vCard 2.1 text; a card of another version throws VCardVersionException. */
public class VCardParser_V21 extends VCardParser {
    public VCardParser_V21() {
        super("2.1");
    }
}
