/*
 * Callback that ScanCard.setState invokes with the card just updated.
 */
package com.pelrofen.camera.multi;

public interface ScanStatusChange {
    void call(ScanCard scanCard);
}
