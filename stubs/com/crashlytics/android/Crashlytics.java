// Stand-in for Crashlytics (not served here): reports are written to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "exception", throwable);
    }

    public static void log(String message) {
        Log.e("Crashlytics", message);
    }
}
