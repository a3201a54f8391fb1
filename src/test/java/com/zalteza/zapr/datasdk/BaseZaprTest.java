/*
 * Robolectric tests that drive BaseZapr and check its effects through the config provider, the
 * events file, started services, scheduled alarms and Ariel's own start commands. Each test uses a
 * fresh BaseZapr built in setUp. BaseZapr does its work on executorService, so tests call settle()
 * before asserting. holdExecutor() blocks that executor so that a test can deliver an intent to
 * Ariel before BaseZapr's queued write. Started services are only recorded, so the tests run
 * SyncService and Ariel themselves with Robolectric.buildService.
 */
package com.zalteza.zapr.datasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.zalteza.zapr.datasdk.db.ConfigContentProvider;
import com.zalteza.zapr.datasdk.services.Ariel;
import com.zalteza.zapr.datasdk.services.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BaseZaprTest {
    private Application app;
    private BaseZapr zapr;
    private ShadowAlarmManager alarms;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        zapr = new BaseZapr(app);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Saved because start() replaces the process-wide default handler, as the crash test
        // shows. tearDown puts it back so later tests see the original.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    @Test
    public void startOnNewInstallRegistersThenStartsAriel() throws Exception {
        zapr.start();
        settle();

        assertTrue(events().contains("\"event\":\"data\",\"action\":\"data_sdk_start\""));
        // start() writes the old-SDK update marker even on a fresh install.
        assertTrue(records("old_sdk_update_complete").getBoolean("old_sdk_update_complete"));
        assertTrue(zapr.isSdkAlive());
        // On a new install, start() only starts SyncService; no alarm is set until registration
        // runs.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        // The recorded intent is run by hand, and idling every looper lets IntentService's worker
        // thread handle it.
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        assertTrue(records("registered").getBoolean("registered"));
        assertEquals(Ariel.class.getName(), arielAlarmIntent().getComponent().getClassName());
    }

    @Test
    public void startWhenRegisteredCancelsRetryAlarmAndStartsAriel() throws Exception {
        // The retry alarm uses the same request code and SyncService intent that AlarmsHandler
        // looks up.
        put("registered", "true", "BOOLEAN");
        PendingIntent retry = PendingIntent.getService(app, SyncService.ACTION_REGISTRATION,
                new Intent(app, SyncService.class), PendingIntent.FLAG_IMMUTABLE);
        app.getSystemService(AlarmManager.class).set(AlarmManager.RTC, 1000, retry);

        zapr.start();
        settle();

        assertNull(shadowOf(app).getNextStartedService());
        // One alarm remains: the retry alarm is cancelled and Ariel's delayed start is added.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(Ariel.class.getName(), arielAlarmIntent().getComponent().getClassName());
        // When the device is already registered, start() logs user_already_registered instead of
        // starting SyncService.
        assertTrue(events().contains("\"action\":\"user_already_registered\""));
        assertTrue(zapr.isSdkAlive());
    }

    @Test
    public void killSdkStopsArielOnlyWhenAlive() throws Exception {
        zapr.killSdk();
        settle();
        // With no is_sdk_alive row, killSdk starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        put("is_sdk_alive", "true", "BOOLEAN");
        // Holding the executor keeps is_sdk_alive true while Ariel gets the kill intent, which
        // shows that the action alone stops it.
        CountDownLatch release = holdExecutor();
        zapr.killSdk();
        Intent kill = shadowOf(app).getNextStartedService();
        assertEquals("z.service.action.KILL_SDK", kill.getAction());
        assertTrue(startAriel(kill).isStoppedBySelf());
        release.countDown();
        settle();

        // After the write, even a plain start intent stops Ariel, because is_sdk_alive is now
        // false.
        assertFalse(zapr.isSdkAlive());
        assertTrue(startAriel(new Intent(app, Ariel.class)).isStoppedBySelf());
    }

    @Test
    public void optOutStopsArielAndLasts() throws Exception {
        put("is_sdk_alive", "true", "BOOLEAN");
        CountDownLatch release = holdExecutor();
        zapr.optOut();
        Intent optOut = shadowOf(app).getNextStartedService();
        assertEquals("z.service.action.OPT_OUT", optOut.getAction());
        assertTrue(startAriel(optOut).isStoppedBySelf());
        release.countDown();
        settle();

        // A new BaseZapr reads the opted-out state back from storage.
        assertFalse(new BaseZapr(app).isOptedIn());
        assertTrue(startAriel(new Intent(app, Ariel.class)).isStoppedBySelf());
    }

    @Test
    public void optInStartsAgainOnlyWhenAlive() throws Exception {
        zapr.optOut();
        zapr.optIn();
        settle();
        // optIn records the opted-in state even while the SDK is not alive.
        assertTrue(zapr.isOptedIn());
        // Because the SDK is not alive, opting back in starts nothing.
        assertFalse(startedServices().contains(SyncService.class.getName()));

        put("is_sdk_alive", "true", "BOOLEAN");
        zapr.optIn();
        settle();
        // Once the SDK is alive, optIn runs the start path again, including SyncService and the
        // start event.
        assertTrue(startedServices().contains(SyncService.class.getName()));
        assertTrue(events().contains("data_sdk_start"));
    }

    @Test
    public void stateDefaultsToNotAliveAndOptedIn() {
        assertFalse(zapr.isSdkAlive());
        assertTrue(zapr.isOptedIn());
    }

    @Test
    public void enableSdkInForegroundRunsArielInForeground() throws Exception {
        put("is_sdk_alive", "true", "BOOLEAN");
        zapr.enableSdkInForeground(details("channel"));
        settle();

        ShadowService ariel = startAriel(new Intent(app, Ariel.class));
        Notification notification = ariel.getLastForegroundNotification();
        // These values come from details(): id 42, channel name Sync, the sync icon and
        // com.example.Main as the tap target.
        assertEquals(42, ariel.getLastForegroundNotificationId());
        assertEquals("channel", notification.getChannelId());
        assertEquals("Sync", app.getSystemService(NotificationManager.class).getNotificationChannel("channel").getName());
        assertEquals(android.R.drawable.stat_notify_sync, notification.getSmallIcon().getResId());
        assertEquals("com.example.Main", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(ariel.isStoppedBySelf());
    }

    @Test
    public void invalidNotificationDetailsTurnForegroundOff() throws Exception {
        zapr.enableSdkInForeground(details("channel"));
        // An empty channel id switches foreground off after it was on.
        zapr.enableSdkInForeground(details(""));
        settle();
        assertFalse(records("SHOULD_RUN_IN_FOREGROUND").getBoolean("SHOULD_RUN_IN_FOREGROUND"));

        zapr.enableSdkInForeground(details("channel"));
        // Null details do the same.
        zapr.enableSdkInForeground(null);
        settle();
        assertFalse(records("SHOULD_RUN_IN_FOREGROUND").getBoolean("SHOULD_RUN_IN_FOREGROUND"));
    }

    @Test
    public void disableSdkInForegroundRunsArielInBackground() throws Exception {
        put("is_sdk_alive", "true", "BOOLEAN");
        zapr.enableSdkInForeground(details("channel"));
        zapr.disableSdkInForeground();
        settle();

        ShadowService ariel = startAriel(new Intent(app, Ariel.class));
        assertNull(ariel.getLastForegroundNotification());
        // In the background, Ariel keeps running without a notification.
        assertFalse(ariel.isStoppedBySelf());

        CountDownLatch crashed = new CountDownLatch(1);
        // Any uncaught exception from the executor's thread would count down this latch.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> crashed.countDown());
        // No provider resolves, so the queued write finds a null URI.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).providers = null;
        zapr.disableSdkInForeground();
        settle();
        // Waits one second for a crash that must not come.
        assertFalse(crashed.await(1, TimeUnit.SECONDS));
    }

    @Test
    public void crashIsLoggedThenHandedToPreviousHandler() throws Exception {
        AtomicReference<Throwable> handed = new AtomicReference<>();
        // Set before start(), so the SDK's handler takes this one as the handler it passes crashes
        // to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handed.set(throwable));
        zapr.start();
        settle();

        IllegalStateException crash = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        // The same throwable is passed on after the crash event is written.
        assertSame(crash, handed.get());
        assertTrue(events().contains("\"event\":\"crash\",\"action\":\"java.lang.IllegalStateException\""));
    }

    @Test
    public void configRowsReadBackAsWritten() {
        put("is_user_opted_in", "false", "BOOLEAN");
        // Boolean and Integer values are stored in their string forms, true and 7, and read back
        // typed by data_type.
        put("SHOULD_RUN_IN_FOREGROUND", true, "BOOLEAN");
        put("NOTIFICATION_ICON", 7, "INT");
        put("CHANNEL_ID", "a", "STRING");
        // The second write for the same key replaces the first, so b is read back.
        put("CHANNEL_ID", "b", "STRING");
        ContentValues nullString = new ContentValues();
        nullString.put("key", "NOTIFICATION_ACTION_ACTIVITY");
        nullString.putNull("value");
        nullString.put("data_type", "STRING");
        // A null value is stored and comes back as a present key holding a null String.
        app.getContentResolver().insert(ConfigContentProvider.getContentUri(app), nullString);

        Bundle rows = records("is_user_opted_in", "SHOULD_RUN_IN_FOREGROUND", "NOTIFICATION_ICON",
                "CHANNEL_ID", "NOTIFICATION_ACTION_ACTIVITY", "registered");
        assertFalse(rows.getBoolean("is_user_opted_in", true));
        assertTrue(rows.getBoolean("SHOULD_RUN_IN_FOREGROUND"));
        assertEquals(7, rows.getInt("NOTIFICATION_ICON"));
        assertEquals("b", rows.getString("CHANNEL_ID"));
        assertTrue(rows.containsKey("NOTIFICATION_ACTION_ACTIVITY"));
        assertNull(rows.getString("NOTIFICATION_ACTION_ACTIVITY"));
        // registered was never written, so its key is absent rather than false.
        assertFalse(rows.containsKey("registered"));
    }

    /** Holds BaseZapr's executor until released, as when Ariel gets an intent before the write. */
    private CountDownLatch holdExecutor() {
        CountDownLatch release = new CountDownLatch(1);
        zapr.startAsync(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        });
        return release;
    }

    /** Waits for BaseZapr's executor, twice, since optIn queues its start behind itself. */
    private void settle() throws Exception {
        zapr.executorService.submit(() -> { }).get();
        zapr.executorService.submit(() -> { }).get();
    }

    private void put(String key, Object value, String dataType) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        // The typed overloads pass Integer and Boolean objects, so the provider's string
        // conversion is exercised.
        if (value instanceof Integer) values.put("value", (Integer) value);
        else if (value instanceof Boolean) values.put("value", (Boolean) value);
        else values.put("value", (String) value);
        values.put("data_type", dataType);
        app.getContentResolver().insert(ConfigContentProvider.getContentUri(app), values);
    }

    private Bundle records(String... keys) {
        return ConfigContentProvider.getRecordsFromConfigContentProvider(app, app.getContentResolver(), keys);
    }

    private String events() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "events").toPath()));
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each call removes the intent it returns, so this drains the record and later calls see
        // only new starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private Intent arielAlarmIntent() {
        // Reads the Intent wrapped by the first scheduled alarm's PendingIntent.
        return shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
    }

    private ShadowService startAriel(Intent intent) {
        // Runs onCreate and onStartCommand with flags 0 and start id 1, then returns the service's
        // shadow so tests can check stopSelf and the foreground state.
        return shadowOf(Robolectric.buildService(Ariel.class, intent).create().startCommand(0, 1).get());
    }

    /**
     * Valid details: a non-empty channel id plus name, id, icon and activity, matching what the
     * foreground tests assert.
     */
    private NotificationDetails details(String channelId) {
        NotificationDetails details = new NotificationDetails();
        details.setNotificationChannelId(channelId);
        details.setNotificationChannelName("Sync");
        details.setNotificationId(42);
        details.setNotificationIconResourceId(android.R.drawable.stat_notify_sync);
        details.setNotificationActionActivity("com.example.Main");
        return details;
    }
}
