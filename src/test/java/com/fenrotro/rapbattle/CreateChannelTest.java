/*
 * Tests creating a channel. The path runs from the main screen's new-channel button, through the
 * country picker and the live name check, to the stored channel and its single blank voice, the
 * uploaded file, the push to followers and the channel screen that opens afterward. openCreate and
 * typeAndCreate are the shared steps. typeAndCreate returns once any dialog is showing, which both
 * the success and error tests rely on.
 */
package com.fenrotro.rapbattle;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotro.rapbattle.classes.AppConstants;
import com.fenrotro.rapbattle.countrypicker.CountryPicker;
import com.github.lguipeng.library.animcheckbox.AnimCheckBox;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateChannelTest extends AppTestCase {

    @Test
    public void createsAChannelInThePickedCountryPushesTheFollowersAndOpensIt() throws Exception {
        MainActivity main = startApp();
        String uid = AppConstants.getSession(main).uid;
        // A follower entry holds that follower's push token, which is expected as the only
        // recipient of the creation push.
        write("Users/" + uid + "/following/other", "push-other");
        CreateChannelActivity create = openCreate(main);

        create.findViewById(R.id.btnFlag).performClick();
        idle();
        CountryPicker picker = (CountryPicker) create.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ((EditText) picker.getView().findViewById(R.id.country_picker_search)).setText("south kor");
        ListView list = picker.getView().findViewById(R.id.country_picker_listview);
        // The search text narrows the list to one country.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals("South Korea", ((TextView) create.findViewById(R.id.txtCountryName)).getText().toString());

        // A name containing a dot. The key uses the app's encoding, while region_name and
        // popular_name use the lowercased name as typed.
        String name = "Night.Crew", key = AppConstants.encodeAsFirebaseKey(name);
        AlertDialog alert = typeAndCreate(create, name);
        assertEquals(name + " has been created.", shadowOf(alert).getMessage().toString());

        Map<String, Object> channel = (Map<String, Object>) read("Channels/" + key);
        assertEquals(uid, channel.get("owner"));
        assertEquals("KR", channel.get("region"));
        // region_name is the region code, a comma and the lowercased name; popular_name has false
        // in place of the region.
        assertEquals("KR,night.crew", channel.get("region_name"));
        assertEquals("false,night.crew", channel.get("popular_name"));
        // Creation stores exactly one voice, keyed by its time in milliseconds.
        Map<String, Map<String, Object>> voices = (Map<String, Map<String, Object>>) read("Voices/" + key);
        assertEquals(1, voices.size());
        String ms = voices.keySet().iterator().next();
        Map<String, Object> voice = voices.get(ms);
        assertEquals(channel.get("createdAt"), voice.get("uploadAt"));
        // uploadAt is that key in seconds, and it equals the channel's createdAt.
        assertEquals(Long.parseLong(ms) / 1000, ((Number) voice.get("uploadAt")).longValue());
        // This fileName has no extension, so .m4a is appended before checking filePath and the
        // uploaded file.
        String file = voice.get("fileName") + ".m4a";
        assertTrue(((String) voice.get("filePath")).endsWith("/voices/" + file));
        File uploaded = new File(create.getFilesDir(), AppConstants.AWS3_BUCKET_VOICE + "/" + file);
        // The uploaded file has the same length as the raw blank.m4a resource.
        assertEquals(new File("src/main/res/raw/blank.m4a").length(), uploaded.length());
        // The owner's uChannel entry holds the creation time.
        assertEquals(channel.get("createdAt"), read("Users/" + uid + "/uChannel/" + key));

        // After OK on the success alert, one push goes out, the create screen finishes and the new
        // channel's screen opens.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, OneSignal.getPostedNotifications().size());
        JSONObject push = OneSignal.getPostedNotifications().get(0);
        assertEquals("[\"push-other\"]", push.getJSONArray("include_player_ids").toString());
        assertTrue(create.isFinishing());
        FenrotroActivity opened = nextActivity(create, FenrotroActivity.class);
        assertEquals(name, ((TextView) opened.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void theNameIsCheckedAsTypedAndAnEmptyOrTakenNameIsRefused() {
        CreateChannelActivity create = openCreate(startApp());
        EditText etName = create.findViewById(R.id.et_channel_name);
        AnimCheckBox checkBox = create.findViewById(R.id.checkbox);

        // Each check comes after idle, once the name lookup has reported back.
        etName.setText("Free");
        idle();
        assertTrue("no channels yet: free", checkBox.isChecked());
        write("Channels/Taken", channel("Taken", "US", "someone", 1L));
        etName.setText("Taken");
        idle();
        assertFalse(checkBox.isChecked());
        // Create is refused while the name is taken.
        create.findViewById(R.id.btnCreate).performClick();
        assertEquals(create.getString(R.string.channel_exist_name), latestAlertMessage());
        etName.setText("Fresh");
        idle();
        assertTrue(checkBox.isChecked());

        // An empty name unchecks the box and is refused with its own message, and no voice is ever
        // written.
        etName.setText("");
        idle();
        assertFalse(checkBox.isChecked());
        create.findViewById(R.id.btnCreate).performClick();
        assertEquals(create.getString(R.string.channel_empty_name), latestAlertMessage());
        assertNull(read("Voices"));
    }

    @Test
    public void withNoPickTheSimCountryIsTheRegion() throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country is given in lowercase; the stored region is uppercase.
        shadowOf(telephony).setSimCountryIso("fr");
        CreateChannelActivity create = openCreate(startApp());
        assertEquals("France", ((TextView) create.findViewById(R.id.txtCountryName)).getText().toString());

        typeAndCreate(create, "Paris");
        assertEquals("FR", read("Channels/Paris/region"));
    }

    @Test
    public void aBlankVoiceThatCannotBeCopiedEndsInTheErrorAlert() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "blank.m4a").mkdirs();   // the copy can't be written
        // The failure still ends in a dialog, so typeAndCreate returns it.
        AlertDialog alert = typeAndCreate(openCreate(startApp()), "Paris");
        assertEquals("something went wrong", shadowOf(alert).getMessage().toString());
        // Nothing is written under Channels at all.
        assertNull(read("Channels"));
    }

    private static CreateChannelActivity openCreate(MainActivity main) {
        main.findViewById(R.id.btnNewChannel).performClick();
        return nextActivity(main, CreateChannelActivity.class);
    }

    /** Types a free name, taps Create and waits for the upload's reports and the success alert. */
    private static AlertDialog typeAndCreate(CreateChannelActivity create, String name) throws Exception {
        ((EditText) create.findViewById(R.id.et_channel_name)).setText(name);
        idle();
        create.findViewById(R.id.btnCreate).performClick();
        // Waits for a dialog that exists and is showing; either the success or the error alert
        // ends the wait.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String latestAlertMessage() {
        // Runs pending work first, so the dialog raised by the click is the latest one.
        idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
