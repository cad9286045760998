/*
 * Interface extending AppActionInterface with two activity-count methods, a background-state query
 * and three string getters.
 */
package com.pelrofen.camcard;

public interface AppHost extends AppActionInterface {
    public int increaseActivities();

    public int decreaseActivities();

    public boolean isRunInBackground();

    public String getBMapKey();

    public String getWeiXinAPPID();

    public String getGAId();
}
