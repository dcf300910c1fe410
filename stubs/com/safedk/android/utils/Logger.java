/*
 * Stand-in for SafeDK's Logger, which no registry here serves: d writes the message to the log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
