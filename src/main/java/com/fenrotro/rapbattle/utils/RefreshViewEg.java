package com.fenrotro.rapbattle.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.dinuscxj.refresh.IRefreshStatus;
import com.fenrotro.rapbattle.R;

/**
 * The refresh view of the channel lists: a line of text saying whether a release will refresh,
 * that it is refreshing, and when it is done.
 */
public class RefreshViewEg extends TextView implements IRefreshStatus {

    public RefreshViewEg(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
        reset();
    }

    @Override
    public void reset() {
        setText(R.string.refresh_pull);
    }

    @Override
    public void pullProgress(float pullDistance, float pullProgress) {
        setText(pullProgress >= 1 ? R.string.refresh_release : R.string.refresh_pull);
    }

    @Override
    public void refreshing() {
        setText(R.string.refresh_refreshing);
    }

    @Override
    public void refreshComplete() {
        setText(R.string.refresh_complete);
    }
}
