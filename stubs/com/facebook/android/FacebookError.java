/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), which can't be had here: an
 * error Facebook answered with.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
