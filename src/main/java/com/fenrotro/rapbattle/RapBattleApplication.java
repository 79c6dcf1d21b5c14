package com.fenrotro.rapbattle;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.fenrotro.rapbattle.classes.AppManager;
import com.fenrotro.rapbattle.countrypicker.Country;

/**
 * Sets up what every screen assumes: the image loader that each list cell and avatar uses, the
 * country data and the app manager's interstitial.
 */
public class RapBattleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        Country.init(this);
        AppManager.getInstance().initialize(this);
    }
}
