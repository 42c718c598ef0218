/*
 * Start activity of the game: once the base activity is created it is given the billing license
 * key and the interstitial ad unit id, and it hands out the Unity Ads game id when asked.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivityOld;

// The game's start activity: the ids are placeholders, to be replaced by the game's own.
public class AppActivity extends Cocos2dxActivityOld {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPlayInApp("YOUR_LICENSE_KEY");
        setInterstitialId("YOUR_ADMOB_INTERSTITIAL_ID");
    }

    @Override
    public String getUnityAdsId() {
        return "YOUR_UNITY_GAME_ID";
    }
}
