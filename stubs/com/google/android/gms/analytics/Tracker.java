/*
 * Stand-in for the Google Analytics tracker, which is not served here. It reads the tracking id
 * from the tracker XML and logs each event with it instead of sending it.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

public class Tracker {
    private String trackingId;

    public Tracker(Context context, int configResId) {
        XmlResourceParser xml = context.getResources().getXml(configResId);
        try {
            for (int event = xml.next(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlResourceParser.START_TAG && "ga_trackingId".equals(xml.getAttributeValue(null, "name"))) {
                    trackingId = xml.nextText();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable tracker config", e);
        } finally {
            xml.close();
        }
    }

    public void send(String category, String action, String label) {
        Log.i("GAv4", trackingId + " event: " + category + "/" + action + "/" + label);
    }
}
