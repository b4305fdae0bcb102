/*
 * Holds the state string that AdhocTracker.asyncGetFlag reports.
 */
package com.fentenor.adhocsdk;

/**
 * 实验参数的获取状态
 */
public class ExperimentFlags {

    private final String mFlagState;

    ExperimentFlags(String flagState) {
        mFlagState = flagState;
    }

    public String getFlagState() {
        return mFlagState;
    }
}
