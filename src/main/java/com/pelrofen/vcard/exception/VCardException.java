package com.pelrofen.vcard.exception;

/** The text is not a well-formed vCard. */
public class VCardException extends Exception {
    public VCardException(String message) {
        super(message);
    }
}
