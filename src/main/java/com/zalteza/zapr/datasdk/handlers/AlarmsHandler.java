/*
 * Schedules and cancels the alarms that start the SDK's services. The registration retry alarm for
 * SyncService is only looked up and cancelled here, while Ariel is started through a one-shot
 * alarm.
 */
package com.zalteza.zapr.datasdk.handlers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.datasdk.services.Ariel;
import com.zalteza.zapr.datasdk.services.SyncService;

public class AlarmsHandler {
    private static final long ARIEL_START_DELAY_MS = 5000;

    /**
     * Cancels the alarm that would start SyncService's registration, where one is set.
     */
    public static void cancelRegistrationRetryAlarm(Context context, Log log) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only finds an
        // alarm set with request code ACTION_REGISTRATION and an intent for SyncService.
        PendingIntent registration = PendingIntent.getService(context, SyncService.ACTION_REGISTRATION,
                new Intent(context, SyncService.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (registration != null) {
            context.getSystemService(AlarmManager.class).cancel(registration);
            // Cancelling the PendingIntent as well makes later lookups return null.
            registration.cancel();
            log.writeLogToFile("ALARMS_HANDLER", "Registration retry alarm cancelled");
        }
    }

    /**
     * Starts Ariel a few seconds from now.
     */
    public static void delayedStartAriel(Context context) {
        PendingIntent ariel = PendingIntent.getService(context, 0, new Intent(context, Ariel.class),
                PendingIntent.FLAG_IMMUTABLE);
        // For example, at an elapsed time of 100000 ms the alarm fires at 105000 ms.
        context.getSystemService(AlarmManager.class).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + ARIEL_START_DELAY_MS, ariel);
    }
}
