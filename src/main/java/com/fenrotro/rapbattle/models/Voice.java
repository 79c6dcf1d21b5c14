package com.fenrotro.rapbattle.models;

import java.util.Map;

/**
 * A voice as stored under Voices/<channel>/<key>.
 */
public class Voice {
    public String userId;
    public String filePath;
    /** Upload time in seconds, stored under "uploadAt". */
    public long uploadedAt;

    public Voice(Map<String, Object> map) {
        userId = (String) map.get("userId");
        filePath = (String) map.get("filePath");
        uploadedAt = Channel.number(map.get("uploadAt"));
    }
}
