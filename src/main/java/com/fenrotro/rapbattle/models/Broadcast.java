package com.fenrotro.rapbattle.models;

import java.util.Map;

/**
 * The voice a channel is playing now, as stored under Broadcast/<channel>.
 */
public class Broadcast {
    /** Key of the voice under Voices/<channel>. */
    public String idx;
    /** True for a voice not played before. */
    public boolean isNew;

    public Broadcast(Map<String, Object> map) {
        idx = (String) map.get("idx");
        isNew = Boolean.TRUE.equals(map.get("isNew"));
    }
}
