/*
 * Names the three track kinds; isLiveStream is true for LIVE_STREAM alone.
 */
package com.mivorio.dev662530.app850641;

/**
 * The kind of a track, named as such in the screens' Audio4152NN_track_types arrays: ASSET (a
 * file in the playlist's asset folder), REMOTE (an audio file on the web) or LIVE_STREAM.
 */
public enum TrackType {
    ASSET, REMOTE, LIVE_STREAM;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
