package com.velradex.water.ripple.activity;

/**
 * Stand-in for the app's interstitial ad, an ad service that is not rebuilt here: it never has an
 * ad ready and touches no network.
 */
public class AdHelper {

    public boolean isReady() {
        return false;
    }

    public void show() {
    }
}
