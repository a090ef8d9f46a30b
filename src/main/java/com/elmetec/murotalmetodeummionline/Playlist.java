/*
 * Holds an ordered track list together with the index of the selected track and the modes that
 * steer playback. advance and moveToPrevious walk the play order, which is either items or
 * shuffledItems, and map the track found there back to an index into items. PlaylistExpander
 * builds a new playlist: withTracks fills its items, then build copies them into a Playlist.
 * PlaylistStore snapshots a playlist, writes it to a private JSON file and reads it back, and
 * Playlist(PlaylistStore) rebuilds the playlist from it. Both helpers keep a volatile state, which
 * lets another thread cancel them between steps.
 */
package com.elmetec.murotalmetodeummionline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its play modes and the selected track.
 */
public class Playlist {

    /**
     * Together with ownerName, this is what matches compares; the title and items play no part.
     */
    public String id;
    public String ownerName;
    public String title;
    /**
     * The asset folder of the ASSET items; "" when they are at the root of the assets.
     */
    public String folder = "";
    public String baseUrl;
    public String album;
    public String author;
    public String query;
    public String audience;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public StartMode startMode;
    /**
     * Set from the expander's timestamp, the time its items were built.
     */
    public long expandedAt;
    /**
     * currentIndex points into this list; play order may differ under SHUFFLE.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * The same items in a random order; it is used only under SHUFFLE, and playOrder rebuilds it
     * whenever its size differs from items.
     */
    public List<AudioItem> shuffledItems = new ArrayList<>();
    /**
     * Neither the store constructor nor build sets this, so a rebuilt or newly built playlist
     * starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * -1 when no track is selected, otherwise an index into items.
     */
    private int currentIndex = -1;

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum StartMode { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. COMPLETED: the current track played to its end.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * The name of the file the screen saves its playlist to.
     */
    private static final String SavedPlaylistFileName = Audio625027.class.getSimpleName() + "_playlist.json";

    /**
     * Only checks that the file exists; a file that exists may still fail to load, leaving the
     * store FAILED.
     */
    public static boolean hasSavedPlaylist(Context c) {
        return c.getFileStreamPath(SavedPlaylistFileName).exists();
    }

    public static void beginComparison() {
    }

    /**
     * Used by PlaylistExpander.build, which fills the fields itself.
     */
    private Playlist() {
    }

    /**
     * The lists are copied, so later changes to the store's lists do not reach this playlist.
     * currentIndex is taken unchecked, and an out-of-range value makes getCurrentItem return null.
     */
    public Playlist(PlaylistStore store, Context context) {
        id = store.id;
        ownerName = store.ownerName;
        title = store.title;
        folder = store.folder;
        baseUrl = store.baseUrl;
        album = store.album;
        author = store.author;
        query = store.query;
        audience = store.audience;
        shuffleMode = store.shuffleMode;
        repeatMode = store.repeatMode;
        startMode = store.startMode;
        expandedAt = store.expandedAt;
        items = new ArrayList<>(store.items);
        shuffledItems = new ArrayList<>(store.shuffledItems);
        currentIndex = store.currentIndex;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /**
     * @return the item at i, or null when i is not a valid index.
     */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // Not range checked; -1 clears the selection.
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int i) {
        // False for every row when no track is selected, because -1 is never a valid index.
        return isValidIndex(i) && i == currentIndex;
    }

    /**
     * The same playlist: the same id and the same owner.
     */
    public boolean matches(Playlist other) {
        // Two playlists whose id and ownerName are both null also match.
        return other != null && equal(id, other.id) && equal(ownerName, other.ownerName);
    }

    /**
     * Fills shuffledItems with a shuffled copy of items.
     */
    public void shuffle() {
        // Each call makes a new permutation of a fresh copy; currentIndex is untouched because it
        // indexes items, not this list.
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems);
    }

    /**
     * Selects the next track in play order. MANUAL wraps at the end. For a COMPLETED track the
     * repeat mode decides: ONE_TRACK keeps it, ALL_TRACKS wraps, OFF selects nothing more after
     * the last one.
     *
     * @return true when a track is selected.
     */
    public boolean advance(AdvanceReason reason) {
        // Example: items A, B, C in SEQUENTIAL order with C current. MANUAL gives position 3,
        // which wraps to 0 and selects A. COMPLETED with OFF returns false and leaves C selected.
        List<AudioItem> order = playOrder();
        if (order.isEmpty())
            return false;

        // -1 when nothing is selected, so position becomes 0 below and the first track is picked.
        // This includes ONE_TRACK, which skips the early return. Equal items match at their first
        // occurrence.
        int position = order.indexOf(getCurrentItem());
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && position != -1)
            return true;

        position++;
        if (position >= order.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS)
                return false;

