package com.zalteza.zapr.basesdk;

import android.content.Context;

/**
 * The SDK's own copy of its state, in its SharedPreferences.
 */
public class Util {
    private static final String PREFERENCES = "zapr_base_sdk";

    public static void setIsSDKAlive(Context context, boolean isAlive) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("is_sdk_alive", isAlive).apply();
    }
}
