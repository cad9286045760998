package com.pelrofen.vcard;

/** Told of each card a VCardEntryConstructor completes. */
public interface VCardEntryHandler {
    void onStart();

    void onEntryCreated(VCardEntry entry);

    void onEnd();
}
