/*
 * Mutable holder for the foreground notification settings that BaseZapr.enableSdkInForeground
 * validates and stores. A new instance has null strings and zero ints, which that validation
 * rejects until the channel id, channel name, icon resource id and notification id are all set.
 */
package com.zalteza.zapr.datasdk;

public class NotificationDetails  {
    private String notificationChannelId;
    private String notificationChannelName;
    /**
     * A value of 0 counts as unset, so foreground mode is disabled instead of enabled.
     */
    private int notificationIconResourceId;
    /**
     * The only field that is not validated; it is stored as given, even when null.
     */
    private String notificationActionActivity;
    /**
     * Stored under NOTIFICATION_ID_FOREGROUND; it must be non-zero to pass validation.
     */
    private int notificationId;

    public String getNotificationChannelId() {
        return notificationChannelId;
    }
    public void setNotificationChannelId(String notificationChannelId) {
        this.notificationChannelId = notificationChannelId;
    }

    public String getNotificationChannelName() {
        return notificationChannelName;
    }
    public void setNotificationChannelName(String notificationChannelName) {
        this.notificationChannelName = notificationChannelName;
    }
    public int getNotificationIconResourceId() {
        return notificationIconResourceId;
    }

    public void setNotificationIconResourceId(int notificationIconResourceId) {
        this.notificationIconResourceId = notificationIconResourceId;
    }
    public String getNotificationActionActivity() {
        return notificationActionActivity;
    }
    public void setNotificationActionActivity(String notificationActionActivity) {
        this.notificationActionActivity = notificationActionActivity;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public NotificationDetails() {
    }


}
