/*
 * A lazily created single instance whose loadUser reads a user node once and hands the result to
 * the caller's listener.
 */
package com.fenrotro.rapbattle.classes;

import com.fenrotro.rapbattle.models.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

/**
 * One-time reads of the database shared by the screens.
 */
public class AppService {
    private static AppService instance;

    public static synchronized AppService getInstance() {
        if (instance == null) instance = new AppService();
        return instance;
    }

    /**
     * Reads Users/<uid> once; fails when the user is missing or the read is cancelled.
     */
    public void loadUser(final String uid, final LoadUserListener listener) {
        // A single-value listener detaches after its first result, so unlike a session listener it
        // needs no removal.
        FirebaseDatabase.getInstance().getReference("Users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue is null when the node does not exist; the cast takes the node to be an
                // object of fields.
                if (dataSnapshot.getValue() != null) {
                    listener.succeed(new User((Map<String, Object>) dataSnapshot.getValue()));
                } else {
                    listener.failed("No user " + uid);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.failed(databaseError.toString());
            }
        });
    }

    /**
     * Exactly one of these methods is called for each loadUser.
     */
    public interface LoadUserListener {
        void failed(String error);

        void succeed(User user);
    }
}
