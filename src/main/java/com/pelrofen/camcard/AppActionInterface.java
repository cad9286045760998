/*
 * Declares app-wide hooks: raising and lowering an activity count, a background flag and two
 * string identifiers.
 */
package com.pelrofen.camcard;

public interface AppActionInterface {
    public int decreaseActivities();
    public int increaseActivities();
    public boolean isRunInBackground();
    public String getBMapKey();
    public String getGAId();
}
