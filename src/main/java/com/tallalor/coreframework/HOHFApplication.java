package com.tallalor.coreframework;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * Base application: sets up the analytics tracker from the XML that the app names.
 */
public abstract class HOHFApplication extends Application {
    private Tracker tracker;

    public abstract int getGAConfigFileId();

    @Override public void onCreate() {
        super.onCreate();
        tracker = new Tracker(this, getGAConfigFileId());
    }

    public Tracker getTracker() {
        return tracker;
    }
}
