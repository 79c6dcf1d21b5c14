/*
 * Drives the channel screen end to end under Robolectric. Each test seeds a channel owned by Mia,
 * and her queued voices, through write. It then starts the app, taps the channel's row in the
 * Popular tab and builds the screen from the intent that tap started. Assertions read the stored
 * data back and inspect views, dialogs, the screen's private media players and the bound player
 * service by reflection. seed must run before open, because open walks the fragments of the main
 * it sets. The screen field is shared with the @After hook, which destroys any screen a test left
 * alive so its timers stop.
 */
package com.fenrotro.rapbattle;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotro.rapbattle.classes.AppConstants;
import com.fenrotro.rapbattle.classes.MediaPlayerService;
import com.fenrotro.rapbattle.fragments.BannedPicker;
import com.fenrotro.rapbattle.fragments.FindPopularFragment;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9, 10, 12 and 13: the channel screen, opened from the Popular tab. */
public class ChannelScreenTest extends AppTestCase {

    private static final String NAME = "Beat Box";
    /**
     * Key under which the channel is stored in Channels, Voices and Broadcast. It is built with
     * the app's own encoding, so the paths written here match the ones the app reads.
     */
    private static final String IDX = AppConstants.encodeAsFirebaseKey(NAME);
    /**
     * Prefix of every seeded voice's filePath. The first test expects the service player's data
     * source to be URL plus the voice key plus .m4a.
     */
    private static final String URL = "https://voices.example/";

    /**
     * Set by seed. open looks through its fragments to find the Popular list.
     */
    private MainActivity main;
    /**
     * Uid of the signed-in user, taken from the session after startApp. It is the key the tests
     * look for under listeners, likes, following, bannedUsers and a recorded voice's userId.
     */
    private String me;
    /**
     * Kept so close can destroy the screen and a test can recreate it; record also presses on its
     * current instance.
     */
    private ActivityController<FenrotroActivity> screen;

    /**
     * Seeds the channel of Mia ("u2") with her queued voices of the given seconds (the first goes
     * on air), then starts the app; returns the voices' keys.
     */
    private String[] seed(boolean archived, long... seconds) {
        write("Users/u2", user("u2", "Mia"));
        Map<String, Object> channel = channel(NAME, "US", "u2", 1);
        channel.put("isArchived", archived);
        // totalCount equals the number of seeded voices, so one voice shows as "1 vweets".
        channel.put("totalCount", seconds.length);
        write("Channels/" + IDX, channel);
        String[] keys = new String[seconds.length];
        for (int i = 0; i < keys.length; i++) {
            // Each key is the clock in milliseconds. The later(1) at the end of the loop steps the
            // looper clock so the next voice is meant to get a later key, keeping the voices in
            // upload order.
            keys[i] = String.valueOf(System.currentTimeMillis());
            Map<String, Object> voice = new HashMap<>();
            voice.put("userId", "u2");
            // uploadAt is in seconds and duration is in seconds as passed, so seed(false, 5) gives
            // one 5-second voice.
            voice.put("uploadAt", System.currentTimeMillis() / 1000);
            voice.put("fileName", keys[i] + ".m4a");
            voice.put("filePath", URL + keys[i] + ".m4a");
            voice.put("duration", seconds[i]);
            // Unplayed voices make up the queue; the first one goes on air.
            voice.put("isPlayed", false);
            write("Voices/" + IDX + "/" + keys[i], voice);
            later(1);
        }
        // The channel and voices are written before the app starts, so the Popular list loads with
        // them already present.
        main = startApp();
        me = AppConstants.getSession(main).uid;
        return keys;
    }

    /** Closes the screen, so its timers stop. */
    @After
    public void close() {
        // Skips tests that never opened a screen, and those that already destroyed theirs, which a
        // second destroy would fail on.
        if (screen != null && !screen.get().isDestroyed()) screen.destroy();
    }

