/*
 * Robolectric tests of the Me tab and the screens it leads to, built on AppTestCase's helpers for
 * starting the app, idling the main looper, reading and writing stored data and catching the next
 * started activity. Each test seeds data or swaps in a test double, drives the UI by clicks, then
 * checks the shown view, the stored record under Users/<uid> and the cached session from
 * AppConstants.getSession, so each change is seen in every place it lands. The photo tests wait
 * with idleUntil because the upload copies the file on a background thread and posts its reports
 * to the main looper.
 */
package com.fenrotro.rapbattle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotro.rapbattle.classes.AppConstants;
import com.fenrotro.rapbattle.classes.AppManager;
import com.fenrotro.rapbattle.fragments.FindPopularFragment;
import com.fenrotro.rapbattle.utils.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestCase {

    /** Taps the menu's Me button and gives the Me tab's view. */
    private static View meTab(MainActivity main) {
        // The fragment is looked up by its tag only after idle(), so the fragment change started
        // by the click has been applied and getView() is set.
        main.findViewById(R.id.btnMenuMe).performClick();
        idle();
        return main.getSupportFragmentManager().findFragmentByTag("me").getView();
    }

    private static String text(View root, int id) {
        // The cast is unchecked, so id must name a TextView, or a subclass such as EditText,
        // inside root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void meTabShowsTheStoredCountsSavesTheNameAndOpensOwnChannels() {
        // setup() runs the activity through create, start and resume before any data is written
        // below, so the counts can only appear through a later refresh.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = app.get();
        String uid = AppConstants.getSession(main).uid;
        write("Users/" + uid + "/followers/f1", "push-f1");
        write("Users/" + uid + "/followers/f2", "push-f2");
        write("Users/" + uid + "/following/f1", "push-f1");
        write("Users/" + uid + "/uChannel/Mine", 100L);
        write("Channels/Mine", channel("Mine", "US", uid, 100));
        write("Channels/Theirs", channel("Theirs", "US", "f1", 200));
        View me = meTab(main);
        // The counts are checked only after this pause/resume cycle, so the test relies on the
        // resume path to load the data written above.
        app.pause().resume();
        idle();
        // Worked counts: one uChannel entry gives 1 channel, followers f1 and f2 give 2, following
        // f1 gives 1; "Theirs" belongs to f1 and is not counted.
        assertEquals("1", text(me, R.id.txtChannelCount));
        assertEquals("2", text(me, R.id.txtFollowerCount));
        assertEquals("1", text(me, R.id.txtFollowingCount));

        // Tapping the name opens the editor; the IME "done" action below is what commits the new
        // name.
        me.findViewById(R.id.txtName).performClick();
        EditText etName = me.findViewById(R.id.etName);
        etName.setText("MC Nova");
        etName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("MC Nova", text(me, R.id.txtName));
        // The same name must reach the label, the stored user record and the cached session.
        assertEquals("MC Nova", read("Users/" + uid + "/uName"));
        assertEquals("MC Nova", AppConstants.getSession(main).uName);

        ListView list = me.findViewById(R.id.lstView);
        // Only the user's own channel is listed, though two channels are stored.
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        FenrotroActivity channel = nextActivity(main, FenrotroActivity.class);
        assertEquals("Mine", text(channel.getWindow().getDecorView(), R.id.txtTitle));
    }

    @Test
    public void aPickedPhotoIsUploadedAndSavedAsTheUsersPhoto() throws Exception {
        final MainActivity main = startApp();
        String uid = AppConstants.getSession(main).uid;
        meTab(main).findViewById(R.id.imgProfile).performClick();
        // The photo tap must start a picker for a result; the intent is kept so the result can be
        // sent back against it.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Arbitrary bytes; the test only checks that the uploaded copy holds exactly these bytes.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        File picked = new File(main.getExternalCacheDir(), "picked.png");
        Files.write(picked.toPath(), png);
        // Feeding the file's Uri back as an OK result starts the upload.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The upload copies on a background thread and posts its reports to the main looper, so
        // the test idles until the session photo is set.
        idleUntil(() -> !AppConstants.getSession(main).uPhoto.isEmpty());

        String url = "https://bucket.example/profile/" + uid + ".png";
        assertEquals(url, AppConstants.getSession(main).uPhoto);
        assertEquals(url, read("Users/" + uid + "/uPhoto"));
        // The uploader copies into getFilesDir()/<bucket>/<key>, so with bucket example-bucket the
        // key here is profile/<uid>.png.
        File uploaded = new File(main.getFilesDir(), "example-bucket/profile/" + uid + ".png");
        assertArrayEquals(png, Files.readAllBytes(uploaded.toPath()));
    }

    @Test
    public void aPhotoUploadThatEndsAfterTheMeTabIsGoneIsStillSaved() throws Exception {
        final MainActivity main = startApp();
        meTab(main).findViewById(R.id.imgProfile).performClick();
        File picked = new File(main.getExternalCacheDir(), "picked.png");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        FragmentManager menu = main.getSupportFragmentManager();
        // commitNow removes the Me fragment at once, before idleUntil lets the main looper run the
        // upload's posted reports; the test passes only if the session photo is still set with the
        // tab gone.
        menu.beginTransaction().remove(menu.findFragmentByTag("me")).commitNow();
        idleUntil(() -> !AppConstants.getSession(main).uPhoto.isEmpty());
    }

    @Test
    public void settingsSwitchChangesHighQuality() {
        MainActivity main = startApp();
        meTab(main).findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = nextActivity(main, SettingsActivity.class);
        SwitchCompat quality = settings.findViewById(R.id.switchHighQuality);
        // High quality starts off; each click on the switch flips the stored preference at once,
        // with no idle needed.
        assertFalse(Util.getPrefHighQuality(main));
        quality.performClick();
        assertTrue(Util.getPrefHighQuality(main));
        quality.performClick();
        assertFalse(Util.getPrefHighQuality(main));
    }

    /** The app's interstitial, counting the ads asked for; none may be shown. */
    static class CountingInterstitial extends InterstitialAd {
        /**
         * Number of loadAd calls; the channel test expects exactly one per channel opened.
         */
        int asked;

        CountingInterstitial() {
            super(null);
        }

        @Override
        public void loadAd(AdRequest request) {
            // Counted before delegating, so a failing load is still counted.
            asked++;
            super.loadAd(request);
        }

        @Override
        public void show() {
            // Any show() fails the test at once.
            fail("an interstitial was shown");
        }
    }

    @Test
    public void openingAChannelAsksForAnInterstitialAndKeepsTheBannerHidden() throws Exception {
        write("Channels/Hot", channel("Hot", "US", "f1", 100));
        CountingInterstitial interstitial = new CountingInterstitial();
        // Reflection puts the counting double into the AppManager singleton's private field; this
        // must happen before startApp so the app uses it.
        Field field = AppManager.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        field.set(AppManager.getInstance(), interstitial);
        // Precondition: an unpurchased app, so the ad path is taken.
        assertFalse(AppManager.getInstance().isPurchased());

        MainActivity main = startApp();
        View screen = main.getWindow().getDecorView();
        // Without a measure and layout pass the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition(0) returns null.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        RecyclerView rows = null;
        // The popular-channels list is the first child of the FindPopularFragment root, found
        // among the channels tab's child fragments.
        for (Fragment page : main.getSupportFragmentManager().findFragmentByTag("channels").getChildFragmentManager().getFragments()) {
            if (page instanceof FindPopularFragment) {
                rows = (RecyclerView) ((ViewGroup) page.getView()).getChildAt(0);
            }
        }
        // Row 0 is the one seeded channel, "Hot".
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(1, interstitial.asked);
        FenrotroActivity channel = nextActivity(main, FenrotroActivity.class);
        // nextActivity took the channel activity; nothing else may have been started after it.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.GONE, channel.findViewById(R.id.bannerView).getVisibility());
    }
}
