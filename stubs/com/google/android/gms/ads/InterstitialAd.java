// Stand-in for the AdMob interstitial: no ad is served, so it is never loaded and show() only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /** Posts onAdFailedToLoad(ERROR_CODE_NO_FILL) to the main looper. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Always false: no ad is ever served. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.i("Ads", "interstitial not loaded, nothing to show");
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
