// Stand-in for Google Analytics' Tracker, written for this project: not the vendor's code. Each
// sent hit is kept in the public list `hits` (with the tracking id and current screen added);
// nothing goes over the network.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final String trackingId;
    private String screenName;
    boolean exceptionReporting;
    boolean advertisingIdCollection;
    boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<String, String>(hit);
        recorded.put("trackingId", trackingId);
        if (screenName != null) {
            recorded.put("screenName", screenName);
        }
        hits.add(recorded);
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }
}
