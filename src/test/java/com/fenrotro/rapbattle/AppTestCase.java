package com.fenrotro.rapbattle;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.fenrotro.rapbattle.classes.MediaPlayerService;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: each starts from an empty database with the app's launcher, and plays
 * the device's part where the host has none: every stream and sound lasts two seconds, and the
 * system creates the MediaPlayerService that the channel screen binds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected MediaPlayerService playerService;

    @Before
    public void resetServers() {
        FirebaseDatabase.resetForTests();
        OneSignal.getPostedNotifications().clear();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        playerService = Robolectric.setupService(MediaPlayerService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), playerService.onBind(null));
    }

    /** Delivers every callback that is due on the main thread. */
    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Delivers main-thread callbacks until the condition holds, e.g. an upload's reports. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /** Starts the app as the launcher does; a first start signs in. */
    protected static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one asked for, as the system would. */
    protected static <T extends Activity> T nextActivity(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    protected static void write(String path, Object value) {
        ref(path).setValue(value);
        idle();
    }

    /** The value that the database holds at path now. */
    protected static Object read(String path) {
        final Object[] value = new Object[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    /** A channel as CreateChannelActivity writes it, with no voice yet. */
    protected static Map<String, Object> channel(String name, String region, String owner, long updatedAt) {
        Map<String, Object> channel = new HashMap<>();
        channel.put("owner", owner);
        channel.put("name", name);
        channel.put("thumb", "");
        channel.put("region", region);
        channel.put("isArchived", false);
        channel.put("isFeatured", false);
        channel.put("createdAt", updatedAt);
        channel.put("updatedAt", updatedAt);
        channel.put("updatedBy", owner);
        channel.put("totalCount", 0);
        return channel;
    }

    /** A user as the sign-in stand-in writes one. */
    protected static Map<String, Object> user(String uid, String name) {
        Map<String, Object> user = new HashMap<>();
        user.put("uid", uid);
        user.put("uName", name);
        user.put("uPhoto", "");
        user.put("pushToken", "push-" + uid);
        user.put("isAdmin", false);
        return user;
    }
}
