package com.fenrotro.rapbattle;

import com.fenrotro.rapbattle.classes.AppConstants;
import com.fenrotro.rapbattle.models.User;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void firstStartSignsInAndASecondStartKeepsTheUser() {
        MainActivity first = startApp();
        User session = AppConstants.getSession(first);
        Map<String, Object> stored = (Map<String, Object>) read("Users/" + session.uid);
        assertEquals(session.uName, stored.get("uName"));
        assertTrue(((String) stored.get("pushToken")).length() > 0);

        MainActivity second = startApp();
        assertEquals(session.uid, AppConstants.getSession(second).uid);
    }
}
