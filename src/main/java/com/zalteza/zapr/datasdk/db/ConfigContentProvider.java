package com.zalteza.zapr.datasdk.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Collections;

/**
 * The SDK's config store: one SQLite table of rows (key, value, data_type), a row per key. Every
 * value is stored in its string form and read back typed by its data_type.
 */
public class ConfigContentProvider extends ContentProvider {
    private static final String TABLE = "config";

    private SQLiteOpenHelper mDbHelper;

    /**
     * @return the provider's Uri for the context's package, or null when no provider resolves
     */
    public static Uri getContentUri(Context context) {
        String authority = context.getPackageName() + ".zaprconfig";
        if (context.getPackageManager().resolveContentProvider(authority, 0) == null) {
            return null;
        }
        return Uri.parse("content://" + authority + "/" + TABLE);
    }

    /**
     * @return the stored rows of those keys, each typed by its data_type; a key with no row is
     * absent; null when the provider's Uri is null
     */
    public static Bundle getRecordsFromConfigContentProvider(Context context, ContentResolver contentResolver, String[] keys) {
        Uri uri = getContentUri(context);
        if (uri == null) {
            return null;
        }
        Bundle records = new Bundle();
        String selection = "key IN (" + TextUtils.join(",", Collections.nCopies(keys.length, "?")) + ")";
        try (Cursor cursor = contentResolver.query(uri, new String[]{"key", "value", "data_type"}, selection, keys, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String key = cursor.getString(0);
                String value = cursor.getString(1);
                switch (cursor.getString(2)) {
                    case "BOOLEAN":
                        records.putBoolean(key, Boolean.parseBoolean(value));
                        break;
                    case "INT":
                        records.putInt(key, Integer.parseInt(value));
                        break;
                    default:
                        records.putString(key, value);
                }
            }
        }
        return records;
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new SQLiteOpenHelper(getContext(), "zapr_config.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT, data_type TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Stores the row, replacing the row of the same key. Callers pass the value as a String,
     * Boolean or Integer: its string form is stored, so that it reads back as it was written.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues();
        row.put("key", values.getAsString("key"));
        row.put("value", values.getAsString("value"));
        row.put("data_type", values.getAsString("data_type"));
        long rowId = mDbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        return rowId == -1 ? null : ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
