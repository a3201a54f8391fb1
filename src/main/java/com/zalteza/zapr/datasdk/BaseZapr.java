/*
 * Keeps the SDK's lifecycle flags and foreground-notification settings as key/value/data_type rows
 * inserted through ConfigContentProvider, and sends action intents to the Ariel service. Most
 * writes are queued through startAsync on one single-thread executor, so they run in call order
 * off the caller's thread. The reads in isSdkAlive and isOptedIn query the provider synchronously
 * on the caller's thread. start installs the process-wide uncaught handler and queues a task that
 * handles any pending update, then either asks SyncService to register or cancels the registration
 * retry alarm and schedules Ariel, and finally marks the SDK alive. Apart from the constructor,
 * the public methods catch Exception and Error and log instead of throwing.
 */
package com.zalteza.zapr.datasdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.basesdk.event.EventsManager;
import com.zalteza.zapr.basesdk.event.datamodels.Event;
import com.zalteza.zapr.basesdk.event.eventutils.EventsUncaughtExceptionHandler;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;
import com.zalteza.zapr.datasdk.handlers.AlarmsHandler;
import com.zalteza.zapr.datasdk.services.Ariel;
import com.zalteza.zapr.datasdk.services.SyncService;
import com.zalteza.zapr.datasdk.util.Utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implementation of start/optIn/optOut/isOptedIn for a background Zapr process
 */
public class BaseZapr {
    private static final String TAG = "BASE_ZAPR";
    /**
     * Holds the application context derived from the argument, not the argument itself; it is
     * non-null after construction because the constructor throws otherwise.
     */
    private Context mAppContext;
    /**
     * Single-thread executor shared by every queued task, so tasks run one at a time in submission
     * order; for example, optOut followed by optIn leaves is_user_opted_in stored as "true".
     * startAsync recreates it if it is null.
     */
    protected ExecutorService executorService;

    public BaseZapr(Context appContext) {
        // A null context fails fast with IllegalStateException, the only case where a public
        // method here throws.
        if (appContext != null) {
            mAppContext = appContext.getApplicationContext();
            executorService = Executors.newSingleThreadExecutor();
        } else {
            android.util.Log.e(TAG,"Invalid Context passed while initializing. Use ApplicationContext to initialize.");
            throw new IllegalStateException("Invalid Context passed while initializing. Use ApplicationContext to initialize.");
        }
    }

    /**
     * Starts the actual SDK in background.
     */
    public void start() {
        if (mAppContext != null) {
            Log.checkAndSetOnDeviceLogLevel(mAppContext);
            // Replaces the default uncaught exception handler for every thread in the process, not
            // only for the SDK's threads.
            Thread.setDefaultUncaughtExceptionHandler(EventsUncaughtExceptionHandler
                    .getInstance(mAppContext));
            startSdkInternal();
        }
    }

    /**
     * Stops the SDK completely. Marks the SDK as dead and kills Ariel if the SDK was alive.
     */
    public void killSdk() {
        try{
            // The alive state is read synchronously before the dead flag is queued, so whether the
            // kill intent is sent depends on the state at call time and not on the later queued
            // write.
            boolean currentSdkAliveState = isSdkAlive();

            // With a null provider URI, nothing is written and no intent is sent; the call is only
            // logged.
            if(ConfigContentProvider.getContentUri(mAppContext) != null) {
                // The dead flag goes through the executor, so it runs after any start task queued
                // earlier; that task sets alive to true first, and this one then sets it to false.
                startAsync(new Runnable() {
                    @Override
                    public void run() {
                        setIsSdkAlive(false);
                    }
                });

                // Forcefully kill Ariel if already running
                if (currentSdkAliveState) {
                    Log.d(TAG,"Killing Ariel");
                    Intent arielIntent = new Intent(mAppContext, Ariel.class);
                    arielIntent.setAction("z.service.action.KILL_SDK");
                    mAppContext.startService(arielIntent);
                }

            }else {
                Log.e(TAG,"Provider URI is null");
            }

        }catch (Exception | Error e ){
            android.util.Log.e(TAG,"Error changing sdk state to dead");
            android.util.Log.e(TAG,e.getMessage());
        }


    }

    /**
     * Stops the SDK, do not collect any data from the device.
     * <p>
     * Note: Opted OUT state is persistent,
     * i.e. calling this method once and Closing/Restarting App,
     * would not automatically opt-in, the user
     * For opting in, call {@link BaseZapr#optIn()}
     */

