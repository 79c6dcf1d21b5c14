// Stand-in for the AdMob interstitial: no ad is served, so it is never loaded and show() only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /** No ad is served: the request is only logged and the interstitial stays unloaded. */
    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial: no fill");
    }

    /** Always false: no ad is ever served. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.i("Ads", "interstitial not loaded, nothing to show");
    }
}
