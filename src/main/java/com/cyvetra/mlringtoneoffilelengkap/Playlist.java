/*
 * A screen's track list with a cursor and an optional shuffled play order. The cursor holds an
 * item index; advance and previous turn it into a position in play order through positionOf, step,
 * and turn it back through indexAt. PlaylistBuilder makes a list from resource arrays, fetching
 * m3u lists over HTTP. PlaylistLoader saves and reads a list as JSON. Both can be cancelled from
 * another thread through a volatile state that their work checks between steps.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen and a cursor that moves through them in play order: the list's own
 * order, or the order {@link #shuffle()} made while the shuffle mode is SHUFFLE.
 */
class Playlist {

    /** The play order. The name is stored in preferences. */
    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** What happens at the end of a track and of the list. The name is stored in preferences. */
    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** How the builder treats `m3u` entries: AUTOMATIC fetches the list and adds its entries. */
    enum ExpandMode {
        /**
         * AUTOMATIC is the only value, so build() expands every m3u entry.
         */
        AUTOMATIC
    }

    /** Why the cursor moves on: a user's request, or the track finishing by itself. */
    enum AdvanceReason {
        MANUAL,
        TRACK_FINISHED
    }

    /** The owning screen's class name. */
    String id;
    String title;
    /** The asset folder of the tracks whose source is ASSET. */
    String folder;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state while this list is handed over; Stopped until the service plays it. */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    String description;
    String author;
    String version;
    String category;

