/*
 * Runs one channel's live voice room. It plays whichever voice the channel's broadcast node points
 * to, lets the user record a clip by holding a button, uploads that clip to S3 and writes its
 * record under the channel's voices in Firebase. onCreate binds MediaPlayerService for playback
 * and resolves the channel and its database references through registerFirebaseReferences. It then
 * attaches long-lived listeners on the channel, broadcast, voices, listeners and updatedBy nodes,
 * which onDestroy detaches again. Recording, uploading and playback are coordinated through the
 * isRecording, isUploading, isPaused and isPlaying flags, which broadcast updates, the record
 * button, the upload callback and a one-second timer all read.
 */
package com.fenrotro.rapbattle;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;
import com.fenrotro.rapbattle.alertView.AlertView;
import com.fenrotro.rapbattle.alertView.OnItemClickListener;
import com.fenrotro.rapbattle.classes.AppConstants;
import com.fenrotro.rapbattle.classes.AppManager;
import com.fenrotro.rapbattle.classes.AppService;
import com.fenrotro.rapbattle.classes.MediaPlayerService;
import com.fenrotro.rapbattle.fragments.BannedPicker;
import com.fenrotro.rapbattle.models.Broadcast;
import com.fenrotro.rapbattle.models.Channel;
import com.fenrotro.rapbattle.models.User;
import com.fenrotro.rapbattle.models.Voice;
import com.fenrotro.rapbattle.models.WaveView;
import com.fenrotro.rapbattle.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every Firebase listener and timer started in onCreate has a matching stop call in onDestroy.
 * They are only created when a session uid exists, and onDestroy checks the same condition before
 * tearing them down.
 */
public class FenrotroActivity extends AppCompatActivity {

    /**
     * Log tag shared by playback, recording and upload messages.
     */
    private final static String TAG = "Playback";

    /**
     * Uid of the signed-in session, or empty when there is none. An empty value makes both
     * onCreate and onDestroy skip all database setup and teardown.
     */
    private String userId;
    /**
     * The channel on screen. It is first taken from AppManager's current channel, then replaced by
     * a new Channel on every snapshot in trackChannel, so bannedUsers, isArchived, totalCount and
     * updatedAt follow the database.
     */
    private Channel channel;
    /**
     * Uploader of the voice now playing, set once AppService loads them. It stays null until then,
     * and while it is null the btnFenrotro menu does not open.
     */
    private User fenrotro;
    /**
     * Record of the voice now playing. Its uploadedAt supplies the date shown in the btnFenrotro
     * menu title.
     */
    private Voice voice;

    /**
     * Recording target, rebuilt by setupRecorder on every press. The upload step reads the same
     * path and deletes the file only after a successful upload.
     */
    private String recordFilePath;
    private String recordFileName;

    //Views
    private ImageView btnFenrotro;
    private ImageView btnAbuse;
    private ImageView btnLike;
    private ImageView btnBack;
    private WaveView waveView;

    private TextView txtCount;
    private TextView txtVweeting;
    private TextView txtTime;
    private TextView txtUpdatedAt;

    private AppCompatButton btnRecord;

    private ImageView loadingHUD;
    private RotateAnimation rotate;

    //AdMob
    private AdView mAdView;

    //Dialogs
    private MaterialDialog dialog;

    //Listeners
    private RecyclerView listenersView;
    private ListenersAdapter listenersAdapter;
    /**
     * Backing list handed to listenersAdapter through setListeners as the same reference. Adds and
     * removes made here are what the RecyclerView shows after notifyDataSetChanged.
     */
    private List<Listener> arrListener = new ArrayList<Listener>();

    //firebase
    private DatabaseReference usersRef;
    private DatabaseReference channelsRef;
    private DatabaseReference broadcastRef;
    private DatabaseReference voicesRef;
    private DatabaseReference listenersRef;
    private DatabaseReference updatedRef;
    private DatabaseReference presenceRef;

    /**
     * Listener objects are kept in fields so the matching stopTracking methods can detach exactly
     * the instances that were attached.
     */
    private ChildEventListener listenersListener;
    private ValueEventListener trackUpdatedByListener;
    private ValueEventListener trackChannelListener;
    private ValueEventListener trackBroadcastListener;
    private ValueEventListener trackVoicesListener;

    //sounds
    private MediaPlayer inter, dood;

    //media player controller, recorder, boolean variables for checking
    boolean serviceBound = false;
    private MediaPlayerService player;

    private MediaRecorder recorder = null;
    /**
     * isRecording and isUploading make broadcast updates skip playback. isPaused records that a
     * record press paused playback, so the upload callback resumes it instead of fetching the
     * broadcast again.
     */
    private boolean isRecording = false;
    private boolean isUploading = false;
    private boolean isPaused = false;
    /**
     * Decides, together with isRecording, which counter the one-second timer advances. It is set
     * by playAudio and cleared when a record press stops the player.
     */
    private boolean isPlaying = false;

    /**
     * timer ticks every second to update txtTime. waitTimer repeats the inter sound while the
     * channel holds at most one voice.
     */
    private Timer timer;
    private Timer waitTimer;
    /**
     * Seconds counted by updateTimer. Each one is reset to 0 while the other mode is active.
     */
    private int recorderSecondsElapsed;
    private int playerSecondsElapsed;

