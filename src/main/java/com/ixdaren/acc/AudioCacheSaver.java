/*
 * Persists a registered cache map to app-private storage on the IntentService worker thread,
 * holding the foreground while it does. save and notification are shared with AudioCacheUpdater,
 * so both services write files the same way and use the same notification.
 */
package com.ixdaren.acc;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to that file in app files and answers SAVED or
 * ERROR (also when no cache is registered). Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start, before the request is queued, so the service is in
        // the foreground before any write begins; it uses the same notification id as the updater.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.ixdaren.acc.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // Any IOException leaves result at ERROR, as does a map that is not registered.
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
            }
        }
        Intent reply = new Intent("com.ixdaren.acc.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and the updater, only the file name is copied into the reply, not the
        // request's other extras.
        reply.putExtra("com.ixdaren.acc.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the contents of an existing file, so the file holds only this
        // write.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            // Closing in finally releases the file even when write throws.
            out.close();
        }
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        // The builder only attaches the channel id; from Android O on, the channel must already
        // exist for the notification to be shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }
}