    public void optOut() {
        try {
            // The opted-out row is queued, but the OPT_OUT intent below is sent at once, so Ariel
            // can receive the intent before the row is written.
            if(ConfigContentProvider.getContentUri(mAppContext) != null) {
                startAsync(new Runnable() {
                    @Override
                    public void run() {
                        // Every row here has the same shape: the key, the value, and a data_type
                        // naming how the value is read; this value is the string "false".
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("key", "is_user_opted_in");
                        contentValues.put("value", "false");
                        contentValues.put("data_type", "BOOLEAN");
                        Uri uri = mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), contentValues);
                        Log.v(TAG,"Insert: Key: is_user_opted_in URI:+ " + uri );

                    }
                });
                Log.d(TAG,"Opting Out from Ariel");
                Intent arielIntent = new Intent(mAppContext, Ariel.class);
                arielIntent.setAction("z.service.action.OPT_OUT");
                mAppContext.startService(arielIntent);
            }else {
                Log.e(TAG,"Provider URI is null");
            }
        }catch (Exception | Error e) {
            android.util.Log.e(TAG,"Error changing sdk state to opted out");
            android.util.Log.e(TAG,e.getMessage());
        }

    }

    /**
     * Resume data collection, assuming if the use has previously opted out using
     * {@link BaseZapr#optOut()}
     * <p>
     * The SDK is started again only if it is already marked alive.
     */
    public void optIn() {
        try{

            // Opting in sends no intent to Ariel; a restart happens only through startSdkInternal,
            // and only when is_sdk_alive is true.
            if(ConfigContentProvider.getContentUri(mAppContext) != null) {
                startAsync(new Runnable() {
                    @Override
                    public void run() {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("key", "is_user_opted_in");
                        contentValues.put("value", "true");
                        contentValues.put("data_type", "BOOLEAN");
                        Uri uri = mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), contentValues);
                        Log.v(TAG,"Insert: Key: is_user_opted_in URI:+ " + uri );

                        // The read runs in the same queued task after the insert, so it sees the
                        // alive flag as left by earlier tasks; after killSdk's queued false write,
                        // for example, optIn does not restart.
                        Bundle sdkBundle = ConfigContentProvider.getRecordsFromConfigContentProvider(mAppContext, mAppContext.getContentResolver(), new String[]{"is_sdk_alive"});
                        if (sdkBundle != null && sdkBundle.containsKey("is_sdk_alive") && sdkBundle.getBoolean("is_sdk_alive")) {
                            Log.v(TAG, "SDK is already alive and OPT_IN is called So STARTING SDK");
                            // Called on the executor thread, this queues a further task that runs
                            // only after the current one returns, because the executor has one
                            // thread.
                            startSdkInternal();
                        }else {
                            Log.v(TAG, "SDK is not alive and OPT_IN is called So NOT STARTING SDK");
                        }


                    }
                });
            }else{
                Log.e(TAG,"Provider URI is null");
            }
        }catch (Exception | Error e) {
            android.util.Log.e(TAG,"Error changing sdk state to opted in");
            android.util.Log.e(TAG,e.getMessage());
        }

    }

    /**
     * @return true if the SDK is marked alive, false otherwise
     */
    public boolean isSdkAlive() {
        // Defaults to false, so a null bundle, a missing row or any failure reads as not alive.
        boolean isAlive = false;
        try {

            if (mAppContext != null) {
                Bundle sdkBundle = ConfigContentProvider.getRecordsFromConfigContentProvider(mAppContext, mAppContext.getContentResolver(), new String[]{"is_sdk_alive"});
                if (sdkBundle != null && sdkBundle.containsKey("is_sdk_alive")) {
                    isAlive = sdkBundle.getBoolean("is_sdk_alive");
                }
            }
        }catch (Exception | Error e){
            android.util.Log.e(TAG,"Error checking sdk alive state");
            android.util.Log.e(TAG,e.getMessage());
        }
        return isAlive;

    }

    /**
     * Users can query the opt state anytime by calling {@link BaseZapr#isOptedIn()} method.
     *
     * @return true if SDK is opted in, false otherwise
     */
    public boolean isOptedIn() {
        // Defaults to true, so with no stored is_user_opted_in row, a null bundle or a failure,
        // the user counts as opted in.
        boolean optState = true;
        try{
            if (mAppContext != null) {
                Bundle optStateBundle = ConfigContentProvider.getRecordsFromConfigContentProvider(mAppContext, mAppContext.getContentResolver(), new String[]{"is_user_opted_in"});

                if (optStateBundle != null && optStateBundle.containsKey("is_user_opted_in")) {
                    optState = optStateBundle.getBoolean("is_user_opted_in");
                }
            }
        }catch (Exception | Error e){
            android.util.Log.e(TAG,"Error checking sdk alive state");
            android.util.Log.e(TAG,e.getMessage());
        }
        return optState;
    }

    /**
     * Only queues the work; the actual start, including registration and the alive flag, happens
     * later on the executor thread.
     */
    private void startSdkInternal() {
        try {
            try {
                // A null provider URI skips the start entirely, and the alive flag is left
                // unchanged.
                if(ConfigContentProvider.getContentUri(mAppContext) != null) {
                    startAsync(new Runnable() {
                        @Override
                        public void run() {
                            // The debug start event is logged before the registration check, so it
                            // is recorded whichever branch follows.
                            logEventInEventManagerForDebug("data", "data_sdk_start");
                            checkForRegistrationAndStartAriel();
                        }
                    });
                }else {
                    Log.e(TAG,"Provider URI is null");
                }
            } catch (Exception | Error e) {
                Log.e(TAG, "Error changing sdk state to alive");
                Log.printStackTrace(e);
            }
        }catch (Exception | Error e){
            Log.e(TAG,"Error starting SDK");
            Log.printStackTrace(e);

        }
    }


    private void logEventInEventManagerForDebug(String event, String action) {
        // Log a debug event in the EventManager
        if (mAppContext != null) {
            EventsManager eventsManager = EventsManager.getInstance(mAppContext);
            Event.EventBuilder eventBuilder = new Event.EventBuilder();
            eventBuilder.setEvent(event).setAction(action);
            if (eventsManager != null) eventsManager.logEvent(eventBuilder.buildEventForDebug());
        }
    }

    /**
     * Runs only inside a task queued by startSdkInternal, so it reads the three provider flags one
     * after another on the executor thread.
     */
    private void checkForRegistrationAndStartAriel() {

        // Create Log File
        Log initLog = new Log(mAppContext, "init");

        // Check if we have handled older SDK Update
        boolean isOldSdkUpdateHandled = false;
        Bundle oldUpdateBundle = ConfigContentProvider.getRecordsFromConfigContentProvider(mAppContext, mAppContext.getContentResolver(), new String[]{"old_sdk_update_complete"});
        if (oldUpdateBundle != null && oldUpdateBundle.containsKey("old_sdk_update_complete")) {
            isOldSdkUpdateHandled = oldUpdateBundle.getBoolean("old_sdk_update_complete");
        }

        // Check for sdkUpdate
        if (!isOldSdkUpdateHandled) {
            Utility.handleSdkUpdate(mAppContext, initLog, TAG);
        }

        // Check if device is registered
        boolean isDeviceRegistered = false;
        Bundle registrationBundle = ConfigContentProvider.getRecordsFromConfigContentProvider(mAppContext, mAppContext.getContentResolver(), new String[]{"registered"});
        if (registrationBundle != null && registrationBundle.containsKey("registered")) {
            isDeviceRegistered = registrationBundle.getBoolean("registered");
        }

        // DEVICE NOT REGISTERED, so START REGISTRATION PROCESS
        if (!isDeviceRegistered) {
            // The device is treated as unregistered when the registered row is missing or the
            // bundle is null, as well as when the row reads false.
            initLog.writeLogToFile(TAG, "Initializing SDK Registration");

            // Not registered: registration is handed to SyncService, and Ariel is not started
            // here.
            SyncService.startSyncAction(mAppContext, SyncService.ACTION_REGISTRATION);

        }
        // DEVICE ALREADY REGISTERED, START ARIEL
        else {
            initLog.writeLogToFile(TAG, "Device already registered. Cancelling Registration Retry Alarm and Starting Ariel.");
            // Cancel registration alarms
            AlarmsHandler.cancelRegistrationRetryAlarm(mAppContext, initLog);

            // Ariel is only scheduled through AlarmsHandler here, not started directly by this
            // call.
            AlarmsHandler.delayedStartAriel(mAppContext);

            // Add user_already_registered in the EventManager
            logEventInEventManagerForDebug("data", "user_already_registered");
        }

        // Alive is set to true in both branches, including when registration was only requested,
        // so isSdkAlive returns true before registration completes.
        setIsSdkAlive(true);

    }


    /**
     * Writes the flag both to the provider and through Util.setIsSDKAlive; every caller here runs
     * it inside an executor task.
     */
    private void setIsSdkAlive(boolean val) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", "is_sdk_alive");
        // String.valueOf yields "true" or "false", the same strings that optIn and optOut store
        // for their flag.
        contentValues.put("value", String.valueOf(val));
        contentValues.put("data_type", "BOOLEAN");
        Uri uri = mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), contentValues);
        Log.v(TAG,"Insert: Key: is_sdk_alive -- value: " + val + " URI:+ " + uri );
        Util.setIsSDKAlive(mAppContext,val);
    }

    /**
     * Unlike the other writers, this one does not check the provider URI first; a failure inside
     * the insert is caught and logged by startAsync's wrapper.
     */
    public void disableSdkInForeground() {
        try {

            startAsync(new Runnable() {
                @Override
                public void run() {

                    ContentValues contentValueShouldRunInForeground = new ContentValues();
                    contentValueShouldRunInForeground.put("key", "SHOULD_RUN_IN_FOREGROUND");
                    // The value is put as a Boolean rather than the "false" string used for the
                    // opt-in flag.
                    contentValueShouldRunInForeground.put("value", false);
                    contentValueShouldRunInForeground.put("data_type", "BOOLEAN");
                    mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), contentValueShouldRunInForeground);
                }
            });
        }catch (Exception | Error e ){
            android.util.Log.e(TAG,"Error disabling sdk in foreground");
            android.util.Log.e(TAG,e.getMessage());
        }
    }

    public void enableSdkInForeground(final NotificationDetails notificationDetails) {
        boolean shouldSetFieldsInDb;
        try{

            // check if the provider is alive
            if(ConfigContentProvider.getContentUri(mAppContext) != null){
                if (null != notificationDetails) {

                    // Check if the values are set properly
                    shouldSetFieldsInDb = (!TextUtils.isEmpty(notificationDetails.getNotificationChannelId())
                            && !TextUtils.isEmpty(notificationDetails.getNotificationChannelName())
                            && notificationDetails.getNotificationId() != 0
                            && notificationDetails.getNotificationIconResourceId() != 0);


                    if (shouldSetFieldsInDb) {

                        // Set the fields in DB

                        startAsync(new Runnable() {

                            @Override
                            public void run() {

                                ContentValues contentValueChannelId = new ContentValues();
                                contentValueChannelId.put("key", "CHANNEL_ID");
                                contentValueChannelId.put("value", notificationDetails.getNotificationChannelId());
                                contentValueChannelId.put("data_type", "STRING");
                                mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), contentValueChannelId);

                                ContentValues contentValueChannelName = new ContentValues();
                                contentValueChannelName.put("key", "CHANNEL_NAME");
                                contentValueChannelName.put("value", notificationDetails.getNotificationChannelName());
                                contentValueChannelName.put("data_type", "STRING");
                                mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), contentValueChannelName);

                                ContentValues contentValueIconResourceId = new ContentValues();
                                contentValueIconResourceId.put("key", "NOTIFICATION_ICON");
                                contentValueIconResourceId.put("value", notificationDetails.getNotificationIconResourceId());
                                contentValueIconResourceId.put("data_type", "INT");
                                mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), contentValueIconResourceId);

                                ContentValues contentValueNotificationActionActivity = new ContentValues();
                                contentValueNotificationActionActivity.put("key", "NOTIFICATION_ACTION_ACTIVITY");
                                contentValueNotificationActionActivity.put("value", notificationDetails.getNotificationActionActivity());
                                contentValueNotificationActionActivity.put("data_type", "STRING");
                                mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), contentValueNotificationActionActivity);

                                ContentValues contentValueNotificationIdForeground = new ContentValues();
                                contentValueNotificationIdForeground.put("key", "NOTIFICATION_ID_FOREGROUND");
                                contentValueNotificationIdForeground.put("value", notificationDetails.getNotificationId());
                                contentValueNotificationIdForeground.put("data_type", "INT");
                                mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), contentValueNotificationIdForeground);

                                ContentValues contentValueShouldRunInForeground = new ContentValues();
                                contentValueShouldRunInForeground.put("key", "SHOULD_RUN_IN_FOREGROUND");
                                contentValueShouldRunInForeground.put("value", true);
                                contentValueShouldRunInForeground.put("data_type", "BOOLEAN");
                                mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), contentValueShouldRunInForeground);
                            }
                        });

                    } else {
                        android.util.Log.d(TAG, "Improper values set in NotificationDetails object.\n SDK will not run in foreground on calling start.\n Please set correct values to the fields.");

                        // Mark SDK as not running in foreground
                        disableSdkInForeground();
                    }
                } else {
                    android.util.Log.d(TAG, "Bundle having foreground notification details found to be null. \n SDK will run in background on calling start. \n Please pass valid arguments.");
                    // Mark SDK as not running in foreground
                    disableSdkInForeground();
                }
            }
        }catch (Exception | Error e){
            // Any failure while validating or queueing falls back to queueing a foreground disable
            // before logging.
            disableSdkInForeground();
            android.util.Log.e(TAG,"Error disabling sdk in foreground");
            android.util.Log.e(TAG,e.getMessage());
        }


    }


    /**
     * The executor is recreated here if it was cleared. The lock guards only creation, and execute
     * runs outside it. A queued task that throws is logged here, as the callers' catches only see
     * the queueing, so the error does not reach the process-wide uncaught handler.
     */
    protected void startAsync(final Runnable runnable) {
        // The lock guards only the creation of the executor; execute runs outside it.
        synchronized (this) {
            if (executorService == null) {
                executorService = Executors.newSingleThreadExecutor();
            }
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception | Error e) {
                    Log.e(TAG, "Error running queued task");
                    Log.printStackTrace(e);
                }
            }
        });
    }
}
