/*
 * Unit tests under Robolectric for AppConstants' key encoding and session storage, the User and
 * Channel lookups that go through encoded keys, and how AlertView turns button and item clicks
 * into positions. The alert tests share the positions list: alert() clears it and shows a new
 * dialog, whose listener appends each reported position, and click() presses a button, idles the
 * main looper so the callback runs, then returns the list.
 */
package com.fenrotro.rapbattle.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.fenrotro.rapbattle.alertView.AlertView;
import com.fenrotro.rapbattle.alertView.OnItemClickListener;
import com.fenrotro.rapbattle.models.Channel;
import com.fenrotro.rapbattle.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppConstantsTest {

    /**
     * Filled by each alert's listener and cleared by alert(), so it holds only the current
     * dialog's reports.
     */
    private final List<Integer> positions = new ArrayList<>();

    @Test
    public void keyEncodingEscapesForbiddenCharactersReversibly() {
        // Worked example: each of . $ # [ ] / % becomes % plus two hex digits, so "." gives %2E
        // and "%" gives %25.
        assertEquals("a%2Eb%24c%23d%5Be%5Df%2Fg%25h", AppConstants.encodeAsFirebaseKey("a.b$c#d[e]f/g%h"));
        assertEquals("my crew", AppConstants.encodeAsFirebaseKey("my crew"));
        // Because % itself is escaped, "a%2Eb" encodes to "a%252Eb" and cannot collide with the
        // encoding of "a.b".
        assertNotEquals(AppConstants.encodeAsFirebaseKey("a.b"), AppConstants.encodeAsFirebaseKey("a%2Eb"));
    }

    @Test
    public void ownerAndBanChecksUseTheChannelKey() {
        Map<String, Object> owned = new HashMap<>();
        // uChannel keys are stored encoded, the form the owner check looks up.
        owned.put(AppConstants.encodeAsFirebaseKey("my.crew"), 1700000000L);
        Map<String, Object> userData = new HashMap<>();
        userData.put("uid", "u1");
        userData.put("uChannel", owned);
        User user = new User(userData);
        assertTrue(user.isChannelOwner("my.crew"));
        // isChannelOwner encodes its argument first, so an already encoded name is encoded again
        // and misses.
        assertFalse(user.isChannelOwner("my%2Ecrew"));

        Map<String, Object> channelData = new HashMap<>();
        channelData.put("name", "my.crew");
        channelData.put("updatedAt", 1700000000L);
        channelData.put("bannedUsers", Collections.singletonMap("u2", "photo"));
        Channel channel = new Channel(channelData);
        // A channel's idx is its name in encoded form.
        assertEquals("my%2Ecrew", channel.idx);
        assertTrue(channel.existBannedUser("u2"));
        assertFalse(channel.existBannedUser("u1"));
    }

    @Test
    public void sessionRoundTripKeepsEveryField() {
        // Each Robolectric test gets a fresh application, so no session exists before one is
        // saved.
        assertNull(AppConstants.getSession(RuntimeEnvironment.getApplication()));

        Map<String, Object> data = new HashMap<>();
        data.put("uid", "u1");
        data.put("uName", "MC One");
        // A null photo must stay null after the round trip, not turn into a string.
        data.put("uPhoto", null);
        data.put("pushToken", "token1");
        data.put("isAdmin", true);
        data.put("following", Collections.singletonMap("u2", "token2"));
        data.put("followers", Collections.singletonMap("u3", "token3"));
        data.put("uChannel", Collections.singletonMap("my%2Ecrew", 1700000000L));
        AppConstants.saveSession(RuntimeEnvironment.getApplication(), new User(data));

        User session = AppConstants.getSession(RuntimeEnvironment.getApplication());
        assertEquals("u1", session.uid);
        assertEquals("MC One", session.uName);
        assertNull(session.uPhoto);
        assertEquals("token1", session.pushToken);
        assertTrue(session.isAdmin);
        assertEquals(Collections.singletonMap("u2", "token2"), session.following);
        assertEquals(Collections.singletonMap("u3", "token3"), session.followers);
        assertTrue(session.checkFollowingUser("u2"));
        // The owner check takes the plain name and matches the stored encoded key.
        assertTrue(session.isChannelOwner("my.crew"));
        assertEquals(1, session.uChannel.size());
    }

    @Test
    public void alertButtonsReportEntriesFromZeroAndCancelAsMinusOne() {
        // Positive reports 0 for the destructive entry, neutral 1 for the other entry, negative -1
        // for Cancel.
        assertEquals(Arrays.asList(0), click(alert(AlertView.Style.Alert), DialogInterface.BUTTON_POSITIVE));
        assertEquals(Arrays.asList(1), click(alert(AlertView.Style.Alert), DialogInterface.BUTTON_NEUTRAL));
        assertEquals(Arrays.asList(-1), click(alert(AlertView.Style.Alert), DialogInterface.BUTTON_NEGATIVE));

        AlertDialog dialog = alert(AlertView.Style.Alert);
        // Dismissing without a button also reports -1, once the main looper has run.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(-1), positions);
    }

    @Test
    public void actionSheetListsDestructiveThenOthers() {
        AlertDialog dialog = alert(AlertView.Style.ActionSheet);
        ShadowAlertDialog sheet = shadowOf(dialog);
        // The sheet lists the destructive entry first, then the others; Cancel stays a negative
        // button, not an item.
        assertEquals(Arrays.<CharSequence>asList("Ban", "Others"), Arrays.asList(sheet.getItems()));
        sheet.clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1), positions);
        assertEquals(Arrays.asList(-1), click(alert(AlertView.Style.ActionSheet), DialogInterface.BUTTON_NEGATIVE));
    }

    /** Shows an alert with destructive "Ban", other "Others" and "Cancel"; clears positions. */
    private AlertDialog alert(AlertView.Style style) {
        // Cleared before the new dialog so earlier callbacks don't count.
        positions.clear();
        // A fresh activity hosts each dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AlertView("Title", "Message", "Cancel", new String[]{"Ban"}, new String[]{"Others"}, activity, style, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                positions.add(position);
            }
        }).show();
        // AlertView shows an AlertDialog, so the latest one Robolectric saw is this alert.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private List<Integer> click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the live field, not a copy, so callers compare it before the next alert() clears
        // it.
        return positions;
    }
}
