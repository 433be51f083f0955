package com.server.auditor.ssh.client.utils.analytics;

import android.util.Log;

/**
 * Stand-in for the Avo analytics client, which is not rebuilt here: it only logs the name of each
 * event.
 */
public final class AvoAnalytics {

    private static final AvoAnalytics INSTANCE = new AvoAnalytics();

    public static AvoAnalytics getInstance() {
        return INSTANCE;
    }

    public void track(String event) {
        Log.i("AvoAnalytics", event);
    }
}
