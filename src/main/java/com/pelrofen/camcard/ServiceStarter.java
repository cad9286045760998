/*
 * Starts a service and prints the stack trace of any thrown exception instead of propagating it.
 */
package com.pelrofen.camcard;

import android.content.Context;
import android.content.Intent;

public class ServiceStarter {
    public static void safeStartService(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
