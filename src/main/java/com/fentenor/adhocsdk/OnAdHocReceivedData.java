/*
 * Receives asyncGetFlag's result on the request's background thread, not the main thread.
 */
package com.fentenor.adhocsdk;

public interface OnAdHocReceivedData {

    void onReceivedData(ExperimentFlags experimentFlags);
}
