package com.zalteza.zapr.basesdk;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's logging: static methods write to logcat at the level that the device allows for the
 * SDK's tag, and an instance appends lines to a log file in the app's files directory.
 */
public class Log {
    private static final String TAG = "ZAPR";
    private static int sLogLevel = android.util.Log.ERROR;

    private final File mLogFile;

    public Log(Context context, String name) {
        mLogFile = new File(context.getFilesDir(), name + ".log");
    }

    /**
     * Takes the lowest level that the device's log property allows for the SDK's tag, so
     * {@code setprop log.tag.ZAPR VERBOSE} turns on every log.
     */
    public static void checkAndSetOnDeviceLogLevel(Context context) {
        int level = android.util.Log.VERBOSE;
        while (level < android.util.Log.ASSERT && !android.util.Log.isLoggable(TAG, level)) {
            level++;
        }
        sLogLevel = level;
    }

    public static void v(String tag, String message) {
        if (sLogLevel <= android.util.Log.VERBOSE) android.util.Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        if (sLogLevel <= android.util.Log.DEBUG) android.util.Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        if (sLogLevel <= android.util.Log.ERROR) android.util.Log.e(tag, message);
    }

    public static void printStackTrace(Throwable throwable) {
        e(TAG, android.util.Log.getStackTraceString(throwable));
    }

    public synchronized void writeLogToFile(String tag, String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(mLogFile, true)) {
            writer.write(time + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            e(tag, "Could not write to " + mLogFile + ": " + e.getMessage());
        }
    }
}
