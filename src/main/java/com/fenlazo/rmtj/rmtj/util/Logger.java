/*
 * Passes tag and message straight to Android's Log at debug, info or error level.
 */
package com.fenlazo.rmtj.rmtj.util;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
