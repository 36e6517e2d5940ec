/*
 * Uses ServiceHost to run the app's cache and playlist services end to end, printing each recorded
 * broadcast as it arrives plus a few results read straight from the services. It binds
 * AudioCacheService first, then drives downloads, a cache save, an optional playlist
 * load-expand-save and finally the two ControlsTest checks, closing the host at the end.
 */
package com.RaldaRa.HusamAlrassam;

import static com.RaldaRa.HusamAlrassam.ServiceHost.CACHE;
import static com.RaldaRa.HusamAlrassam.ServiceHost.EXTRA;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: runs the app's services on Robolectric as a phone would, with
 * -Durls=URL,URL,... (audio files to download) and -Dplaylist=FILE (a playlist file to load,
 * expand and save), and prints what the app does. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final String MANAGER = PlaylistManager.getPackagePrefix();
    private static final String PLAYLIST_EXTRA = "com.example.audioapp.PlaylistManager.extra.";

    private ServiceHost host;
    /**
     * Count of broadcasts already printed, so each printBroadcasts call prints only the new ones.
     */
    private int printed;

    private void printBroadcasts() {
        for (; printed < host.broadcasts.size(); printed++) {
            final Intent intent = host.broadcasts.get(printed);
            // Shortens the action to the word before .broadcast. plus the broadcast name, e.g.
            // a.b.AudioCache.broadcast.DOWNLOADED becomes AudioCache DOWNLOADED; each extra
            // follows as its key's last part, an equals sign and its value.
            final StringBuilder line = new StringBuilder(intent.getAction().replaceFirst(".*\\.(\\w+)\\.broadcast\\.", "$1 "));
            for (final String key : intent.getExtras().keySet()) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                        .append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
    }

    @Test
    public void run() throws Exception {
        // Registers every cache and playlist broadcast action so all replies get printed.
        host = new ServiceHost(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.CANCELLED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED",
                MANAGER + "broadcast.ERROR");
        final AudioCacheService service = host.bind();
        System.out.println("open cache file audio_cache.map");
        // Loads the cache map with false as the second argument; runStartedServices then lets any
        // work this started finish.
        service.loadCacheMap("audio_cache.map", false);
        host.runStartedServices();
        // Without -Durls the empty default splits into one empty string, so one DOWNLOAD with an
        // empty URI is still sent.
        final String[] urls = System.getProperty("urls", "").split(",");
        for (final String url : urls) {
            // Each download runs to completion before its broadcasts are printed, so output stays
            // in request order.
            host.start(host.cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
            printBroadcasts();
        }
        // Saves the cache map under the same name it was loaded from.
        host.start(host.cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.map"));
        printBroadcasts();
        for (final String url : urls) {
            // Reads each item's status and path directly from the bound service after the save.
            System.out.println("item " + url + " " + service.getItem(url).status + " " + service.getItemPath(url));
        }

        final String playlist = System.getProperty("playlist", "");
        if (!playlist.isEmpty()) {
            final String name = new File(playlist).getName();
            // Copies the file into the app's files directory under its own name, where a load by
            // that name finds it; Files.copy fails if that name already exists there.
            Files.copy(new File(playlist).toPath(), host.app.getFileStreamPath(name).toPath());
            host.start(PlaylistManager.createLoadIntent(host.app, name));
            // Expands with the shipped arrays and saves back over the same file name.
            host.start(new Intent(MANAGER + "action.EXPAND").setClass(host.app,
                            PlaylistManager.class)
                    .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(PLAYLIST_EXTRA + "FILENAME", name));
            printBroadcasts();
            System.out.println("playlist status " + PlaylistManager.readStatus(
                    new ContextWrapper(host.app)));
        }

        // A separate activity for the controls checks; the helpers are the same ones ControlsTest
        // asserts on.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("ColumnGridLayoutManager, 2 columns, 1000 px wide: span count "
                + ControlsTest.spanCountWhenLaidOut(activity, activity));
        System.out.println("CustomCheckboxPreference title wraps: "
                + !ControlsTest.boundCheckboxTitle(activity, "Keep downloaded audio for listening offline").isSingleLine());
        host.close();
    }
}
