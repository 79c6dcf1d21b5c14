package com.fenrotro.rapbattle.models;

import com.fenrotro.rapbattle.classes.AppConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * A user as stored under Users/<uid>. The maps are never null: a missing node gives an empty map.
 */
public class User {
    public String uid;
    public String uName;
    public String uPhoto;
    public String pushToken;
    public boolean isAdmin;
    /** uid -> push token of each user this one follows. */
    public Map<String, String> following;
    /** uid -> push token of each follower. */
    public Map<String, String> followers;
    /** channel key -> creation date in seconds, one entry per channel this user owns. */
    public Map<String, Object> uChannel;

    public User(Map<String, Object> map) {
        uid = (String) map.get("uid");
        uName = (String) map.get("uName");
        uPhoto = (String) map.get("uPhoto");
        pushToken = (String) map.get("pushToken");
        isAdmin = Boolean.TRUE.equals(map.get("isAdmin"));
        following = mapOf(map.get("following"));
        followers = mapOf(map.get("followers"));
        uChannel = mapOf(map.get("uChannel"));
    }

    /**
     * The fields in the shape the constructor reads, so a User kept as this map comes back whole.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("uid", uid);
        map.put("uName", uName);
        map.put("uPhoto", uPhoto);
        map.put("pushToken", pushToken);
        map.put("isAdmin", isAdmin);
        map.put("following", following);
        map.put("followers", followers);
        map.put("uChannel", uChannel);
        return map;
    }

    /**
     * True when uChannel holds the channel's key, the encoded name CreateChannelActivity writes.
     */
    public boolean isChannelOwner(String channelName) {
        return uChannel.containsKey(AppConstants.encodeAsFirebaseKey(channelName));
    }

    public boolean checkFollowingUser(String uid) {
        return following.containsKey(uid);
    }

    /**
     * A copy of a database child map, or an empty map when the child is missing.
     */
    @SuppressWarnings("unchecked")
    static <V> Map<String, V> mapOf(Object value) {
        return value instanceof Map ? new HashMap<>((Map<String, V>) value) : new HashMap<String, V>();
    }
}
