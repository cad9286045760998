package com.pelrofen.camcard.cytatia.fragments;

import com.pelrofen.vcard.VCardEntry;

/**
 * Receives my card once MyCardLoadTask has read it, on the main thread; null when there is none.
 */
interface VCardEntryCallback {
    void onVCardEntry(VCardEntry vCardEntry);
}
