// Stand-in for the Google Analytics SDK v1 (com.google.android.apps.analytics): analytics are left out,
// so the tracker sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
    }

    public void setCustomVar(int index, String name, String value, int scope) {
    }

    public void trackPageView(String page) {
    }

    public void stopSession() {
    }
}
