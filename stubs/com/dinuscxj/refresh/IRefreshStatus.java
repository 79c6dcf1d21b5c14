package com.dinuscxj.refresh;

/**
 * Stand-in for the pull-to-refresh library's refresh view contract: RecyclerRefreshLayout tells
 * its refresh view which state to show.
 */
public interface IRefreshStatus {
    /** Back at rest, hidden above the list. */
    void reset();

    /** Being pulled; pullProgress is offset / refresh distance, so 1 or more means release refreshes. */
    void pullProgress(float pullDistance, float pullProgress);

    /** Refreshing until setRefreshing(false). */
    void refreshing();

    /** The refresh ended; shown while the view slides back. */
    void refreshComplete();
}
