/*
 * Keeps strings in one private preferences file, used for the client ID and the stored experiment.
 */
package com.fentenor.editor.testernew.share;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储
 */
public class AdhocShareUtils {

    private static final AdhocShareUtils INSTANCE = new AdhocShareUtils();

    public static AdhocShareUtils getInstance() {
        return INSTANCE;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("adhoc_share", Context.MODE_PRIVATE);
    }

    public String getString(Context context, String key) {
        // A missing key reads as "", never null.
        return getPreferences(context).getString(key, "");
    }

    public void saveString(Context context, String key, String value) {
        // apply saves in the background, but later reads see the value at once.
        getPreferences(context).edit().putString(key, value).apply();
    }
}
