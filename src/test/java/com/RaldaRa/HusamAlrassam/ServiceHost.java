/*
 * Sets up a Robolectric world where started services, AsyncTasks and main-looper messages run only
 * when runStartedServices is called, so a test decides when work happens and then sees its final
 * broadcasts. Callers must call start or runStartedServices after sending a request, and close
 * when done, since the receiver registration and several static fields outlive the host.
 */
package com.RaldaRa.HusamAlrassam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Android's part under Robolectric, for the tests and the start: a phone with storage mounted that
 * runs every service the app starts (one AudioCacheService, a new instance of each IntentService)
 * and its background tasks, and keeps the local broadcasts with the given actions.
 */
final class ServiceHost extends BroadcastReceiver {

    static final String CACHE = "com.example.audioapp.AudioCache.";
    static final String EXTRA = "com.example.audioapp.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper as local broadcasts are delivered, in arrival order; tests index
     * it directly.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * AsyncTask work queued here runs only inside runAll, never on its own thread.
     */
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();
    /**
     * Null until the first AudioCacheService start; that single controller then receives every
     * later cache intent.
     */
    private ServiceController<AudioCacheService> cacheController;
    /**
     * Increases with each cache start so the service sees a new start id every time.
     */
    private int startId;

    ServiceHost(final String... actions) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Replaces the AsyncTask executor for the whole process, so every task the app starts
        // waits in backgroundTasks.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction(action);
        }
        // An IntentFilter matches only if every category of the intent is in the filter, so
        // broadcasts carrying the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        broadcasts.add(intent);
    }

    /** The last part of each kept broadcast's action, in order. */
    List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (final Intent intent : broadcasts) {
            // Keeps the text after the last dot, e.g. an action ending in broadcast.PLAYLIST_SAVED
            // gives PLAYLIST_SAVED.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    Intent cacheIntent(final String action) {
        return new Intent(CACHE + "action." + action).setClass(app, AudioCacheService.class);
    }

    /** Starts the service as Android would, then runs whatever follows from it. */
    void start(final Intent intent) {
        // Robolectric only records the start; nothing runs until runStartedServices pulls it.
        app.startService(intent);
        runStartedServices();
    }

    /** Binds to AudioCacheService, starting it first if it is not running. */
    AudioCacheService bind() {
        if (cacheController == null) {
            // The START intent passes through run, which creates cacheController, so it is set
            // before the next line reads it.
            start(cacheIntent("START"));
        }
        final Intent intent = new Intent(app, AudioCacheService.class);
        return ((LocalBinder<AudioCacheService>) cacheController.get().onBind(intent)).getService();
    }

    /** Runs the started services, background tasks and main looper until nothing is left. */
    void runStartedServices() {
        Intent intent;
        do {
            // Tasks run before the looper idles so results they post to the main thread are
            // handled in the same pass. The loop ends only after a pass that found no started
            // service and left no queued task, since each step can queue work for the others.
            backgroundTasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                run(intent);
            }
        } while (intent != null || backgroundTasks.hasQueuedTasks());
    }

    private void run(final Intent intent) {
        // AudioCacheService is kept alive across starts so its in-memory state persists; any other
        // component is taken to be an IntentService and gets a new instance per start.
        if (AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
            if (cacheController == null) {
                cacheController = Robolectric.buildService(AudioCacheService.class, intent).create();
            }
            cacheController.withIntent(intent).startCommand(0, ++startId);
            return;
        }
        final ServiceController<? extends IntentService> controller;
        try {
            controller = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Start id 1 suits each fresh instance; the service is destroyed only after its worker has
        // been drained.
        controller.create().startCommand(0, 1);
        drain(controller.get());
        controller.destroy();
    }

    /** Waits until the IntentService's worker has handled what it was given. */
    static void drain(final IntentService service) {
        // IntentService handles intents on a private looper; reading that field by reflection and
        // idling it runs every queued intent.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    /** Stops what this host runs and forgets the app's process-wide state. */
    void close() {
        if (cacheController != null) {
            cacheController.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
        // These static fields survive the host, so clearing them keeps one test's cache map and
        // playlist from leaking into the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        PlaylistManager.setLoadedPlaylist(null);
        AudioService.currentPlaylist = null;
    }
}
