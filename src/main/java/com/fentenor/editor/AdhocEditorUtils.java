/*
 * Keeps the editing-mode flag and sends the tester's server requests on new threads, reporting
 * through IAdhocDebug. Paths starting with "/" are joined to the server URL resource, while other
 * strings, such as a scanned code, are used as the whole URL. Each request gets the client ID as a
 * query.
 */
package com.fentenor.editor;

import com.fentenor.abtest.R;
import com.fentenor.adhocsdk.AdhocTracker;
import com.fentenor.editor.testernew.AdhocCacheUtils;
import com.fentenor.editor.testernew.AdhocT;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class AdhocEditorUtils {

    private static boolean sEditing;// 可视化编辑模式

    public static boolean isMin() {// 精简版不含编辑器
        return false;
    }

    public static boolean isEditing() {
        return sEditing;
    }

    public static void setEditing(boolean editing) {
        sEditing = editing;
    }

    public static void getNewVersion(IAdhocDebug callback) {
        request("GET", "/releases/latest", callback);
    }

    public static void intoDebugExperiment(String qrCode, IAdhocDebug callback) {
        request("POST", qrCode, callback);
    }

    public static void exitDebugExperiment(IAdhocDebug callback) {
        request("DELETE", "/debug", callback);
    }

    /**
     * 按数字逐段比较点分版本号
     */
    public static boolean isHasNewVersion(String current, String latest) {
        // Parts are compared as ints, and missing ones count as 0; a non-numeric part throws
        // NumberFormatException. For 1.9.0 against 1.10.0 the loop stops at 9 < 10 and returns
        // true; for 4.2.0 against 4.2 it ends on 0 = 0 and returns false.
        String[] currentParts = current.split("\\."), latestParts = latest.split("\\.");
        for (int i = 0; i < Math.max(currentParts.length, latestParts.length); i++) {
            int c = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            int l = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
            if (c != l) {
                return l > c;
            }
        }
        return false;
    }

    /**
     * 在后台线程请求服务器上的path或完整地址，带上客户端ID
     */
    public static void request(final String method, final String path, final IAdhocDebug callback) {
        // onStart runs on the caller's thread; onSuccess and onFailed run later on the new one.
        callback.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = path.startsWith("/") ? AdhocCacheUtils.getContext().getString(R.string.adhoc_server_url) + path : path;
                    HttpURLConnection connection = (HttpURLConnection) new URL(url + "?client_id=" + AdhocTracker.getClientId()).openConnection();
                    connection.setRequestMethod(method);
                    boolean ok = connection.getResponseCode() < 400;
                    InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
                    // The \A delimiter reads the whole stream as one token; an empty body gives
                    // "".
                    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    String body = scanner.hasNext() ? scanner.next() : "";
                    if (ok) {
                        callback.onSuccess(body);
                    } else {
                        // A non-JSON error body makes JSONObject throw, which the catch below
                        // reports instead.
                        callback.onFailed(new JSONObject(body).optString("error", body));
                    }
                } catch (Exception e) {
                    AdhocT.e(e);
                    // A null context, a bad URL, or an I/O or JSON error all end here; a null
                    // message becomes "null".
                    callback.onFailed(String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }
}
