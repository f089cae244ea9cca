/*
 * Stand-in for the Appnext ad SDK, which is not available here. It serves no ad: showBubble shows
 * nothing and cacheAd answers through the no-ads callback.
 */
package com.appnext.appnextsdk;

import android.app.Activity;

public class Appnext {

    private NoAdsInterface mNoAds;

    public Appnext(Activity host) {
    }

    public void setAppID(String id) {
    }

    public void showBubble() {
    }

    public void setAdLoadInterface(OnAdLoadInterface listener) {
    }

    public void setNoAdsInterface(NoAdsInterface listener) {
        mNoAds = listener;
    }

    public void cacheAd() {
        if (mNoAds != null) {
            mNoAds.noAds();
        }
    }
}
