/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread.
 * onHandleIntent reads the track, its asset folder and the sound type from the intent extras,
 * opens the source through open() and copies it into storage with copy(). It then records a media
 * store entry and, when that entry exists, makes it the system default for the type. The outcome
 * is reported with one local broadcast whose action changes from ERROR to RINGTONE_SET only after
 * the default is set.
 */
package com.ixdaren.acc;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification or alarm sound: copies it into the shared Ringtones,
 * Notifications or Alarms folder, adds the copy to the media store as that kind of sound and sets
 * it as the default for the type. Broadcasts RINGTONE_SET, or ERROR when it fails.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ixdaren.acc.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ixdaren.acc.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means ringtone.
        int type = intent.getIntExtra("com.ixdaren.acc.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure action, so every IOException path broadcasts ERROR; only a created
        // entry that became the default replaces it.
        String result = "com.ixdaren.acc.SetRingtoneService.ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The copy keeps the source's file name, the last segment of its URI; for example
            // "tracks/bell.ogg" gives "bell.ogg".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three known types exactly one kind flag is true, and IS_MUSIC is false, so
            // the entry is marked as a sound, not music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            InputStream in = open(item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store places the file in the folder itself; the copy is written
                    // through the new entry.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null insert skips the copy and leaves uri null, so no default is set and
                    // ERROR is broadcast.
                    if (uri != null) {
                        copy(in, resolver.openOutputStream(uri));
                    }
                }
                else {
                    // Before Android 10 the file goes straight into the public folder, which is
                    // created first if needed; the result of mkdirs is not checked.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // FileOutputStream replaces any existing file of the same name in that folder.
                    copy(in, new FileOutputStream(file));
                    // The file is registered by path only after its bytes are written, so the new
                    // entry points at a complete file.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
            finally {
                // The source stream is closed whichever branch ran or failed; copy() closes only
                // the output stream.
                in.close();
            }
            // Only a created entry is made the default for the type, and only then does the result
            // become RINGTONE_SET.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "com.ixdaren.acc.SetRingtoneService.RINGTONE_SET";
            }
        }
        catch (IOException e) {
            // Failures to open, read or write end here, with the result still ERROR.
            e.printStackTrace();
        }
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * An asset from the playlist's folder, else the copy the audio cache downloaded (the screens'
     * cache file is "audio_cache.dat"), else the remote file itself.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // With a folder the asset path is folder + "/" + uri, e.g. folder "bells" and uri "a.ogg"
        // open "bells/a.ogg"; a null or empty folder means uri is the asset path itself.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A missing cache or an uncached URI falls through to opening the remote file.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        // Opens a fresh download of the URL; the caller closes the stream.
        return new URL(item.uri).openStream();
    }

    /**
     * Streams all of in into out in 8192-byte chunks and closes out even when a read or write
     * throws; in stays open for the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop; a 0 count ends it as
            // well.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }
}
