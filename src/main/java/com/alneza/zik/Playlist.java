/*
 * Holds a fixed list of AudioItems with a current row, repeat and shuffle modes, and steps through
 * it either by row number or through a separate play-order array. PlaylistBuilder makes one from
 * parallel resource arrays, expanding podcast entries by fetching and parsing RSS feeds; addTracks
 * must finish before build(), which hands the builder's item list to the playlist. PlaylistStore
 * writes a playlist's rows, play order, modes and current index to a private JSON file and reads
 * them back. Its state field may be set to CANCELLED by another thread.
 */
package com.alneza.zik;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen. Indices are row positions: shuffling changes only the order in which
 * next() and previous() visit the rows, never the rows themselves.
 */
public class Playlist {
    /**
     * ONE_TRACK matters only for completions in next(); ALL_TRACKS makes step() wrap at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Under SHUFFLE, step() walks order[] instead of row numbers.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Saved by name() and read with valueOf, like RepeatMode and ShuffleMode, so renaming a
     * constant makes earlier saved files fail to load.
     */
    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL is a user's step; COMPLETED is AudioService's when a track ends. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owning screen's class name; playlists with one id are the same playlist. */
    public String id;
    /** The asset folder that asset uris are relative to. */
    public String folder;
    public PlaylistSource source;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /**
     * Read by PlaylistAdapter to pick a row's marker; PlaylistStore neither saves nor loads it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String category;
    public String artworkUrl;
    /**
     * No code here reorders or removes rows, so an index names the same row for the playlist's
     * life.
     */
    private final List<AudioItem> items;
    /**
     * -1 for an empty list; setCurrentIndex and a loaded file can set any value, so readers go
     * through isValidIndex.
     */
    private int currentIndex;
    /** The rows in the order they are played under SHUFFLE. */
    private int[] order;

    /**
     * Starts at row 0 with the identity order: three items give currentIndex 0 and order {0, 1,
     * 2}. An empty list gives -1 and an empty order.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    /** Null when there is no row at index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Same bounds rule as getItem: null outside 0..size()-1.
     */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** The index is stored as given, even when no row exists there. */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Null while currentIndex is -1 or past the last row.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track of the play order. ONE_TRACK repeats the track when it completes,
     * but a manual step moves on. At the end, ALL_TRACKS wraps and the others stay and return false.
     */
    public boolean next(AdvanceReason reason) {
        // A completion under ONE_TRACK leaves currentIndex unchanged; the result is true only when
        // that index names a row to replay.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        return step(1);
    }

    public boolean previous() {
        return step(-1);
    }

    /**
     * Moves delta places through the play order. Example: 4 rows, sequential, ALL_TRACKS, current
     * 3, delta 1 gives 4, which wraps to 0. With OFF the same step returns false and keeps 3.
     */
    private boolean step(int delta) {
        int count = items.size();
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // Under SHUFFLE the current row's place in order[] is used. A row not found there gives
        // -1, so a step of +1 lands on the first position, as does currentIndex -1 when
        // sequential.
        int position = (shuffled ? positionInOrder(currentIndex) : currentIndex) + delta;
        // The count-0 test comes first so floorMod never divides by zero. Outside ALL_TRACKS, a
        // position past either end fails without moving.
        if (count == 0 || (repeatMode != RepeatMode.ALL_TRACKS && (position < 0 || position >= count))) {
            return false;
        }
        // floorMod keeps wrapped positions non-negative: -1 with 4 rows becomes 3, where % would
        // give -1.
        position = Math.floorMod(position, count);
        // Under SHUFFLE the position maps back to a row: order {2, 0, 1} at position 1 gives row
        // 0.
        currentIndex = shuffled ? order[position] : position;
        return true;
    }

    /**
     * Linear search of order[]; -1 when the row is absent, as for currentIndex -1.
     */
    private int positionInOrder(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new play order; the rows keep their positions. */
    public void shuffle() {
        Random random = new Random();
        // Fisher-Yates shuffle in place: each i, from the end down, swaps with a random j in 0..i,
        // giving every permutation equal odds. currentIndex is untouched, so the current row stays
        // current but its place in the order moves.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int row = order[i];
            order[i] = order[j];
            order[j] = row;
        }
    }

    /**
     * Compares play orders element by element, so any two unshuffled playlists of equal length
     * match; null never does.
     */
    public boolean hasSameOrder(Playlist other) {
        return other == this || (other != null && Arrays.equals(order, other.order));
    }

