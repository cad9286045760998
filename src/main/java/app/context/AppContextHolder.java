/*
 * Keeps one Application for the whole process and derives from it the application Context and two
 * permission strings built by suffixing the package name. getAppContext and both permission
 * getters dereference the stored Application, so initApplication must run first.
 */
package app.context;

import android.app.Application;
import android.content.Context;

public class AppContextHolder {
    private static Application application;
    public static Context getAppContext() {
        return application.getApplicationContext();
    }
    public static Application getApplication() {
        return application;
    }
    public static String getPermissionC2DMessage() {
        return application.getPackageName() + ".permission.C2D_MESSAGE";
    }
    public static String getPermissionSelfAndSys() {
        return application.getPackageName() + ".permission.SELF_AND_SYS";
    }
    public static void initApplication(Application app) {
        // Once an Application is stored, later calls leave it unchanged.
        if (application == null) {
            application = app;
        }
    }
}
