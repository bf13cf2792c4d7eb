package com.mivorio.dev662530.app850641;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, in display order, with the current track and a play order for
 * shuffling. Playlists are made by a PlaylistExpander from a screen's track arrays, or read back
 * from the playlist file by a PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /**
     * Why the current track moves on: the user asked for it, or the track played to its end.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * The metadata fields the playlist managers carry from a playlist to its expansion, each under
     * the name its manager uses. They are saved with the playlist.
     */
    static final String[] METADATA = { "creator", "image", "annotation", "info", "settings", "source", "options",
            "extras", "parentId", "owner", "social", "artist", "album", "year", "genre", "description", "totalDuration",
            "artwork", "trackCount", "imageUrl", "author", "website", "copyright", "subtitle" };
    private static final String[] FIELDS = { "id", "title", "folder" };
    private static final String[] ITEM_FIELDS = { "url", "title", "description", "artist", "album", "year" };

    /** The class name of the screen that owns the playlist. */
    public String id;
    public String title;
    /** The asset folder that asset tracks are relative to; null or "" for none. */
    public String folder;
    public ExpansionMode expansionMode;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String creator, image, annotation, info, settings, source, options, extras, parentId, owner, social,
            artist, album, year, genre, description, totalDuration, artwork, trackCount, imageUrl, author, website,
            copyright, subtitle;

    private final List<AudioItem> items = new ArrayList<>();
    /** The display indices in play order. */
    private int[] order = new int[0];
    private int currentIndex = -1;

    Playlist() {
    }

    private void setItems(List<AudioItem> newItems) {
        items.addAll(newItems);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return the current track's index, or -1 when there is none */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** @return the index of this very item, or -1 */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** @return the index of the first item at this location, or -1 */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url))
                return i;
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Moves to the next track in play order. A completed track is played again while one track
     * repeats. Past the last track the list starts again while all tracks repeat; otherwise a
     * manual move stays on the last track, and a completed one leaves no current track.
     */
    public void advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return;
        move(1, reason == AdvanceReason.MANUAL);
    }

    /** Moves to the previous track in play order; before the first, to the last while all tracks repeat. */
    public void previous() {
        move(-1, true);
    }

    private void move(int step, boolean manual) {
        int count = items.size();
        if (count == 0)
            return;
        int position = Math.max(positionOf(currentIndex) + step, -1);
        if (position < 0 || position >= count) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                position = (position + count) % count;
            } else if (manual) {
                position = position < 0 ? 0 : count - 1;
            } else {
                currentIndex = -1;
                return;
            }
        }
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index)
                return position;
        }
        return -1;
    }

    /**
     * Makes a new random play order. The display order and the current index stay as they are.
     */
    public void shuffle() {
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * @return whether the other playlist is the same screen's playlist, even as another instance
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** @return whether the other object is this very playlist */
    public boolean isEqualTo(Object other) {
        return equals(other);
    }

    /** @return whether the other playlist is the same playlist in the same play order */
    public boolean hasSameOrder(Playlist other) {
        return other == this || (isSamePlaylist(other) && Arrays.equals(order, other.order));
    }

    /**
     * Called by the screens before they compare their playlist with the service's. The comparisons
     * need nothing prepared.
     */
    public static void prepareComparison() {
    }

    /**
     * A playlist that holds a web track or a live stream is expandable: the screen's playlist
     * manager builds it off the main thread and keeps it in the playlist file. A playlist of asset
     * tracks only is built by the screen itself.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (TrackType.valueOf(types[i]) != TrackType.ASSET)
                return true;
        }
        return false;
    }

    /**
     * Copies the named public fields, which both objects declare.
     */
    static void copyFields(Object from, Object to, String[] names) {
        try {
            for (String name : names)
                to.getClass().getField(name).set(to, from.getClass().getField(name).get(from));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject toJson(JSONObject json, Object from, String[] names)
            throws JSONException, NoSuchFieldException, IllegalAccessException {
        for (String name : names)
            json.putOpt(name, from.getClass().getField(name).get(from));
        return json;
    }

    private static void fromJson(JSONObject json, Object to, String[] names)
            throws NoSuchFieldException, IllegalAccessException {
        for (String name : names)
            to.getClass().getField(name).set(to, json.optString(name, null));
    }

    /**
     * Shared by the loader and the expander: a new one is pending, then runs, and ends finished,
     * failed or cancelled. A cancel set from another thread is not overwritten.
     */
    abstract static class Job {
        public volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        void end(PlaylistLoader.LoaderState end) {
            if (state != PlaylistLoader.LoaderState.CANCELLED)
                state = end;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistLoader.LoaderState.FAILED;
        }
    }

    /**
     * Reads and writes a playlist file, a JSON object in the app's private files. Set state to
     * CANCELLED to cancel a load.
     */
    public static class PlaylistLoader extends Job {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** When the file was saved, in milliseconds since the epoch; known after load. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is not a playlist leaves the loader failed and throws an
         * IOException, as a read error does.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            end(LoaderState.RUNNING);
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                for (String line; (line = reader.readLine()) != null && !isCancelled(); )
                    text.append(line);
            } finally {
                reader.close();
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                Playlist read = new Playlist();
                fromJson(json, read, FIELDS);
                fromJson(json, read, METADATA);
                if (json.has("expansionMode"))
                    read.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                List<AudioItem> list = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemJson = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    fromJson(itemJson, item, ITEM_FIELDS);
                    item.type = TrackType.valueOf(itemJson.getString("type"));
                    list.add(item);
                }
                read.setItems(list);
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); i++)
                    read.order[i] = order.getInt(i);
                read.currentIndex = json.getInt("currentIndex");
                playlist = read;
                end(LoaderState.FINISHED);
            } catch (JSONException | NoSuchFieldException | IllegalAccessException | IllegalArgumentException
                    | IndexOutOfBoundsException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** @return the playlist that load read */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            end(LoaderState.RUNNING);
            String text;
            try {
                JSONObject json = toJson(toJson(new JSONObject(), playlist, FIELDS), playlist, METADATA);
                json.put("timestamp", System.currentTimeMillis());
                json.putOpt("expansionMode", playlist.expansionMode);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                    items.put(toJson(new JSONObject(), item, ITEM_FIELDS).put("type", item.type.name()));
                json.put("items", items);
                JSONArray order = new JSONArray();
                for (int index : playlist.order)
                    order.put(index);
                json.put("order", order);
                text = json.toString();
            } catch (JSONException | NoSuchFieldException | IllegalAccessException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            end(LoaderState.FINISHED);
        }
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays: files, titles, descriptions and
     * types (TrackType names). A screen makes one with its own context; a playlist manager makes
     * one with the id and title of the playlist it expands.
     */
    public static class PlaylistExpander extends Job {
        /** The playlist's asset folder. */
        public String storageKey;
        /** The class name of the owning screen; the playlist's id. */
        public String ownerClassName;
        public String title;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String creator, image, annotation, info, settings, source, options, extras, parentId, owner, social,
                artist, album, year, genre, description, totalDuration, artwork, trackCount, imageUrl, author, website,
                copyright, subtitle;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.ownerClassName = id;
            this.title = title;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds one track for each file, until cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            end(PlaylistLoader.LoaderState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++)
                items.add(new AudioItem(files[i], TrackType.valueOf(types[i]), titles[i], descriptions[i]));
            end(PlaylistLoader.LoaderState.FINISHED);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.title = title;
            playlist.folder = storageKey;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            copyFields(this, playlist, METADATA);
            playlist.setItems(items);
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }
}
