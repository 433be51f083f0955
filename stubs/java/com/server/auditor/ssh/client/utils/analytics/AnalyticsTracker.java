package com.server.auditor.ssh.client.utils.analytics;

import android.util.Log;

/**
 * Stand-in for the app's analytics service, which is not rebuilt here: it only logs the name of
 * each event.
 */
public final class AnalyticsTracker {

    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    private void log(String event) {
        Log.i("AnalyticsTracker", event);
    }

    public void trackPromoShown() {
        log("Promo Shown");
    }

    public void trackSupportClicked() {
        log("Team Trial Expired Support Clicked");
    }

    public void trackDecideLaterPressed() {
        log("Team Trial Expired Decide Later Pressed");
    }

    public void trackInviteClicked() {
        log("Team Trial Expired Get More Time Clicked");
    }

    public void trackContinueClicked() {
        log("Team Trial Expired Stay On Premium Clicked");
    }
}
