package com.zalteza.zapr.basesdk.event.eventutils;

import android.content.Context;

import com.zalteza.zapr.basesdk.event.EventsManager;
import com.zalteza.zapr.basesdk.event.datamodels.Event;

/**
 * Logs an uncaught exception as a crash event, then hands it to the handler that was the default
 * when this one was created, so the app crashes as it did before.
 */
public class EventsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static EventsUncaughtExceptionHandler sInstance;

    private final Context mAppContext;
    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    private EventsUncaughtExceptionHandler(Context appContext) {
        mAppContext = appContext;
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * One instance for the application of the given context.
     */
    public static synchronized EventsUncaughtExceptionHandler getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new EventsUncaughtExceptionHandler(appContext);
        }
        return sInstance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        EventsManager.getInstance(mAppContext).logEvent(new Event.EventBuilder()
                .setEvent("crash").setAction(throwable.getClass().getName()).build());
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }
}
