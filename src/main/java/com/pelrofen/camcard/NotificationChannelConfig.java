package com.pelrofen.camcard;

/**
 * Default notification channel id and name, held as mutable statics.
 */
public class NotificationChannelConfig {
    public static String NOTIFICATION_CHANNEL_ID_DEFAULT = "5566";
    public static String NOTIFICATION_CHANNEL_NAME_DEFAULT = "Default";
}
