/*
 * Drives PlaylistManager through its LOAD, EXPAND, SAVE and CANCEL actions as a started service
 * and checks the local broadcasts it sends, the playlist it keeps in process-wide state, the
 * playlist it hands to AudioService and the status it persists. Every request goes through a
 * ServiceHost, which records the broadcasts registered in setUp and runs each started service to
 * completion before the next assertion. Status is read back through a separate ContextWrapper, so
 * tests see only what was stored. tearDown closes the host, clearing the static playlists between
 * tests.
 */
package com.RaldaRa.HusamAlrassam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are built from the package prefix the manager reports, while extra keys use the
     * fixed EXTRA string; both must match what the manager reads.
     */
    private static final String PREFIX = PlaylistManager.getPackagePrefix();
    private static final String EXTRA = "com.example.audioapp.PlaylistManager.extra.";

    private ServiceHost host;

    @Before
    public void setUp() {
        // Only these five broadcast actions are recorded; anything else the manager sends is not
        // kept.
        host = new ServiceHost(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Writes a one-track playlist into the app's private files directory, where a load finds it by
     * file name; the timestamp is what the tests vary to get FRESH or STALE.
     */
    private void writePlaylist(final String name, final long timestamp) throws IOException {
        Files.write(host.app.getFileStreamPath(name).toPath(), ("{\"timestamp\": " + timestamp
                + ", \"id\": \"evening\", \"name\": \"Evening\", \"tracks\": [{\"file\": \"a.mp3\","
                + " \"title\": \"A\", \"description\": \"First\", \"trackType\": \"audio\"}]}").getBytes());
    }

    private Intent intent(final String action) {
        return new Intent(PREFIX + "action." + action).setClass(host.app,
                PlaylistManager.class);
    }

    /**
     * Builds an EXPAND request from four resource arrays; only the titles array varies, so a test
     * can pass one whose length does not match the others.
     */
    private Intent expand(final int titlesResId) {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Broadcasts are kept in arrival order, so this is the latest reply; it throws if nothing was
     * received.
     */
    private Intent last() {
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    private String lastStatus() {
        return last().getStringExtra(EXTRA + "STATUS");
    }

    private void load(final String name) {
        host.start(PlaylistManager.createLoadIntent(host.app, name));
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(new ContextWrapper(host.app));
    }

    @Test
    public void loadReadsTheFileAndTellsAudioService() throws IOException {
        writePlaylist("evening.json", 1000L);

        load("evening.json");

        final Playlist playlist = PlaylistManager.getLoadedPlaylist();
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals("evening", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Evening", playlist.name);
        assertEquals("First", playlist.tracks.get(0).description);
        // The same object is both kept as the loaded playlist and handed to AudioService.
        assertSame(playlist, AudioService.currentPlaylist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadReportsMissingStaleEmptyAndBrokenFiles() throws IOException {
        // A file that does not exist is reported as NOT_FOUND on the PLAYLIST_NOT_LOADED action.
        load("missing.json");
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", lastStatus());

        // Two days' worth of milliseconds before now; the intent is built by hand here, so it also
        // checks that a raw LOAD with a FILENAME extra is read like createLoadIntent.
        writePlaylist("old.json", System.currentTimeMillis() - 2 * 86400000L);
        host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("STALE", lastStatus());

        // An empty name goes out on the ERROR action rather than PLAYLIST_NOT_LOADED.
        load("");
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_LOADING", lastStatus());

        // Valid JSON that is an array rather than an object fails to load; it shares ERROR_LOADING
        // with the empty name but arrives as PLAYLIST_NOT_LOADED, persists that status and leaves
        // no loaded playlist.
        Files.write(host.app.getFileStreamPath("broken.json").toPath(), "[1, 2]".getBytes());
        load("broken.json");
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("ERROR_LOADING", lastStatus());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertNull(PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void expandAddsTheShippedTracksAndSavesAfterwards() throws IOException {
        writePlaylist("evening.json", 1000L);
        load("evening.json");

        // Expands the single loaded track with the shipped arrays and saves to a new file in the
        // same request, so three broadcasts follow in order: loaded, expanded, saved.
        host.start(expand(R.array.playlist_titles).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json"));

        final Playlist expanded = PlaylistManager.getLoadedPlaylist();
        assertEquals(2, expanded.tracks.size());
        assertEquals("Second track", expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.currentPlaylist);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", host.broadcasts.get(1).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        // Reloading the saved file shows the added track was written out, file name included.
        load("expanded.json");
        assertEquals("track2.mp3",
                PlaylistManager.getLoadedPlaylist().tracks.get(1).file);
    }

    @Test
    public void expandFailsWithNothingLoadedOrArraysOfDifferentLengths() throws IOException {
        // No playlist is loaded yet, since tearDown cleared the static state, so expansion has
        // nothing to extend.
        host.start(expand(R.array.playlist_titles));
        assertEquals("ERROR_EXPANDING", lastStatus());

        writePlaylist("evening.json", 1000L);
        load("evening.json");
        // The platform's phoneTypes array as titles no longer matches the other arrays in length;
        // the failure must leave the loaded playlist at its single track.
        host.start(expand(android.R.array.phoneTypes));
        assertEquals("ERROR_EXPANDING", lastStatus());
        assertEquals(1, PlaylistManager.getLoadedPlaylist().tracks.size());
    }

    @Test
    public void saveWritesTheLoadedPlaylistAndNeedsAName() throws IOException {
        writePlaylist("evening.json", 1000L);
        load("evening.json");

        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertTrue(host.app.getFileStreamPath("copy.json").exists());

        // An empty file name is rejected with ERROR_SAVING.
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_SAVING", lastStatus());
    }

    @Test
    public void cancelStopsExpandingAndLoading() throws IOException {
        writePlaylist("evening.json", 1000L);
        load("evening.json");
        // Each request runs on its own freshly built manager so that CANCEL is handed over before
        // the worker looper is idled, while the request is still queued.
        for (final Intent request : new Intent[] {expand(R.array.playlist_titles),
                PlaylistManager.createLoadIntent(host.app, "evening.json")}) {
            final ServiceController<PlaylistManager> manager =
                    Robolectric.buildService(PlaylistManager.class).create();
            manager.withIntent(request).startCommand(0, 1);
            manager.withIntent(intent("CANCEL")).startCommand(0, 2);
            // drain runs the worker's queue; runStartedServices then handles whatever the manager
            // started and delivers the broadcasts.
            ServiceHost.drain(manager.get());
            host.runStartedServices();
        }

        // Three replies in all: the first load, then one cancellation for each request; neither
        // cancelled request changes the loaded playlist.
        assertEquals(3, host.broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", lastStatus());
        assertEquals(1, PlaylistManager.getLoadedPlaylist().tracks.size());
    }

    @Test
    public void otherComponentsReadThePersistedStatus() {
        final ContextWrapper other = new ContextWrapper(host.app);
        // Nothing stored yet reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());

        // A load that never finished leaves LOADING behind.
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        // LOADING counts for the combined loading check but for neither the expanding check nor
        // the saving check.
        assertTrue(PlaylistManager.isLoadingOrExpanding(other));
        assertFalse(PlaylistManager.isExpanding(other));
        assertFalse(PlaylistManager.isSavingOrExpanding(other));

        // A SAVE without a file name replaces the stored LOADING with ERROR_SAVING, so the loading
        // check turns false.
        host.start(intent("SAVE"));
        assertFalse(PlaylistManager.isLoadingOrExpanding(other));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }
}
