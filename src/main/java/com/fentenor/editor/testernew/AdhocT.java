/*
 * Logs under one tag; the Throwable form adds the stack trace and logs "null" for a missing
 * message.
 */
package com.fentenor.editor.testernew;

import android.util.Log;

/**
 * 测试工具的日志
 */
public class AdhocT {

    private static final String TAG = "AdhocT";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
