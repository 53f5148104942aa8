/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step is recorded through setStatus into
 * private SharedPreferences, so the static isExpanding-style checks can read progress from any
 * component without a service instance. The working playlist lives in a static field shared across
 * intents: LOAD and EXPAND replace it on success, and EXPAND and SAVE act on it, so EXPAND or SAVE
 * needs an earlier successful LOAD. CANCEL is handled on the main thread in onStartCommand, which
 * flags the store, expander and instance that the worker checks after loading or building.
 */
package com.pelrevo.rizak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225248_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one intent, and every EXPAND or SAVE works on whatever the last
     * successful LOAD or EXPAND left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this expander,
     * or the store below, cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore fileStore;
    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * report its name.
     */
    private volatile PlaylistState status;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL intent and never cleared here, so later LOAD and EXPAND intents handled by
     * the same instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audio225248_PlaylistManager() {
        super("Audio225248_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the persisted status keeps its old value
        // until the first setStatus call.
        this.status = PlaylistState.UNKNOWN;
    }

    /**
     * Passing a max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would use a default of one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.pelrevo.rizak.Audio225248.PlaylistManager.action.LOAD", null, context, Audio225248_PlaylistManager.class);
        intent.putExtra("com.pelrevo.rizak.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.pelrevo.rizak.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a Playlist only when the stored data loads and is fresh enough. Otherwise it returns
     * null after setting STALE, NOT_FOUND or ERROR_LOADING, or, on cancel or a store error, with
     * the status left at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // The new store is kept in the field before loading, so a CANCEL arriving during the load
        // can mark this store cancelled.
        this.fileStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        try {
            // The time is taken before loading, so a slow load does not add to the measured age.
            long now = System.currentTimeMillis();
            this.fileStore.load(this, fileName);
            if (this.fileStore.isCancelled() || this.fileStore.saveState == Playlist.PlaylistStore.SaveState.ERROR) return null;
            // Example: with a one-day max age of 86,400,000 and a save 90,000,000 ms ago, the age
            // exceeds the limit and the result is STALE; a negative age from a save time in the
            // future is also stale.
            long age = now - this.fileStore.savedAtMillis;
            // A max age of zero or less disables the staleness check
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                this.setStatus(PlaylistState.STALE);
            } else {
                playlist = new Playlist(this.fileStore, this);
                this.setStatus(PlaylistState.FRESH);
                // The service is told before onHandleIntent makes the playlist current and sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistState.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistState.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status written by setStatus; a null preferences object or an absent key yields
     * UNKNOWN.
     */
    static PlaylistState readStatus(ContextWrapper contextWrapper) {
        PlaylistState playlistState = PlaylistState.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pelrevo.rizak.Audio225248.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) return playlistState;
        if (!sharedPreferences.contains("STATUS")) return playlistState;
        return PlaylistState.valueOf(sharedPreferences.getString("STATUS", PlaylistState.UNKNOWN.name()));
    }

    public static String actionPrefix() {
        return "com.pelrevo.rizak.Audio225248.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the app's private file and broadcasts PLAYLIST_SAVED, or sets
     * ERROR_SAVING and broadcasts ERROR. A null playlist or a null or empty name fails before any
     * file is opened.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistState.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistState.SAVING);
        // The store is held in the field so that onDestroy and CANCEL can see its save state.
        this.fileStore = new Playlist.PlaylistStore(playlist);
        try {
            this.fileStore.saveState = Playlist.PlaylistStore.SaveState.SAVING;
            DataOutputStream dataOutputStream = null;
            try {
                // MODE_PRIVATE overwrites an existing file of that name.
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, Context.MODE_PRIVATE)));
                this.fileStore.write(dataOutputStream);
                this.fileStore.saveState = Playlist.PlaylistStore.SaveState.SAVED;
            } catch (IOException writeError) {
                this.fileStore.saveState = Playlist.PlaylistStore.SaveState.ERROR;
                throw writeError;
            }
            finally {
                // The inner finally still closes the stream if flush throws.
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.flush();
                    } finally {
                        dataOutputStream.close();
                    }
                }
            }
            // Reached only when write, flush and close all succeeded; an IOException from any of
            // them lands in the catch below.
            this.setStatus(PlaylistState.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.pelrevo.rizak.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(intent);
            // This return keeps the success path from falling through to the error status below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.setStatus(PlaylistState.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * status.
     */
    private void setStatus(PlaylistState playlistState) {
        this.status = playlistState;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelrevo.rizak.Audio225248.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString("STATUS", playlistState.name());
        editor.commit();
    }

    /**
     * Sends an ERROR broadcast carrying the current status name, so callers set the failure status
     * first. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelrevo.rizak.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.pelrevo.rizak.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.pelrevo.rizak.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read only the persisted status, so they answer from any component that has a
     * context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio225248_PlaylistManager.readStatus(contextWrapper) == PlaylistState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState playlistState = Audio225248_PlaylistManager.readStatus(contextWrapper);
        return playlistState == PlaylistState.LOADING || playlistState == PlaylistState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState playlistState = Audio225248_PlaylistManager.readStatus(contextWrapper);
        return playlistState == PlaylistState.SAVING || playlistState == PlaylistState.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path sends through the broadcaster, so it must exist before any intent is
        // handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so its write is not marked cancelled. Otherwise a store
        // still loading or saving becomes CANCELLED.
        if (this.status != PlaylistState.SAVING) {
            if (this.fileStore != null) {
                if (this.fileStore.saveState == Playlist.PlaylistStore.SaveState.LOADING || this.fileStore.saveState == Playlist.PlaylistStore.SaveState.SAVING) {
                    this.fileStore.saveState = Playlist.PlaylistStore.SaveState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.state == Playlist.PlaylistExpander.State.RUNNING || this.expander.state == Playlist.PlaylistExpander.State.STARTING) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, handling one intent at a time in the order they arrive.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.pelrevo.rizak.Audio225248.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the name is checked, so isLoadingOrExpanding is true
                // for the whole load.
                this.setStatus(PlaylistState.LOADING);
                String fileName = intent.getStringExtra("com.pelrevo.rizak.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the max age defaults to one day.
                long maxAgeMillis = intent.getLongExtra("com.pelrevo.rizak.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistState.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                } else {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after loading and wins over a loaded playlist. In
                    // that case the service has already been told, but the playlist never becomes
                    // current.
                    if (this.cancelled || this.fileStore != null && this.fileStore.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistState.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The playlist becomes current before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see the new one.
                        Audio225248_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.pelrevo.rizak.PlaylistManager.extra.FILENAME", fileName);
                        broadcast.putExtra("com.pelrevo.rizak.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    } else {
                        // A null playlist without cancellation sends the status loadPlaylist left,
                        // such as STALE or NOT_FOUND, so receivers can tell why.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.pelrevo.rizak.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.pelrevo.rizak.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.pelrevo.rizak.Audio225248.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistState.EXPANDING);
                Playlist playlist = Audio225248_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each extra names a string-array resource, and the four arrays are passed to
                    // the expander together.
                    int filesResId = intent.getIntExtra("com.pelrevo.rizak.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pelrevo.rizak.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pelrevo.rizak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pelrevo.rizak.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.pelrevo.rizak.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null file name also passes this test, so saving can be requested with no
                    // name; savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.pelrevo.rizak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expanded = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistState.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is stored in the field before building, so CANCEL or
                            // onDestroy can stop it mid-build. It starts from the current
                            // playlist's folder, titles, files and types.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.folder = playlist.folder;
                            this.expander.titles = playlist.titles;
                            this.expander.files = playlist.files;
                            this.expander.types = playlist.types;
                            expanded = this.expander.withEntries(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked after the build because a cancel can arrive during it. The field may
                    // still hold an expander from an earlier EXPAND when none was built here.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistState.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        this.setStatus(PlaylistState.EXPANDED);
                        // The order is: notify the service, broadcast, make the expanded playlist
                        // current, then save if asked. The save reports its own PLAYLIST_SAVED or
                        // ERROR broadcast.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.pelrevo.rizak.Audio225248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        Audio225248_PlaylistManager.setCurrentPlaylist(expanded);
                        broadcast.putExtra("com.pelrevo.rizak.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(broadcast);
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, fileName);
                        }
                    } else {
                        // Reached whenever no expanded playlist was produced and the expander is
                        // not cancelled, for example when getResources returned null.
                        this.setStatus(PlaylistState.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistState.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else {
                if ("com.pelrevo.rizak.Audio225248.PlaylistManager.action.SAVE".equals(action)) {
                    // SAVING is set here and set again inside savePlaylist once its argument
                    // checks pass.
                    this.setStatus(PlaylistState.SAVING);
                    this.savePlaylist(Audio225248_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.pelrevo.rizak.PlaylistManager.extra.FILENAME"));
                    return;
                }
                if ("com.pelrevo.rizak.Audio225248.PlaylistManager.action.CANCEL".equals(action)) {
                    // handled in onStartCommand
                }
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
     * waiting behind the intent being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.pelrevo.rizak.Audio225248.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.fileStore != null) {
                    this.fileStore.saveState = Playlist.PlaylistStore.SaveState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which marks any store or expander still
                // in progress as cancelled.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued through the superclass, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
