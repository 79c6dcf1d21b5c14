// Stand-in for the OneSignal push client: no device is reached. Posted notifications are kept in a
// list a run can read and are logged; this device's push id is one random UUID per process.
package com.onesignal;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OneSignal {
    private static final String TAG = "OneSignal";
    private static final String PUSH_ID = UUID.randomUUID().toString();
    private static final List<JSONObject> posted = new ArrayList<>();

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface PostNotificationResponseHandler {
        void onSuccess(JSONObject response);

        void onFailure(JSONObject response);
    }

    /** Calls back at once with this device's push id; there is no push service registration, so
     *  registrationId is null. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        handler.idsAvailable(PUSH_ID, null);
    }

    /** Keeps and logs the notification; a non-null handler gets {"id": new UUID, "recipients": n},
     *  n being the count of include_player_ids. */
    public static void postNotification(JSONObject notification, PostNotificationResponseHandler handler) {
        posted.add(notification);
        Log.i(TAG, "postNotification " + notification);
        if (handler != null) {
            try {
                JSONObject result = new JSONObject();
                result.put("id", UUID.randomUUID().toString());
                result.put("recipients", notification.has("include_player_ids") ? notification.getJSONArray("include_player_ids").length() : 0);
                handler.onSuccess(result);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /** The notifications posted in this process, oldest first. */
    public static List<JSONObject> getPostedNotifications() {
        return posted;
    }
}