    /**
     * Matches by id alone, so two null ids count as the same playlist; rows and order are not
     * compared.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * First row whose item matches the given one by AudioItem.matches, or -1; with duplicates,
     * only the first is found.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds the first row whose uri is
     * null.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Callers keep this call before comparing playlists; there is nothing to prepare. */
    public static void checkState() {
    }

    /** True when the track types hold a podcast entry, which must be expanded off the main thread. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Only the types array is read, through the same parse as addTracks, so the answer agrees
        // with whether addTracks will open a feed.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types: entry
     * i of each describes one track. A podcast entry is expanded by fetching its RSS feed, so
     * addTracks with podcast entries must run off the main thread; cancel() may be called from
     * another thread meanwhile.
     */
    public static class PlaylistBuilder {
        /** The asset folder, which becomes the playlist's folder. */
        public String path;
        public String id;
        /**
         * Defaults copied by build() unless the caller sets them first.
         */
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String description;
        public String author;
        public String category;
        public String artworkUrl;
        /**
         * Collects tracks across every addTracks call; build() passes this very list to the
         * playlist without copying it.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Set by the first addTracks and never cleared; isPending reads it.
         */
        private volatile boolean started;
        /**
         * True only while an addTracks call runs; cleared in finally, also after a failure.
         */
        private volatile boolean running;
        /**
         * Volatile so that a cancel() on another thread stops the loops in addTracks and readFeed
         * at their next check.
         */
        private volatile boolean cancelled;
        /**
         * The current feed connection, published so that cancel() on another thread can disconnect
         * it. It stays set after readFeed returns.
         */
        private volatile HttpURLConnection connection;
        /**
         * Set when a feed fails and never cleared, so one bad feed makes every later build()
         * return null.
         */
        private boolean failed;

