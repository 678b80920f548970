/*
 * Loads a stored cache map on the IntentService worker thread, makes it available through
 * AudioCacheService, then reports the outcome by local broadcast. load is also called directly by
 * AudioCacheUpdater.
 */
package com.ixdaren.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from app files into a new AudioCacheMap, registers it with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.ixdaren.acc.extra.FILENAME");
        String result = "LOADED";
        try {
            // registerCache runs only after a complete read; on any IOException it is not called
            // at all.
            AudioCacheService.registerCache(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result word ends the action, so receivers filter on e.g. the name ending in
        // FILE_NOT_FOUND; the copied extras tell them which file the answer is for.
        Intent reply = new Intent("com.ixdaren.acc.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // FileNotFoundException is a subclass of IOException, which is why onHandleIntent catches
        // it first, to tell a missing file apart from a failed read.
        InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }
}
