package com.google.firebase.database;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the app's server-side broadcaster, which runs beside the real database; the
 * in-memory database starts one. The app only queues voices under (dev_)Voices/<channel> with
 * isPlayed false and plays whatever (dev_)Broadcast/<channel> holds. When a channel with nothing
 * on air gets an unplayed voice, this puts the oldest one (smallest key) on air as
 * {idx: voice key, isNew: true} and marks it played; after its "duration" seconds it puts the
 * next unplayed voice on air the same way, or takes the channel off air when none is left.
 */
class BroadcastBackend {
    private final FirebaseDatabase db;

    BroadcastBackend(FirebaseDatabase db) {
        this.db = db;
        for (String prefix : new String[]{"", "dev_"}) {
            db.getReference(prefix + "Voices").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot voices) {
                    for (DataSnapshot channel : voices.getChildren()) {
                        if (!broadcast(prefix, channel.getKey()).snapshot().exists()) playNext(prefix, channel.getKey());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    private DatabaseReference broadcast(String prefix, String channel) {
        return db.getReference(prefix + "Broadcast").child(channel);
    }

    /** Puts the channel's oldest unplayed voice on air for its duration, or takes the channel off air. */
    private void playNext(String prefix, String channel) {
        DatabaseReference voices = db.getReference(prefix + "Voices").child(channel);
        Iterator<DataSnapshot> unplayed = voices.orderByChild("isPlayed").equalTo(false).snapshot().getChildren().iterator();
        if (!unplayed.hasNext()) {
            broadcast(prefix, channel).removeValue();
            return;
        }
        DataSnapshot voice = unplayed.next();
        Map<String, Object> onAir = new HashMap<>();
        onAir.put("idx", voice.getKey());
        onAir.put("isNew", true);
        broadcast(prefix, channel).setValue(onAir);
        voices.child(voice.getKey()).child("isPlayed").setValue(true);
        Object duration = voice.child("duration").getValue();
        long millis = duration instanceof Number ? (long) (((Number) duration).doubleValue() * 1000) : 0;
        db.handler.postDelayed(() -> playNext(prefix, channel), millis);
    }
}
