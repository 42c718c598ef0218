/*
 * All fields are static and mutable, so they act as global settings; tests reset the ones they
 * change before each run.
 */
package org.cocos2dx.lib;

// The game's switches for ads, in-app billing and logging.
public class AISCommon {
    /**
     * Minimum gap between timer interstitials: 30 000 ms is 30 s, and the tests see readiness
     * return after about 31 s.
     */
    public static long INTERSTITIAL_INTERVAL_IN_MILLISECONDS = 30000;
    public static boolean enableLog = false;
    public static boolean enableInApp = true;
    public static boolean enableInterstitial = true;
    public static boolean enableAisTesting = false;
    public static boolean isDesignedForFamily = false;
    public static boolean enableTimerInterstitialAd = false;
}
