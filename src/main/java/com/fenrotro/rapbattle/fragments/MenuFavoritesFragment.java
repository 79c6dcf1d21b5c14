/*
 * Shows the signed-in user's favorite channels in a pull-to-refresh list and reloads them each
 * time the fragment resumes. Favorite keys are read from Users/<uid>/favorites. Each key is then
 * looked up under the channels node, which is a separate node in dev mode. The results are wrapped
 * as ChannelModel rows and sorted by updatedAt, newest first. arrData is the adapter's backing
 * list. arrChannel holds the matching Channel objects in the same order, so a tapped row's
 * position finds its channel, which is handed to FenrotroActivity through AppManager. Loading more
 * widens the key window by pageSize and reloads the whole list.
 */
package com.fenrotro.rapbattle.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenrotro.rapbattle.R;
import com.fenrotro.rapbattle.FenrotroActivity;
import com.fenrotro.rapbattle.adapter.RecyclerListAdapter;
import com.fenrotro.rapbattle.classes.AppConstants;
import com.fenrotro.rapbattle.classes.AppManager;
import com.fenrotro.rapbattle.models.Channel;
import com.fenrotro.rapbattle.models.ChannelModel;
import com.fenrotro.rapbattle.models.User;
import com.fenrotro.rapbattle.utils.DragDistanceConverterEg;
import com.fenrotro.rapbattle.utils.RefreshViewEg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MenuFavoritesFragment extends RecyclerFragment<ChannelModel> {

    /**
     * The adapter receives this list once in onViewCreated, so loads refill it in place with
     * clear/addAll instead of replacing it.
     */
    private final List<ChannelModel> arrData = new ArrayList<ChannelModel>();
    /**
     * Kept in the same order as the models so that a row position can be used as an index here.
     */
    private final List<Channel> arrChannel = new ArrayList<>();

    /**
     * dataCount is how many favorite keys a load asks for. It starts at one page (200) and grows
     * by 200 with each requestMore that passes its check.
     */
    private int pageSize = 200;
    private int dataCount = pageSize;

    private Query query;
    private DatabaseReference channelsRef;
    private DatabaseReference usersRef;

    public static MenuFavoritesFragment newInstance() {
        return new MenuFavoritesFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Dev mode reads channels from a separate node, so test data stays apart from the live
        // data.
        if(AppConstants.isDevMode) {
            channelsRef = database.getReference("dev_Channels");
        } else {
            channelsRef = database.getReference("Channels");
        }

        // The query needs a signed-in session, because the favorites live under the user's own
        // uid.
        User session = AppConstants.getSession(getActivity());
        usersRef = database.getReference("Users").child(session.uid);
        // With key ordering, limitToLast takes the last dataCount keys by key order.
        query = usersRef.child("favorites").orderByKey();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // arrData is registered with the adapter here, and the header adapter is told to redraw.
        getOriginAdapter().setItemList(arrData);
        getHeaderAdapter().notifyDataSetChanged();

        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        getRecyclerRefreshLayout().setRefreshView(new RefreshViewEg(getActivity()), layoutParams);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume picks up favorites that were added or removed on other
        // screens.
        refresh();
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    @NonNull
    public RecyclerListAdapter createAdapter() {
        return new ItemAdapter();
    }

    @Override
    protected InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    private void loadChannels(final RequestListener listener) {

        // For example, with 250 favorites and dataCount 200, only the last 200 keys are fetched.
        Query limitQuery = query.limitToLast(dataCount);
        limitQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // If the user has no favorites node, an empty list is reported as success, which
                // clears the rows.
                if(dataSnapshot.exists()) {
                    // arrChannel is cleared once per load, and channels is a new list for this
                    // load; each channel lookup below adds to both as it returns.
                    arrChannel.clear();
                    final List<ChannelModel> channels = new ArrayList<>();
                    for(DataSnapshot favItem : dataSnapshot.getChildren()) {
                        // Each favorite key gets its own one-time lookup, and the lookups finish
                        // independently. Each one that finishes calls listener.onSuccess with
                        // everything gathered so far. With 3 favorites, onSuccess runs 3 times,
                        // with 1, 2 and 3 rows.
                        channelsRef.child(favItem.getKey()).orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot channelSnapshot) {
                                Map<String, Object> channelData = (Map<String, Object>) channelSnapshot.getValue();
                                // A favorite whose channel was deleted is left out.
                                if(channelData == null) {
                                    listener.onSuccess(channels);
                                    return;
                                }
                                Channel channel = new Channel(channelData);
                                ChannelModel channelModel = new ChannelModel(channel);
                                channels.add(channelModel);
                                arrChannel.add(channel);

                                // Both lists are sorted again after each addition with the same
                                // descending updatedAt order, which keeps arrChannel aligned with
                                // the displayed rows.
                                Collections.sort(arrChannel, new Comparator<Channel>() {
                                    @Override
                                    public int compare(Channel channel1, Channel channel2) {
                                        return channel2.updatedAt.compareTo(channel1.updatedAt);
                                    }
                                });
                                Collections.sort(channels, new Comparator<ChannelModel>() {
                                    @Override
                                    public int compare(ChannelModel channel1, ChannelModel channel2) {
                                        return channel2.updatedAt.compareTo(channel1.updatedAt);
                                    }
                                });
                                // When fewer rows than dataCount have arrived, the last row gets
                                // an empty cursor. For example, 3 rows with dataCount 200 clears
                                // the cursor on row 3.
                                if(channels.size() < dataCount) {
                                    channels.get(channels.size() - 1).setCursor("");
                                }

                                listener.onSuccess(channels);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // A failed lookup for any single favorite reports onFailed for the
                                // whole load.
                                listener.onFailed();
                            }
                        });
                    }
                } else {
                    listener.onSuccess(new ArrayList<ChannelModel>());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onFailed();
            }
        });
    }

    /**
     * The instance initializer registers ItemViewHolder as the holder for ChannelModel items.
     */
    private class ItemAdapter extends RecyclerListAdapter {
        {
            addViewType(ChannelModel.class, new RecyclerListAdapter.ViewHolderFactory<ItemViewHolder>() {
                @Override
                public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
                    return new ItemViewHolder(parent);
                }
            });
        }
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<ChannelModel> {

        private final TextView txtName;
        private final TextView txtCount;
        private final TextView txtDate;
        private final ImageView imgThumb;
        private final ImageView imgFlag;
        private final ImageView imgArchived;

        /**
         * ImageLoader is a shared singleton, so every holder uses the same loader and its cache.
         */
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public ItemViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(getActivity())
                    .inflate(R.layout.cell_channel_item, parent, false));

            txtName = itemView.findViewById(R.id.txtName);
            txtCount = itemView.findViewById(R.id.txtCount);
            txtDate = itemView.findViewById(R.id.txtDate);
            imgThumb = itemView.findViewById(R.id.imgThumb);
            imgFlag = itemView.findViewById(R.id.imgFlag);
            imgArchived = itemView.findViewById(R.id.imgArchived);
        }

        @Override
        public void bind(ChannelModel item, final int position) {
            txtName.setText(item.getName());
            txtCount.setText(item.getCount());
            txtDate.setText(item.getDate());

            if(item.isArchived()) {
                imgArchived.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row layout the same whether or not the
                // channel is archived.
                imgArchived.setVisibility(View.INVISIBLE);
            }

            imageLoader.displayImage(item.getThumbNail(), imgThumb, AppConstants.displayImageOptions_circular, new AppConstants.AnimateFirstDisplayListener());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bound position indexes arrChannel, which depends on it being in the same
                    // order as arrData.
                    Channel channel = arrChannel.get(position);
                    // The chosen channel reaches FenrotroActivity through AppManager's shared
                    // currentChannel, so it must be set before the activity starts.
                    AppManager.getInstance().currentChannel = channel;
                    startActivity(new Intent(getActivity(), FenrotroActivity.class));
                    AppManager.getInstance().showInterstitial();
                }
            });

            // The flag drawable's name comes from the region, for example "US" gives "flag_us".
            // getIdentifier returns 0 when no such drawable exists, and flagResrc stays -1 if the
            // lookup throws.
            int flagResrc = -1;
            try {
                flagResrc = getActivity().getResources().getIdentifier("flag_" + item.getRegion().toLowerCase(Locale.ENGLISH),
                        "drawable", getActivity().getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            imgFlag.setImageResource(flagResrc);
        }
    }

    /**
     * Each load reports through this callback: onSuccess with the rows built so far, or onFailed
     * on any database cancellation.
     */
    private interface RequestListener
    {
        void onSuccess(List<ChannelModel> channelModels);

        void onFailed();
    }

    private class ItemInteractionListener extends InteractionListener
    {
        @Override
        public void requestRefresh()
        {
            loadChannels(new RequestListener()
            {
                @Override
                public void onSuccess(List<ChannelModel> channelModels)
                {
                    // The rows are replaced, not merged, and the base class's requestRefresh runs
                    // afterwards.
                    arrData.clear();
                    arrData.addAll(channelModels);
                    getHeaderAdapter().notifyDataSetChanged();
                    ItemInteractionListener.super.requestRefresh();
                }

                @Override
                public void onFailed()
                {
                    ItemInteractionListener.super.requestFailure();
                }
            });

        }

        @Override
        public void requestMore() {
            // More rows are requested only when the list is full. For example, 200 rows with
            // dataCount 200 raises dataCount to 400 and reloads, while 150 rows loads nothing,
            // because all favorites are already shown.
            if(arrData.size() >= dataCount) {
                dataCount += pageSize;
                loadChannels(new RequestListener() {
                    @Override
                    public void onSuccess(List<ChannelModel> channelModels) {
                        // The widened query fetches from the start again, so the whole list is
                        // replaced instead of appended to.
                        arrData.clear();
                        arrData.addAll(channelModels);
                        getHeaderAdapter().notifyDataSetChanged();
                        ItemInteractionListener.super.requestMore();
                    }

                    @Override
                    public void onFailed() {
                        ItemInteractionListener.super.requestFailure();
                    }
                });
            }
        }
    }
}