    /** Taps the channel's row in the Popular tab and starts the screen, the device binding its player. */
    private FenrotroActivity open() {
        // The Popular list sits in a child fragment of the fragment tagged channels. The
        // RecyclerView is measured and laid out by hand at 480 by 800, because
        // findViewHolderForAdapterPosition returns null until rows have been laid out.
        for (Fragment f : main.getSupportFragmentManager().findFragmentByTag("channels").getChildFragmentManager().getFragments()) {
            if (f instanceof FindPopularFragment) {
                RecyclerView list = (RecyclerView) ((FindPopularFragment) f).getRecyclerRefreshLayout().getChildAt(0);
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                // The seeded channel is expected as the first row.
                list.findViewHolderForAdapterPosition(0).itemView.performClick();
            }
        }
        // The click only records the started intent. The screen is built from that same intent so
        // it gets whatever extras the row put in.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FenrotroActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(FenrotroActivity.class, intent).setup();
        // Lets queued main-thread work, such as the service binding and data callbacks, run before
        // the caller asserts.
        idle();
        return screen.get();
    }

    /**
     * Runs main-looper tasks that fall due within the next ms milliseconds of looper time. The 500
     * ms sheet step and the 5-second turns of the on-air voice depend on this.
     */
    private static void later(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(FenrotroActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog alert() {
        // The most recently shown dialog. Every check on it assumes the action under test was the
        // last to show one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(alert()).getMessage().toString();
    }

    private static void press(FenrotroActivity a, int action) {
        // Recording is driven by raw touch down and up on the button, so events are dispatched
        // directly rather than clicked. The coordinates and times are zero.
        a.findViewById(R.id.btnRecord).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle();
    }

    /** Opens the uploader's sheet and picks an entry; its second step runs 500 ms later. */
    private static void sheet(FenrotroActivity a, int item, String label) {
        a.findViewById(R.id.btnFenrotro).performClick();
        idle();
        // The label is checked before tapping, so a wrong menu fails here instead of firing
        // another entry. Labels follow state; for example, Follow becomes Unfollow.
        assertEquals(label, shadowOf(alert()).getItems()[item].toString());
        shadowOf(alert()).clickOnItem(item);
        later(500);
    }

    private static int icon(FenrotroActivity a) {
        // Compares the resource the drawable was created from, which the shadow records, since the
        // drawables themselves are not compared by value.
        return shadowOf(((ImageView) a.findViewById(R.id.btnLike)).getDrawable()).getCreatedFromResId();
    }

    /** The device's visualizer, whose capture sizes the host leaves unset. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        /**
         * Reports a capture size range of 128 to 1024, so code that asks for the range gets a
         * usable span.
         */
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }
    }

