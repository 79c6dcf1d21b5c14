/*
 * Lets a signed-in user create a named channel with a region. Each edit to the name field runs a
 * lookup against the channels node, and the check box shows whether the encoded name is free. The
 * country picker, or the SIM country at startup, sets the region. Pressing create checks the name
 * and the box, shows a blocking progress dialog, copies a bundled blank audio clip to external
 * storage and uploads it with the S3 transfer utility. When the upload completes, the channel, its
 * first voice entry and the user's channel index are written to Firebase under a key encoded from
 * the name. The confirmation alert then pushes a notification to followers and opens the next
 * screen with the new channel set as current.
 */
package com.fenrotro.rapbattle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.github.lguipeng.library.animcheckbox.AnimCheckBox;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;
import com.fenrotro.rapbattle.alertView.AlertView;
import com.fenrotro.rapbattle.alertView.OnItemClickListener;
import com.fenrotro.rapbattle.classes.AppConstants;
import com.fenrotro.rapbattle.classes.AppManager;
import com.fenrotro.rapbattle.countrypicker.Country;
import com.fenrotro.rapbattle.countrypicker.CountryPicker;
import com.fenrotro.rapbattle.countrypicker.CountryPickerListener;
import com.fenrotro.rapbattle.models.Channel;
import com.fenrotro.rapbattle.models.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateChannelActivity extends AppCompatActivity {

    private CountryPicker countryPicker;
    /**
     * Region chosen in the picker or read from the SIM; if it is still null at create time, the
     * device locale's country code is used instead.
     */
    private Country selectedCountry;
    private ImageView btnFlag;
    private TextView txtCountryName;
    private EditText etChannelName;
    private AnimCheckBox checkBox;
    /**
     * True while a name lookup is in flight; with isChangedQuery it keeps checkExistChannelName
     * from starting a second lookup and reruns it once the current one returns.
     */
    private boolean isSearching = false;
    /**
     * Set on every edit and cleared when a lookup starts, so a true value when a lookup finishes
     * means its result no longer matches the text.
     */
    private boolean isChangedQuery = false;

    /**
     * Assigned in onCreate with a dev_ prefix in dev mode, so they must not be used before
     * onCreate has run.
     */
    private DatabaseReference voicesRef;
    private DatabaseReference channelsRef;
    private MaterialDialog dialog;

    private static final String TAG = "CreateChannelActivity";

    /*-- Upload File --- */
    private TransferUtility transferUtility;
    /**
     * Observer of the latest upload; its key names the stored object once the transfer completes.
     */
    private TransferObserver transferObserver;
    /**
     * Points at the signed-in user's node; the new channel key is recorded under its uChannel
     * child.
     */
    private DatabaseReference usersRef;

    //////////////////////////////////////////////////////////
    //////////////////////Life Cycle//////////////////////////
    /////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_channel);

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.channel_create_title));

        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView btnCreate = findViewById(R.id.btnCreate);
        btnCreate.setText(getString(R.string.channel_create_button));
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String channelName = etChannelName.getText().toString();
                // Creation needs a non-empty name and a checked box, and the lookup in
                // checkExistChannelName checks the box only when no channel already has the
                // encoded key.
                if(channelName.isEmpty()) {
                    AppConstants.showAlert(getString(R.string.alert_warn), getString(R.string.channel_empty_name), CreateChannelActivity.this);
                    return;
                }
                if(!checkBox.isChecked()) {
                    AppConstants.showAlert(getString(R.string.alert_warn), getString(R.string.channel_exist_name), CreateChannelActivity.this);
                    return;
                }
                // The dialog cannot be cancelled, so it stays up until the upload callback hides
                // it.
                showIndeterminateProgressDialog(true);
                final String filePath = Environment.getExternalStorageDirectory().toString() + "/raw/blank.m4a";
                // The object name is 16 random characters, prefixed with dev_ in dev mode, and the
                // same name is stored in the voice record.
                String fileName = AppConstants.getRandomString(16);
                if(AppConstants.isDevMode) fileName = "dev_" + fileName;
                // Any non-zero duration passes the check in uploadVoice; zero would fail at once
                // without uploading.
                double duration = 2.0;
                final String finalFileName = fileName;
                uploadVoice(filePath, fileName, duration, new completeListener() {
                    @Override
                    public void onCompleted(boolean isSuccess, String audioURL) {
                        // The dialog is hidden on both outcomes, before either the writes or the
                        // error alert.
                        hideIndeterminateProgressDialog();
                        if(isSuccess) {
                            // save to firebase
                            final User session = AppConstants.getSession(CreateChannelActivity.this);
                            final String userId = session.uid;
                            String cCode = "";
                            // For example, with no selection on a device set to en_US, the region
                            // becomes US.
                            if(selectedCountry == null) cCode = Locale.getDefault().getCountry().toUpperCase();
                            else cCode = selectedCountry.getCode();
                            String thumb = session.uPhoto;
                            String name = etChannelName.getText().toString();
                            final String nameLowerCase = name.toLowerCase();
                            // repKey is the child key for the channel, its voices and the user's
                            // index, and it uses the same encoding the name lookup checks against.
                            String repKey = AppConstants.encodeAsFirebaseKey(name);
                            long timeStamp = System.currentTimeMillis();
                            // Stored times are in seconds, and the millisecond value becomes the
                            // voice's child key.
                            final long date = timeStamp / 1000;
                            // save channel
                            final Map<String, Object> dicChannel = new HashMap<>();
                            dicChannel.put("owner", userId);
                            dicChannel.put("name", name);
                            dicChannel.put("thumb", thumb);
                            dicChannel.put("region", cCode);
                            dicChannel.put("isArchived", false);
                            dicChannel.put("isFeatured", false);
                            dicChannel.put("createdAt", date);
                            dicChannel.put("updatedAt", date);
                            dicChannel.put("updatedBy", userId);
                            // Composite fields support queries: region KR and name Beat Lab give
                            // region_name "KR,beat lab", popular_name "false,beat lab" and
                            // search_name "beat lab".
                            dicChannel.put("region_name", cCode + "," + nameLowerCase);
                            dicChannel.put("popular_name", "false," + nameLowerCase);
                            dicChannel.put("search_name", nameLowerCase);
                            dicChannel.put("totalCount", 0);

                            // save voice
                            final Map<String, Object> voice = new HashMap<>();
                            voice.put("userId", userId);
                            voice.put("uploadAt", date);
                            voice.put("fileName", finalFileName);
                            voice.put("filePath", audioURL);
                            voice.put("duration", 2.0f);
                            voice.put("isPlayed", true);
                            String strTimeStamp = String.valueOf(timeStamp);
                            // The writes are issued without waiting for their results, so the
                            // alert appears right after they are queued.
                            voicesRef.child(repKey).child(strTimeStamp).setValue(voice);
                            channelsRef.child(repKey).setValue(dicChannel);

                            // save to user table
                            Map<String, Object> dicUser = new HashMap<>();
                            dicUser.put(repKey, date);
                            // updateChildren adds this channel to the user's uChannel map without
                            // replacing the entries already there.
                            usersRef.child("uChannel").updateChildren(dicUser);

                            // show alert
                            String alert_title = getString(R.string.alert_success);
                            String alert_message = name + getString(R.string.channel_created);
                            String alert_ok = getString(R.string.alert_ok);
                            // The alert cannot be cancelled, so the user must tap its single
                            // button to move on.
                            AlertView alertView = new AlertView(alert_title, alert_message, null, new String[]{alert_ok}, null, CreateChannelActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    // Position -1 counts as a dismissal, so only a button tap
                                    // sends the push and leaves the screen.
                                    if(position != -1) {
                                        // Recipients are the values of the session's following
                                        // map, sent as player ids.
                                        JSONArray followings = new JSONArray();
                                        for (String key : session.following.keySet()) {
                                            followings.put(session.following.get(key));
                                        }
                                        try {
                                            String message = session.uName  + getString(R.string.push_created_channel);

                                            JSONObject contents = new JSONObject();
                                            contents.put("en", message);

                                            JSONObject notificationContent = new JSONObject();
                                            notificationContent.put("contents", contents);
                                            notificationContent.put("include_player_ids", followings);
                                            // The push is posted with no completion handler, so
                                            // its failures are not reported here.
                                            OneSignal.postNotification(notificationContent, null);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Finishing first means going back from the next screen
                                        // does not return here; the channel model is built from
                                        // the same map written to Firebase and handed over through
                                        // AppManager.
                                        finish();
                                        Channel channel = new Channel(dicChannel);
                                        AppManager.getInstance().currentChannel = channel;
                                        startActivity(new Intent(CreateChannelActivity.this, FenrotroActivity.class));
                                    }
                                }
                            }).setCancelable(false);
                            alertView.show();
                        } else {
                            // The upload failed, so nothing was written to Firebase.
                            AppConstants.showAlert(getString(R.string.alert_error), "something went wrong", CreateChannelActivity.this);
                        }
                    }
                });


            }
        });

        txtCountryName = findViewById(R.id.txtCountryName);
        etChannelName = findViewById(R.id.et_channel_name);
        // Every edit marks the query as changed and calls the lookup, and the isSearching guard
        // merges edits made while a lookup is running.
        etChannelName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isChangedQuery = true;
                checkExistChannelName();
            }
        });
        checkBox = findViewById(R.id.checkbox);

        // A World Wide entry with code WW is added to the standard list and everything is sorted
        // by name ignoring case; the leading space in " World Wide" puts it ahead of names
        // starting with letters.
        countryPicker = CountryPicker.newInstance("Select Country");
        Country world = new Country("WW", " World Wide", "+00", R.drawable.flag_ww);
        List<Country> countryList = new ArrayList<>(Country.getAllCountries());
        countryList.add(world);
        Collections.sort(countryList, new Comparator<Country>() {
            @Override
            public int compare(Country o1, Country o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        countryPicker.setCountriesList(countryList);
        // This also applies the SIM country as the starting region.
        setCountryPickerListener();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        voicesRef = AppConstants.isDevMode? database.getReference("dev_Voices") : database.getReference("Voices");
        channelsRef = AppConstants.isDevMode? database.getReference("dev_Channels") : database.getReference("Channels");
        User session = AppConstants.getSession(CreateChannelActivity.this);
        // Unlike voices and channels, the Users root has no dev_ prefix.
        usersRef = database.getReference("Users").child(session.uid);
    }

    /**
     * Return File from raw resource
     * @param id raw file id(R.raw.xxx)
     * @return  File
     */
    private File getFileFromRawResource(int id) {
        // The copy always goes to one fixed path at the root of external storage and overwrites
        // any earlier copy.
        String dest = Environment.getExternalStorageDirectory() +"/blank.m4a";
        // Both streams are closed however the copy ends.
        try (InputStream inputStream = getResources().openRawResource(id);
             FileOutputStream outputStream = new FileOutputStream(dest)) {
            copyStream(inputStream, outputStream);
            return new File(dest);
        } catch (FileNotFoundException e) {
            Log.e("MyApp", "FileNotFoundException in getFileFromRawResource()");
        } catch (IOException e) {
            Log.e("MyApp", "IOException in getFileFromRawResource()");
        }

        // Both failures return null, and uploadVoice treats null as an upload failure.
        return null;
    }

    /**
     * Copy file to destination from inputstream
     * @param input inputstream from raw resource
     * @param output  output file stream
     * @throws IOException
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        // Copies in 1024-byte chunks until read returns -1 and leaves closing both streams to the
        // caller.
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Show the country picker when clicked on the Flag
     * Handle the action when user selects a country
     */
    private void setCountryPickerListener() {
        // btnFlag is bound here, so it exists before getUserCountryInfo and the picker listener
        // use it.
        btnFlag = findViewById(R.id.btnFlag);
        countryPicker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                txtCountryName.setText(name);
                btnFlag.setImageResource(flagDrawableResID);
                countryPicker.dismiss();
                // A fresh Country is built from the callback fields, replacing any SIM-derived
                // value.
                selectedCountry = new Country(code, name, dialCode, flagDrawableResID);
            }
        });

        btnFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
            }
        });

        // This runs during onCreate before the user can choose, so the SIM country only sets the
        // starting region.
        getUserCountryInfo();
    }

    /**
     * Get the country information of the user from the SIM
     */
    private void getUserCountryInfo() {
        // Null when no country can be read, which leaves the region unset and the locale fallback
        // in force.
        Country country = Country.getCountryFromSIM(getApplicationContext());
        if (country != null) {
            btnFlag.setImageResource(country.getFlag());
            txtCountryName.setText(country.getName());
            selectedCountry = country;
        }
    }

    /**
     * Check Existing channel name
     */
    private void checkExistChannelName() {
        String channelName = etChannelName.getText().toString();
        // An empty name unchecks the box at once without querying.
        if(channelName.isEmpty()) {
            checkBox.setChecked(false, true);
            isSearching = false;
            return;
        }
        if(!isSearching) {
            isSearching = true;
            isChangedQuery = false;
            final String keyName = AppConstants.encodeAsFirebaseKey(channelName);

            // Reads the whole channels node once and looks for the encoded key; an empty node
            // means any name is free.
            channelsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.getValue() == null) {
                        checkBox.setChecked(true, true);
                    } else {
                        if(dataSnapshot.hasChild(keyName)) {
                            checkBox.setChecked(false, true);
                        } else {
                            checkBox.setChecked(true, true);
                        }
                    }
                    // The flag is cleared before the recheck so the rerun can start; it repeats
                    // with the current text only if edits arrived during the read.
                    isSearching = false;
                    if(isChangedQuery) checkExistChannelName();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Toast.makeText(CreateChannelActivity.this, databaseError.toString(), Toast.LENGTH_SHORT).show();
                    // A cancelled read does not rerun, even if the text changed meanwhile.
                    isSearching = false;
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////
    /////////////////////// START FILE UPLOAD //////////////////////////////
    ////////////////////////////////////////////////////////////////////////
    private interface completeListener {
        /**
         * Reports the upload outcome; audioURL is null on failure.
         */
        void onCompleted(boolean isSuccess, String audioURL);
    }
    /**
     * The uploaded file comes from the raw blank resource copied by getFileFromRawResource and is
     * stored as fileName plus .m4a with an audio/m4a content type.
     */
    private void uploadVoice(String path, final String fileName, final double duration, final completeListener listener) {
        // A zero duration fails right away, on the calling thread.
        if(duration == 0.0) {
            listener.onCompleted(false, null);
            return;
        }
        File file = getFileFromRawResource(R.raw.blank);
        // A failed copy fails the same way, without starting any transfer.
        if(file == null) {
            listener.onCompleted(false, null);
            return;
        }

        transferUtility = AppConstants.getTransferUtility(CreateChannelActivity.this);
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType("audio/m4a");
        transferObserver = transferUtility.upload(AppConstants.AWS3_BUCKET_VOICE, fileName + ".m4a", file, metadata);

        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED is acted on, and the listener runs on the UI thread because it
                // touches dialogs and views.
                if(state == TransferState.COMPLETED) {
                    String fileName = transferObserver.getKey();
                    // The public address is a fixed base followed by the object key.
                    final String url = "https://s3.ap-northeast-2.amazonaws.com/example-bucket/voices/" + fileName;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCompleted(true, url);
                        }
                    });
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // The check avoids dividing by zero when the total is unknown; for example, 512 of
                // 2048 bytes logs 25%.
                int percentage = bytesTotal > 0 ? (int)(bytesCurrent * 100 / bytesTotal) : 0;
                Log.d(TAG, percentage + "%");
            }

            @Override
            public void onError(int id, Exception ex) {
                // Failures call the listener directly instead of through runOnUiThread.
                listener.onCompleted(false, null);
            }
        });
    }
    ////////////////////////////////////////////////////////////////////////
    /////////////////////// END FILE UPLOAD //////////////////////////////
    ////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////
    /////////////////////// START INDICATOR ////////////////////////////////
    ////////////////////////////////////////////////////////////////////////
    private void showIndeterminateProgressDialog(boolean horizontal) {
        // The dialog is built once and reused, so the horizontal argument only affects the first
        // call.
        if(dialog != null) {
            dialog.show();
        } else {
            String strTitle = getResources().getString(R.string.channel_register);
            String strContent = getResources().getString(R.string.loading_wait);
            dialog = new MaterialDialog.Builder(this)
                    .title(strTitle)
                    .content(strContent)
                    .progress(true, 0)
                    .progressIndeterminateStyle(horizontal)
                    .autoDismiss(false)
                    .cancelable(false)
                    .show();
        }
    }
    private void hideIndeterminateProgressDialog(){
        // Assumes showIndeterminateProgressDialog has already created the dialog.
        dialog.dismiss();
    }

    ////////////////////////////////////////////////////////////////////////
    /////////////////////// END INDICATOR //////////////////////////////////
    ////////////////////////////////////////////////////////////////////////
}
