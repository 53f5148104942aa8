package com.pelrevo.rizak;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.UUID;

/**
 * An ordered list of tracks with a current position and shuffle / repeat modes. PlaylistExpander
 * builds one from the track arrays; PlaylistStore writes it to and reads it from a JSON file.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: a track ended by itself. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    private static Random random;

    public String id, name, folder, ownerClassName;
    public String[] files, titles, descriptions, types;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    /** Index into items of the current track, -1 when there is none. */
    public int position = -1;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indexes, the play order while shuffleMode is SHUFFLE. */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private Playlist() {
    }

    /** Rebuilds the playlist a store holds: the one it was made from or the one it loaded. */
    public Playlist(PlaylistStore store, Context context) {
        Playlist source = store.playlist;
        if (source == null) throw new IllegalStateException("The store holds no playlist");
        id = source.id;
        name = source.name;
        folder = source.folder;
        ownerClassName = source.ownerClassName;
        files = source.files;
        titles = source.titles;
        descriptions = source.descriptions;
        types = source.types;
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        updateMode = source.updateMode;
        position = source.position;
        items = new ArrayList<>(source.items);
        shuffleOrder = source.shuffleOrder == null ? null : new ArrayList<>(source.shuffleOrder);
    }

    /** Reads the bool resource playlist_expandable: whether the playlist is loaded and expanded by the manager. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Creates the random source shuffle() uses, once. */
    public static synchronized void ensureInitialized() {
        if (random == null) random = new Random();
    }

    public int getCurrentIndex() {
        return position;
    }

    /** Makes item i current; an invalid index leaves no current track. */
    public void setCurrentIndex(int i) {
        position = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return position != -1 && position == i;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public String getLocation(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.location;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * Moves to the next track in play order and returns it, or returns null (position unchanged)
     * when playback should end. An automatic advance with ONE_TRACK replays the current track;
     * ALL_TRACKS wraps from the last to the first.
     */
    public AudioItem next(AdvanceType type) {
        int count = size();
        if (count == 0) return null;
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
            return getCurrentItem();
        }
        int order = orderOf(position);
        if (order + 1 < count) {
            position = itemAt(order + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = itemAt(0);
        } else {
            return null;
        }
        return getCurrentItem();
    }

    /**
     * Moves to the previous track in play order and returns it. At the first track it wraps to
     * the last with ALL_TRACKS and otherwise stays on the first.
     */
    public AudioItem previous() {
        int count = size();
        if (count == 0) return null;
        int order = orderOf(position);
        if (order > 0) {
            position = itemAt(order - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = itemAt(count - 1);
        } else {
            position = itemAt(0);
        }
        return getCurrentItem();
    }

    /** Makes a new random play order over all items. */
    public void shuffle() {
        ensureInitialized();
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) order.add(i);
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** Same playlist (same id), whatever its contents and position. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Play-order rank of item index i (-1 for none), reshuffling first if the order doesn't fit. */
    private int orderOf(int i) {
        if (!isValidIndex(i)) return -1;
        if (shuffleMode != ShuffleMode.SHUFFLE) return i;
        ensureShuffleOrder();
        return shuffleOrder.indexOf(i);
    }

    /** Item index at play-order rank k. */
    private int itemAt(int k) {
        if (shuffleMode != ShuffleMode.SHUFFLE) return k;
        ensureShuffleOrder();
        return shuffleOrder.get(k);
    }

    private void ensureShuffleOrder() {
        if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
    }

    /** Builds a playlist from its name, modes and track arrays; the manager can cancel a build. */
    public static class PlaylistExpander {
        public enum Source { NONE, RESOURCES }

        public enum State { IDLE, STARTING, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.IDLE;
        public Source source = Source.NONE;
        public String name, folder, ownerClassName;
        public String[] files, titles, descriptions, types;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final String id;

        /** The id comes from the name given later; the owner defaults to the context's class. */
        public PlaylistExpander(Context context) {
            this.id = null;
            this.ownerClassName = context.getClass().getName();
        }

        /** Rebuilds the playlist with this id (from the name when null). */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Sets all four track arrays. */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Takes the track arrays read from resources; a null array keeps the one already set. */
        public PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            source = Source.RESOURCES;
            if (files != null) this.files = files;
            if (titles != null) this.titles = titles;
            if (descriptions != null) this.descriptions = descriptions;
            if (types != null) this.types = types;
            return this;
        }

        /**
         * Builds the playlist, one item per file. Returns null when cancelled before or while
         * building.
         */
        public Playlist build() {
            if (!moveTo(State.STARTING)) return null;
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : idFor(name);
            playlist.name = name;
            playlist.folder = folder != null ? folder : folderOf(name);
            playlist.ownerClassName = ownerClassName;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.types = types;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.updateMode = updateMode;
            if (!moveTo(State.RUNNING)) return null;
            int count = files == null ? 0 : files.length;
            for (int i = 0; i < count; i++) {
                if (isCancelled()) return null;
                playlist.items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                        AudioItem.Type.fromValue(entry(types, i))));
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            if (!moveTo(State.FINISHED)) return null;
            return playlist;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Sets the state unless the build was cancelled; false when cancelled. */
        private synchronized boolean moveTo(State next) {
            if (state == State.CANCELLED) return false;
            state = next;
            return true;
        }

        private static String entry(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        /** The same name always gives the same id, so a rebuilt playlist isSameAs the old one. */
        private static String idFor(String name) {
            if (name == null) return null;
            return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
        }

        /** The part of the name before '/', or "" when it has none. */
        private static String folderOf(String name) {
            if (name == null) return "";
            int slash = name.indexOf('/');
            return slash < 0 ? "" : name.substring(0, slash);
        }
    }

    /** Writes a playlist as JSON and reads one back from the app's files. */
    public static class PlaylistStore {
        public enum SaveState { IDLE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        public volatile SaveState saveState = SaveState.IDLE;
        /** When the playlist was written: set by write, read back by load. */
        public long savedAtMillis;
        /** The playlist to write, or the one load read. */
        Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return saveState == SaveState.CANCELLED;
        }

        /** Writes the playlist as UTF-8 JSON, stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            savedAtMillis = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("id", nullable(playlist.id));
                json.put("name", nullable(playlist.name));
                json.put("folder", nullable(playlist.folder));
                json.put("ownerClassName", nullable(playlist.ownerClassName));
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("updateMode", playlist.updateMode.name());
                json.put("position", playlist.position);
                json.put("savedAtMillis", savedAtMillis);
                json.put("files", toJson(playlist.files));
                json.put("titles", toJson(playlist.titles));
                json.put("descriptions", toJson(playlist.descriptions));
                json.put("types", toJson(playlist.types));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("title", nullable(item.title));
                    o.put("description", nullable(item.description));
                    o.put("location", nullable(item.location));
                    o.put("album", nullable(item.album));
                    o.put("artist", nullable(item.artist));
                    o.put("year", nullable(item.year));
                    o.put("type", item.type == null ? JSONObject.NULL : item.type.name());
                    items.put(o);
                }
                json.put("items", items);
                if (playlist.shuffleOrder != null) {
                    JSONArray order = new JSONArray();
                    for (Integer i : playlist.shuffleOrder) order.put(i.intValue());
                    json.put("shuffleOrder", order);
                } else {
                    json.put("shuffleOrder", JSONObject.NULL);
                }
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads a playlist written by write from the app's file fileName. Throws
         * FileNotFoundException when there is no such file and IOException when it can't be read
         * or parsed. Returns early, leaving saveState CANCELLED, when cancelled meanwhile.
         */
        public void load(Context context, String fileName) throws IOException {
            saveState = SaveState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) return;
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) return;
            Playlist loaded = new Playlist();
            long savedAt;
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                loaded.id = string(json, "id");
                loaded.name = string(json, "name");
                loaded.folder = string(json, "folder");
                loaded.ownerClassName = string(json, "ownerClassName");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                loaded.files = strings(json, "files");
                loaded.titles = strings(json, "titles");
                loaded.descriptions = strings(json, "descriptions");
                loaded.types = strings(json, "types");
                savedAt = json.getLong("savedAtMillis");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) return;
                    JSONObject o = items.getJSONObject(i);
                    String type = string(o, "type");
                    AudioItem item = new AudioItem(string(o, "title"), string(o, "description"),
                            string(o, "location"), type == null ? null : AudioItem.Type.valueOf(type));
                    item.album = string(o, "album");
                    item.artist = string(o, "artist");
                    item.year = string(o, "year");
                    loaded.items.add(item);
                }
                loaded.position = json.getInt("position");
                if (!json.isNull("shuffleOrder")) {
                    JSONArray order = json.getJSONArray("shuffleOrder");
                    loaded.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) loaded.shuffleOrder.add(order.getInt(i));
                }
            } catch (JSONException | IllegalArgumentException e) {
                saveState = SaveState.ERROR;
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
            if (isCancelled()) return;
            playlist = loaded;
            savedAtMillis = savedAt;
            saveState = SaveState.LOADED;
        }

        private static Object nullable(String s) {
            return s == null ? JSONObject.NULL : s;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static Object toJson(String[] array) {
            if (array == null) return JSONObject.NULL;
            JSONArray json = new JSONArray();
            for (String s : array) json.put(nullable(s));
            return json;
        }

        private static String[] strings(JSONObject json, String key) throws JSONException {
            if (json.isNull(key)) return null;
            JSONArray array = json.getJSONArray(key);
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) result[i] = array.isNull(i) ? null : array.getString(i);
            return result;
        }
    }
}
