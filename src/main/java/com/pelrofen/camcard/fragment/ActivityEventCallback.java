/*
 * Declares one back-press hook that an implementer answers with a boolean.
 */
package com.pelrofen.camcard.fragment;

public interface ActivityEventCallback {
    
    public boolean onBackPressed();
}