    //AWS S3
    private TransferUtility transferUtility;
    /**
     * Read inside its own transfer listener to get the key of the uploaded object.
     */
    private TransferObserver transferObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fenrotro);

        dood = MediaPlayer.create(this, R.raw.dood);
        inter = MediaPlayer.create(this, R.raw.inter);

        Intent playerIntent = new Intent(this, MediaPlayerService.class);
        startService(playerIntent);
        bindService(playerIntent, serviceConnection, BIND_AUTO_CREATE);

        User session = AppConstants.getSession(this);
        // A missing session becomes an empty uid, which skips all of the setup below.
        userId = session != null ? session.uid : "";
        if (!userId.isEmpty()) {
            // This call must come first. It sets channel and the database references that the
            // title, every button handler and every track method use.
            registerFirebaseReferences();
            // The banner is only requested for users who have not purchased.
            if (!AppManager.getInstance().isPurchased()) {
                initializeAdmobBanner();
            }

            TextView txtTitle = findViewById(R.id.txtTitle);
            txtTitle.setText(channel.name);

            btnBack = findViewById(R.id.btnBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            btnLike = findViewById(R.id.btnLike);
            btnLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Session captured here so its uName can be written into the channel's likes
                    // entry.
                    final User session = AppConstants.getSession(FenrotroActivity.this);
                    Query query = usersRef.child(userId).child("favorites").child(channel.idx);
                    query.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // An existing favorites entry means the channel is already liked, so a
                            // tap removes both the user's favorites entry and the channel's likes
                            // entry. Otherwise it writes channel idx to thumb under the user, and
                            // uid to user name under the channel.
                            if (dataSnapshot.getValue() != null) {
                                //Remove from favorites
                                usersRef.child(userId).child("favorites").child(channel.idx).removeValue();
                                channelsRef.child("likes").child(userId).removeValue();
                            } else {
                                // Add to favorites
                                Map<String, Object> favorite = new HashMap<>();
                                favorite.put(channel.idx, channel.thumb);

                                Map<String, Object> like = new HashMap<>();
                                like.put(userId, session.uName);

                                usersRef.child(userId).child("favorites").updateChildren(favorite);
                                channelsRef.child("likes").updateChildren(like);
                            }

                            // Re-reads the favorites entry to switch the heart icon to match.
                            checkFavoriteStatus();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Toast.makeText(FenrotroActivity.this, databaseError.toString(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

            txtCount = findViewById(R.id.txtCount);
            txtVweeting = findViewById(R.id.txtVweeting);
            txtTime = findViewById(R.id.txtTime);
            txtUpdatedAt = findViewById(R.id.txtUpdatedAt);

            loadingHUD = findViewById(R.id.loadingHUD);
            btnFenrotro = findViewById(R.id.btnFenrotro);
            btnFenrotro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu opens only after the current voice's uploader has loaded and is not
                    // the signed-in user.
                    if (fenrotro != null && !userId.equals(fenrotro.uid)) {
                        // The menu title becomes the uploader's name, a comma, and the voice's
                        // upload date formatted by AppConstants.
                        final String strDate = ", " + AppConstants.strUpdatedDate(voice.uploadedAt);

                        final String strAbuse;
                        final String strFollow;

                        User session = AppConstants.getSession(FenrotroActivity.this);

                        // Site admins and owners of this channel get Ban in place of Report as the
                        // first item, and the first-item action changes to match.
                        final boolean isAdmin = session.isAdmin || session.isChannelOwner(FenrotroActivity.this.channel.name);

                        strAbuse = isAdmin ? getString(R.string.vweet_user_ban) : getString(R.string.vweet_abuse_title);

                        // One lookup decides both the label of the second item and whether tapping
                        // it unfollows or follows.
                        final boolean isFollowing = session.checkFollowingUser(fenrotro.uid);
                        strFollow = isFollowing ? getString(R.string.vweet_user_unfollow) : getString(R.string.vweet_user_follow);

                        new AlertView.Builder().setContext(FenrotroActivity.this)
                                .setStyle(AlertView.Style.ActionSheet)
                                .setHeaderImage(fenrotro.uPhoto)
                                .setTitle(fenrotro.uName + strDate)
                                .setMessage(null)
                                .setCancelText(getString(R.string.alert_cancel))
                                .setDestructive(strAbuse, strFollow)
                                .setOthers(null)
                                .setOnItemClickListener(new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(Object o, int position) {
                                        // Position 0 is the first destructive item (ban or report)
                                        // and position 1 is the follow toggle. Any other position
                                        // does nothing.
                                        if (position == 0) {
                                            Util.wait(500, new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isAdmin) {
                                                        AlertView alert = new AlertView(getString(R.string.alert_confirm),
                                                                getString(R.string.vweet_confirm_ban),
                                                                getString(R.string.alert_cancel),
                                                                new String[]{getString(R.string.alert_yes)},
                                                                null,
                                                                FenrotroActivity.this,
                                                                AlertView.Style.Alert, new OnItemClickListener() {
                                                            @Override
                                                            public void onItemClick(Object o, int position) {
                                                                // Any position other than -1 counts as confirming.
                                                                // The ban is stored as uid to photo under the
                                                                // channel's bannedUsers, which the next channel
                                                                // snapshot carries into channel.bannedUsers for
                                                                // btnAbuse to list.
                                                                if (position != -1) {
                                                                    Map<String, Object> bannedDic = new HashMap<>();
                                                                    bannedDic.put(fenrotro.uid, fenrotro.uPhoto);
                                                                    channelsRef.child("bannedUsers").updateChildren(bannedDic);
                                                                }

                                                            }
                                                        }).setCancelable(false);
                                                        alert.show();
                                                    } else {
                                                        AlertView alert = new AlertView(getString(R.string.vweet_abuse_title),
                                                                getString(R.string.vweet_abuse_message),
                                                                getString(R.string.alert_cancel),
                                                                new String[]{getString(R.string.alert_yes)},
                                                                null,
                                                                FenrotroActivity.this,
                                                                AlertView.Style.Alert, new OnItemClickListener() {
                                                            @Override
                                                            public void onItemClick(Object o, int position) {
                                                                if (position != -1) {
                                                                    // Report opens a mail chooser for a message/rfc822
                                                                    // intent addressed to the reports mailbox. When no
                                                                    // app can handle it, ActivityNotFoundException ends
                                                                    // in a toast.
                                                                    Intent i = new Intent(Intent.ACTION_SEND);
                                                                    i.setType("message/rfc822");
                                                                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@app.example"});
                                                                    try {
                                                                        startActivity(Intent.createChooser(i, "Send mail..."));
                                                                    } catch (ActivityNotFoundException ex) {
                                                                        Toast.makeText(FenrotroActivity.this,
                                                                                getString(R.string.vweet_disable_email_check),
                                                                                Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            }
                                                        }).setCancelable(false);
                                                        alert.show();
                                                    }
                                                }
                                            });
                                        } else if (position == 1) {
                                            Util.wait(500, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Unfollowing removes both sides of the link: the
                                                    // uploader from the user's following, and the user
                                                    // from the uploader's followers.
                                                    if (isFollowing) {
                                                        usersRef.child(userId).child("following").child(fenrotro.uid).removeValue();
                                                        usersRef.child(fenrotro.uid).child("followers").child(userId).removeValue();
                                                    } else {
                                                        // Following first pushes a notification through
                                                        // OneSignal to the uploader's push token, with the
                                                        // text under the en language key. A JSON failure
                                                        // only prints a stack trace, and the follow entries
                                                        // are still written.
                                                        String pushReceiver = fenrotro.pushToken;
                                                        String message = session.uName + getString(R.string.push_started_following);
                                                        try {
                                                            JSONObject contents = new JSONObject();
                                                            contents.put("en", message);
                                                            JSONObject notification = new JSONObject();
                                                            notification.put("contents", contents);
                                                            notification.put("include_player_ids", new JSONArray().put(pushReceiver));
                                                            OneSignal.postNotification(notification, null);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                        // add the fenrotro to my following list
                                                        Map<String, Object> fenrotroDic = new HashMap<>();
                                                        fenrotroDic.put(fenrotro.uid, fenrotro.pushToken);
                                                        usersRef.child(userId).child("following").updateChildren(fenrotroDic);

                                                        // add me to the fenrotro's followers list
                                                        Map<String, Object> sessionDic = new HashMap<>();
                                                        sessionDic.put(session.uid, session.pushToken);
                                                        usersRef.child(fenrotro.uid).child("followers").updateChildren(sessionDic);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }).build().show();
                    }
                }
            });

            btnAbuse = findViewById(R.id.btnAbuse);
            btnAbuse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no banned users a note is shown. Otherwise a HashMap copy of the map is
                    // passed to BannedPicker, so the picker never holds the map owned by channel.
                    if (channel.bannedUsers.size() == 0) {
                        AppConstants.showAlert(getString(R.string.alert_note), getString(R.string.vweet_nothing_to_show), FenrotroActivity.this);
                    } else {
                        HashMap<String, String> bannedUsers = new HashMap<>(channel.bannedUsers);
                        BannedPicker bannedPicker = BannedPicker.newInstance(bannedUsers);
                        bannedPicker.show(getSupportFragmentManager(), "Banned Users");
                    }
                }
            });

            // Only channel owners and admins see the banned-list button. INVISIBLE rather than
            // GONE keeps its space in the layout.
            if (session.isChannelOwner(channel.name) || session.isAdmin) {
                btnAbuse.setVisibility(View.VISIBLE);
            } else {
                btnAbuse.setVisibility(View.INVISIBLE);
            }

            btnRecord = findViewById(R.id.btnRecord);

            // A single empty state set matches every state, so the button keeps one tint whether
            // pressed or not.
            ColorStateList recordTint = new ColorStateList(new int[][]{new int[0]}, new int[]{0xFF1F609B});
            btnRecord.setSupportBackgroundTintList(recordTint);

            // Holding the button records: a down event starts recording, and an up or cancel event
            // stops it and may upload. Returning false lets the button's own touch handling run as
            // well.
            btnRecord.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startRecordVoice();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        stopRecordVoice();
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        stopRecordVoice();
                    }
                    return false;
                }
            });

            listenersView = findViewById(R.id.recycler_Listeners);
            // The adapter starts with an empty list. The first onChildAdded swaps in arrListener.
            listenersAdapter = new ListenersAdapter(new ArrayList<Listener>());
            listenersView.setAdapter(listenersAdapter);

            waveView = findViewById(R.id.waveView);
            // The Handler is created on the main thread, so the wave view is initialized there
            // once, 1000 ms after onCreate, using the screen metrics.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    waveView.initialize(dm);
                }
            }, 1000);

            // One full turn around the view's centre each second, repeated without end at constant
            // speed. showLoaderHud starts it and hideLoaderHud clears it.
            rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setRepeatMode(Animation.RESTART);

            // Starts the live listeners. trackBroadcast shows the loader and plays the broadcast
            // voice once the node is read, and startTimer begins the one-second clock.
            trackChannel();
            trackBroadcast();
            trackVoices();
            trackListeners();
            trackUpdatedBy();
            checkFavoriteStatus();
            startTimer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // serviceBound is kept across recreation through the "ServiceState" key; it holds again
        // only once the new activity's player has connected.
        savedInstanceState.putBoolean("ServiceState", serviceBound);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A saved true flag counts only if player is already set. Otherwise it stays false until
        // onServiceConnected sets it.
        serviceBound = savedInstanceState.getBoolean("ServiceState") && player != null;
    }

    @Override
    protected void onDestroy() {
        // Unbinds and then stops the service, because it was also started and would otherwise keep
        // running.
        super.onDestroy();
        if (serviceBound) {
            unbindService(serviceConnection);
            player.stopSelf();
        }
        // With no session uid, onCreate set up none of the references and listeners below.
        if (userId.isEmpty()) {
            return;
        }

        // Removes this user's entry from the channel's listeners. It also cancels the disconnect
        // write, since leaving is handled here.
        listenersRef.child(userId).removeValue();
        presenceRef.onDisconnect().cancel();
        stopTimer();
        stopWaitTimer();
        stopTrackingVoices();
        stopTrackingChannel();
        stopTrackingBroadcast();
        stopTrackingListeners();
        stopTrackingUpdatedBy();
    }

    private void registerFirebaseReferences() {
        // Each channel-scoped reference points at the channel's idx under either the dev_ root or
        // the normal root, chosen by AppConstants.isDevMode. Users is the same in both modes.
        this.channel = AppManager.getInstance().currentChannel;

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        usersRef = database.getReference("Users");
        voicesRef = AppConstants.isDevMode ? database.getReference("dev_Voices").child(this.channel.idx) : database.getReference("Voices").child(this.channel.idx);
        broadcastRef = AppConstants.isDevMode ? database.getReference("dev_Broadcast").child(this.channel.idx) : database.getReference("Broadcast").child(this.channel.idx);
        channelsRef = AppConstants.isDevMode ? database.getReference("dev_Channels").child(this.channel.idx) : database.getReference("Channels").child(this.channel.idx);

        // If the connection drops, the server writes this channel's idx under
        // disconnectedUsers/uid. onDestroy cancels that pending write.
        presenceRef = database.getReference("disconnectedUsers").child(userId);
        presenceRef.onDisconnect().setValue(this.channel.idx);
    }

    /*
     * Plays the latest broadcasting voice once
     */
    private void playBroadcastingVoice() {
        // A one-time read of the node that trackBroadcast watches. The upload path uses it when no
        // playback was paused.
        showLoaderHud();
        broadcastRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // While a recording or upload is in progress the result is dropped and the loader
                // stays shown.
                if (!isRecording && !isUploading) {
                    hideLoaderHud();
                    if (dataSnapshot.getValue() != null) {
                        Map<String, Object> broadcastData = (Map<String, Object>) dataSnapshot.getValue();   // Latest broadcasting voice
                        Broadcast broadcast = new Broadcast(broadcastData);
                        if (broadcast.isNew) {
                            dood.start();
                        } else {
                            inter.start();
                        }

                        playStreamingVoice(broadcast.idx);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(FenrotroActivity.this, databaseError.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads the voice stored under idx and streams its filePath. It then loads the uploader, which
     * sets fenrotro, fills the name and photo, and enables the menu behind btnFenrotro.
     */
    private void playStreamingVoice(String idx) {
        // The uploader is loaded right after playAudio is called, so the name and photo may appear
        // after playback begins. A failed load only logs.
        voicesRef.child(idx).orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    Map<String, Object> voiceData = (Map<String, Object>) dataSnapshot.getValue();
                    voice = new Voice(voiceData);

                    playAudio(voice.filePath);
                    AppService.getInstance().loadUser(voice.userId, new AppService.LoadUserListener() {
                        @Override
                        public void failed(String error) {
                            Log.e(TAG, error);
                        }

                        @Override
                        public void succeed(User user) {
                            fenrotro = user;
                            txtVweeting.setText("Vweeting: " + fenrotro.uName);
                            AppConstants.setProfileImage(user.uPhoto, btnFenrotro);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(FenrotroActivity.this, databaseError.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void checkNewVoiceQueueOrder(final String idx) {
        // Reads every voice whose isPlayed is false. Ties on isPlayed fall back to key order, and
        // keys are millisecond timestamps, so this is upload order.
        Query query = voicesRef.orderByChild("isPlayed").equalTo(false);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    int i = 0, index = 0;
                    // Finds where idx sits among the unplayed voices. Example: unplayed keys A, B,
                    // C with idx C gives index 2, shown as position 3. If idx is absent, index
                    // stays 0 and position 1 is shown.
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        if (idx.equals(snapshot.getKey())) {
                            index = i;
                        }
                        i++;
                    }

                    String message = getString(R.string.vweet_queued_message) + getString(R.string.vweet_queued_a) + (index + 1) + getString(R.string.vweet_queued_b);
                    AppConstants.showAlert("Queued", message, FenrotroActivity.this);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(FenrotroActivity.this, databaseError.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void checkFavoriteStatus() {
        // Shows a filled heart when the user's favorites hold this channel's idx, and an empty
        // heart otherwise.
        Query query = usersRef.child(userId).child("favorites").child(channel.idx);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    btnLike.setImageResource(R.drawable.ic_like_filled);
                } else {
                    btnLike.setImageResource(R.drawable.ic_like_empty);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(FenrotroActivity.this, databaseError.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void trackListeners() {
        // Adds the user to the channel's listeners as uid to photo, then mirrors that node into
        // arrListener. onDestroy removes the entry again.
        User session = AppConstants.getSession(this);

        listenersRef = channelsRef.child("listeners");

        Map<String, Object> listener = new HashMap<>();
        listener.put(session.uid, session.uPhoto);
        listenersRef.updateChildren(listener);

        listenersListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each child becomes one Listener. The first call also swaps arrListener into the
                // adapter, which until then held an empty list.
                if (dataSnapshot.getValue() != null) {
                    String key = dataSnapshot.getKey();
                    String profile = dataSnapshot.getValue().toString();
                    Listener listener = new Listener();
                    listener.idx = key;
                    listener.profile = profile;
                    arrListener.add(listener);
                    listenersAdapter.setListeners(arrListener);
                    listenersAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Walks backwards so that removing an index does not skip the entry after it.
                // Every entry with the removed key is dropped, duplicates included.
                int count = arrListener.size() - 1;
                for (int i = count; i >= 0; i--) {
                    String userId = arrListener.get(i).idx;
                    if (dataSnapshot.getKey().equals(userId)) {
                        arrListener.remove(i);
                    }
                }
                listenersAdapter.setListeners(arrListener);
                listenersAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // orderByValue orders the children by their photo string, so the initial onChildAdded
        // calls append in that order.
        listenersRef.orderByValue().addChildEventListener(listenersListener);
    }

    private void stopTrackingListeners() {
        listenersRef.removeEventListener(listenersListener);
    }

    private void trackUpdatedBy() {
        // updatedBy holds a uid. Once that user loads, the label shows the channel's updatedAt and
        // the user's name, or ? when the name is null.
        updatedRef = channelsRef.child("updatedBy");
        trackUpdatedByListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    final String updatedUserId = (String) dataSnapshot.getValue();
                    AppService.getInstance().loadUser(updatedUserId, new AppService.LoadUserListener() {
                        @Override
                        public void failed(String error) {
                            Log.e(TAG, error);
                        }

                        @Override
                        public void succeed(User user) {
                            String updatedAt = AppConstants.strUpdatedDate(channel.updatedAt);
                            String updatedByName = user.uName != null ? user.uName : "?";

                            txtUpdatedAt.setText(getString(R.string.vweet_last_updated) + updatedAt + getString(R.string.vweet_updated_by) + updatedByName);
                        }
                    });
                } else {
                    // With no updatedBy node, channel.updatedBy is shown as it is, or ? when it is
                    // null. The date comes from the latest channel snapshot.
                    String updatedAt = AppConstants.strUpdatedDate(channel.updatedAt);
                    String updatedByName = channel.updatedBy != null ? channel.updatedBy : "?";
                    txtUpdatedAt.setText(getString(R.string.vweet_last_updated) + updatedAt + getString(R.string.vweet_updated_by) + updatedByName);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(FenrotroActivity.this, databaseError.toString(), Toast.LENGTH_SHORT).show();
            }
        };

        updatedRef.orderByValue().addValueEventListener(trackUpdatedByListener);
    }

    private void stopTrackingUpdatedBy() {
        updatedRef.removeEventListener(trackUpdatedByListener);
    }

    private void trackVoices() {
        trackVoicesListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    // A null snapshot (no voices) changes nothing. One voice shows the
                    // empty-channel note and starts the three-second inter loop, and two or more
                    // stop it. The note reappears on each change while the count stays at one.
                    if (dataSnapshot.getChildrenCount() <= 1) {
                        AppConstants.showAlert(getString(R.string.alert_note), getString(R.string.vweet_channel_empty), FenrotroActivity.this);
                        startWaitTimer();
                    } else {
                        stopWaitTimer();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(FenrotroActivity.this, databaseError.toString(), Toast.LENGTH_SHORT).show();
            }
        };

        voicesRef.orderByKey().addValueEventListener(trackVoicesListener);
    }

    private void stopTrackingVoices() {
        voicesRef.removeEventListener(trackVoicesListener);
    }

    private void trackChannel() {
        trackChannelListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    Map<String, Object> channelData = (Map<String, Object>) dataSnapshot.getValue();   // Channel
                    // Each snapshot replaces channel completely. For example, totalCount 42 shows
                    // as 42 followed by the vweets string.
                    channel = new Channel(channelData);
                    String vweetersCount = String.valueOf(channel.totalCount) + getString(R.string.vweet_vweets);
                    txtCount.setText(vweetersCount);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(FenrotroActivity.this, databaseError.toString(), Toast.LENGTH_SHORT).show();
            }
        };
        channelsRef.addValueEventListener(trackChannelListener);
    }

    private void stopTrackingChannel() {
        channelsRef.removeEventListener(trackChannelListener);
    }

    private void trackBroadcast() {
        // The listener fires on attach and on every change to the broadcast node. While recording
        // or uploading the update is dropped and the loader stays shown. Otherwise isNew selects
        // dood or inter before the voice streams.
        showLoaderHud();
        trackBroadcastListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!isRecording && !isUploading) {
                    hideLoaderHud();
                    if (dataSnapshot.getValue() != null) {
                        Map<String, Object> broadcastData = (Map<String, Object>) dataSnapshot.getValue();   // Latest broadcasting voice
                        Broadcast broadcast = new Broadcast(broadcastData);
                        if (broadcast.isNew) {
                            dood.start();
                        } else {
                            inter.start();
                        }
                        playStreamingVoice(broadcast.idx);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(FenrotroActivity.this, databaseError.toString(), Toast.LENGTH_SHORT).show();
            }
        };

        broadcastRef.addValueEventListener(trackBroadcastListener);
    }

    private void stopTrackingBroadcast() {
        broadcastRef.removeEventListener(trackBroadcastListener);
    }

    private void startTimer() {
        // Any earlier timer is stopped first so that only one ticks. The first tick comes at once,
        // then every 1000 ms on the timer's own thread.
        stopTimer();
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                updateTimer();
            }
        };
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    private void stopTimer() {
        // cancel, purge and null together let startTimer rebuild cleanly, and let a repeated stop
        // call do nothing.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void startWaitTimer() {
        // Any running wait timer is stopped first, so only one plays the sound.
        stopWaitTimer();
        waitTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                inter.start();
            }
        };
        // The sound plays at once and then every 3000 ms until stopWaitTimer runs.
        waitTimer.scheduleAtFixedRate(timerTask, 0, 3000);
    }

    private void stopWaitTimer() {
        if (waitTimer != null) {
            waitTimer.cancel();
            waitTimer.purge();
            waitTimer = null;
        }
    }

    private void updateTimer() {
        // TimerTask runs on the Timer's own thread, so the view update is posted to the main
        // thread. Recording takes priority: when both flags are true, only the recorder counter
        // advances.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRecording) {
                    playerSecondsElapsed = 0;
                    recorderSecondsElapsed++;
                    txtTime.setText(Util.formatSeconds(recorderSecondsElapsed));
                } else if (isPlaying) {
                    recorderSecondsElapsed = 0;
                    playerSecondsElapsed++;
                    txtTime.setText(Util.formatSeconds(playerSecondsElapsed));
                }
            }
        });
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to LocalBinder gives direct access to the service object in this process.
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            player = binder.getService();
            player.setMediaPlayerListener(new MediaPlayerService.MediaPlayerListener() {
                @Override
                public void onPrepared() {
                    hideLoaderHud();
                }

                @Override
                public void onPreparing() {
                    showLoaderHud();
                    // While a voice prepares, the wave shows a fixed low amplitude of 0.08.
                    waveView.setAmplitude(0.08);
                }

                @Override
                public void onFftData(Visualizer visualizer, byte[] bytes, int i) {

                }

                @Override
                public void onWaveFormData(Visualizer visualizer, byte[] bytes, int i) {
                    // Mean absolute amplitude of the 16-bit samples
                    double amplitude = 0;
                    for (int t = 0; t < bytes.length / 2; t++) {
                        // Bytes are read in pairs, with the low byte unsigned and the high byte
                        // signed, giving a signed 16-bit sample. Example: low 0 and high 64 give
                        // 16384, which is 0.5.
                        double y = ((bytes[t * 2] & 0xFF) | bytes[t * 2 + 1] << 8) / 32768.0;   // [-1, 1]
                        amplitude += Math.abs(y);
                    }

                    amplitude = amplitude / bytes.length / 2;   // Avg
                    amplitude *= 5;                             // Range optimization constant
                    // The floor of 0.05 keeps the wave from going flat during silence.
                    amplitude = amplitude < 0.05 ? 0.05 : amplitude;
                    waveView.setAmplitude(amplitude);
                }
            });
            // Set only after the listener is attached, so code that sees serviceBound true finds
            // player ready with its callbacks.
            serviceBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private void playAudio(String media) {
        // Before the service connects, the call does nothing and isPlaying stays false.
        if (serviceBound) {
            player.playMedia(media);
            isPlaying = true;
        }
    }

    /*
     * Recorder setup
     */
    private void setupRecorder() {
        // A fixed file name in the external storage root, so every recording overwrites the
        // previous one.
        recordFileName = "sound.m4a";
        recordFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + recordFileName;

        // The previous recorder is released before a new one replaces it.
        if (recorder != null) {
            // Releasing the previous recorder frees its native resources before the field is
            // replaced.
            recorder.release();
        }
        recorder = new MediaRecorder();
        // MediaRecorder requires the source, then the output format, then the file and encoder,
        // all before prepare. Setting them out of order throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        recorder.setOutputFile(recordFilePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioChannels(1);

        // The high-quality preference sets 44.1 kHz and 192 kbps. Otherwise the device defaults
        // for AAC apply.
        if (Util.getPrefHighQuality(this)) {
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(192000);
        }
    }

    private void startRecordVoice() {
        // Archived channels and banned users get a note and no recording. channel here is the
        // latest snapshot from trackChannel.
        if (channel.isArchived) {
            AppConstants.showAlert(getString(R.string.alert_note), getString(R.string.vweet_channel_archived), FenrotroActivity.this);
        } else if (channel.existBannedUser(userId)) {
            AppConstants.showAlert(getString(R.string.alert_note), getString(R.string.vweet_user_banned), FenrotroActivity.this);
        } else {
            // Effect sounds are stopped and recreated, because a stopped MediaPlayer must be
            // prepared again before it can start.
            if (inter.isPlaying()) {
                inter.stop();
                inter = MediaPlayer.create(this, R.raw.inter);
            }

            if (dood.isPlaying()) {
                dood.stop();
                dood = MediaPlayer.create(this, R.raw.dood);
            }

            // Ongoing playback is paused rather than stopped. isPaused tells the upload path to
            // resume it afterwards. Before the player connects there is nothing to stop.
            if (isPlaying) {
                player.pauseMedia();
                isPaused = true;
            } else if (serviceBound) {
                player.stopMedia();
                isPlaying = false;
            }

            // Stops the empty-channel loop so it does not keep sounding over the recording.
            stopWaitTimer();

            // A second down event while recording is ignored. If prepare throws, isRecording stays
            // false, so the matching release does nothing.
            if (!isRecording) {
                setupRecorder();
                try {
                    recorder.prepare();
                    recorder.start();
                    isRecording = true;
                    btnRecord.setText(getString(R.string.vweet_button_recording));
                } catch (IOException e) {
                    Log.e(TAG, "recorder prepare() failed");
                }
            }
        }
    }


    /**
     * Reports the end of an upload: true after the voice record is written, false for zero
     * duration or a transfer error.
     */
    private interface completeListener {
        void onCompleted(boolean result);
    }

    private void stopRecordVoice() {
        // Only a press that started recording goes on, so a release after a refused or failed
        // start does nothing.
        if (recorder != null && isRecording) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop throws when no data was captured, as on a very quick tap: too short.
                isRecording = false;
                btnRecord.setText(getString(R.string.vweet_button_upload));
                AppConstants.showAlert(getString(R.string.vweet_record_tour) + AppConstants.TIME_LIMIT_MIN + getString(R.string.vweet_secs), null, FenrotroActivity.this);
                return;
            }

            isRecording = false;
            btnRecord.setText(getString(R.string.vweet_button_upload));

            // Wait for recorder stop and completely release
            Util.wait(100, new Runnable() {
                @Override
                public void run() {
                    // Check recording time criterion
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    // The duration comes from the file's metadata in milliseconds. For example,
                    // 4350 ms gives 4.35 seconds.
                    metaRetriever.setDataSource(recordFilePath);
                    String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Log.v("time", duration);
                    long dur = Long.parseLong(duration);
                    final double seconds = dur / 1000.0;
                    try {
                        metaRetriever.release();
                    } catch (IOException e) {
                        Log.e(TAG, "retriever release failed");
                    }

                    // Clips up to one second shorter than TIME_LIMIT_MIN are accepted. With a
                    // limit of 5, a 4.2 s clip uploads and a 3.9 s clip gets the minimum-length
                    // note.
                    if (seconds >= AppConstants.TIME_LIMIT_MIN - 1) {
                        showLoaderHud();
                        showIndeterminateProgressDialog(true);
                        // isUploading blocks broadcast playback until the completion callback
                        // clears it.
                        isUploading = true;
                        uploadVoice(recordFilePath, seconds, new completeListener() {
                            @Override
                            public void onCompleted(boolean result) {
                                isUploading = false;
                                hideLoaderHud();
                                hideIndeterminateProgressDialog();
                                if (result) {
                                    // Remove saved file
                                    File file = new File(recordFilePath);
                                    // On failure the file is kept, and the next recording
                                    // overwrites it.
                                    if (file.delete()) {
                                        Log.d(TAG, "file deleted");
                                    }
                                }
                            }
                        });
                    } else {
                        AppConstants.showAlert(getString(R.string.vweet_record_tour) + AppConstants.TIME_LIMIT_MIN + getString(R.string.vweet_secs), null, FenrotroActivity.this);
                    }
                }
            });
        }
    }

    /*
     * S3 UPLOAD
     */
    private void uploadVoice(String filePath, final double duration, final completeListener listener) {
        // Zero duration fails at once without contacting S3.
        if (duration == 0) {
            listener.onCompleted(false);
        } else {
            // The object key is 16 random characters, prefixed with dev_ in dev mode, with .m4a
            // appended when uploading.
            String randomString = AppConstants.getRandomString(16);
            final String key = AppConstants.isDevMode ? "dev_" + randomString : randomString;

            File file = new File(filePath);
            transferUtility = AppConstants.getTransferUtility(this);
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType("audio/m4a");
            transferObserver = transferUtility.upload(AppConstants.AWS3_BUCKET_VOICE, key + ".m4a", file, metadata);
            transferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED triggers the database work. Failures arrive through onError,
                    // and other states are ignored.
                    if (state == TransferState.COMPLETED) {
                        final String fileName = transferObserver.getKey();
                        // The stored filePath is a fixed S3 prefix followed by the uploaded
                        // object's key.
                        final String filePath = "https://s3.ap-northeast-2.amazonaws.com/example-bucket/voices/" + fileName;
                        // The transfer callback is moved onto the main thread, where the database
                        // writes, dialogs and playback calls follow.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // One clock reading gives two values: uploadAt in seconds and the
                                // voice key in milliseconds. For example, 12345 ms gives key 12345
                                // and uploadAt 12.
                                long timeStamp = System.currentTimeMillis();
                                long uploadedAt = timeStamp / 1000;

                                Map<String, Object> voice = new HashMap<>();
                                voice.put("userId", userId);
                                voice.put("uploadAt", uploadedAt);
                                voice.put("fileName", fileName);
                                voice.put("filePath", filePath);
                                voice.put("duration", duration);
                                voice.put("isPlayed", false);

                                String strDate = String.valueOf(timeStamp);
                                voicesRef.child(strDate).setValue(voice);

                                // Completion is reported before the channel updates, so the dialog
                                // closes and the file is deleted while those writes are still
                                // pending.
                                listener.onCompleted(true);

                                // update channel info and increase vweeters count
                                channelsRef.child("updatedAt").setValue(uploadedAt);
                                channelsRef.child("updatedBy").setValue(userId);
                                channelsRef.child("totalCount").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // totalCount is read and then written: a stored 7 becomes
                                        // 8, and a missing value becomes 1.
                                        if (dataSnapshot.getValue() != null) {
                                            int totalCount = Integer.parseInt(dataSnapshot.getValue().toString());
                                            channelsRef.child("totalCount").setValue(totalCount + 1);
                                        } else {
                                            channelsRef.child("totalCount").setValue(1);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        Log.d(TAG, databaseError.toString());
                                    }
                                });

                                // Playback paused by the record press resumes. Otherwise the
                                // current broadcast is fetched and played once.
                                if (isPaused) {
                                    player.resumeMedia();
                                    isPaused = false;
                                } else {
                                    playBroadcastingVoice();
                                }

                                // Finally shows the user where the new voice sits among the
                                // unplayed ones.
                                checkNewVoiceQueueOrder(strDate);
                            }
                        });
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Guarded against an unknown total. For example, 512 of 2048 bytes logs 25%,
                    // and a total of 0 logs 0%.
                    int percentage = (int) (bytesTotal > 0 ? bytesCurrent * 100 / bytesTotal : 0);
                    Log.d(TAG, percentage + "%");
                }

                @Override
                public void onError(int id, Exception ex) {
                    // Failure reports false. The caller's callback clears isUploading, hides the
                    // loader and the dialog, and keeps the recording file.
                    listener.onCompleted(false);
                }
            });
        }
    }

    private void showLoaderHud() {
        loadingHUD.setVisibility(View.VISIBLE);
        loadingHUD.startAnimation(rotate);
    }

    private void hideLoaderHud() {
        loadingHUD.setVisibility(View.INVISIBLE);
        loadingHUD.clearAnimation();
    }

    private void showIndeterminateProgressDialog(boolean horizontal) {
        // The dialog is built once and reused afterwards, so the horizontal flag only applies on
        // the first build. It neither auto-dismisses nor cancels, so only
        // hideIndeterminateProgressDialog closes it.
        if (dialog != null) {
            dialog.show();
        } else {
            String strTitle = getResources().getString(R.string.vweet_uploading);
            String strContent = getResources().getString(R.string.loading_wait);
            dialog = new MaterialDialog.Builder(FenrotroActivity.this)
                    .title(strTitle)
                    .content(strContent)
                    .progress(true, 0)
                    .progressIndeterminateStyle(horizontal)
                    .autoDismiss(false)
                    .cancelable(false)
                    .show();
        }
    }

    private void hideIndeterminateProgressDialog() {
        // Only dismisses the dialog. The built dialog is kept for the next upload.
        dialog.dismiss();
    }

    /*
     * Initialize Admob banner view
     */
    private void initializeAdmobBanner() {
        // The banner starts GONE and turns VISIBLE only once an ad loads, so a failed load leaves
        // no empty space.
        mAdView = findViewById(R.id.bannerView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mAdView.loadAd(adRequest);
        mAdView.setVisibility(View.GONE);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i("Ads", "onAdLoaded");
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i("Ads", "onAdFailedToLoad");
            }

            @Override
            public void onAdOpened() {
                Log.i("Ads", "onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                Log.i("Ads", "onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                Log.i("Ads", "onAdClosed");
            }
        });
    }

    /*
     * Listeners Adapter
     */
    class ListenersAdapter extends RecyclerView.Adapter<ListenersAdapter.ListenerHolder> {
        /**
         * Holds whatever list setListeners passes, as a reference rather than a copy, so the
         * activity's changes appear after the next notify call.
         */
        private List<Listener> listeners = new ArrayList<>();

        public ListenersAdapter(List<Listener> listeners) {
            this.listeners = listeners;
        }

        public void setListeners(List<Listener> listeners) {
            this.listeners = listeners;
        }

        @Override
        public ListenerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_listener_item, parent, false);
            return new ListenerHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ListenerHolder holder, int position) {
            Listener listener = listeners.get(position);
            // Each cell loads the listener's profile string into its image view.
            AppConstants.setProfileImage(listener.profile, holder.imgProfile);
        }

        @Override
        public int getItemCount() {
            return listeners.size();
        }

        public class ListenerHolder extends RecyclerView.ViewHolder {
            public ImageView imgProfile;

            public ListenerHolder(View view) {
                super(view);
                imgProfile = view.findViewById(R.id.imgProfile);
            }
        }
    }

    /**
     * One channel listener: idx is the uid key, and profile is the photo value stored under it.
     */
    public class Listener {
        public String idx;
        public String profile;
    }
}
