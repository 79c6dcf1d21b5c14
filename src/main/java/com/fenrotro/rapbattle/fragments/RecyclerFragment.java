package com.fenrotro.rapbattle.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.fenrotro.rapbattle.R;
import com.fenrotro.rapbattle.adapter.RecyclerListAdapter;

/**
 * Base of the channel lists: a RecyclerView inside a RecyclerRefreshLayout. A pull or refresh()
 * asks the InteractionListener to requestRefresh, and scrolling to the end asks it to
 * requestMore; the listener ends the loading by calling the base methods.
 */
public abstract class RecyclerFragment<T> extends Fragment {
    private RecyclerRefreshLayout mRecyclerRefreshLayout;
    private RecyclerView mRecyclerView;
    private RecyclerListAdapter mOriginAdapter;
    private InteractionListener mInteractionListener;
    /**
     * True from a refresh or load-more request until the listener ends it, so the end of the list
     * asks for more only once.
     */
    private boolean mIsLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInteractionListener = createInteraction();
        mOriginAdapter = createAdapter();

        mRecyclerView = new RecyclerView(inflater.getContext());
        mRecyclerView.setLayoutManager(onCreateLayoutManager());
        mRecyclerView.setAdapter(mOriginAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (!mIsLoading && dy > 0 && !recyclerView.canScrollVertically(1)) {
                    mIsLoading = true;
                    mInteractionListener.requestMore();
                }
            }
        });

        mRecyclerRefreshLayout = new RecyclerRefreshLayout(inflater.getContext());
        mRecyclerRefreshLayout.addView(mRecyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mRecyclerRefreshLayout.setOnRefreshListener(new RecyclerRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mIsLoading = true;
                mInteractionListener.requestRefresh();
            }
        });
        return mRecyclerRefreshLayout;
    }

    /**
     * Shows the refresh view refreshing and reloads.
     */
    public void refresh() {
        mIsLoading = true;
        mRecyclerRefreshLayout.setRefreshing(true);
        mInteractionListener.requestRefresh();
    }

    protected abstract RecyclerView.LayoutManager onCreateLayoutManager();

    @NonNull
    public abstract RecyclerListAdapter createAdapter();

    protected abstract InteractionListener createInteraction();

    public RecyclerListAdapter getOriginAdapter() {
        return mOriginAdapter;
    }

    /**
     * The adapter set on the RecyclerView; notify it after changing the item list.
     */
    public RecyclerView.Adapter getHeaderAdapter() {
        return mRecyclerView.getAdapter();
    }

    public RecyclerRefreshLayout getRecyclerRefreshLayout() {
        return mRecyclerRefreshLayout;
    }

    /**
     * Subclasses load in requestRefresh and requestMore and call these base methods when done.
     */
    public class InteractionListener {
        public void requestRefresh() {
            requestComplete();
        }

        public void requestMore() {
            requestComplete();
        }

        public void requestFailure() {
            requestComplete();
            Toast.makeText(mRecyclerRefreshLayout.getContext(), R.string.recycler_load_failed, Toast.LENGTH_SHORT).show();
        }

        protected void requestComplete() {
            mIsLoading = false;
            mRecyclerRefreshLayout.setRefreshing(false);
        }
    }
}
