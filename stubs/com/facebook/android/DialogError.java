/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android), which can't be had here: the
 * sign-in could not be shown.
 */
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
