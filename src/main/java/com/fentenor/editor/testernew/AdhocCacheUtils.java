/*
 * getContext is null until init runs; init keeps the application context, not the one passed.
 */
package com.fentenor.editor.testernew;

import android.content.Context;

/**
 * 保存应用的Context：SDK由它读取客户端ID和服务器地址
 */
public class AdhocCacheUtils {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