        /**
         * Leaves id and path null; both are public and can be set before build().
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String path) {
            this.id = id;
            this.path = path;
        }

        /** Reads the four arrays; for lists without podcast entries, so it does no network. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            // The arrays are indexed together, so titles, descriptions and types need at least as
            // many entries as files.
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // Both flags go up before the loop, so isPending and isRunning reflect the call at
            // once.
            started = true;
            running = true;
            try {
                // Stops between entries once cancel() is seen; entries already added stay.
                // Example: three entries with the second a podcast give the first track, then each
                // feed item, then the third track.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // Feed tracks go in at this entry's place in the list, not at the end.
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], type, titles[i], descriptions[i]));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // The first failing feed ends the whole call; later entries are not read, and
                // build() will return null.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Adds one url track for each feed item with an enclosure. The channel's author, category,
         * description and image become the playlist's.
         */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            // Stored in the field before reading, so cancel() can disconnect it while
            // getInputStream or the parser waits on the network.
            connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                boolean inImage = false;
                // The state kept across events is the open item, if any, and whether an image
                // element is open.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // An item without an enclosure url is dropped.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event == XmlPullParser.END_TAG && "image".equals(name)) {
                        inImage = false;
                    } else if (event != XmlPullParser.START_TAG) {
                        // text is read with nextText at its start tag
                    } else if ("item".equals(name)) {
                        // Feed items become URL tracks whose uri comes from the enclosure; title
                        // and description stay null unless those elements appear.
                        item = new AudioItem(null, AudioItem.TrackType.URL, null, null);
                    } else if (item != null) {
                        // Inside an item only these three children are read. nextText consumes the
                        // text up to the child's end tag, so the next event comes after that tag.
                        if ("enclosure".equals(name)) {
                            // Takes the enclosure's url attribute; a later enclosure in the same
                            // item replaces it.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            item.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            item.description = parser.nextText();
                        }
                    } else if ("image".equals(name)) {
                        // RSS puts the address in a url child, iTunes in an href attribute
                        inImage = true;
                        // An href sets the artwork at once; an RSS image sets it later from its
                        // url child.
                        String href = parser.getAttributeValue(null, "href");
                        if (href != null) {
                            artworkUrl = href;
                        }
                    } else if (inImage) {
                        // Inside an image only url is read, so the image's own title or
                        // description never overwrites the channel's.
                        if ("url".equals(name)) {
                            artworkUrl = parser.nextText();
                        }
                    } else if ("description".equals(name)) {
                        // Channel-level fields: only tags outside items and images reach here. A
                        // later occurrence overwrites an earlier one, and with several feeds in
                        // one build the last feed's values win.
                        description = parser.nextText();
                    } else if ("author".equals(name)) {
                        author = parser.nextText();
                    } else if ("category".equals(name)) {
                        // iTunes-style categories carry the name in a text attribute; plain RSS
                        // categories hold it as element text.
                        String text = parser.getAttributeValue(null, "text");
                        category = text != null ? text : parser.nextText();
                    }
                }
            } finally {
                // Disconnects on every exit, also after an exception or a cancel.
                connection.disconnect();
            }
        }

        /** Null when a feed could not be read or the build was cancelled. */
        public Playlist build() {
            // A cancelled or failed build returns null even when items were read.
            if (failed || cancelled) {
                return null;
            }
            // The builder's own list becomes the rows; later addTracks calls on this builder would
            // also change this playlist.
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.folder = path;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artworkUrl = artworkUrl;
            // A SHUFFLE playlist starts at row 0 but with a random play order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Stops an expansion, also one waiting on the network. */
        public void cancel() {
            // The flag is written before the disconnect, so a loop interrupted by it sees the
            // cancel at its next check.
            cancelled = true;
            // Read once into a local because readFeed may replace the field between the null check
            // and the call.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True until addTracks is first called; fromResources counts, since it calls
            // addTracks.
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Loads and saves a playlist as a JSON file in the app's files folder. A manager may set state
     * to CANCELLED from another thread; a load then stops between items.
     */
    public static class PlaylistStore {
        /**
         * load goes LOADING, then LOADED or FAILED; save goes SAVING, then SAVED or FAILED.
         * CANCELLED is set only from outside.
         */
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the load loop.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for saving, or by a load that finishes without a cancel;
         * otherwise null.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException, a read error IOException. Content that is
         * not a playlist sets state FAILED without throwing.
         */
        public void load(Context context, String fileName) throws IOException {
            // If opening or reading then throws, the state stays LOADING.
            state = LoaderState.LOADING;
            // The whole file is read into memory before parsing.
            String text = read(context.openFileInput(fileName));
            try {
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                // Checks for CANCELLED before each item. A cancelled load still parses the
                // remaining fields but does not publish them.
                for (int i = 0; i < array.length() && state != LoaderState.CANCELLED; i++) {
                    JSONObject o = array.getJSONObject(i);
                    // uri and type are required and the rest optional. A type name that is no
                    // TrackType constant throws IllegalArgumentException and fails the load.
                    AudioItem item = new AudioItem(o.getString("uri"),
                            AudioItem.TrackType.valueOf(o.getString("type")),
                            o.optString("title", null), o.optString("description", null));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.composer = o.optString("composer", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                // id, source, both modes, currentIndex, order and timestamp are required; a
                // missing one throws JSONException and sets FAILED.
                loaded.id = json.getString("id");
                loaded.folder = json.optString("folder", null);
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.artworkUrl = json.optString("artworkUrl", null);
                JSONArray order = json.getJSONArray("order");
                // Copies saved entries up to the row count; positions past a shorter saved order
                // keep their identity values.
                for (int i = 0; i < order.length() && i < loaded.order.length; i++) {
                    loaded.order[i] = order.getInt(i);
                }
                // Only a load still in LOADING publishes; after a cancel, playlist and timestamp
                // keep their earlier values.
                if (state == LoaderState.LOADING) {
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    state = LoaderState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Covers missing or mistyped fields and enum names that valueOf rejects.
                state = LoaderState.FAILED;
            }
        }

        /**
         * Reads to end of stream in 8 KB chunks and decodes the bytes as UTF-8, matching save().
         * The stream is closed even when a read throws.
         */
        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        public Playlist toPlaylist(Context context) {
            // Null until a load finishes, unless the constructor was given a playlist.
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor, which must be non-null. The timestamp is
         * taken first and kept even if the write fails.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            timestamp = System.currentTimeMillis();
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Enums go by name() to match valueOf in load. org.json's put drops a key
                    // whose value is null, so null strings are left out, and load's optString
                    // turns them back into null.
                    items.put(new JSONObject().put("uri", item.uri).put("type", item.type.name())
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("composer", item.composer));
                }
                JSONArray order = new JSONArray();
                // The play order is saved so that a shuffled playlist resumes in the same order.
                for (int row : playlist.order) {
                    order.put(row);
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("folder", playlist.folder).put("source", playlist.source.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("artworkUrl", playlist.artworkUrl)
                        .put("order", order).put("items", items);
                // MODE_PRIVATE replaces any earlier file of this name in the app's files folder.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Reached only after the stream has closed; an IOException from opening, writing
                // or closing leaves the state at SAVING.
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so that callers see every save failure as an IOException.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
