/*
 * request calls onStart on the caller's thread and the others on its worker thread.
 */
package com.fentenor.editor;

/**
 * 调试请求的回调，在后台线程调用
 */
public interface IAdhocDebug {

    void onStart();

    void onSuccess(String result);

    void onFailed(String message);
}
