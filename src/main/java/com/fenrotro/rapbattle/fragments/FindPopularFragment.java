/*
 * Lists channels whose isFeatured child is false, fetched once from Firebase Realtime Database,
 * and narrows them by name as the user types. onCreateView builds the query, and onResume
 * registers this fragment as AppManager's popular-search listener and refreshes. Refreshes go
 * through ItemInteractionListener to reloadData. reloadData filters the cached channelModels
 * locally, or refetches and rebuilds channelModels, searchResults and channels in place, newest
 * updatedAt first. The adapter shows searchResults; a tapped row sets AppManager's currentChannel
 * by name and opens FenrotroActivity.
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
import android.widget.EditText;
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
import com.fenrotro.rapbattle.classes.MenuSearchListener;
import com.fenrotro.rapbattle.models.Channel;
import com.fenrotro.rapbattle.models.ChannelModel;
import com.fenrotro.rapbattle.utils.DragDistanceConverterEg;
import com.fenrotro.rapbattle.utils.RefreshViewEg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FindPopularFragment extends RecyclerFragment<ChannelModel> implements MenuSearchListener {
	private DatabaseReference channelsRef;
	private Query query;
	/**
	 * The adapter's item list from onViewCreated; reloadData clears and refills this same object,
	 * so it must never be reassigned.
	 */
	private List<ChannelModel> searchResults = new ArrayList<>();
	/**
	 * Full result of the last fetch, the source for local name filtering.
	 */
	private List<ChannelModel> channelModels = new ArrayList<>();
	/**
	 * Channel objects from the same fetch, searched by name when a row is tapped.
	 */
	private List<Channel> channels = new ArrayList<>();
	/**
	 * Lowercased search text; empty lets every name through, since contains("") is always true.
	 */
	private String queryString = "";
	private int pageSize    = 1000;
	/**
	 * Limits one fetch to at most 1000 matching children through limitToLast.
	 */
	private int dataCount   = pageSize;

	private boolean isSearching = false;
	private boolean isChangedQuery = false;
	/**
	 * Turned on by the first successful fetch; until then every refresh queries the database.
	 */
	private boolean isLoadedData = false;


	public FindPopularFragment() {
		// Required empty public constructor
	}

	public static FindPopularFragment newInstance() {
		return new FindPopularFragment();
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
		if(AppConstants.isDevMode) {
			channelsRef = database.getReference("dev_Channels");
		}else{
			channelsRef = database.getReference("Channels");
		}

		// Only children whose isFeatured value is boolean false match; featured channels and
		// children with no isFeatured value are left out.
		query = channelsRef.orderByChild("isFeatured").equalTo(false);
		return view;
	}

	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter now holds searchResults itself, so in-place changes show after
		// notifyDataSetChanged.
		getOriginAdapter().setItemList(searchResults);
		getHeaderAdapter().notifyDataSetChanged();
		getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getRecyclerRefreshLayout().setRefreshView(new RefreshViewEg(getActivity()), layoutParams);
	}

	@Override public void onResume() {
		super.onResume();
		// Registered again on each resume, and refresh reloads the list each time the fragment
		// returns.
		AppManager.getInstance().searchPopularListener = this;
		refresh();
	}

	@Override
	public void searchBarTextDidChange(EditText editText) {
		String searchString = editText.getText().toString();

		// Lowercasing here pairs with the lowercased names in reloadData for a case-insensitive
		// match: "POP" matches "Pop Kings".
		queryString = searchString.toLowerCase();
		isChangedQuery = true;
		refresh();
	}

	@Override
	protected RecyclerView.LayoutManager onCreateLayoutManager() {
		return new LinearLayoutManager(getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The search text no longer reaches this fragment; onResume registers it again.
		if (AppManager.getInstance().searchPopularListener == this) AppManager.getInstance().searchPopularListener = null;
	}

	/**
	 * Each ChannelModel row is created by ItemViewHolder.
	 */
	@Override
	@NonNull public RecyclerListAdapter createAdapter() {
		return new RecyclerListAdapter() {
			{
				addViewType(ChannelModel.class, new ViewHolderFactory<ViewHolder>() {
					@NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
						return new ItemViewHolder(parent);
					}
				});
			}
		};
	}

	@Override
	protected RecyclerFragment<ChannelModel>.InteractionListener createInteraction() {
		return new ItemInteractionListener();

	}
	private interface RequestListener {
		void onSuccess(List<ChannelModel> channelModels);
		void onFailed();
	}

	/**
	 * With data loaded and non-empty search text, only the cached list is filtered. Otherwise the
	 * query runs again: so an empty search text always refetches up to 1000 channels.
	 */
	private void reloadData(RequestListener listener) {

		if(isLoadedData && !queryString.isEmpty()){
			// Filter the already loaded channels locally by name
			searchResults.clear();
			for (ChannelModel channelModel : channelModels) {
				if(channelModel.getName().toLowerCase().contains(queryString)) {
					searchResults.add(channelModel);
				}
			}
			// requestRefresh's listener does not read this list; it only notifies the adapter.
			listener.onSuccess(searchResults);

		}else {
			isSearching = true;
			// The listener fires once and is removed, so the list does not follow live database
			// changes.
			query.limitToLast(dataCount).addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {

					// With no matching children the lists are left empty.
					channelModels.clear();
					searchResults.clear();
					channels.clear();
					if (dataSnapshot.exists()) {

						for (final DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
							Map<String, Object> map = (Map<String, Object>) postSnapshot.getValue();

							final Channel channel = new Channel(map);
							ChannelModel channelModel = new ChannelModel(channel);
							channelModel.setCursor("");
							channelModels.add(channelModel);
							channels.add(channel);
							// A query typed before this fetch filters its results too.
							if (channelModel.getName().toLowerCase().contains(queryString)) {
								searchResults.add(channelModel);
							}
						}

						// Descending by updatedAt because o2 is compared to o1: 1700 sorts ahead
						// of 1600.
						Collections.sort(channels, new Comparator<Channel>() {
							@Override
							public int compare(Channel o1, Channel o2) {
								return o2.updatedAt.compareTo(o1.updatedAt);
							}
						});

						Collections.sort(channelModels, new Comparator<ChannelModel>() {
							@Override
							public int compare(ChannelModel o1, ChannelModel o2) {
								return o2.updatedAt.compareTo(o1.updatedAt);
							}
						});
						Collections.sort(searchResults, new Comparator<ChannelModel>() {
							@Override
							public int compare(ChannelModel o1, ChannelModel o2) {
								return o2.updatedAt.compareTo(o1.updatedAt);
							}
						});
					}

					// Called after the three lists are rebuilt, so the repaint sees the new rows.
					listener.onSuccess(searchResults);

					isSearching = false;
					// Only a successful fetch sets this; onCancelled leaves it as it was.
					isLoadedData = true;

				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
					isSearching = false;
					// Reported to the base class through requestFailure in
					// ItemInteractionListener.
					listener.onFailed();
				}
			});

		}
	}

	/**
	 * Fills one cell_channel_item row from a ChannelModel and opens the channel on tap.
	 */
	class ItemViewHolder extends RecyclerListAdapter.ViewHolder<ChannelModel> {
		private ImageLoader imageLoader = ImageLoader.getInstance();
		private final TextView txtName, txtCount, txtDate;
		private final ImageView imgThumb, imgFlag, imgArchived;

		public ItemViewHolder(@NonNull final ViewGroup parent) {
			super(LayoutInflater.from(getActivity()).inflate(R.layout.cell_channel_item, parent, false));
			txtName = itemView.findViewById(R.id.txtName);
			txtCount = itemView.findViewById(R.id.txtCount);
			txtDate = itemView.findViewById(R.id.txtDate);
			imgThumb = itemView.findViewById(R.id.imgThumb);
			imgFlag = itemView.findViewById(R.id.imgFlag);
			imgArchived = itemView.findViewById(R.id.imgArchived);
		}

		@Override
		public void bind(final ChannelModel item, final int position) {
			txtName.setText(item.getName());
			txtCount.setText(item.getCount());
			txtDate.setText(item.getDate());
			if(item.isArchived()){
				imgArchived.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE keeps the icon's slot so row layout does not shift.
				imgArchived.setVisibility(View.INVISIBLE);
			}
			imageLoader.displayImage(item.getThumbNail(), imgThumb, AppConstants.displayImageOptions_circular, new AppConstants.AnimateFirstDisplayListener());
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The first channel with the same name becomes current; with no match the
					// previous currentChannel stays and FenrotroActivity still starts.
					for (int i = 0; i < channels.size(); i++) {
						Channel channel = channels.get(i);
						if(channel.name.equals(item.getName())){
							AppManager.getInstance().currentChannel = channel;
							break;
						}
					}
					startActivity(new Intent(getActivity(), FenrotroActivity.class));
					AppManager.getInstance().showInterstitial();
				}
			});
			int resId;
			try {
				// Builds the drawable name from the region, e.g. "FR" becomes "flag_fr";
				// Locale.ENGLISH makes the lowercasing independent of the device locale, and
				// getIdentifier gives 0 if no such drawable exists.
				resId = getActivity().getResources().getIdentifier("flag_"+item.getRegion().toLowerCase(Locale.ENGLISH), "drawable", getActivity().getPackageName());
			} catch (Exception e) {
				// An exception while looking up the flag, such as a null region, leaves the id at
				// -1.
				resId = -1;
				e.printStackTrace();
			}
			imgFlag.setImageResource(resId);
		}
	}


	/**
	 * Connects base-class refreshes to reloadData, calling the base requestRefresh after the
	 * adapter is notified, or requestFailure when the fetch is cancelled.
	 */
	private class ItemInteractionListener extends RecyclerFragment<ChannelModel>.InteractionListener {
		@Override
		public void requestRefresh() {
			reloadData(new RequestListener() {
				@Override
				public void onSuccess(List<ChannelModel> channelModels) {
					getHeaderAdapter().notifyDataSetChanged();
					ItemInteractionListener.super.requestRefresh();
				}

				@Override
				public void onFailed() {
					ItemInteractionListener.super.requestFailure();
				}
			});
		}

		@Override
		public void requestMore() {
		}
	}

}
