/*
 * On each start command, Ariel reads its config rows from ConfigContentProvider and either stops
 * itself or keeps running. It runs in the foreground with a notification built from those rows, or
 * in the background. Kill and opt-out intents stop it before any config is read.
 */
package com.zalteza.zapr.datasdk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalteza.zapr.datasdk.db.ConfigContentProvider;

/**
 * The SDK's long-running service. It runs while the SDK is alive and the user is opted in, in the
 * foreground with the app's notification when BaseZapr.enableSdkInForeground asked for it.
 */
public class Ariel extends Service {
    public static final String ACTION_KILL_SDK = "z.service.action.KILL_SDK";
    public static final String ACTION_OPT_OUT = "z.service.action.OPT_OUT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent, which is treated here as a
        // plain start.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_KILL_SDK.equals(action) || ACTION_OPT_OUT.equals(action)) {
            stopAriel();
            return START_NOT_STICKY;
        }
        Bundle config = ConfigContentProvider.getRecordsFromConfigContentProvider(this, getContentResolver(),
                new String[]{"is_sdk_alive", "is_user_opted_in", "SHOULD_RUN_IN_FOREGROUND", "CHANNEL_ID",
                        "CHANNEL_NAME", "NOTIFICATION_ICON", "NOTIFICATION_ACTION_ACTIVITY", "NOTIFICATION_ID_FOREGROUND"});
        // The opted-out state outlasts app restarts, and start() does not check it.
        if (config == null || !config.getBoolean("is_sdk_alive") || !config.getBoolean("is_user_opted_in", true)) {
            // A missing is_sdk_alive row reads as false and stops Ariel, while a missing
            // is_user_opted_in row reads as true.
            stopAriel();
            return START_NOT_STICKY;
        }
        if (config.getBoolean("SHOULD_RUN_IN_FOREGROUND")) {
            startForeground(config.getInt("NOTIFICATION_ID_FOREGROUND"), buildNotification(config));
        } else {
            // Removes the notification from an earlier foreground start, so turning foreground off
            // takes effect on the next start command.
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        return START_STICKY;
    }

    private Notification buildNotification(Bundle config) {
        String channelId = config.getString("CHANNEL_ID");
        // Creating a channel that already exists does not add a second one, so this can run on
        // every start.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                channelId, config.getString("CHANNEL_NAME"), NotificationManager.IMPORTANCE_LOW));
        Notification.Builder builder = new Notification.Builder(this, channelId)
                .setSmallIcon(config.getInt("NOTIFICATION_ICON"));
        String actionActivity = config.getString("NOTIFICATION_ACTION_ACTIVITY");
        // With no activity row, the notification has no tap action.
        if (!TextUtils.isEmpty(actionActivity)) {
            // The class name is resolved within the app's own package.
            Intent open = new Intent().setClassName(this, actionActivity);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void stopAriel() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
