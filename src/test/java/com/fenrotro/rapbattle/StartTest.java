/*
 * Checks the first start of the app: a user record with a name and a non-empty push token is
 * stored under the session uid, the menu shows only the channels tab, and a tap on Me swaps the
 * tabs.
 */
package com.fenrotro.rapbattle;

import android.support.v4.app.FragmentManager;

import com.fenrotro.rapbattle.classes.AppConstants;
import com.fenrotro.rapbattle.models.User;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void firstStartSignsInShowsTheMenuAndASecondStartKeepsTheUser() {
        MainActivity first = startApp();
        User session = AppConstants.getSession(first);
        // The stored record is read back as a plain map keyed by field name.
        Map<String, Object> stored = (Map<String, Object>) read("Users/" + session.uid);
        assertEquals(session.uName, stored.get("uName"));
        // A first start must store a non-empty push token.
        assertTrue(((String) stored.get("pushToken")).length() > 0);

        // The menu: Channels, Favorites and Me, Channels on show first; a tap on Me shows Me.
        FragmentManager menu = first.getSupportFragmentManager();
        assertFalse(menu.findFragmentByTag("channels").isHidden());
        assertTrue(menu.findFragmentByTag("favorites").isHidden());
        assertTrue(menu.findFragmentByTag("me").isHidden());
        first.findViewById(R.id.btnMenuMe).performClick();
        assertTrue(menu.findFragmentByTag("channels").isHidden());
        assertFalse(menu.findFragmentByTag("me").isHidden());

        // A second start in the same test must reuse the stored session rather than create a new
        // uid.
        MainActivity second = startApp();
        assertEquals(session.uid, AppConstants.getSession(second).uid);
    }
}
