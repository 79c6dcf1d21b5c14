/*
 * Shows the signed-in user's profile (photo, channel/follower/following counts, an editable name)
 * above a list of the channels that user owns. onCreateView wires the views, builds the Firebase
 * references and registers the fragment with AppManager as the receiver for picked images.
 * onResume then fills the header from the saved session and runs a one-shot query for the
 * channels. A name edit is written to Users/<uid>/uName and to the saved session, and a picked
 * image is uploaded to S3, after which its URL is stored in uPhoto. Tapping a channel stores it in
 * AppManager.currentChannel before opening FenrotroActivity; the host activity must implement
 * OnFragmentInteractionListener or onAttach throws.
 */
package com.fenrotro.rapbattle.fragments;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenrotro.rapbattle.R;
import com.fenrotro.rapbattle.SettingsActivity;
import com.fenrotro.rapbattle.FenrotroActivity;
import com.fenrotro.rapbattle.classes.AppConstants;
import com.fenrotro.rapbattle.classes.AppManager;
import com.fenrotro.rapbattle.classes.ImageSelectListener;
import com.fenrotro.rapbattle.models.Channel;
import com.fenrotro.rapbattle.models.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MenuMeFragment extends Fragment implements ImageSelectListener
{
    /**
     * Log tag used by the upload progress, upload error and query error messages.
     */
    private static final String TAG = "MenuMeFragment";

    // API
    private DatabaseReference channelsRef;
    /**
     * Set in onCreateView; the name-edit handlers and the upload completion callback write through
     * it, so they rely on the view having been created first.
     */
    private DatabaseReference usersRef;

    /**
     * Set in onAttach and cleared in onDetach; the profile-photo click checks it for null before
     * use.
     */
    private OnFragmentInteractionListener mListener;
    private ImageView imgProfile;

    private TextView txtChannelCount;
    private TextView txtFollowerCount;
    private TextView txtFollowingCount;

    private TextView txtName;
    private EditText etUsername;
    private ImageView btnSettings;
    private ListView listView;

    /**
     * The same list instance is handed to the adapter, so loadChannels updates the screen by
     * clearing and refilling it and then calling notifyDataSetChanged; being final, the adapter's
     * reference never goes stale.
     */
    private final List<Channel> arrChannel = new ArrayList<>();
    private MyChannelListAdapter adapter;
    /**
     * Built once in onCreateView to match channels whose owner equals the session uid;
     * loadChannels reuses it on every resume.
     */
    private Query query;


    /**
     * Holds the most recent upload started by onSelectedImage; the completion callback reads the
     * object key from this field.
     */
    private TransferObserver transferObserver;
    private TransferUtility transferUtility;


    public MenuMeFragment() {
        // Required empty public constructor
    }

    /**
     * Both parameters are ignored; the fragment gets an empty argument Bundle.
     */
    public static MenuMeFragment newInstance(String param1, String param2) {
        MenuMeFragment fragment = new MenuMeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_menu_me, container, false);

        // Profile image
        imgProfile = view.findViewById(R.id.imgProfile);
        // Hands the profile ImageView to the host activity; the null check covers taps that arrive
        // after onDetach has cleared the listener.
        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickedProfile(imgProfile);
                }
            }
        });

        // Settings button
        btnSettings = view.findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }
        });

        txtChannelCount = view.findViewById(R.id.txtChannelCount);
        txtFollowerCount = view.findViewById(R.id.txtFollowerCount);
        txtFollowingCount = view.findViewById(R.id.txtFollowingCount);

        etUsername = view.findViewById(R.id.etName);
        // On the keyboard's Done action, fades the name label back in, hides the field and
        // keyboard as the fade starts, then saves the name. Returning false lets the default Done
        // handling run as well.
        etUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String newName = etUsername.getText().toString();

                    txtName.animate().alpha(1.0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator arg0)
                        {
                            // Hiding the field at the start of the fade keeps the label and field
                            // from showing at the same time.
                            etUsername.setVisibility(View.INVISIBLE);

                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });

                    // Change value in the textfield to be saved
                    txtName.setText(newName);

                    // Save
                    User session = AppConstants.getSession(getActivity());
                    // The write has no completion listener, so the session copy below is updated
                    // whether or not the database accepts it.
                    usersRef.child(session.uid).child("uName").setValue(newName);

                    // Update session
                    session.uName = newName;
                    // Persisting the session lets loadProfileInfo show the new name on the next
                    // resume without a database read.
                    AppConstants.saveSession(getActivity(), session);
                }

                return false;
            }
        });

        // Losing focus saves the name the same way as Done, so it is stored even when the user
        // leaves the field without pressing Done.
        etUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    String newName = etUsername.getText().toString();

                    // Change value in the textfield to be saved
                    txtName.setText(newName);

                    // Save
                    User session = AppConstants.getSession(getActivity());
                    usersRef.child(session.uid).child("uName").setValue(newName);

                    // Update session
                    session.uName = newName;
                    AppConstants.saveSession(getActivity(), session);
                }

            }
        });

        // Edit text
        txtName = view.findViewById(R.id.txtName);
        // Tapping the label fades it to transparent; only when the fade ends does the edit field
        // appear, take focus and raise the keyboard. The label stays in the layout at alpha 0
        // rather than being hidden.
        txtName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // Animate value
                v.animate().alpha(0.0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator arg0)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // The field already holds the current name, because loadProfileInfo copies
                        // it in.
                        etUsername.setVisibility(View.VISIBLE);
                        etUsername.requestFocus();

                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etUsername, InputMethodManager.SHOW_IMPLICIT);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
            }
        });



        // List view
        listView = view.findViewById(R.id.lstView);
        // The adapter gets arrChannel itself, not a copy, which is what lets loadChannels update
        // the list in place.
        adapter = new MyChannelListAdapter(getActivity(), arrChannel);
        listView.setAdapter(adapter);


        // API
        User session = AppConstants.getSession(getActivity());
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        // isDevMode only switches the channels node between dev_Channels and Channels; the Users
        // node is the same in both modes.
        if (AppConstants.isDevMode) {
            channelsRef = database.getReference("dev_Channels");
        } else {
            channelsRef = database.getReference("Channels");
        }
        // Requires a saved session, since session.uid is read here without a null check.
        query = channelsRef.orderByChild("owner").equalTo(session.uid);

        usersRef = database.getReference("Users");

        // Callback
        AppManager.getInstance().imageSelectListener = this;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both reloads run on every resume, so returning from SettingsActivity or FenrotroActivity
        // refreshes the header and the channel list.
        loadProfileInfo();
        loadChannels();
    }

    // ImageSelectListener
    @Override
    public void onSelectedImage(File file) {

        // Kept for the upload's report, which may come after this fragment is detached.
        final Context context = getActivity();
        // The session is fetched once here; the completion callback later changes this same object
        // and saves it.
        final User session = AppConstants.getSession(context);
        transferUtility = AppConstants.getTransferUtility(context);

        // s3
        ObjectMetadata s3Metadata = new ObjectMetadata();
        s3Metadata.setContentType("image/png");
        // The object key is the uid plus ".png", so each new upload replaces the previous profile
        // image under the same key; the content type is always image/png.
        transferObserver = transferUtility.upload(AppConstants.AWS3_BUCKET_PROFILE, session.uid + ".png", file, s3Metadata);

        transferObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state)
            {
                // Only the COMPLETED state is acted on; the other states are ignored.
                if (state == TransferState.COMPLETED)
                {
                    String key = transferObserver.getKey();
                    // The URL is a fixed public prefix followed by the object key, so uid "abc"
                    // ends in "profile/abc.png".
                    String fileURL = "https://bucket.example/profile/" + key;

                    usersRef.child(session.uid).child("uPhoto").setValue(fileURL);

                    // Update session
                    session.uPhoto = fileURL;
                    AppConstants.saveSession(context, session);
                    // Uses the context captured before the upload started, and the current
                    // imgProfile field, to refresh the shown photo.
                    AppConstants.setProfileImage(fileURL, imgProfile);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
            {
                // The check on bytesTotal avoids division by zero, and the product is computed in
                // long. For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                int percent = bytesTotal > 0 ? (int)(bytesCurrent * 100 / bytesTotal) : 0;
                Log.d(TAG, percent + "%");
            }

            @Override
            public void onError(int id, Exception ex)
            {
                Log.d(TAG, ex.toString());
            }
        });


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface; any other host fails at attach time with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    private void loadProfileInfo()
    {
        // Info
        User session = AppConstants.getSession(getActivity());
        // With no saved session the header keeps whatever it already showed.
        if (session!= null)
        {
            AppConstants.setProfileImage(session.uPhoto, imgProfile);
            // The counts are the sizes of the lists cached in the session, not values read live
            // from the database.
            txtChannelCount.setText(String.valueOf(session.uChannel.size()));
            txtFollowerCount.setText(String.valueOf(session.followers.size()));
            txtFollowingCount.setText(String.valueOf(session.following.size()));
            txtName.setText(session.uName);
            // Pre-fills the edit field so tapping the label starts editing from the current name.
            etUsername.setText(session.uName);
        }

    }

    private void loadChannels()
    {
        // A single read rather than a live listener, capped at the last 1000 matching children.
        // The order shown to the user comes from the updatedAt sort below, not from the query.
        query.limitToLast(1000).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // Success
                if (dataSnapshot.exists())
                {
                    // Reset array
                    arrChannel.clear();

                    // Add all values to the array
                    for(DataSnapshot postSnapshot: dataSnapshot.getChildren())
                    {
                        // Each child is read as a raw map and handed to the Channel constructor.
                        Map<String, Object> channelData = (Map<String, Object>)postSnapshot.getValue();
                        Channel channel = new Channel(channelData);

                        arrChannel.add(channel);
                    }

                    // Sort
                    Collections.sort(arrChannel, new Comparator<Channel>() {
                        // Arguments are compared in reverse to get newest first: updatedAt values
                        // 5 and 9 give 9.compareTo(5) > 0, so the channel updated at 9 comes
                        // first.
                        @Override
                        public int compare(Channel channel1, Channel channel2) {

                            // Sorting descending
                            return channel2.updatedAt.compareTo(channel1.updatedAt);
                        }
                    });


                    // UI update
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    // With no matching channels the list is emptied, so a user whose last channel
                    // is gone sees an empty list instead of stale rows.
                    arrChannel.clear();
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure the error is only logged, and the list keeps its previous contents.
                Log.d(TAG, databaseError.toString());
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Picked images no longer reach this fragment; a new view registers it again.
        if (AppManager.getInstance().imageSelectListener == this) AppManager.getInstance().imageSelectListener = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here is what the null check in the profile click relies on.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onClickedProfile(ImageView imgView);
    }

    //region Adapter: MyChannelListAdapter
    private class MyChannelListAdapter extends BaseAdapter
    {
        private Context mContext;
        List<Channel> channels;
        LayoutInflater inflater;

        public MyChannelListAdapter(Context c, List<Channel> channels) {
            mContext = c;
            this.channels = channels;
            inflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        /**
         * getItem returns null and getItemId returns 0; the click handler reads arrChannel
         * directly instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            Channel channel = channels.get(position);
            Cell cell;

            // Recycled row views are reused. The Cell holder sits in the view's tag so the view
            // lookups happen once per row view.
            if (view == null){
                view = inflater.inflate(R.layout.cell_channel_item, null);
            }

            if (view.getTag() == null){
                cell = new Cell(view);
                view.setTag(cell);
            }else {
                cell = (Cell)view.getTag();
            }

            cell.setChannel(channel);
            // The listener is reattached on every bind so that it captures this row's current
            // position; the channel is read from arrChannel at click time.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Channel channel = arrChannel.get(position);
                    // The chosen channel is handed to FenrotroActivity through AppManager rather
                    // than through intent extras.
                    AppManager.getInstance().currentChannel = channel;

                    // Open the channel
                    startActivity(new Intent(getActivity(), FenrotroActivity.class));
                }
            });

            return view;
        }

        private class Cell {
            private ImageLoader imageLoader = ImageLoader.getInstance();
            private TextView txtName;
            private TextView txtCount;
            private TextView txtDate;
            private ImageView imgThumb;
            private ImageView imgFlag;
            private ImageView imgArchived;

            public Cell(View view) {
                // Views are looked up only when the row has no tag yet, which matches the only
                // case in which getView builds a Cell.
                if (view != null && view.getTag() == null){
                    txtName = view.findViewById(R.id.txtName);
                    txtCount = view.findViewById(R.id.txtCount);
                    txtDate = view.findViewById(R.id.txtDate);
                    imgThumb = view.findViewById(R.id.imgThumb);
                    imgFlag = view.findViewById(R.id.imgFlag);
                    imgArchived = view.findViewById(R.id.imgArchived);
                }
            }

            public void setChannel(Channel channel) {
                txtName.setText(channel.name);
                txtCount.setText(String.valueOf(channel.totalCount));
                txtDate.setText(AppConstants.strUpdatedDate(channel.updatedAt));

                // Archived image view
                if (channel.isArchived) {
                    imgArchived.setVisibility(View.VISIBLE);
                } else {
                    imgArchived.setVisibility(View.INVISIBLE);
                }

                // Thumbnails load asynchronously through the shared ImageLoader, with circular
                // display options and a first-display animation listener.
                imageLoader.displayImage(channel.thumb, imgThumb, AppConstants.displayImageOptions_circular, new AppConstants.AnimateFirstDisplayListener());

                // regionCode
                int drawableResourceId = -1;
                // The flag drawable is looked up by name, so region "US" maps to flag_us.
                // Locale.ENGLISH keeps the lowercasing independent of the device locale. If the
                // lookup throws, the id stays -1.
                try {
                    drawableResourceId = getActivity().getResources().getIdentifier("flag_" + channel.region.toLowerCase(Locale.ENGLISH), "drawable", getActivity().getPackageName());
                } catch (Exception e){
                    e.printStackTrace();
                }

                imgFlag.setImageResource(drawableResourceId);
            }

        }
    }
    //endregion
}
