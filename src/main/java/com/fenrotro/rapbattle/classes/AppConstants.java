package com.fenrotro.rapbattle.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.fenrotro.rapbattle.R;
import com.fenrotro.rapbattle.alertView.AlertView;
import com.fenrotro.rapbattle.models.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * App-wide settings and helpers: the stored session, database keys, dates, alerts and images.
 */
public class AppConstants {

    /** Switches every channel, voice and broadcast node to its dev_ twin. */
    public static boolean isDevMode = false;

    /** S3 buckets (with folder) of the voices and the profile photos. */
    public static final String AWS3_BUCKET_VOICE = "example-bucket/voices";
    public static final String AWS3_BUCKET_PROFILE = "example-bucket/profile";

    /** Shortest voice, in seconds. */
    public static final int TIME_LIMIT_MIN = 3;

    private static final String PREFS = "RapBattle";
    private static final String KEY_SESSION = "session";
    private static final String KEY_PAGE_INDEX = "pageIndex";
    /** Characters a database key may not hold, and '%' that escapes them. */
    private static final String KEY_ESCAPED = "%.$#[]/";
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random random = new SecureRandom();

    /** Circular images with ic_no_profile while loading, for an empty uri and on failure. */
    public static DisplayImageOptions displayImageOptions_circular = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_no_profile)
            .showImageForEmptyUri(R.drawable.ic_no_profile)
            .showImageOnFail(R.drawable.ic_no_profile)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new CircleBitmapDisplayer())
            .build();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The signed-in user, or null when none was saved.
     */
    public static User getSession(Context context) {
        String json = prefs(context).getString(KEY_SESSION, null);
        if (json == null) return null;
        try {
            return new User(toMap(new JSONObject(json)));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Keeps the user as JSON of User.toMap(), which getSession reads back.
     */
    public static void saveSession(Context context, User user) {
        prefs(context).edit().putString(KEY_SESSION, new JSONObject(user.toMap()).toString()).apply();
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    public static int getPageIndex(Context context) {
        return prefs(context).getInt(KEY_PAGE_INDEX, 0);
    }

    public static void savePageIndex(Context context, int index) {
        prefs(context).edit().putInt(KEY_PAGE_INDEX, index).apply();
    }

    /**
     * n random letters and digits.
     */
    public static String getRandomString(int n) {
        StringBuilder builder = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            builder.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * A channel name made a database key: each of % . $ # [ ] / becomes '%' and its two hex
     * digits, e.g. "a.b" gives "a%2Eb" and "a%2Eb" gives "a%252Eb", so distinct names keep
     * distinct keys.
     */
    public static String encodeAsFirebaseKey(String name) {
        StringBuilder key = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (KEY_ESCAPED.indexOf(c) >= 0) key.append(String.format(Locale.US, "%%%02X", (int) c));
            else key.append(c);
        }
        return key.toString();
    }

    /**
     * A short relative text for a unix time in seconds, e.g. "5 minutes ago".
     */
    public static String strUpdatedDate(long seconds) {
        return DateUtils.getRelativeTimeSpanString(seconds * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * An alert with a single OK entry; message may be null.
     */
    public static void showAlert(String title, String message, Context context) {
        new AlertView(title, message, null, new String[]{context.getString(R.string.alert_ok)}, null, context, AlertView.Style.Alert, null).show();
    }

    public static void setProfileImage(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, displayImageOptions_circular, new AnimateFirstDisplayListener());
    }

    public static TransferUtility getTransferUtility(Context context) {
        return new TransferUtility(context);
    }

    /**
     * Fades in an image the first time its uri is shown.
     */
    public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        private static final Set<String> shown = Collections.synchronizedSet(new HashSet<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null && shown.add(imageUri)) {
                FadeInBitmapDisplayer.animate(view, 500);
            }
        }
    }
}