            position = 0;
        }

        // Maps the play-order track back to its index in items, which is what currentIndex holds.
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    /**
     * Selects the previous track in play order, wrapping at the start.
     *
     * @return true when a track is selected.
     */
    public boolean moveToPrevious() {
        List<AudioItem> order = playOrder();
        if (order.isEmpty())
            return false;

        // With nothing selected this is -2, and with the first track selected it is -1; either way
        // the last track in play order is selected.
        int position = order.indexOf(getCurrentItem()) - 1;
        if (position < 0)
            position = order.size() - 1;

        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    /**
     * shuffledItems under SHUFFLE (shuffled now if it does not hold the items), items otherwise.
     */
    private List<AudioItem> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return items;

        // Rebuilt when it is missing or its size differs from items, for example after tracks were
        // added.
        if (shuffledItems == null || shuffledItems.size() != items.size())
            shuffle();

        return shuffledItems;
    }

    private static boolean equal(Object a, Object b) {
        // Null-tolerant equality: two nulls are equal, and a null never equals a non-null value.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist from the track arrays.
     */
    public static class PlaylistExpander {

        /**
         * withTracks moves the state from PENDING through RUNNING to LOADED. CANCELLED, once set
         * by cancel, is never overwritten here.
         */
        public enum State { PENDING, RUNNING, LOADING, LOADED, CANCELLED }

        public String id;
        public String audience;
        /**
         * Volatile so that a cancel() from another thread is seen by the loop in withTracks.
         */
        public volatile State state = State.PENDING;
        public List<AudioItem> items;
        /**
         * Set by withTracks when it finishes, even when the arrays did not match; build copies it
         * into expandedAt.
         */
        public long timestamp;
        public StartMode startMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerName;
        public String baseUrl;
        public String album;
        public String author;
        public String query;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String audience) {
            this.id = id;
            this.audience = audience;
        }

        /**
         * Builds the items from the four arrays, one item per index. They must all have the same
         * length, otherwise items stays null. Each type must be an AudioItem.Type name.
         */
        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander stays cancelled and builds nothing.
            if (isCancelled())
                return this;

            state = State.RUNNING;
            // Cleared first, so a mismatch or a null array leaves items null, and build then
            // yields an empty list.
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // A cancel midway returns with items partly filled and the state left
                    // CANCELLED.
                    if (isCancelled())
                        return this;

                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for null. The exception leaves this method with the
                    // state still RUNNING.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }

            timestamp = System.currentTimeMillis();
            // Keeps a cancel that arrived during the loop from being overwritten by LOADED.
            if (!isCancelled())
                state = State.LOADED;
            return this;
        }

        /**
         * @return the playlist of these items (empty when there are none), expanded at timestamp.
         */
        public Playlist build() {
            // title stays null, folder stays "" and currentIndex stays -1, so the new playlist has
            // no selected track.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.audience = audience;
            playlist.ownerName = ownerName;
            playlist.baseUrl = baseUrl;
            playlist.album = album;
            playlist.author = author;
            playlist.query = query;
            playlist.startMode = startMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandedAt = timestamp;
            if (items != null)
                playlist.items = new ArrayList<>(items);
            // Fills shuffledItems only under SHUFFLE; otherwise it stays empty until playOrder
            // needs it.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file among the app's private files. The
     * timestamp is the time the playlist was stored.
     */
    public static class PlaylistStore {

        /**
         * load and save set RUNNING, then end in DONE or FAILED. Only load checks CANCELLED, which
         * is set from outside through the public state field.
         */
        public enum State { PENDING, RUNNING, FAILED, CANCELLED, DONE }

        /**
         * Volatile so that a CANCELLED written by another thread is seen between the reads in
         * load.
         */
        public volatile State state = State.PENDING;
        public long timestamp;

        String id;
        String ownerName;
        String title;
        String folder;
        String baseUrl;
        String album;
        String author;
        String query;
        String audience;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        StartMode startMode;
        long expandedAt;
        List<AudioItem> items = new ArrayList<>();
        List<AudioItem> shuffledItems = new ArrayList<>();
        /**
         * -1 means no track selected, as in Playlist.
         */
        int currentIndex = -1;

        public PlaylistStore() {
        }

        /**
         * A store of playlist, stamped now.
         */
        public PlaylistStore(Playlist playlist) {
            // Records when the snapshot was taken. save writes it and load reads it back, so it is
            // the time the playlist was stored.
            timestamp = System.currentTimeMillis();
            id = playlist.id;
            ownerName = playlist.ownerName;
            title = playlist.title;
            folder = playlist.folder;
            baseUrl = playlist.baseUrl;
            album = playlist.album;
            author = playlist.author;
            query = playlist.query;
            audience = playlist.audience;
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            startMode = playlist.startMode;
            expandedAt = playlist.expandedAt;
            // Copies of the lists, so the snapshot is not affected by later edits to the playlist.
            items = new ArrayList<>(playlist.items);
            shuffledItems = new ArrayList<>(playlist.shuffledItems);
            currentIndex = playlist.getCurrentIndex();
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the private file filename. A missing file throws FileNotFoundException; a file
         * that is not a stored playlist leaves the store FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A store cancelled before the call reads nothing and keeps its fields.
            if (isCancelled())
                return;

            state = State.RUNNING;
            String text;
            // openFileInput throws FileNotFoundException when the file is missing; the exception
            // reaches the caller and the state stays RUNNING.
            FileInputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel during the read returns at once, and the finally block still closes
                    // the file.
                    if (isCancelled())
                        return;

                    bytes.write(buffer, 0, count);
                }
                // UTF-8, the charset save writes with.
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }

            try {
                JSONObject json = new JSONObject(text);
                // timestamp, items and shuffledItems are required, and their absence ends in
                // FAILED. The other keys are optional: missing strings load as null, expandedAt as
                // 0 and currentIndex as -1.
                timestamp = json.getLong("timestamp");
                id = json.optString("id", null);
                ownerName = json.optString("ownerName", null);
                title = json.optString("title", null);
                folder = json.optString("folder", null);
                baseUrl = json.optString("baseUrl", null);
                album = json.optString("album", null);
                author = json.optString("author", null);
                query = json.optString("query", null);
                audience = json.optString("audience", null);
                String mode = json.optString("shuffleMode", null);
                // An unknown mode name makes valueOf throw IllegalArgumentException, which is
                // caught below.
                shuffleMode = (mode != null ? ShuffleMode.valueOf(mode) : null);
                mode = json.optString("repeatMode", null);
                repeatMode = (mode != null ? RepeatMode.valueOf(mode) : null);
                mode = json.optString("startMode", null);
                startMode = (mode != null ? StartMode.valueOf(mode) : null);
                expandedAt = json.optLong("expandedAt");
                currentIndex = json.optInt("currentIndex", -1);
                items = readItems(json.getJSONArray("items"));
                shuffledItems = readItems(json.getJSONArray("shuffledItems"));
            } catch (JSONException | IllegalArgumentException e) {
                // Fields assigned before the failure keep their new values. Load reports the
                // failure only through state, so the caller must check it.
                state = State.FAILED;
                return;
            }

            // A cancel that came in during parsing stays CANCELLED rather than DONE.
            if (!isCancelled())
                state = State.DONE;
        }

        /**
         * Writes the private file filename, replacing it.
         */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, this does not check for cancellation.
            state = State.RUNNING;
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", id);
                json.put("ownerName", ownerName);
                json.put("title", title);
                json.put("folder", folder);
                json.put("baseUrl", baseUrl);
                json.put("album", album);
                json.put("author", author);
                json.put("query", query);
                json.put("audience", audience);
                json.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
                json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
                json.put("startMode", startMode != null ? startMode.name() : null);
                json.put("expandedAt", expandedAt);
                json.put("currentIndex", currentIndex);
                json.put("items", writeItems(items));
                json.put("shuffledItems", writeItems(shuffledItems));
                text = json.toString();
            } catch (JSONException e) {
                state = State.FAILED;
                // Wrapped so callers handle a single exception type; the state is FAILED before
                // the throw.
                throw new IOException(e);
            }

            // MODE_PRIVATE replaces any existing file of that name. An IOException while writing
            // leaves the state RUNNING.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = State.DONE;
        }

        /**
         * artist, album and year are optional and load as null. A missing type loads as null, and
         * an unknown one throws IllegalArgumentException, which load turns into FAILED.
         */
        private static List<AudioItem> readItems(JSONArray array) throws JSONException {
            List<AudioItem> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = json.optString("uri", null);
                builder.title = json.optString("title", null);
                builder.description = json.optString("description", null);
                builder.artist = json.optString("artist", null);
                builder.album = json.optString("album", null);
                builder.year = json.optString("year", null);
                String type = json.optString("type", null);
                builder.type = (type != null ? AudioItem.Type.valueOf(type) : null);
                list.add(builder.build());
            }
            return list;
        }

        private static JSONArray writeItems(List<AudioItem> list) throws JSONException {
            // Writes the same seven keys that readItems reads.
            JSONArray array = new JSONArray();
            for (AudioItem item : list) {
                JSONObject json = new JSONObject();
                json.put("uri", item.uri);
                json.put("title", item.title);
                json.put("description", item.description);
                json.put("artist", item.artist);
                json.put("album", item.album);
                json.put("year", item.year);
                json.put("type", item.type != null ? item.type.name() : null);
                array.put(json);
            }
            return array;
        }
    }
}
