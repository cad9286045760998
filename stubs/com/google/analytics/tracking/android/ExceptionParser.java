/*
 * Stand-in for the old Google Analytics SDK (com.google.analytics.tracking.android), which can't
 * be had here: turns an uncaught exception into the text of its crash report.
 */
package com.google.analytics.tracking.android;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
