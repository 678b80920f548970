/*
 * Plain holder that the metadata tasks in this package fill by setting its package-private fields
 * directly; only the title has a public getter.
 */
package com.ixdaren.acc;

/**
 * What is known about a track: a live stream's server statistics (status and listener counts,
 * bitrate, song title) or a file's tags (title, artist, album, year). Unknown strings are "".
 */
public class StreamMetadata {
    /**
     * Shared sentinel: because empty() always returns this one object, its fields must never be
     * filled in.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String title = "";
    String artist = "";
    String album = "";
    String year = "";

    /**
     * The one "nothing known" instance; callers compare with ==.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
