/*
 * Prepares a Robolectric application so screen tests can run activities against real service
 * instances. install resets static state, mounts storage, and gives every MediaPlayer source a
 * 10-second duration. It also creates the audio and cache services and registers their binders for
 * binds. settle pumps the main looper and hands each recorded start to the matching instance.
 * Other services are created once and reused from running, and IntentService worker loopers are
 * drained between rounds. install must run before start, which builds the activity and then
 * settles.
 */
package com.ixdaren.acc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out, for the screen tests and the app start: the bound
 * services' binders, media info for every MediaPlayer data source, mounted external storage, and
 * delivery of the service starts that Robolectric only records.
 */
public final class ScreenHost {
    /**
     * Public so tests can reach the same instances that binds and delivered starts use.
     */
    public static AudioService audioService;
    public static AudioCacheService cacheService;
    /**
     * One counter for all services, so every delivered start gets a distinct, rising id.
     */
    private static int startId;
    /** One running instance a service class, as on Android: a CANCEL reaches the download it stops. */
    private static final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * settle compares each recorded intent with filterEquals against these two bind intents.
     * Action, component, data and categories must all match for an intent to be skipped as a bind.
     */
    private static final Intent AUDIO_BIND = new Intent("com.ixdaren.acc.audio.action.START")
            .setClassName("com.ixdaren.acc", AudioService.class.getName());
    private static final Intent CACHE_BIND = new Intent()
            .setClassName("com.ixdaren.acc", AudioCacheService.class.getName());

    private ScreenHost() {
    }

    public static void install() {
        // Drops any LocalBroadcastManager left from an earlier test before anything below can
        // fetch one.
        uninstall();
        // Runs before the services are created, so their Playlist and Map statics start null.
        resetStatics();
        running.clear();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Duration 10000 ms with no preparation delay, for every data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // The binder comes from the same instance that settle delivers starts to, so bound calls
        // and started commands reach one object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        // Robolectric answers a bind by its intent, else with the default above (AudioService).
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(CACHE_BIND,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** LocalBroadcastManager's singleton outlives a test: its receivers would hear later tests. */
    public static void uninstall() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    public static <A extends Activity> A start(Class<A> activityClass) {
        A activity = Robolectric.buildActivity(activityClass).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper and delivers recorded service starts until nothing moves for a while. */
    @SuppressWarnings("unchecked")
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        int quiet = 0;
        // Runs at most 500 rounds and stops after ten rounds in a row with no start. Each quiet
        // round sleeps 20 ms, so an idle settle takes about 200 ms, giving background threads that
        // long to post more work.
        for (int round = 0; round < 500 && quiet < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                idleWorkers();
                quiet++;
                sleep();
                continue;
            }
            // Any start resets the count, so ten quiet rounds must follow the last start.
            quiet = 0;
            if (intent.filterEquals(AUDIO_BIND) || intent.filterEquals(CACHE_BIND)) {
                continue; // Robolectric lists binds with the starts; Android starts nothing for them
            }
            // Every recorded start must name its component; the class name chooses which instance
            // receives it.
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, ++startId);
            } else {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    // Built on first start with that intent and kept, so a later CANCEL reaches
                    // the same instance as the job it should stop.
                    Service service = running.get(type);
                    if (service == null) {
                        service = Robolectric.buildService(type, intent).create().get();
                        running.put(type, service);
                    }
                    service.onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    // An unknown class name fails the test rather than dropping the start.
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Waits until each running IntentService's worker has handled what it was given. */
    private static void idleWorkers() {
        for (Service service : running.values()) {
            if (service instanceof IntentService) {
                try {
                    // IntentService keeps its worker looper in this private field; idling that
                    // looper returns once its queued intents have been handled.
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    shadowOf((Looper) field.get(service)).idle();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Static state outlives a test in Robolectric's sandbox: playlists and cache maps start empty. */
    private static void resetStatics() {
        // Only these classes are reset; a class that gains static playlists or maps must be added
        // here.
        String[] names = {"AudioCacheService", "AudioService", "Audio448241_PlaylistManager",
                "Audio448249_PlaylistManager", "Audio448250_PlaylistManager",
                "Audio448265_PlaylistManager", "Audio448269_PlaylistManager"};
        for (String name : names) {
            try {
                for (Field field : Class.forName("com.ixdaren.acc." + name).getDeclaredFields()) {
                    int mod = field.getModifiers();
                    // Only non-final statics typed Playlist or any Map are set to null; final
                    // fields and all other types keep their values.
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)
                            && (field.getType() == Playlist.class || Map.class.isAssignableFrom(field.getType()))) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
