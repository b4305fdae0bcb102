/*
 * Shows text as a short toast, so it must be called on a thread with a Looper.
 */
package com.fentenor.editor.testernew;

import android.content.Context;
import android.widget.Toast;

public class AdhocToaster {

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
