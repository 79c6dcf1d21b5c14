/*
 * Shows a dialog listing the channels whose region equals a country code passed in the fragment
 * arguments. onCreateView builds the list and a Firebase query on either the dev or the regular
 * channels node. loadChannels then reads up to dataCount matches once, rebuilds arrChannel sorted
 * newest first and refreshes ChannelListAdapter, which shares that list. Tapping a row stores the
 * channel in AppManager, opens FenrotroActivity and asks AppManager to show an interstitial.
 */
package com.fenrotro.rapbattle.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenrotro.rapbattle.R;
import com.fenrotro.rapbattle.FenrotroActivity;
import com.fenrotro.rapbattle.classes.AppConstants;
import com.fenrotro.rapbattle.classes.AppManager;
import com.fenrotro.rapbattle.models.Channel;
import com.fenrotro.rapbattle.models.ChannelModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChannelPicker extends DialogFragment {

    private ListView channelListView;
    private DatabaseReference channelsRef;
    private ChannelListAdapter adapter;

    /**
     * Shared by reference with the adapter, so loadChannels must clear and refill it in place and
     * never assign a new list.
     */
    private List<Channel> arrChannel = new ArrayList<>();
    private Query query;

    /**
     * Used only when the fragment has no arguments.
     */
    private String countryCode = "WW";
    private int pageSize = 200;
    /**
     * Initialized after pageSize because of declaration order, so it starts at 200; it is the
     * count passed to limitToLast.
     */
    private int dataCount = pageSize;

    /**
     * The code becomes both the dialog title and the region value the query must match.
     */
    public static ChannelPicker newInstance(String countryCode) {
        ChannelPicker cp = new ChannelPicker();

        Bundle args = new Bundle();
        args.putString("countryCode", countryCode);
        cp.setArguments(args);
        return cp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.channel_picker, null);

        Bundle args = getArguments();
        if (args != null) {
            countryCode = args.getString("countryCode");
            // The country code itself is used as the dialog title.
            getDialog().setTitle(countryCode);

            int width = getResources().getDimensionPixelSize(R.dimen.cp_dialog_width);
            int height = getResources().getDimensionPixelSize(R.dimen.cp_dialog_height);
            getDialog().getWindow().setLayout(width, height);
        }

        final TextView emptyView = view.findViewById(R.id.emptyView);
        channelListView = view.findViewById(R.id.channel_picker_listview);
        channelListView.setEmptyView(emptyView);

        // Starts empty; rows appear only after loadChannels fills arrChannel and notifies the
        // adapter.
        adapter = new ChannelListAdapter(getActivity(), arrChannel);
        channelListView.setAdapter(adapter);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // AppConstants.isDevMode selects the dev_Channels node instead of Channels.
        if (AppConstants.isDevMode)
            channelsRef = database.getReference("dev_Channels");
        else
            channelsRef = database.getReference("Channels");

        // Matches channels whose region child equals the code exactly; among equal values Firebase
        // orders children by key.
        query = channelsRef.orderByChild("region").equalTo(countryCode);

        // Runs once per view creation, and until the read finishes the list shows its empty view.
        loadChannels();
        
        return view;
    }

    private void loadChannels() {
        // Kept for the error toast, which may come after the dialog is dismissed.
        final Context context = getContext();
        // A single-value read, so later server changes don't update the open dialog. limitToLast
        // keeps the matches with the highest keys: with 350 matches, only the last 200 by key are
        // read.
        query.limitToLast(dataCount).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // When nothing matches, arrChannel is not cleared, so the list keeps whatever it
                // already held.
                if (dataSnapshot.exists()) {
                    List<ChannelModel> arrChannelModels = new ArrayList<>();
                    arrChannel.clear();

                    for (DataSnapshot channelSS : dataSnapshot.getChildren()) {
                        // Each child is read as a map of its fields, and Channel builds itself
                        // from that map.
                        Map<String, Object> data = (Map<String, Object>) channelSS.getValue();
                        Channel generalChannel = new Channel(data);
                        ChannelModel channelModel = new ChannelModel(generalChannel);
                        arrChannelModels.add(channelModel);
                        arrChannel.add(generalChannel);
                    }

                    // sort arrays, newest first
                    Collections.sort(arrChannel, new Comparator<Channel>() {
                        @Override
                        public int compare(Channel o1, Channel o2) {
                            return o2.updatedAt.compareTo(o1.updatedAt);
                        }
                    });

                    Collections.sort(arrChannelModels, new Comparator<ChannelModel>() {
                        @Override
                        public int compare(ChannelModel o1, ChannelModel o2) {
                            return o2.updatedAt.compareTo(o1.updatedAt);
                        }
                    });
                }

                // Runs even when nothing was found, so the adapter redraws from the shared list
                // either way.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(context, databaseError.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    private class ChannelListAdapter extends BaseAdapter {
        private Context mContext;
        List<Channel> channelList = new ArrayList<>();
        LayoutInflater inflater;

        public ChannelListAdapter(Context context, List<Channel> channelList) {
            mContext = context;
            this.channelList = channelList;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return channelList.size();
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
            final Channel channel = channelList.get(position);

            if (view == null)
                view = inflater.inflate(R.layout.cell_channel_item, null);

            // from reuses the holder kept in the view's tag, so findViewById runs only once per
            // inflated view.
            Cell cell = new Cell().from(view);

            // Every field is set on each bind, because the row may be a recycled view still
            // showing another channel.
            cell.txtName.setText(channel.name);
            cell.txtCount.setText(String.valueOf(channel.totalCount));
            cell.txtDate.setText(AppConstants.strUpdatedDate(channel.updatedAt));
            // INVISIBLE keeps the icon's space, so rows stay aligned whether a channel is archived
            // or not; it is reset on each bind for recycled views.
            if (channel.isArchived)
                cell.imgArchived.setVisibility(View.VISIBLE);
            else
                cell.imgArchived.setVisibility(View.INVISIBLE);

            cell.imageLoader.displayImage(channel.thumb, cell.imgThumb, AppConstants.displayImageOptions_circular, new AppConstants.AnimateFirstDisplayListener());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The channel is looked up again at click time by the captured position.
                    Channel selChannel = channelList.get(position);
                    // The Intent below carries no extras, so this field is the only place where
                    // this code leaves the chosen channel, and it is set before the activity
                    // starts.
                    AppManager.getInstance().currentChannel = selChannel;

                    // Open channel screen
                    startActivity(new Intent(getActivity(), FenrotroActivity.class));
                    AppManager.getInstance().showInterstitial();
                }
            });

            int res_flag = -1;

            try {
                // Builds a drawable name from the region, e.g. "US" gives "flag_us". getIdentifier
                // returns 0 when no such drawable exists, and a null region throws here and is
                // caught, which keeps -1.
                res_flag = getActivity().getResources().getIdentifier("flag_" + channel.region.toLowerCase(Locale.ENGLISH), "drawable", getActivity().getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            cell.imgFlag.setImageResource(res_flag);

            return view;
        }

        private class Cell {
            public TextView txtName;
            public TextView txtCount;
            public TextView txtDate;
            public ImageView imgThumb;
            public ImageView imgFlag;
            public ImageView imgArchived;

            public ImageLoader imageLoader = ImageLoader.getInstance();

            /**
             * Returns null only for a null view. A view that already has a tag is cast to Cell,
             * which assumes the tag was set by this method.
             */
            public Cell from(View view) {
                if (view == null)
                    return null;

                Object tag = view.getTag();
                if (tag == null) {
                    Cell cell = new Cell();

                    cell.txtName = view.findViewById(R.id.txtName);
                    cell.txtCount = view.findViewById(R.id.txtCount);
                    cell.txtDate = view.findViewById(R.id.txtDate);
                    cell.imgThumb = view.findViewById(R.id.imgThumb);
                    cell.imgFlag = view.findViewById(R.id.imgFlag);
                    cell.imgArchived = view.findViewById(R.id.imgArchived);

                    view.setTag(cell);
                    return cell;
                }

                return (Cell) tag;
            }
        }
    }
}
