package com.zalteza.zapr.basesdk.event;

import android.content.Context;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.event.datamodels.Event;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Keeps the SDK's events, one line each, in an events file in the app's files directory.
 */
public class EventsManager {
    private static final String TAG = "EVENTS_MANAGER";
    private static EventsManager sInstance;

    private final Context mAppContext;

    private EventsManager(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * One instance for the application of the given context.
     */
    public static synchronized EventsManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new EventsManager(appContext);
        }
        return sInstance;
    }

    public synchronized void logEvent(Event event) {
        try (FileWriter writer = new FileWriter(new File(mAppContext.getFilesDir(), "events"), true)) {
            writer.write(event + "\n");
        } catch (IOException e) {
            Log.e(TAG, "Could not log event: " + e.getMessage());
        }
    }
}
