package com.linecorp.projectr;

/**
 * Extra keys of the local notification alarm that LocalNotificationReceiver reads.
 */
public class LGPJRConstants {
    public static final String ALARM_TIME = "ALARM_TIME";
    public static final String NOTIFICATION = "NOTIFICATION";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
}
