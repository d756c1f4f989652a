/*
 * Writes debug, warning and error lines to logcat under one shared tag, so all plugin output
 * filters together.
 */
package com.priterex.android.essentialkit.utilities;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "NativePlugin";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
