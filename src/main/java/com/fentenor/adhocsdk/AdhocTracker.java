/*
 * Reports the SDK version, a per-install client ID and whether a flag request succeeded. The ID is
 * made on first use and stored through AdhocShareUtils, which needs AdhocCacheUtils.init to have
 * run; AdhocEditorUtils.request adds it to every URL.
 */
package com.fentenor.adhocsdk;

import android.content.Context;
import android.text.TextUtils;

import com.fentenor.editor.AdhocEditorUtils;
import com.fentenor.editor.IAdhocDebug;
import com.fentenor.editor.testernew.AdhocCacheUtils;
import com.fentenor.editor.testernew.share.AdhocShareUtils;

import java.util.UUID;

public class AdhocTracker {

    private static final String VERSION = "4.2.0";
    private static final String CLIENT_ID_KEY = "client_id";// 客户端ID在本地存储中的key

    public static String getCurrentVersion() {
        return VERSION;
    }

    /**
     * 首次调用时生成并保存，之后沿用
     */
    public static String getClientId() {
        Context context = AdhocCacheUtils.getContext();
        if (context == null) {
            return null;
        }
        String clientId = AdhocShareUtils.getInstance().getString(context, CLIENT_ID_KEY);
        // A missing key reads as "", so an empty value means no ID has been stored yet.
        if (TextUtils.isEmpty(clientId)) {
            clientId = UUID.randomUUID().toString();
            AdhocShareUtils.getInstance().saveString(context, CLIENT_ID_KEY, clientId);
        }
        return clientId;
    }

    /**
     * 在后台线程回调本客户端的实验参数
     */
    public static void asyncGetFlag(final OnAdHocReceivedData listener) {
        AdhocEditorUtils.request("GET", "/flags", new IAdhocDebug() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String result) {
                // The body is ignored: any status below 400 gives EXPERIMENT_OK, and every
                // failure, including a network error, gives EXPERIMENT_FAILED; both run on the
                // request thread.
                listener.onReceivedData(new ExperimentFlags("EXPERIMENT_OK"));
            }

            @Override
            public void onFailed(String message) {
                listener.onReceivedData(new ExperimentFlags("EXPERIMENT_FAILED"));
            }
        });
    }
}
