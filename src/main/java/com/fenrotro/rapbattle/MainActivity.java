/*
 * Makes sure a session exists on start, creating a new user record when none is saved, then
 * subscribes to that user's database node so the stored session follows each remote change until
 * the activity is destroyed. It attaches the three menu fragments on a fresh start, finds them
 * again by tag after recreation, and switches between them by hiding all but one. Text typed in
 * the search field goes to whichever search listener AppManager holds for the channel page index
 * last saved in preferences. Picking a profile photo from the Me tab goes through a content
 * chooser, a cache file and AppManager's image listener.
 */
package com.fenrotro.rapbattle;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;
import com.fenrotro.rapbattle.classes.AppConstants;
import com.fenrotro.rapbattle.classes.AppManager;
import com.fenrotro.rapbattle.classes.MenuSearchListener;
import com.fenrotro.rapbattle.fragments.MenuChannelsFragment;
import com.fenrotro.rapbattle.fragments.MenuFavoritesFragment;
import com.fenrotro.rapbattle.fragments.MenuMeFragment;
import com.fenrotro.rapbattle.models.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher. It signs the user in on a first start, keeps the saved session in step with
 * Users/<uid>, and hosts the menu of Channels, Favorites and Me with the channel search field.
 */
public class MainActivity extends AppCompatActivity
        implements MenuChannelsFragment.OnChannelsInteractionListener, MenuMeFragment.OnFragmentInteractionListener {

    private static final String TAG = "MainActivity";
    /**
     * Request code that onActivityResult matches to tell the profile image pick apart from other
     * results.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    /**
     * Both are set by trackSession during onCreate and used in onDestroy to detach the listener.
     */
    private DatabaseReference userRef;
    private ValueEventListener sessionListener;

    /**
     * Indexed 0 channels, 1 favorites, 2 me, the same order as the tags and buttonIds arrays;
     * showMenu depends on all of them agreeing.
     */
    private final View[] menuButtons = new View[3];
    private final Fragment[] menuFragments = new Fragment[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A saved session is reused; only a start with nothing saved creates a user.
        User session = AppConstants.getSession(this);
        if (session == null) {
            session = signIn();
        }
        // Runs after signIn, so the uid always exists here; from now on the stored session mirrors
        // Users/<uid>.
        trackSession(session.uid);

        // The three menu fragments are added once and then only shown or hidden; the channel tabs
        // keep their pages in the channels fragment's child fragment manager.
        String[] tags = {"channels", "favorites", "me"};
        // After recreation the fragment manager restores the fragments itself, so adding them
        // again would stack duplicates; they are found by tag instead.
        if (savedInstanceState == null) {
            menuFragments[0] = MenuChannelsFragment.newInstance("", "");
            menuFragments[1] = MenuFavoritesFragment.newInstance();
            menuFragments[2] = MenuMeFragment.newInstance("", "");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < 3; i++) {
                transaction.add(R.id.menuContent, menuFragments[i], tags[i]);
            }
            // commitNow attaches the fragments before showMenu(0) below runs its own transaction
            // on them.
            transaction.commitNow();
        } else {
            for (int i = 0; i < 3; i++) {
                menuFragments[i] = getSupportFragmentManager().findFragmentByTag(tags[i]);
            }
        }

        int[] buttonIds = {R.id.btnMenuChannels, R.id.btnMenuFavorites, R.id.btnMenuMe};
        for (int i = 0; i < 3; i++) {
            // A final copy of the loop counter, because the anonymous listener can only capture
            // final locals.
            final int index = i;
            menuButtons[i] = findViewById(buttonIds[i]);
            menuButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(index);
                }
            });
        }
        // Always opens on Channels, including after recreation.
        showMenu(0);

        final EditText etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The channels tab on show, by MenuChannelsFragment's indices: 0 popular,
                // 1 country, 2 my region.
                AppManager manager = AppManager.getInstance();
                MenuSearchListener[] listeners = {manager.searchPopularListener, manager.searchCountryListener, manager.searchMyListener};
                // getPageIndex defaults to 0, so before any page is saved the text goes to the
                // popular listener; a listener not yet registered is skipped by the null check.
                MenuSearchListener listener = listeners[AppConstants.getPageIndex(MainActivity.this)];
                if (listener != null) {
                    listener.searchBarTextDidChange(etSearch);
                }
            }
        });

        findViewById(R.id.btnNewChannel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CreateChannelActivity.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops session writes from reaching this activity after it is gone.
        userRef.removeEventListener(sessionListener);
    }

    /**
     * Selects one button and shows its fragment while hiding the other two in a single
     * transaction; e.g. index 2 selects Me and hides Channels and Favorites.
     */
    private void showMenu(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < 3; i++) {
            menuButtons[i].setSelected(i == index);
            if (i == index) {
                transaction.show(menuFragments[i]);
            } else {
                transaction.hide(menuFragments[i]);
            }
        }
        transaction.commitNow();
    }

    /**
     * Stands in for sign-in, which is not rebuilt here: a new user is written to Users/<uid> with
     * this device's push id and saved as the session.
     */
    private User signIn() {
        // Final because the push id callback below adds to this map.
        final Map<String, Object> userData = new HashMap<>();
        // The uid is 28 random letters and digits; the display name takes its first four, e.g. a
        // uid starting "aB3x" gives "Rapper aB3x".
        String uid = AppConstants.getRandomString(28);
        userData.put("uid", uid);
        userData.put("uName", "Rapper " + uid.substring(0, 4));
        userData.put("uPhoto", "");
        userData.put("isAdmin", false);
        // pushToken is put into the map only when OneSignal calls back with the ids.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                userData.put("pushToken", userId);
            }
        });

        FirebaseDatabase.getInstance().getReference("Users").child(uid).setValue(userData);
        // The same map builds the session user, so the stored session starts equal to the written
        // node.
        User user = new User(userData);
        AppConstants.saveSession(this, user);
        return user;
    }

    /**
     * Other screens write uChannel, following and followers to the database while the owner and
     * follow checks and the Me tab read the session, so every change of Users/<uid> is saved.
     */
    private void trackSession(String uid) {
        userRef = FirebaseDatabase.getInstance().getReference("Users").child(uid);
        sessionListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node gives null and leaves the saved session unchanged.
                if (dataSnapshot.getValue() != null) {
                    AppConstants.saveSession(MainActivity.this, new User((Map<String, Object>) dataSnapshot.getValue()));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, databaseError.toString());
            }
        };
        userRef.addValueEventListener(sessionListener);
    }

    @Override
    public void onChannelsInteraction(Uri uri) {
    }

    @Override
    public void onClickedProfile(ImageView imgView) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Goes on only for a successful pick that carries a uri; a cancelled chooser does nothing.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The picked image is copied to a file, since the upload takes a File.
            File file = new File(getCacheDir(), "profile.png");
            try {
                InputStream input = getContentResolver().openInputStream(data.getData());
                FileOutputStream output = new FileOutputStream(file);
                CreateChannelActivity.copyStream(input, output);
                // The output is closed before the listener gets the file, so all copied bytes are
                // flushed to it.
                output.close();
                input.close();
                AppManager.getInstance().imageSelectListener.onSelectedImage(file);
            } catch (IOException e) {
                Log.e(TAG, "could not read the picked image", e);
            }
        }
    }
}
