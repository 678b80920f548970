/*
 * Records a finished download and persists it, running on the IntentService worker thread in the
 * foreground. It prefers the registered map so in-memory readers see the change at once, and
 * relies on AudioCacheLoader.load and AudioCacheSaver.save for file access.
 */
package com.ixdaren.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the registered
 * map, else the stored file, else a new map) and writes that file. Answers SAVED or ERROR with
 * the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.ixdaren.acc.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.ixdaren.acc.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, which is saved but never registered. Any
                    // other IOException from load skips the update and reports ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // Downloaded flag and path are set before the state, so a status listener fired by
            // setState already sees the final path.
            map.setDownloaded(key, true);
            map.setPath(key, intent.getStringExtra("com.ixdaren.acc.extra.PATH"));
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.ixdaren.acc.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied back, so receivers get KEY and PATH with the answer.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
