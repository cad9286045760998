package com.pelrofen.vcard.exception;

/** The card is of another vCard version than the parser reads. */
public class VCardVersionException extends VCardException {
    public VCardVersionException(String message) {
        super(message);
    }
}
