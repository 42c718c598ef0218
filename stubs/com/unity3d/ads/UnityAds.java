// Stand-in for Unity Ads (the ad service does not run here): ready once initialised with a
// game id; a shown ad starts and finishes at once.
package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

public final class UnityAds {
    private static final String PLACEMENT = "video";
    private static String gameId;
    private static IUnityAdsListener listener;

    public enum FinishState {COMPLETED}

    public enum UnityAdsError {INVALID_ARGUMENT, NOT_INITIALIZED}

    public static void initialize(Activity activity, String id, IUnityAdsListener adsListener) {
        gameId = id;
        listener = adsListener;
        if (isReady())
            listener.onUnityAdsReady(PLACEMENT);
        else
            listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "no game id");
    }

    public static boolean isReady() {
        return gameId != null && !gameId.isEmpty();
    }

    /**
     * Plays no video; start and finish are reported at once, unlike Unity Ads.
     */
    public static void show(Activity activity) {
        if (!isReady()) {
            listener.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "not ready");
            return;
        }
        Log.i("UnityAds", "shown " + PLACEMENT + " of game " + gameId);
        listener.onUnityAdsStart(PLACEMENT);
        listener.onUnityAdsFinish(PLACEMENT, FinishState.COMPLETED);
    }
}
