package com.dinuscxj.refresh;

/**
 * Stand-in for the pull-to-refresh library's drag converter: turns how far the finger has dragged
 * into how far the refresh view and the list move.
 */
public interface IDragDistanceConverter {
    /**
     * @param scrollDistance  finger travel since the drag started, in pixels (0 or more)
     * @param refreshDistance the offset at which a release starts refreshing
     * @return the offset to show, in pixels
     */
    float convert(float scrollDistance, float refreshDistance);
}
