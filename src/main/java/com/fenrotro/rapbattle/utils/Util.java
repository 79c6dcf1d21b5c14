package com.fenrotro.rapbattle.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Util {

    /** The SettingsActivity switch for 44.1 kHz, 192 kbit/s recording. */
    public static final String PREF_HIGH_QUALITY = "pref_high_quality";

    /**
     * Runs runnable on the main thread after ms milliseconds.
     */
    public static void wait(long ms, Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, ms);
    }

    /**
     * m:ss, e.g. 65 gives "1:05".
     */
    public static String formatSeconds(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean getPrefHighQuality(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_HIGH_QUALITY, false);
    }
}
