package com.fenrotro.rapbattle.models;

import com.fenrotro.rapbattle.classes.AppConstants;

import java.util.Map;

/**
 * A channel as stored under Channels/<key>. Times are unix seconds.
 */
public class Channel {
    /** The channel's key, encodeAsFirebaseKey(name); the map itself does not hold it. */
    public String idx;
    public String name;
    public String thumb;
    public String region;
    public String updatedBy;
    public boolean isArchived;
    public long totalCount;
    public Long updatedAt;
    /** uid -> photo of each banned user. */
    public Map<String, String> bannedUsers;

    public Channel(Map<String, Object> map) {
        name = (String) map.get("name");
        idx = AppConstants.encodeAsFirebaseKey(name);
        thumb = (String) map.get("thumb");
        region = (String) map.get("region");
        updatedBy = (String) map.get("updatedBy");
        isArchived = Boolean.TRUE.equals(map.get("isArchived"));
        totalCount = number(map.get("totalCount"));
        updatedAt = number(map.get("updatedAt"));
        bannedUsers = User.mapOf(map.get("bannedUsers"));
    }

    public boolean existBannedUser(String uid) {
        return bannedUsers.containsKey(uid);
    }

    /** Database numbers arrive as Long or Double; a missing one counts as 0. */
    static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }
}
