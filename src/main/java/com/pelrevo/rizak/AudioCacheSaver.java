package com.pelrevo.rizak;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground worker that writes the map AudioCacheService registered under FILENAME to that file
 * in the app's files directory, and answers with a SAVED, ERROR or CANCELLED local broadcast
 * carrying FILENAME. Stopping the service before the write makes it CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 0xCAC5;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Quiet notification on AudioCacheService's "audio_cache" channel for the cache workers. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    /**
     * Replaces the file with the given JSON text. Synchronized so the saver and the updater never
     * write a cache file at the same time.
     */
    static synchronized void writeFile(Context context, String filename, String json) throws IOException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground right away.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                String json = map.toJson();
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    writeFile(this, filename, json);
                    result = "SAVED";
                }
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.player.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
