// Stand-in for Google Mobile Ads' InterstitialAd (the ad service does not run here): an ad
// with an ad unit id loads, one without fails; answers are posted to the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public final class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private final Handler mainHandler;
    private String adUnitId;
    private AdListener adListener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Never contacts the ad service: success depends only on a non-empty ad unit id, unlike the
     * library.
     */
    public void loadAd(final AdRequest request) {
        mainHandler.post(new Runnable() {
            public void run() {
                loaded = adUnitId != null && !adUnitId.isEmpty();
                if (loaded) {
                    Log.i(TAG, "loaded " + adUnitId + " for test devices " + request.testDevices);
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    /**
     * Displays nothing; it only logs and reports the ad closed.
     */
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        Log.i(TAG, "shown " + adUnitId);
        mainHandler.post(new Runnable() {
            public void run() {
                adListener.onAdClosed();
            }
        });
    }
}
