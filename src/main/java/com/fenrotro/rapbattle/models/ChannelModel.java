package com.fenrotro.rapbattle.models;

import com.fenrotro.rapbattle.classes.AppConstants;

/**
 * One row of the channel lists, read from a Channel.
 */
public class ChannelModel {
    /** The channel's update time in seconds; the lists sort by it. */
    public Long updatedAt;
    private Channel channel;
    /** Paging cursor of the list this row belongs to; empty when no page follows. */
    private String mCursor;

    public ChannelModel(Channel channel) {
        this.channel = channel;
        updatedAt = channel.updatedAt;
    }

    public String getName() {
        return channel.name;
    }

    public String getCount() {
        return String.valueOf(channel.totalCount);
    }

    public String getDate() {
        return AppConstants.strUpdatedDate(channel.updatedAt);
    }

    public boolean isArchived() {
        return channel.isArchived;
    }

    public String getThumbNail() {
        return channel.thumb;
    }

    public String getRegion() {
        return channel.region;
    }

    public void setCursor(String cursor) {
        this.mCursor = cursor;
    }
}
