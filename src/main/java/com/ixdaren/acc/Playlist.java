/*
 * Holds the track list plus a parallel play-order array, and moves a current index through it
 * under the shuffle and repeat modes. PlaylistBuilder collects AudioItems from string-array
 * resources or, on a worker thread, by expanding M3U and PLS lists, and build freezes them into a
 * Playlist; PlaylistFile saves and restores a Playlist as JSON. Builder and file share the
 * FileState values, and their finish never overwrites CANCELLED, so a worker that completes late
 * cannot undo a cancel. The static appContext has to be set through a builder or isExpandable
 * before an asset list is expanded.
 */
package com.ixdaren.acc;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index and a play order (sequential or shuffled).
 */
class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaylistSource { AUTOMATIC }

    enum AdvanceReason { MANUAL }

    /**
     * The application context, taken from the last Context a builder or isExpandable received (an
     * activity always checks isExpandable and builds its playlist before asking a manager to
     * expand), so a manager's builder can open PLAYLIST entries shipped as assets.
     */
    private static Context appContext;

    String id;
    String title;
    /** Asset base folder; asset tracks are found at folder + "/" + uri, or at uri without one. */
    String folder;
    String ownerClassName;
    PlaylistSource source;
    String kind;
    int flags;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Never saved or loaded, so a built or restored playlist always starts as Stopped.
     */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list is fixed at construction and this class never adds or removes items afterwards.
     */
    private final List<AudioItem> items;
    /** Item indexes in shuffled play order. */
    private final int[] order;
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, and getCurrentItem
     * returns null for an index out of range.
     */
    private int currentIndex = -1;

    /**
     * order starts as the identity 0..n-1, so SEQUENTIAL and an unshuffled SHUFFLE play the same
     * order.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    private static void keepContext(Context context) {
        // Keeps the application context rather than the given one, so the static field does not
        // hold on to an activity.
        appContext = context.getApplicationContext();
    }

    /** True when any of the track types is a PLAYLIST, whose tracks are read when expanding. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        keepContext(context);
        // parseType throws IllegalArgumentException for a name outside TrackType, so one bad entry
        // fails the whole check.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (parseType(type) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before AudioService's playlist is swapped; nothing needs preparing. */
    static void prepareSwap() {
    }

    private static TrackType parseType(String type) {
        // Trimmed and upper-cased with Locale.US, so " playlist " maps to PLAYLIST whatever the
        // device locale.
        return TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching when no track is current.
        return index >= 0 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by identity, not equals, so only the same AudioItem instance is found; the
            // first occurrence wins.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Finds the first track whose uri equals the argument; a null uri never matches.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same, even when a playlist is compared with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isEqualTo(Object other) {
        // Identity only; two playlists with equal content still differ.
        return this == other;
    }

    void shuffle() {
        // Collections.shuffle needs a List, so the indexes are shuffled there and copied back into
        // the fixed-length array.
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < order.length; i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    boolean hasSameOrder(Playlist other) {
        // Compares play order element by element; e.g. two unshuffled playlists of the same size
        // have equal order.
        return this == other || (other != null && Arrays.equals(order, other.order));
    }

    /** Position of the current item in play order, -1 when none. */
    private int playPosition() {
        // In SEQUENTIAL mode the position is the item index itself, so a current index of -1 gives
        // -1.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // Finds where the current item sits in the shuffled order; -1 when currentIndex names no
        // item.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private void moveTo(int position) {
        // In SHUFFLE mode position indexes order; e.g. with order {2,0,1}, position 1 makes item 0
        // current.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the previous track in play order; before the first one it wraps to the last only
     * when repeating all tracks.
     */
    void previous() {
        int size = items.size();
        if (size == 0) {
            return;
        }
        // E.g. with 3 items in sequence: position 2 moves to 1; position 0 moves to 2 only under
        // ALL_TRACKS and otherwise stays put; with no current track (-1) it always jumps to the
        // last.
        int position = playPosition();
        if (position > 0) {
            moveTo(position - 1);
        } else if (position < 0 || repeatMode == RepeatMode.ALL_TRACKS) {
            moveTo(size - 1);
        }
    }

    /**
     * Moves to the next track in play order; after the last one it wraps to the first only when
     * repeating all tracks.
     */
    void advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return;
        }
        // With no current track the position is -1, so the first track in play order is chosen; at
        // the last position, without ALL_TRACKS, nothing changes.
        int position = playPosition();
        if (position < size - 1) {
            moveTo(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            moveTo(0);
        }
    }

    /**
     * Builds a playlist from the track arrays. fromResources copies the entries as they are;
     * addTracks, run on a manager's worker thread, replaces each PLAYLIST entry by the tracks its
     * M3U or PLS list names.
     */
    static class PlaylistBuilder {
        String id;
        String title;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        String kind;
        String folder;
        int flags;

        private final List<AudioItem> items = new ArrayList<>();
        /** cancel() is called on the main thread while addTracks runs on the worker thread. */
        private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;

        /**
         * This constructor only records the application context; id, title and the rest are set on
         * the fields afterwards.
         */
        PlaylistBuilder(Context context) {
            keepContext(context);
        }

        /**
         * This constructor leaves appContext as it is, so expanding asset lists relies on an
         * earlier call having set it.
         */
        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        boolean isPending() {
            return state == PlaylistFile.FileState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFile.FileState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistFile.FileState.CANCELLED;
        }

        void cancel() {
            state = PlaylistFile.FileState.CANCELLED;
        }

        /**
         * The four arrays are read in parallel by index, so titles, descriptions and types must be
         * at least as long as files. PLAYLIST entries are kept as single items here, not expanded.
         */
        PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                addItem(files[i], titles[i], descriptions[i], parseType(types[i]));
            }
            return this;
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistFile.FileState.RUNNING;
            try {
                // Cancel is checked before each entry and, inside addListEntries, before each line
                // that is read.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    TrackType type = parseType(types[i]);
                    if (type == TrackType.PLAYLIST) {
                        addListEntries(files[i], descriptions[i]);
                    } else {
                        addItem(files[i], titles[i], descriptions[i], type);
                    }
                }
                // finish keeps CANCELLED, so a cancel during the loop still makes build return
                // null.
                finish(PlaylistFile.FileState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed list read stops the whole build: the items added so far stay in the
                // builder, but build returns null for FAILED.
                finish(PlaylistFile.FileState.FAILED);
            }
            return this;
        }

        /** Null when addTracks failed or was cancelled. */
        Playlist build() {
            // A PENDING builder, as after fromResources, builds normally and is marked DONE.
            if (state == PlaylistFile.FileState.FAILED || isCancelled()) {
                return null;
            }
            finish(PlaylistFile.FileState.DONE);
            // The list is copied, so items added to this builder later do not show up in the built
            // playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.kind = kind;
            playlist.flags = flags;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        private void finish(PlaylistFile.FileState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        private void addItem(String uri, String title, String description, TrackType type) {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            items.add(item);
        }

        /**
         * Reads an M3U or PLS list from an http(s) URL or an asset and adds its entries. Entries
         * that are URLs become FILE tracks, or STREAM tracks when the list gives them a length of
         * -1 (no end); other entries are assets.
         */
        private void addListEntries(String uri, String description) throws IOException {
            InputStream in;
            // Only the http and https prefixes count as remote; anything else, other schemes
            // included, is opened as an asset.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                in = new URL(uri).openStream();
            } else {
                in = appContext.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
            }
            // The list is always read as UTF-8.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                // pls collects PLS entries by number: slot n-1 holds {file, title, length}, and
                // they are added only after the whole list is read.
                List<String[]> pls = new ArrayList<>();
                boolean isPls = false;
                String entryTitle = null;
                // entryTitle and endless carry an #EXTINF line's values to the next URI line, then
                // reset.
                boolean endless = false;
                String line;
                // Cancel is checked once per line, so a long list stops early; entries already
                // added stay.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    // Once a [playlist] header is seen, every later line is parsed as PLS, so M3U
                    // lines after it are not taken as entries.
                    if (line.equalsIgnoreCase("[playlist]")) {
                        isPls = true;
                    } else if (isPls) {
                        // PLS: FileN, TitleN and LengthN keys; other keys are ignored
                        int eq = line.indexOf('=');
                        String key = eq < 0 ? "" : line.substring(0, eq).toLowerCase(Locale.US);
                        // field picks the slot in the entry array: 0 file, 1 title, 2 length; e.g.
                        // "Title3" lowercased to "title3" gives 1.
                        int field = key.matches("file\\d+") ? 0 : key.matches("title\\d+") ? 1 : key.matches("length\\d+") ? 2 : -1;
                        if (field >= 0) {
                            // The number is the key with its non-digits stripped; e.g. "file12"
                            // gives 12, so pls grows to 12 slots and the value lands in slot 11.
                            int n = Integer.parseInt(key.replaceAll("\\D", ""));
                            while (pls.size() < n) {
                                pls.add(new String[3]);
                            }
                            // Keys may come in any order and numbers may skip; slots never given a
                            // File are passed over later.
                            pls.get(n - 1)[field] = line.substring(eq + 1).trim();
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The text between "#EXTINF:" and the first comma is the length; e.g.
                        // "#EXTINF:-1,Radio" gives length "-1", endless true and title "Radio".
                        String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        endless = length.trim().startsWith("-1");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        addListEntry(line, entryTitle, description, endless);
                        entryTitle = null;
                        endless = false;
                    }
                }
                for (String[] entry : pls) {
                    if (entry[0] != null) {
                        // Entries come out in number order; a length starting with -1 marks an
                        // endless entry, and a missing length counts as not endless.
                        addListEntry(entry[0], entry[1], description, entry[2] != null && entry[2].startsWith("-1"));
                    }
                }
            } finally {
                reader.close();
            }
        }

        private void addListEntry(String uri, String title, String description, boolean endless) {
            boolean remote = uri.startsWith("http://") || uri.startsWith("https://");
            // A missing or empty title falls back to the last path segment; e.g. "a/b/song.mp3"
            // gives "song.mp3", and a URI with no slash is used whole.
            if (title == null || "".equals(title)) {
                title = uri.substring(uri.lastIndexOf('/') + 1);
            }
            addItem(uri, title, description, !remote ? TrackType.ASSET : endless ? TrackType.STREAM : TrackType.FILE);
        }
    }

    /**
     * A playlist stored as JSON in the app's private files, with the time it was saved.
     */
    static class PlaylistFile {

        enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Written as CANCELLED from the main thread while the worker thread loads or saves. */
        volatile FileState state = FileState.PENDING;
        /** Save time in ms. */
        long timestamp;

        /**
         * playlist is set only by the saving constructor and json only by load, so toPlaylist
         * needs a successful load first.
         */
        private Playlist playlist;
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == FileState.PENDING;
        }

        boolean isRunning() {
            return state == FileState.RUNNING;
        }

        boolean isFailed() {
            return state == FileState.FAILED;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        private void finish(FileState newState) {
            if (state != FileState.CANCELLED) {
                state = newState;
            }
        }

        /** Throws FileNotFoundException when there is no such file. */
        void load(Context context, String filename) throws IOException {
            // Goes through finish, so a file cancelled before loading starts stays CANCELLED.
            finish(FileState.RUNNING);
            StringBuilder text = new StringBuilder();
            BufferedReader reader;
            try {
                // openFileInput reads from the app's private files directory, the same place save
                // writes to.
                reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            } catch (IOException e) {
                finish(FileState.FAILED);
                throw e;
            }
            try {
                String line;
                // Lines are rejoined with '\n'; JSON ignores line breaks, so this only rebuilds
                // the text.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    text.append(line).append('\n');
                }
                // A cancelled load returns quietly with json and timestamp untouched; no exception
                // tells the caller, who has to check isCancelled.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text.toString());
                // A missing or non-numeric timestamp throws JSONException and so fails the whole
                // load.
                timestamp = json.getLong("timestamp");
                finish(FileState.DONE);
            } catch (JSONException e) {
                finish(FileState.FAILED);
                throw new IOException(e);
            } finally {
                reader.close();
            }
        }

        /** The playlist read by load. */
        Playlist toPlaylist(Context context) throws IOException {
            try {
                // A missing tracks, shuffleMode, repeatMode or track type throws; every other
                // field is optional and comes back as null, or 0 for flags.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = optString(track, "title");
                    item.description = optString(track, "description");
                    item.uri = optString(track, "uri");
                    item.artist = optString(track, "artist");
                    item.album = optString(track, "album");
                    item.year = optString(track, "year");
                    // Type names are matched exactly as stored, with no trimming or case change;
                    // save writes name().
                    item.type = TrackType.valueOf(track.getString("type"));
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = optString(json, "id");
                p.title = optString(json, "title");
                p.folder = optString(json, "folder");
                p.ownerClassName = optString(json, "ownerClassName");
                p.kind = optString(json, "kind");
                p.flags = json.optInt("flags");
                String source = optString(json, "source");
                // A source name outside PlaylistSource throws IllegalArgumentException, which is
                // wrapped in IOException below.
                p.source = source != null ? PlaylistSource.valueOf(source) : null;
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        void save(Context context, String filename) throws IOException {
            finish(FileState.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                // currentIndex, playbackState and the shuffled order are not stored, so a restored
                // playlist starts with no current track and in sequential order.
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    // A null value makes put remove the key, which optString later reads back as
                    // null.
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                // The timestamp is taken before writing, so it records when saving began.
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("kind", playlist.kind);
                out.put("flags", playlist.flags);
                out.put("source", playlist.source != null ? playlist.source.name() : null);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name rather than appending to
                // it.
                FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                // A cancel during save does not stop the write, but it keeps the state CANCELLED
                // instead of DONE.
                finish(FileState.DONE);
            } catch (JSONException e) {
                finish(FileState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(FileState.FAILED);
                throw e;
            }
        }

        private static String optString(JSONObject object, String name) {
            // isNull is true for both a missing key and JSON null, so both come back as null
            // instead of "" or "null".
            return object.isNull(name) ? null : object.optString(name);
        }
    }
}
