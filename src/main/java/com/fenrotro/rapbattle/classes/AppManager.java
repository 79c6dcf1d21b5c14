package com.fenrotro.rapbattle.classes;

import android.content.Context;

import com.fenrotro.rapbattle.models.Channel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The app's shared state: the channel being opened, the listeners the menu pages register, and
 * the interstitial ad.
 */
public class AppManager {
    private static AppManager instance;

    /** The channel FenrotroActivity opens; set before starting it. */
    public Channel currentChannel;
    public FindPagerListener findPagerListener;
    public MenuSearchListener searchPopularListener;
    public MenuSearchListener searchCountryListener;
    public MenuSearchListener searchMyListener;
    public ImageSelectListener imageSelectListener;

    private InterstitialAd interstitialAd;

    public static synchronized AppManager getInstance() {
        if (instance == null) instance = new AppManager();
        return instance;
    }

    /**
     * Called once by the Application with the application context: creates the interstitial and
     * asks for the first ad.
     */
    public void initialize(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * There is no billing, so ads are never bought off.
     */
    public boolean isPurchased() {
        return false;
    }

    /**
     * Shows the loaded interstitial, or asks for one when none is loaded yet.
     */
    public void showInterstitial() {
        if (isPurchased()) return;
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
}
