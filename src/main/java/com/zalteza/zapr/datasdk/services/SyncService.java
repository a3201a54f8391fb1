/*
 * Handles the sync actions posted by startSyncAction on IntentService's worker thread, one intent
 * at a time. The registration action records the device as registered in ConfigContentProvider,
 * writes to the sync log file and schedules Ariel.
 */
package com.zalteza.zapr.datasdk.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;
import com.zalteza.zapr.datasdk.handlers.AlarmsHandler;

/**
 * Runs the SDK's sync actions off the main thread, one at a time.
 */
public class SyncService extends IntentService {
    private static final String TAG = "SYNC_SERVICE";
    private static final String EXTRA_ACTION = "sync_action";
    /**
     * Also the request code under which AlarmsHandler looks up the registration retry alarm.
     */
    public static final int ACTION_REGISTRATION = 0;

    public SyncService() {
        super("SyncService");
    }

    public static void startSyncAction(Context context, int action) {
        context.startService(new Intent(context, SyncService.class).putExtra(EXTRA_ACTION, action));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without the extra reads as -1 and is ignored.
        if (intent != null && intent.getIntExtra(EXTRA_ACTION, -1) == ACTION_REGISTRATION) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("key", "registered");
            contentValues.put("value", "true");
            contentValues.put("data_type", "BOOLEAN");
            getContentResolver().insert(ConfigContentProvider.getContentUri(this), contentValues);
            new Log(this, "sync").writeLogToFile(TAG, "Device registered. Starting Ariel.");
            // Ariel starts about five seconds later, through an alarm.
            AlarmsHandler.delayedStartAriel(this);
        }
    }
}
