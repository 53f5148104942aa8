package com.pelrevo.rizak;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground worker that records a finished download in a cache file other than the one
 * AudioCacheService has open. SET_DOWNLOADED marks KEY downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the map read from the file, else a new map),
 * writes that map to the file, and answers with a SAVED, ERROR or CANCELLED local broadcast that
 * carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). Stopping the
 * service before the write makes it CANCELLED.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0xCAC6;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground right away.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.player.extra.KEY");
        String path = intent.getStringExtra("com.example.player.extra.PATH");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
            && path != null && path.length() > 0) {
            if (cancelled) {
                result = "CANCELLED";
            } else {
                try {
                    AudioCacheMap map = AudioCacheService.getCache(filename);
                    if (map == null) {
                        try {
                            map = AudioCacheLoader.readFile(this, filename);
                        } catch (FileNotFoundException e) {
                            map = new AudioCacheMap(null);
                        }
                    }
                    map.setFileName(key, new File(path).getName());
                    map.setDownloaded(key, true);
                    map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    String json = map.toJson();
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheSaver.writeFile(this, filename, json);
                        result = "SAVED";
                    }
                } catch (IOException | JSONException e) {
                    result = "ERROR";
                }
            }
        }
        Intent broadcast = new Intent("com.example.player.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = intent.getExtras();
        if (extras != null)
            broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