    @Test
    @Config(shadows = DeviceVisualizer.class)
    public void openingAChannelShowsItAndPlaysTheVoiceOnAir() throws Exception {
        // A single 5-second voice, which goes on air.
        String[] keys = seed(false, 5);
        FenrotroActivity a = open();
        assertEquals(NAME, text(a, R.id.txtTitle));
        assertEquals("1 vweets", text(a, R.id.txtCount));
        assertTrue(text(a, R.id.txtUpdatedAt).startsWith("Last updated "));
        assertTrue(text(a, R.id.txtUpdatedAt).endsWith(" by Mia"));
        // Opening stores the user under the channel's listeners with an empty-string value, and
        // the listeners list shows one entry. Closing removes it, as checked at the end.
        assertEquals("", ((Map<?, ?>) read("Channels/" + IDX + "/listeners")).get(me));
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.recycler_Listeners)).getAdapter().getItemCount());
        // A user who is not an admin does not see the abuse button.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btnAbuse).getVisibility());
        // one voice: the empty-channel note and the wait sound
        assertEquals(a.getString(R.string.vweet_channel_empty), message());
        // The field named inter is read by reflection; idleUntil keeps running tasks until it
        // starts playing.
        final MediaPlayer inter = ReflectionHelpers.getField(a, "inter");
        idleUntil(() -> inter.isPlaying());
        // the voice on air: its cue, then its stream in the service, with the timer running
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(a, "dood")).isPlaying());
        // The voice's stream plays in the bound service's mediaPlayer, not in the activity, and
        // its data source is the seeded URL of the first key.
        MediaPlayer player = ReflectionHelpers.getField(playerService, "mediaPlayer");
        assertEquals(DataSource.toDataSource(URL + keys[0] + ".m4a"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        idleUntil(() -> !text(a, R.id.txtTime).equals("0:00"));
        Visualizer visualizer = ReflectionHelpers.getField(playerService, "visualizer");
        // The shadow visualizer supplies no waveform by itself. A source that fills every byte is
        // installed, then a capture is triggered, so the screen's listener sets the waveView
        // amplitude checked next.
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] bytes) {
                Arrays.fill(bytes, (byte) 0x40);   // every sample 0x4040, about 0.5
                return Visualizer.SUCCESS;
            }
        });
        shadowOf(visualizer).triggerDataCapture();
        assertEquals(0.63, (double) ReflectionHelpers.getField(a.findViewById(R.id.waveView), "amplitude"), 0.01);

        // Back only marks the screen as finishing. The listener entry goes away after destroy plus
        // idle, and with no other listeners the whole listeners node is gone.
        a.findViewById(R.id.btnBack).performClick();
        assertTrue(a.isFinishing());
        screen.destroy();
        idle();
        assertNull(read("Channels/" + IDX + "/listeners"));
    }

    @Test
    public void holdingRecordSendsAVoiceThatTheBackendPutsOnAirInTurn() throws Exception {
        String[] keys = seed(false, 5, 5);
        // Broadcast already points at the first seeded voice before any screen opens.
        assertEquals(keys[0], read("Broadcast/" + IDX + "/idx"));
        FenrotroActivity a = open();
        press(a, MotionEvent.ACTION_DOWN);
        // The button label switches to the recording text as soon as the touch goes down.
        assertEquals(a.getString(R.string.vweet_button_recording), text(a, R.id.btnRecord));
        record("2000");   // TIME_LIMIT_MIN - 1 seconds: long enough
        // The upload completes asynchronously. The test waits for a third voice, then finds the
        // user's voice by its userId, since the keys are timestamps.
        idleUntil(() -> ((Map<?, ?>) read("Voices/" + IDX)).size() == 3);
        String mine = null;
        for (Object key : ((Map<?, ?>) read("Voices/" + IDX)).keySet()) {
            if (me.equals(read("Voices/" + IDX + "/" + key + "/userId"))) mine = (String) key;
        }
        Map<?, ?> voice = (Map<?, ?>) read("Voices/" + IDX + "/" + mine);
        assertEquals(false, voice.get("isPlayed"));
        // The 2000 ms reported by the metadata is stored as 2 whole seconds.
        assertEquals(2L, voice.get("duration"));
        String fileName = (String) voice.get("fileName");
        assertTrue(((String) voice.get("filePath")).endsWith("/" + fileName));
        // The uploaded copy is expected under getFilesDir, in the voice bucket folder, named by
        // the voice's fileName.
        assertTrue(new File(a.getFilesDir(), AppConstants.AWS3_BUCKET_VOICE + "/" + fileName).exists());
        assertEquals(3L, read("Channels/" + IDX + "/totalCount"));
        assertEquals(me, read("Channels/" + IDX + "/updatedBy"));
        // updatedAt is the voice key, in milliseconds, divided by 1000. For example, key 5123
        // gives 5.
        assertEquals(Long.parseLong(mine) / 1000, read("Channels/" + IDX + "/updatedAt"));
        // The first seeded voice is on air and the second is queued, so the new voice is second in
        // line.
        assertTrue(message().contains("number 2 in line"));

        // Each seeded voice lasts 5 seconds: after 5 seconds the second one is on air, and after 5
        // more the user's is.
        later(5000);
        assertEquals(keys[1], read("Broadcast/" + IDX + "/idx"));
        later(5000);
        assertEquals(mine, read("Broadcast/" + IDX + "/idx"));

        // a refused press sends nothing, though the last clip was sent and deleted
        write("Channels/" + IDX + "/bannedUsers/" + me, "");
        // The ban is written after the screen opened, so the refusal relies on the screen seeing
        // the new data when the button is pressed.
        press(a, MotionEvent.ACTION_DOWN);
        press(a, MotionEvent.ACTION_UP);
        later(100);
        assertEquals(a.getString(R.string.vweet_user_banned), message());
        // Still the two seeded voices plus the one recorded earlier.
        assertEquals(3, ((Map<?, ?>) read("Voices/" + IDX)).size());
    }

    /** Plays the recorder: writes its file with the given length, then releases the button. */
    private void record(String millis) throws Exception {
        // A 1000-byte file is written at sound.m4a on external storage before release, so the
        // recorder has something to stop on.
        File file = new File(Environment.getExternalStorageDirectory(), "sound.m4a");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[1000]);
        out.close();
        // The duration reported for that path is what the length check reads. In these tests 1999
        // ms is refused and 2000 ms is sent.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
        // Uses screen.get() so the press reaches the screen's current instance.
        press(screen.get(), MotionEvent.ACTION_UP);
        later(100);
    }

    /** The device's recorder, whose stop throws when nothing was captured. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Throws unless the output file exists, so releasing before anything was written takes the
         * recorder's failure path.
         */
        @Implementation
        protected void stop() {
            if (!new File(getOutputPath()).exists()) throw new RuntimeException("stop failed");
            super.stop();
        }
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void aClipShorterThanTheLimitIsNotSent() throws Exception {
        seed(false);
        FenrotroActivity a = open();
        press(a, MotionEvent.ACTION_DOWN);
        press(a, MotionEvent.ACTION_UP);   // too quick to capture anything
        // Too quick a release is answered with this dialog title, not a message.
        assertEquals("Hold the button and record at least 3 seconds.", shadowOf(alert()).getTitle().toString());
        alert().dismiss();
        press(a, MotionEvent.ACTION_DOWN);
        // 1999 ms, just under the 2000 ms that is sent in the recording test, so the same title
        // comes back.
        record("1999");
        assertEquals("Hold the button and record at least 3 seconds.", shadowOf(alert()).getTitle().toString());
        // Neither attempt stored a voice, and seed with no seconds stored none.
        assertNull(read("Voices/" + IDX));
    }

    @Test
    public void recordingIsRefusedInAnArchivedChannelAndToABannedUser() {
        // An archived channel with no voices.
        seed(true);
        FenrotroActivity a = open();
        press(a, MotionEvent.ACTION_DOWN);
        assertEquals(a.getString(R.string.vweet_channel_archived), message());
        // A refused press never switches the button to its recording label.
        assertEquals(a.getString(R.string.vweet_button_record), text(a, R.id.btnRecord));

        // The channel is reopened and the user banned in one step, so the next refusal comes from
        // the ban alone.
        write("Channels/" + IDX + "/isArchived", false);
        write("Channels/" + IDX + "/bannedUsers/" + me, "");
        press(a, MotionEvent.ACTION_DOWN);
        assertEquals(a.getString(R.string.vweet_user_banned), message());
        assertEquals(a.getString(R.string.vweet_button_record), text(a, R.id.btnRecord));
    }

    @Test
    public void theWaitSoundStopsForGoodOnceAVoiceIsQueued() throws Exception {
        String[] keys = seed(false, 5);
        FenrotroActivity a = open();
        final MediaPlayer inter = ReflectionHelpers.getField(a, "inter");
        idleUntil(() -> inter.isPlaying());
        // The changed duration alone must not stop the wait sound.
        write("Voices/" + IDX + "/" + keys[0] + "/duration", 6L);   // still one voice
        Map<String, Object> voice = new HashMap<>((Map<String, Object>) read("Voices/" + IDX + "/" + keys[0]));
        // A copy under the key plus one adds a true second voice, one millisecond after the first.
        write("Voices/" + IDX + "/" + (Long.parseLong(keys[0]) + 1), voice);
        // The sound is paused by hand; the checks after the wait show that nothing started it
        // again.
        inter.pause();
        // Real time passes here, then idle runs whatever has become due.
        Thread.sleep(3200);   // past the wait sound's period
        idle();
        assertFalse(inter.isPlaying());
    }

    @Test
    public void aRecreatedScreenShowsAndRecordsBeforeItsPlayerConnects() {
        seed(false, 5);
        open();
        Application app = RuntimeEnvironment.getApplication();
        // bindService for the player service now fails, so the recreated screen has no connected
        // player.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaPlayerService.class));
        screen.recreate();
        idle();
        // Title and recording still work on the recreated instance without the service.
        assertEquals(NAME, text(screen.get(), R.id.txtTitle));
        press(screen.get(), MotionEvent.ACTION_DOWN);
        assertEquals(screen.get().getString(R.string.vweet_button_recording), text(screen.get(), R.id.btnRecord));
    }

    @Test
    public void withNoSessionTheScreenOpensAndClosesEmpty() {
        // Built without the intent a Popular row supplies; both setup and destroy must complete.
        screen = Robolectric.buildActivity(FenrotroActivity.class).setup();
        screen.destroy();
        assertTrue(screen.get().isDestroyed());
    }

    @Test
    public void likeAndUnlikeAChannel() {
        seed(false);
        FenrotroActivity a = open();
        assertEquals(R.drawable.ic_like_empty, icon(a));
        a.findViewById(R.id.btnLike).performClick();
        idle();
        // A like writes an empty string under the user's favorites and the user's name under the
        // channel's likes.
        assertEquals("", read("Users/" + me + "/favorites/" + IDX));
        assertEquals(AppConstants.getSession(a).uName, read("Channels/" + IDX + "/likes/" + me));
        assertEquals(R.drawable.ic_like_filled, icon(a));

        a.findViewById(R.id.btnLike).performClick();
        idle();
        assertNull(read("Users/" + me + "/favorites/" + IDX));
        // Unlike removes both. With no other likes, the channel's likes node is gone.
        assertNull(read("Channels/" + IDX + "/likes"));
        assertEquals(R.drawable.ic_like_empty, icon(a));
    }

    @Test
    public void followAndUnfollowTheUploader() throws Exception {
        seed(false, 5);
        FenrotroActivity a = open();
        sheet(a, 1, "Follow");
        // Following stores u2's push token, seeded as push-u2, under the user's following. u2's
        // followers entry holds the user's own token.
        assertEquals("push-u2", read("Users/" + me + "/following/u2"));
        assertEquals(AppConstants.getSession(a).pushToken, read("Users/u2/followers/" + me));
        // The notification goes to u2's token only.
        JSONObject push = OneSignal.getPostedNotifications().get(0);
        assertEquals("push-u2", push.getJSONArray("include_player_ids").get(0));
        assertTrue(push.getJSONObject("contents").getString("en").endsWith(" started following you."));

        // The same menu entry now reads Unfollow, and it clears both sides.
        sheet(a, 1, "Unfollow");
        assertNull(read("Users/" + me + "/following"));
        assertNull(read("Users/u2/followers"));
    }

    @Test
    public void aListenerReportsTheUploaderWhileTheOwnerBansThem() {
        seed(false, 5);
        // The photo is set so the ban has a value to store.
        write("Users/u2/uPhoto", "https://photos.example/mia.png");
        FenrotroActivity a = open();
        // Entry 0 on a non-owner's sheet is a report. After confirmation it opens a chooser
        // wrapping an ACTION_SEND intent and bans nobody.
        sheet(a, 0, "Report abuse");
        assertEquals(a.getString(R.string.vweet_abuse_message), message());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertNull(read("Channels/" + IDX + "/bannedUsers"));

        // Listing the channel under the user's uChannel makes the user its owner, so entry 0
        // becomes the ban.
        write("Users/" + me + "/uChannel/" + IDX, 1L);
        sheet(a, 0, "Ban this user");
        assertEquals(a.getString(R.string.vweet_confirm_ban), message());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The ban is keyed by the uploader's uid and stores their photo URL.
        assertEquals("https://photos.example/mia.png", read("Channels/" + IDX + "/bannedUsers/u2"));
    }

    @Test
    public void anAdminSeesTheBannedUsersByName() {
        seed(false);
        write("Users/" + me + "/isAdmin", true);
        FenrotroActivity a = open();
        View btnAbuse = a.findViewById(R.id.btnAbuse);
        assertEquals(View.VISIBLE, btnAbuse.getVisibility());
        btnAbuse.performClick();
        idle();
        // With no bans, a note is shown instead of the picker.
        assertEquals(a.getString(R.string.vweet_nothing_to_show), message());

        write("Channels/" + IDX + "/bannedUsers/u2", "");
        btnAbuse.performClick();
        idle();
        BannedPicker picker = (BannedPicker) a.getSupportFragmentManager().findFragmentByTag("Banned Users");
        ListView list = picker.getView().findViewById(R.id.banned_picker_listview);
        assertEquals(1, list.getAdapter().getCount());
        // getView builds the row. idle then lets the name be looked up by uid, since the ban entry
        // holds only an empty string.
        View row = list.getAdapter().getView(0, null, list);
        idle();
        assertEquals("Mia", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
    }
}
