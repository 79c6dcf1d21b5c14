package com.dinuscxj.refresh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the unserved pull-to-refresh library's RecyclerRefreshLayout: a FrameLayout around
 * a list with a refresh view hidden above it. When the list can't scroll up, a downward drag moves
 * both down by the converted distance; a release past the refresh distance starts refreshing and
 * calls the OnRefreshListener, a shorter one slides them back.
 */
public class RecyclerRefreshLayout extends FrameLayout {
    private final float mRefreshDistance;
    private final int mTouchSlop;
    private View mRefreshView;
    private IDragDistanceConverter mDragDistanceConverter;
    private OnRefreshListener mOnRefreshListener;
    private ValueAnimator mAnimator;
    private boolean mRefreshing;
    private boolean mDragging;
    private float mStartY;
    private float mOffset;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public RecyclerRefreshLayout(Context context) {
        super(context);
        mRefreshDistance = 64 * context.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void setDragDistanceConverter(IDragDistanceConverter converter) {
        mDragDistanceConverter = converter;
    }

    /**
     * Places the refresh view, which must implement IRefreshStatus, above the list, replacing any
     * earlier one.
     */
    public void setRefreshView(View refreshView, ViewGroup.LayoutParams layoutParams) {
        if (mRefreshView != null) removeView(mRefreshView);
        mRefreshView = refreshView;
        addView(refreshView, layoutParams);
    }

    /**
     * Shows the refresh view refreshing, or shows it done and slides it away. Does not call the
     * OnRefreshListener; only a pull does.
     */
    public void setRefreshing(boolean refreshing) {
        if (mRefreshing == refreshing) return;
        mRefreshing = refreshing;
        if (refreshing) {
            status().refreshing();
            animateOffsetTo(mRefreshDistance, 0);
        } else {
            status().refreshComplete();
            // The delay leaves the "done" state on screen for a moment.
            animateOffsetTo(0, 500);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackDrag(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackDrag(ev);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Heights are known now, so the refresh view can be placed.
        setOffset(mOffset);
    }

    /**
     * Follows one gesture; returns true while it pulls the refresh view.
     */
    private boolean trackDrag(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && !mRefreshing && y - mStartY > mTouchSlop && !canChildScrollUp()) {
                    mDragging = true;
                    mStartY = y;
                    if (mAnimator != null) mAnimator.cancel();
                }
                if (mDragging) {
                    float offset = mDragDistanceConverter.convert(Math.max(0, y - mStartY), mRefreshDistance);
                    setOffset(offset);
                    status().pullProgress(offset, offset / mRefreshDistance);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (mOffset >= mRefreshDistance) {
                        setRefreshing(true);
                        mOnRefreshListener.onRefresh();
                    } else {
                        animateOffsetTo(0, 0);
                    }
                }
                break;
        }
        return mDragging;
    }

    private boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mRefreshView && child.canScrollVertically(-1)) return true;
        }
        return false;
    }

    private IRefreshStatus status() {
        return (IRefreshStatus) mRefreshView;
    }

    /**
     * Moves the list down by offset and the refresh view with it: centred in the gap at the
     * refresh distance, and wholly hidden at 0 even when taller than that distance.
     */
    private void setOffset(float offset) {
        mOffset = offset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float height = child.getHeight();
            child.setTranslationY(child == mRefreshView ? offset - (Math.max(mRefreshDistance, height) + height) / 2 : offset);
        }
    }

    /**
     * Slides to offset after delay ms; back at 0 the refresh view is reset.
     */
    private void animateOffsetTo(float offset, long delay) {
        if (mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, offset).setDuration(250);
        mAnimator.setStartDelay(delay);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mOffset == 0) status().reset();
            }
        });
        mAnimator.start();
    }
}
