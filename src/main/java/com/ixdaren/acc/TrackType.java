/*
 * Only STREAM counts as a live stream; ASSET, FILE and PLAYLIST do not.
 */
package com.ixdaren.acc;

/**
 * Kind of a playlist entry, as named (in lower case) in the track type arrays.
 */
enum TrackType {
    ASSET, FILE, STREAM, PLAYLIST;

    boolean isLiveStream() {
        return this == STREAM;
    }
}