    /**
     * Kept as passed to the constructor; no method here adds or removes items.
     */
    private final List<AudioItem> items;
    /** Item indexes in shuffled play order. */
    private int[] order;
    /**
     * Holds an item index, not a play-order position; it is -1 only when the list is empty.
     */
    private int currentIndex;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        // Three items start with order [0, 1, 2] and the cursor on 0.
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Whether any entry of the screen's arrays is an `m3u` list that must be expanded. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only indexes present in both arrays are checked; unlike the builder, arrays of different
        // lengths are not an error here.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("m3u".equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called before the screens compare lists in the service sync; no state needs checking. */
    static void checkState() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, null for an invalid index. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cursor, -1 for an empty list. */
    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Moves the cursor to index; an invalid index leaves it where it is. */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /** Whether the index holds a track with a uri to play. */
    boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        // A null or empty uri makes the track unplayable, as does an invalid index.
        return item != null && !TextUtils.isEmpty(item.uri);
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Moves the cursor to the next track in play order. A track that finished by itself is
     * repeated under ONE_TRACK; at the end of the list only ALL_TRACKS wraps to the start.
     * @return false when the cursor stays because the end was reached (or the list is empty)
     */
    boolean advance(AdvanceReason reason) {
        // With no items there is nowhere to move, so the call fails before it reads the order.
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that finished by itself repeats under ONE_TRACK; a MANUAL advance still
        // moves on.
        if (reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With SHUFFLE and order [2, 0, 1], a cursor on item 0 is at position 1, so the next
        // position is 2, which is item 1.
        int position = positionOf(currentIndex) + 1;
        // With three items, a cursor at position 2 gives 3, the end. Only ALL_TRACKS wraps to
        // position 0; the other modes leave the cursor where it was.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order; at the start only ALL_TRACKS wraps
     * to the end.
     * @return false when the cursor stays because the start was reached (or the list is empty)
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Mirror of advance: position 0 gives -1, which wraps to the last position under
        // ALL_TRACKS only.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    void shuffle() {
        // A Fisher–Yates shuffle of the existing order, drawing j from 0..i so each permutation is
        // equally likely.
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Swaps the current item to the front. Order [1, 2, 0] with cursor 0 becomes [0, 2, 1].
        // With an empty list the cursor is -1, nothing matches, and nothing moves.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /** The index of the first item that is the same entry as item, -1 if none. */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Equality here is whatever AudioItem.isSameAs decides.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this uri, -1 if none. */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the item at index, null for an invalid index. */
    String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Whether other is the same screen's list: same id and folder (false for null). */
    boolean isSamePlaylist(Playlist other) {
        // Ignores title, tracks, modes and cursor, so two lists for the same screen match even
        // after one has been rebuilt.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(folder, other.folder);
    }

    /** Whether other is the very same list object, so shuffling one shuffles both. */
    boolean isSameList(Playlist other) {
        return other == this;
    }

    /**
     * Whether other is a Playlist equal to this one: same id, title, folder, metadata, modes,
     * cursor and tracks (the play order is not compared).
     */
    boolean matches(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist that = (Playlist) other;
        // Any difference in the list's fields, modes, cursor or length ends the check before the
        // tracks are compared.
        if (!TextUtils.equals(id, that.id) || !TextUtils.equals(title, that.title)
                || !TextUtils.equals(folder, that.folder)
                || !TextUtils.equals(description, that.description)
                || !TextUtils.equals(author, that.author)
                || !TextUtils.equals(version, that.version)
                || !TextUtils.equals(category, that.category)
                || repeatMode != that.repeatMode || shuffleMode != that.shuffleMode
                || currentIndex != that.currentIndex || items.size() != that.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            AudioItem a = items.get(i);
            AudioItem b = that.items.get(i);
            // Per track, isSameAs is combined with the tag fields, so tags read later make two
            // otherwise equal lists differ.
            if (!a.isSameAs(b) || !TextUtils.equals(a.description, b.description)
                    || !TextUtils.equals(a.artist, b.artist) || !TextUtils.equals(a.album, b.album)
                    || !TextUtils.equals(a.year, b.year)) {
                return false;
            }
        }
        return true;
    }

    private int positionOf(int index) {
        // Outside SHUFFLE, position and item index are the same number.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // Reached only if the index is absent from order.
        return -1;
    }

    private int indexAt(int position) {
        // Position must be within 0..size-1; advance and previous keep it there before calling.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** The progress of a builder or loader; the managers set CANCELLED from another thread. */
    private enum Progress {
        PENDING,
        RUNNING,
        DONE,
        CANCELLED
    }

    /**
     * Builds a Playlist from a screen's four parallel arrays (file, title, description, type).
     * Types: asset, file, url, stream, and m3u, an http(s) list fetched by {@link #build()} whose
     * entries become url tracks.
     */
    static class PlaylistBuilder {
        String id;
        String title;
        String folder;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String description;
        String author;
        String version;
        String category;

        /**
         * Each entry is {file, title, description, type}, in the order addTracks receives the
         * arrays.
         */
        private final List<String[]> entries = new ArrayList<String[]>();
        /**
         * Set once and never cleared, so a later valid addTracks call still cannot make build()
         * succeed.
         */
        private boolean badInput;
        /**
         * Volatile because cancel() writes it from another thread while build() reads it.
         */
        private volatile Progress progress = Progress.PENDING;
        /**
         * The m3u connection in progress, published so cancel() can disconnect it from its own
         * thread.
         */
        private volatile HttpURLConnection connection;

        /** A builder for the screen context; the id defaults to its class name. */
        PlaylistBuilder(Context context) {
            // The runtime class, so an Activity subclass gives its own name, which becomes the
            // playlist id.
            id = context.getClass().getName();
        }

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of four string-array resources. */
        PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /** Adds one track per index; arrays of different lengths make {@link #build()} fail. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Null or mismatched arrays add nothing; they only mark the build as failed.
            if (files == null || titles == null || descriptions == null || types == null
                    || titles.length != files.length || descriptions.length != files.length
                    || types.length != files.length) {
                badInput = true;
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        /**
         * Makes the playlist, fetching each m3u list.
         * @return null for bad input (arrays of different lengths, an unknown type, an m3u list
         * that is not http(s) or cannot be read) or when cancelled
         */
        Playlist build() {
            // A cancel before build() starts returns null without any work or network access.
            if (progress == Progress.CANCELLED) {
                return null;
            }
            // Overwrites PENDING, so isRunning() is true for the rest of the build, including
            // while m3u lists are fetched.
            progress = Progress.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            boolean ok = !badInput;
            // The loop stops at the first failure, so later entries are not examined and no
            // further list is fetched.
            for (int i = 0; ok && i < entries.size(); i++) {
                String[] entry = entries.get(i);
                String type = entry[3];
                if ("m3u".equals(type) && expandMode == ExpandMode.AUTOMATIC) {
                    // The list's own file, title and description become the url, the fallback
                    // title and the description of each of its tracks.
                    ok = expand(entry[0], entry[1], entry[2], items);
                } else if ("asset".equals(type)) {
                    items.add(new AudioItem(AudioItem.Source.ASSET, entry[0], entry[1], entry[2]));
                } else if ("file".equals(type)) {
                    items.add(new AudioItem(AudioItem.Source.FILE, entry[0], entry[1], entry[2]));
                } else if ("url".equals(type)) {
                    items.add(new AudioItem(AudioItem.Source.URL, entry[0], entry[1], entry[2]));
                } else if ("stream".equals(type)) {
                    items.add(new AudioItem(AudioItem.Source.STREAM, entry[0], entry[1], entry[2]));
                } else {
                    // An unknown or null type fails the whole build rather than being skipped.
                    ok = false;
                }
            }
            // A cancel during the loop is caught here even if every entry succeeded, and the
            // partly filled list is dropped.
            if (!ok || progress == Progress.CANCELLED) {
                return null;
            }
            progress = Progress.DONE;
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.version = version;
            playlist.category = category;
            // The new list's cursor is on item 0, so shuffling keeps the first track first.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Fetches an http(s) m3u list and adds one url track per entry line. A track takes its
         * title from the entry's #EXTINF line, else the list's title.
         */
        private boolean expand(String uri, String listTitle, String listDescription, List<AudioItem> items) {
            // A null uri or a scheme other than http(s) fails the build without any network
            // access.
            if (uri == null || !(uri.startsWith("http://") || uri.startsWith("https://"))) {
                return false;
            }
            HttpURLConnection running = null;
            try {
                URL url = new URL(uri);
                // For an http or https URL, openConnection returns an HttpURLConnection, so this
                // cast holds after the scheme check.
                running = (HttpURLConnection) url.openConnection();
                // Published before the cancel check: a cancel that came earlier is caught by that
                // check, and a later one finds this connection and disconnects it.
                connection = running;
                if (progress == Progress.CANCELLED) {
                    return false;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(running.getInputStream(), "UTF-8"));
                try {
                    String entryTitle = null;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        // "#EXTINF:123,Song" gives the title "Song". A line without a comma is
                        // ignored and keeps any title read earlier.
                        if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0) {
                            entryTitle = line.substring(line.indexOf(',') + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Relative lines are resolved against the list's own URL, so a bare
                            // file name refers to the list's directory.
                            items.add(new AudioItem(AudioItem.Source.URL, new URL(url, line).toString(),
                                    entryTitle != null ? entryTitle : listTitle, listDescription));
                            // An EXTINF title applies only to the next track line.
                            entryTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
                // A cancel that arrived after the reading finished still fails the build.
                return progress != Progress.CANCELLED;
            } catch (IOException e) {
                return false;
            } catch (RuntimeException e) {
                // A cancel's disconnect from another thread can fail the request this way.
                if (progress != Progress.CANCELLED) {
                    throw e;
                }
                return false;
            } finally {
                if (running != null) {
                    running.disconnect();
                }
            }
        }

        /** Stops a build, also from another thread; build() then returns null. */
        void cancel() {
            // The state is set before the disconnect, so a failure caused by the disconnect in
            // expand finds CANCELLED and is not rethrown.
            progress = Progress.CANCELLED;
            // Read once into a local, since expand may replace the field between the null check
            // and the disconnect.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        boolean isCancelled() {
            return progress == Progress.CANCELLED;
        }

        boolean isRunning() {
            return progress == Progress.RUNNING;
        }

        boolean isPending() {
            return progress == Progress.PENDING;
        }
    }

    /**
     * Saves a Playlist as a JSON file in app-private storage and reads it back.
     */
    static class PlaylistLoader {

        /** A manager sets CANCELLED from another thread to stop a read. */
        enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * PENDING until open or save starts. Volatile because a manager may set CANCELLED from
         * another thread.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in wall-clock ms. */
        long timestamp;

        private Playlist playlist;

        /** A loader to read a file with {@link #open}. */
        PlaylistLoader() {
        }

        /** A loader to save playlist with {@link #save}. */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a cancel while reading leaves the loader without a playlist.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a saved playlist
         */
        void open(Context context, String filename) throws IOException {
            // A cancel before open starts leaves the state CANCELLED and reads nothing.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // The whole file is read before this check, so a cancel is only seen after reading
                // and before parsing.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // An unknown source name makes valueOf throw IllegalArgumentException, which
                    // the catch below turns into FAILED and an IOException; the mode names below
                    // are handled the same way.
                    AudioItem item = new AudioItem(AudioItem.Source.valueOf(track.getString("source")),
                            string(track, "uri"), string(track, "title"), string(track, "description"));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    items.add(item);
                }
                Playlist read = new Playlist(items);
                read.id = string(json, "id");
                read.title = string(json, "title");
                read.folder = string(json, "folder");
                read.description = string(json, "description");
                read.author = string(json, "author");
                read.version = string(json, "version");
                read.category = string(json, "category");
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // A saved cursor that is out of range leaves the new list's default: 0, or -1 when
                // it is empty.
                read.setCurrentIndex(json.getInt("currentIndex"));
                // The play order is not saved, so a new one is made that starts at the restored
                // cursor.
                if (read.shuffleMode == ShuffleMode.SHUFFLE) {
                    read.shuffle();
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
                // A cancel during parsing leaves the state CANCELLED even though playlist is set,
                // so createPlaylist still returns null.
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("not a saved playlist: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist {@link #open} read, null before a successful open or after a cancel. */
        Playlist createPlaylist(Context context) {
            // Returns a playlist only in DONE, so a failed or cancelled open gives null even if a
            // playlist was stored.
            return state == LoaderState.DONE ? playlist : null;
        }

        /** Writes the playlist with the save time as its timestamp, replacing any older file. */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // The same time goes into the file and into the field, so a later open gives back
                // exactly this value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                // put with a null value leaves the key out of the object; string() reads a missing
                // key back as null, so null fields survive the round trip.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("version", playlist.version);
                json.put("category", playlist.category);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // The cursor is saved as an item index; the shuffled order is not saved.
                json.put("currentIndex", playlist.currentIndex);
                json.put("timestamp", timestamp);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("source", item.source.name());
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name. Data goes straight into
                // the file, so a failed write can leave a partial file behind.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static String string(JSONObject json, String key) {
            // isNull is true for a missing key and for JSON null; optString alone would not return
            // null for either.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
