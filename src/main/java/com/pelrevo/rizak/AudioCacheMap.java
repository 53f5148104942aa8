package com.pelrevo.rizak;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: one CacheItem per key (a track's location) with the cached
 * file's name, its downloaded flag, its status and its stored playback position. Setters create a
 * missing entry; status changes go to statusListener. Cached files live in getDirectory(), the
 * folder "AudioCache" of external storage. Backed by a ConcurrentHashMap, so the activity's
 * background sync can read and update it while the main thread does too.
 */
public class AudioCacheMap {
    /** The shared empty map; it ignores every change. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public volatile AudioCacheApi.StatusListener statusListener;
    /** Told about cached files the map deletes itself (a file replaced by setFileName). */
    public volatile DeleteListener deleteListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener listener) {
        deleteListener = listener;
    }

    public boolean containsKey(String key) {
        return key != null && items.containsKey(key);
    }

    /** The key's entry itself, or CacheItem.empty() when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /** Sets the status and tells statusListener when it changed. */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        if (item == null || status == null || item.status == status)
            return;
        item.status = status;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item != null)
            item.downloaded = downloaded;
    }

    /** Sets the stored playback position; 0 resets it. */
    public void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null)
            item.progress = progress;
    }

    /**
     * Sets the name of the key's file in getDirectory(). A different file the entry named before
     * is deleted in the background and the result reported to deleteListener.
     */
    public void setFileName(final String key, String filename) {
        CacheItem item = obtain(key);
        if (item == null)
            return;
        String old = item.filename;
        item.filename = (filename != null) ? filename : "";
        if (old != null && old.length() > 0 && !old.equals(item.filename)) {
            final String path = getDirectory() + "/" + old;
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        DeleteListener listener = deleteListener;
                        if (listener != null)
                            listener.onFileDeleted(key, path, success);
                    }
                }).execute(path);
            }
        }
    }

    /** Full path of the key's file in getDirectory(), or "" when the key has no file name. */
    public String getFilePath(String key) {
        String filename = getItem(key).filename;
        if (filename == null || filename.length() == 0)
            return "";
        return getDirectory() + "/" + filename;
    }

    /** The folder "AudioCache" on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A file name unique to the key: the SHA-1 of the key in hex, plus the extension of the key's
     * last path segment when it has one. Example: "http://host/a/song.mp3?x=1" gives
     * "<40 hex digits>.mp3".
     */
    public String createFileName(String key) {
        String name = key;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0)
            end = query;
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end)
            end = fragment;
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && dot < name.length() - 1) {
            extension = name.substring(dot);
            for (int i = 1; i < extension.length(); i++) {
                if (!Character.isLetterOrDigit(extension.charAt(i))) {
                    extension = "";
                    break;
                }
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString() + extension;
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds copies of the other map's entries whose keys this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this || this == EMPTY)
            return;
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            items.putIfAbsent(entry.getKey(), entry.getValue().copy());
    }

    /** The entries as a JSON array of {key, filename, downloaded, status, progress} records. */
    String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject record = new JSONObject();
            record.put("key", entry.getKey());
            record.put("filename", item.filename);
            record.put("downloaded", item.downloaded);
            record.put("status", item.status.name());
            record.put("progress", item.progress);
            array.put(record);
        }
        return array.toString();
    }

    /** A new map, without listeners, holding the records toJson wrote. */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.filename = record.optString("filename", "");
            item.downloaded = record.optBoolean("downloaded", false);
            try {
                item.status = CacheItem.CacheStatus.valueOf(record.optString("status", "NONE"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown cache status in record " + i);
            }
            item.progress = record.optInt("progress", 0);
            map.items.put(record.getString("key"), item);
        }
        return map;
    }

    /** The key's entry, created when missing; null for a null key or for EMPTY. */
    private CacheItem obtain(String key) {
        if (key == null || this == EMPTY)
            return null;
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = new CacheItem();
            item = items.putIfAbsent(key, created);
            if (item == null)
                item = created;
        }
        return item;
    }
}
