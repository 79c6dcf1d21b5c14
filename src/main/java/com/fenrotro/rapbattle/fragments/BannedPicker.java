/*
 * Shows a dialog listing banned users, given as a map from user id to profile image URI in the
 * fragment arguments. newInstance stores the map in the Bundle, and onCreateView reads it back and
 * splits it into two parallel lists. BannedListAdapter binds those lists to rows, showing each
 * profile image at once and fetching the user's name asynchronously through AppService. A per-view
 * Cell holder caches each row's child views and records which user id the row currently shows.
 */
package com.fenrotro.rapbattle.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenrotro.rapbattle.R;
import com.fenrotro.rapbattle.classes.AppConstants;
import com.fenrotro.rapbattle.classes.AppService;
import com.fenrotro.rapbattle.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannedPicker extends DialogFragment {

    private ListView listView;
    private DatabaseReference channelsRef;
    private BannedListAdapter adapter;

    /**
     * Parallel to profiles: index i in both lists comes from the same map entry, so the two must
     * be filled and changed together.
     */
    private List<String> userIds = new ArrayList<>();
    private List<String> profiles = new ArrayList<>();
    /**
     * Replaced by the map from the arguments; without arguments it stays empty and so does the
     * list.
     */
    private HashMap<String, String> bannedUsers = new HashMap<>();
    private Query query;

    /**
     * Fragment arguments are kept when the fragment is re-created, so the map is passed in the
     * Bundle as a Serializable under "bannedUsers", the key onCreateView reads.
     */
    public static BannedPicker newInstance(HashMap<String, String> bannedList) {
        BannedPicker cp = new BannedPicker();

        Bundle args = new Bundle();
        args.putSerializable("bannedUsers", bannedList);
        cp.setArguments(args);
        return cp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the dialog's content is set, because Window features can't be requested
        // after that.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.banned_picker, null);

        Bundle args = getArguments();
        // Without arguments the dialog keeps its default size and shows only its empty view.
        if (args != null) {
            bannedUsers = (HashMap<String, String>) args.getSerializable("bannedUsers");
            getDialog().setTitle("Banned Users");

            int width = getResources().getDimensionPixelSize(R.dimen.cp_dialog_width);
            int height = getResources().getDimensionPixelSize(R.dimen.cp_dialog_height);
            getDialog().getWindow().setLayout(width, height);

            // HashMap iteration order is unspecified, so rows come in no fixed order, but the key
            // and value of each entry land at the same index.
            for (Map.Entry<String, String> entry : bannedUsers.entrySet()) {
                userIds.add(entry.getKey());
                profiles.add(entry.getValue());
            }
        }

        final TextView emptyView = view.findViewById(R.id.emptyView);
        listView = view.findViewById(R.id.banned_picker_listview);
        listView.setEmptyView(emptyView);

        // The adapter holds this same list object rather than a copy, so it sees later changes
        // once notified.
        adapter = new BannedListAdapter(getActivity(), userIds);
        listView.setAdapter(adapter);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        if (AppConstants.isDevMode)
            channelsRef = database.getReference("dev_Channels");
        else
            channelsRef = database.getReference("Channels");

        return view;
    }


    private class BannedListAdapter extends BaseAdapter {
        private Context mContext;
        List<String> bannedList = new ArrayList<>();
        LayoutInflater inflater;

        public BannedListAdapter(Context context, List<String> bannedList) {
            mContext = context;
            this.bannedList = bannedList;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return bannedList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }


        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Both lookups use one position, which relies on the parallel lists built in
            // onCreateView.
            final String userId = bannedList.get(position);
            final String profile = profiles.get(position);

            // A recycled row is reused as it is; its holder and its old text are overwritten
            // below.
            if (view == null)
                view = inflater.inflate(R.layout.cell_channel_item, null);

            // The new Cell only serves to call from, which returns the holder stored in the view's
            // tag or builds and stores one.
            final Cell cell = new Cell().from(view);
            // Written on the holder shared with the recycled view, so a name callback from an
            // earlier binding of this view can tell that the row now shows another user.
            cell.userId = userId;
            // Cleared so a recycled row doesn't keep showing the previous user's name while the
            // load is pending.
            cell.txtName.setText("");

            // The name is filled in asynchronously once the user loads, unless the row has been
            // reused for another user by then; a failure is only logged.
            AppService.getInstance().loadUser(userId, new AppService.LoadUserListener() {
                @Override
                public void failed(String strErr) {
                    Log.d("BannedUser", strErr);
                }

                @Override
                public void succeed(User user) {
                    if (userId.equals(cell.userId)) {
                        cell.txtName.setText(user.uName);
                    }
                }
            });

            cell.imageLoader.displayImage(profile, cell.imgProfile, AppConstants.displayImageOptions_circular, new AppConstants.AnimateFirstDisplayListener());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            return view;
        }

        private class Cell {
            public TextView txtName;
            public ImageView imgProfile;
            public ImageView btnBlock;
            public String userId;

            public ImageLoader imageLoader = ImageLoader.getInstance();

            /**
             * Looks up the child views only once per inflated view, and later calls return the
             * holder from the tag. A null view gives null.
             */
            public Cell from(View view) {
                if (view == null)
                    return null;

                Object tag = view.getTag();
                if (tag == null) {
                    Cell cell = new Cell();

                    cell.txtName = view.findViewById(R.id.txtName);
                    cell.imgProfile = view.findViewById(R.id.imgProfile);
                    cell.btnBlock = view.findViewById(R.id.btnBlock);

                    view.setTag(cell);
                    return cell;
                }

                return (Cell) tag;
            }
        }
    }
}
