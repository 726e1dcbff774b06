/*
 * Shared screen plumbing. loadBanner looks up the banner view by the subclass's view id, resolves
 * the unit-id string resource, then loads the banner. trackEvent routes events through the tracker
 * that the application owns.
 */
package com.tallalor.coreframework.activities;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.tallalor.coreframework.HOHFApplication;

/**
 * Base screen: the subclass names its layout, banner view and ad units and draws itself.
 */
public abstract class HOHFActivity extends AppCompatActivity {
    protected abstract int getInterstitialUnitId();

    protected abstract int getAdUnitId();

    protected abstract int getAdViewId();

    protected abstract int getLayoutId();

    protected abstract void drawLayout();

    protected void loadBanner() {
        AdView adView = findViewById(getAdViewId());
        adView.setAdUnitId(getString(getAdUnitId()));
        adView.loadAd();
    }

    /**
     * The cast requires the app's Application class to extend HOHFApplication. Its tracker is
     * built in Application.onCreate, which runs before any activity exists, so it is set by the
     * time this is called.
     */
    protected void trackEvent(String category, String action, String label) {
        ((HOHFApplication) getApplication()).getTracker().send(category, action, label);
    }
}
