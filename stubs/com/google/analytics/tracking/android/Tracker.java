// Stand-in for the analytics SDK's Tracker: a hit is only written to the log, never sent.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hitParameters) {
        Log.i("Analytics", trackingId + " hit " + hitParameters);
    }
}
