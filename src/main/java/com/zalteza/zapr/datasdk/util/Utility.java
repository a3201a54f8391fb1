package com.zalteza.zapr.datasdk.util;

import android.content.ContentValues;
import android.content.Context;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;

public class Utility {

    /**
     * Marks the update from an older SDK as handled, so that start() does it once.
     */
    public static void handleSdkUpdate(Context context, Log log, String tag) {
        log.writeLogToFile(tag, "Handling update from an older SDK");
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", "old_sdk_update_complete");
        contentValues.put("value", "true");
        contentValues.put("data_type", "BOOLEAN");
        context.getContentResolver().insert(ConfigContentProvider.getContentUri(context), contentValues);
    }
}
