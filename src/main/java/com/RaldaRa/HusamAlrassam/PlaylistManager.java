/*
 * Keeps one process-wide playlist. LOAD reads it from a JSON file. EXPAND rebuilds its tracks from
 * four string-array resources and may then save the result. SAVE writes it back. A CANCEL is
 * caught on the main thread and marks the current file or expander cancelled. Every outcome goes
 * out as a local broadcast, and the error form carries the status. Successful loads and expansions
 * also hand the playlist to AudioService before broadcasting.
 */
package com.RaldaRa.HusamAlrassam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * results as local broadcasts. Each status change is also persisted so the static checks below can
 * read it without an instance.
 */
public class PlaylistManager extends IntentService {

    /**
     * Returned by getPackagePrefix. It ends with a dot, and every action and broadcast name below
     * is this prefix plus a suffix.
     */
    private static final String STATIC_PACKAGE_NAME =
            "com.example.audioapp.Audioplayer_1602196957_94fe9de25e.PlaylistManager.";
    /**
     * Name of the SharedPreferences file that holds the last status under KEY_STATUS; readStatus
     * and saveStatus must use the same name.
     */
    private static final String STATUS_BUNDLE_TAG =
            "com.example.audioapp.Audioplayer_1602196957_94fe9de25e.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Requests are explicit intents to this service carrying one of these actions. onHandleIntent
     * acts only on LOAD, EXPAND and SAVE.
     */
    private static final String ACTION_LOAD =
            "com.example.audioapp.Audioplayer_1602196957_94fe9de25e.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.example.audioapp.Audioplayer_1602196957_94fe9de25e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.example.audioapp.Audioplayer_1602196957_94fe9de25e.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.example.audioapp.Audioplayer_1602196957_94fe9de25e.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast adds CATEGORY_DEFAULT, so a receiver's IntentFilter must include that
     * category to match.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.example.audioapp.Audioplayer_1602196957_94fe9de25e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.example.audioapp.Audioplayer_1602196957_94fe9de25e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.example.audioapp.Audioplayer_1602196957_94fe9de25e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.example.audioapp.Audioplayer_1602196957_94fe9de25e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.example.audioapp.Audioplayer_1602196957_94fe9de25e.PlaylistManager.broadcast.ERROR";

    /**
     * Extras use a shorter prefix than the actions, so senders and receivers must use these exact
     * constants.
     */
    private static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra, so it must be put as a long. An int value would be ignored, and the
     * one-day default would apply.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The PlaylistStatus name at the time of the broadcast, sent with ERROR and
     * PLAYLIST_NOT_LOADED.
     */
    private static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * EXPAND reads these four resource ids as parallel string arrays: file names, titles,
     * descriptions and track types.
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean. When true and the filename is not empty, EXPAND saves its result to that file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Static lifecycle management

    private static Playlist loadedPlaylist = null;


    // Implementation

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    // Playlist file used for loading and saving playlists.
    private volatile Playlist.PlaylistFile playlistFile;

    // Expands a playlist using string-array resources.
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so none may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * IntentService uses the name for its worker thread.
     */
    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a file is accepted whatever its
     * saved timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component, so the intent always reaches this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L /* Ignore last-saved timestamp of playlist */);

        return intent;
    }

    /** Attempt to load a playlist from a file. */
    private Playlist loadPlaylist(String playlistFileName, long maxTrackMetadataAgeMillisecs) {
        // Returns null when the file is stale, missing, unreadable, failed or cancelled. A cancelled
        // load sets no status here, so the status stays at the caller's LOADING.
        Playlist playlist = null;

        // Kept in the field rather than a local so that onDestroy and a CANCEL in onStartCommand
        // can mark it CANCELLED while load() runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }
        try {
            // Taken before load() so time spent reading does not count toward the age.
            long startTimestamp = System.currentTimeMillis();
            // Blocks this worker thread while the file is read and parsed. Meanwhile, a CANCEL in
            // onStartCommand can mark playlistFile cancelled.
            playlistFile.load(this, playlistFileName);

            if (!playlistFile.isCancelled()
                    && playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                long age = startTimestamp - playlistFile.timestamp;
                // Only a positive max age enables this check. Example: max 86,400,000 ms and a
                // file saved 90,000,000 ms before start gives STALE and no playlist. A negative
                // age, meaning a timestamp after the start, is also stale.
                if (maxTrackMetadataAgeMillisecs > 0 && (age < 0 || age > maxTrackMetadataAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(playlistFile, this);
                    // FRESH covers both a zero max age and an age within the limit. For example, a
                    // max of 86,400,000 ms with an age of 3,600,000 ms gives FRESH.
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                // FAILED means the text was read but is not a valid playlist, such as one lacking
                // its tracks array.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch must come first to yield
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    // Static getters/setters

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
        // string is not a PlaylistStatus name.
        PlaylistStatus status;

        // Read through the caller's context; preferences by name are app-wide, so any component
        // sees the status this service stored.
        SharedPreferences preferences = context.getSharedPreferences(STATUS_BUNDLE_TAG, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            // The default given to getString is never used, since contains was checked first.
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        } else {
            status = PlaylistStatus.UNKNOWN;
        }

        return status;
    }

    /**
     * For example, getPackagePrefix() + "broadcast.PLAYLIST_LOADED" equals
     * BROADCAST_PLAYLIST_LOADED, so other classes can build these names without the private
     * constants.
     */
    public static String getPackagePrefix() { return STATIC_PACKAGE_NAME; }

    /**
     * Replaces the process-wide playlist that EXPAND and SAVE operate on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Sends no broadcast and does not inform AudioService; only a LOAD or EXPAND run by this
        // service does that.
        loadedPlaylist = playlist;
    }

    // Private methods (and subroutines)

    private void savePlaylist(Playlist playlistToSave, String outputFilename) {
        // The do/while(false) gives one shared error block; every success path returns before it.
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING.
        do {
            // Reached from SAVE, and from EXPAND when saving was requested.
            if (playlistToSave == null || outputFilename == null || "".equals(outputFilename)) {
                // FALL THROUGH TO ERROR HANDLER
            } else {
                // Also recorded, so isSavingOrExpanding reports the save to other components.
                setStatus(PlaylistStatus.SAVING);

                // Stored in the field so onDestroy can see it. onDestroy skips cancelling while
                // the status is SAVING.
                playlistFile = new Playlist.PlaylistFile(playlistToSave);
                if (playlistFile == null) {
                    return;
                }
                try {
                    // A JSON failure and a write failure both arrive as IOException and fall
                    // through to ERROR_SAVING.
                    playlistFile.save(this, outputFilename);

                    // SAVED is stored before the broadcast, so a receiver calling readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(outputFilename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // FALL THROUGH TO ERROR HANDLER
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The status is ERROR_SAVING by now, so the STATUS extra names this failure. The
            // filename may be null, in which case the extra is omitted.
            broadcastError(outputFilename, null);
            return;

        } while (false);
    }

    /**
     * Every status change is committed to SharedPreferences, so readStatus in other components
     * sees it. commit() blocks until written, which is acceptable here because callers run on the
     * worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it for the STATUS extra. The
        // persisted copy feeds readStatus and the static checks.
        this.status = status;

        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers match the result to their request by this filename.
        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Opens the same named store that readStatus opens from another context.
        SharedPreferences preferences = getSharedPreferences(STATUS_BUNDLE_TAG, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum's name, which readStatus turns back with valueOf. Renaming a
                // PlaylistStatus constant therefore makes a previously stored value unreadable.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which failure or cancellation happened.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the failure or cancel status just before this call, so this is that
        // status.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }


    static Playlist getLoadedPlaylist() {
        // Null until one is loaded, expanded or set. Because it is static, it outlives any single
        // service instance.
        return loadedPlaylist;
    }

    /**
     * These read the persisted status, so a LOADING, EXPANDING or SAVING left by a request that
     * never finished still reads as busy until another status is written.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // LOADING is written as soon as a LOAD is handled, before its filename is checked.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished load when the service goes away, but leaves the file alone while
        // saving.
        if ((status != PlaylistStatus.SAVING)
                && (playlistFile != null)) {
            // A file already DONE or FAILED keeps its state, so the result of a finished load is
            // not relabelled.
            if (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING
                    || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, so an expansion running as the service
        // stops ends as CANCELLED_EXPANDING.
        if ((playlistExpander != null)
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }

        // Called last, so IntentService quits its worker looper only after the cancel flags are
        // set.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // One intent at a time on the worker thread. CANCEL is acted on earlier, in
        // onStartCommand, so it can stop a request that is already running here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation, so even a request with an empty filename briefly shows as
                // loading.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                // The one-day default (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent always sets 0.
                final long maxTrackMetadataAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                // broadcastError omits the filename extra when it is null, so a receiver may get
                // ERROR without one.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFileName, maxTrackMetadataAgeMillisecs);
                // Any of three cancellation sources discards a successfully loaded playlist and
                // reports CANCELLED_LOADING.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // FALL THROUGH TO CANCEL HANDLER
                } else {
                    // On success, the status stays FRESH, as set inside loadPlaylist.
                    if (playlist != null) {
                        Intent localIntent = null;
                        // Should always be the case
                        if (playlist != null) {
                            localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending so receivers calling getLoadedPlaylist see
                            // the new playlist.
                            loadedPlaylist = playlist;
                            // AudioService is told before the broadcast goes out, so playback
                            // already has the playlist when receivers react.
                            AudioService.onPlaylistLoaded(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            // The id lets receivers check which playlist was loaded without
                            // calling getLoadedPlaylist.
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        }

                        if (localIntent != null) {
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        return;
                    } else {
                        Intent localIntent = new Intent();
                        // Sent instead of ERROR for a load that was not cancelled but produced no
                        // playlist, so receivers can tell a missing or stale file from a cancel.
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(localIntent);
                        return;
                    }
                }
                // FALL THROUGH TO CANCEL HANDLER
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on the current loadedPlaylist, not on a file, so it needs a LOAD or
                // setLoadedPlaylist first. Otherwise the request ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Declared outside the loop so the error block can name the playlist; it stays
                // null when nothing was loaded.
                String playlistIdToRemove = null;

                do {
                    // Read once into a local, so the whole expansion uses one input even if the
                    // static field changes meanwhile.
                    final Playlist inputPlaylist = loadedPlaylist;
                    // With nothing loaded, the error block runs with playlistIdToRemove still
                    // null, so the ERROR broadcast carries no playlist id.
                    if (inputPlaylist == null) {
                        // FALL THROUGH TO ERROR HANDLER
                    } else {
                        playlistIdToRemove = inputPlaylist.id;
                        // All four ids must be supplied. A missing id stays 0, which is not a
                        // valid resource id, and getStringArray throws Resources.NotFoundException
                        // for it.
                        final int filenamesResId =
                                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId =
                                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId =
                                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId =
                                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String outputFilename =
                                intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename passes this test; savePlaylist then reports
                        // ERROR_SAVING.
                        final boolean shouldSavePlaylist =
                                ((!"".equals(outputFilename))
                                        && intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING,
                                        false));
                        Playlist outputPlaylist = null;
                        // A CANCEL this instance has already received ends the expansion before
                        // any resource is read.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            // The input playlist's id tells receivers which expansion was dropped.
                            broadcastError(null, inputPlaylist.id);
                            return;
                        } else if (inputPlaylist == null) {
                            // FALL THROUGH TO ERROR HANDLER
                        } else {
                            final Resources resources = getResources();
                            if (resources == null) {
                                // FALL THROUGH TO ERROR HANDLER
                            } else {
                                // Stored in the field so onDestroy and CANCEL can stop it
                                // mid-build. Artist, album and cover-art resources come from the
                                // input playlist, and tracks come from the four arrays.
                                playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                                if (playlistExpander != null) {
                                    // These are the same array objects as the input's, so the
                                    // expanded playlist shares them with the loaded one.
                                    playlistExpander.artistsResIds = inputPlaylist.artistsResIds;
                                    playlistExpander.albumTitlesResIds = inputPlaylist.albumTitlesResIds;
                                    playlistExpander.primaryCoverArtsResId = inputPlaylist.primaryCoverArtsResId;
                                    playlistExpander.fallbackCoverArtsResId = inputPlaylist.fallbackCoverArtsResId;

                                    // Builds synchronously on this thread. build returns null on
                                    // mismatched array lengths, which leads to ERROR_EXPANDING
                                    // below, or on a cancel.
                                    outputPlaylist =
                                            playlistExpander
                                                    .withTracks(
                                                            resources
                                                                    .getStringArray(
                                                                            filenamesResId),
                                                            resources
                                                                    .getStringArray(
                                                                            titlesResId),
                                                            resources
                                                                    .getStringArray(
                                                                            descriptionsResId),
                                                            resources
                                                                    .getStringArray(
                                                                            trackTypesResId))
                                                    .build();
                                }
                            }
                        }

                        // Cancellation wins over a finished build; any output playlist is dropped.
                        if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                            // FALL THROUGH TO CANCEL HANDLER
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistIdToRemove);
                            return;
                        } else if (outputPlaylist != null) {
                            // With saving requested, the status goes EXPANDING, EXPANDED, SAVING,
                            // then SAVED or ERROR_SAVING. The last of these is what readStatus
                            // reports.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Called before loadedPlaylist is replaced and before the broadcast.
                            AudioService.onPlaylistExpanded(outputPlaylist);

                            Intent localIntent = null;
                            // Should always be the case
                            if (outputPlaylist != null) {
                                localIntent = new Intent();
                                localIntent
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the loaded one, so a later SAVE
                                // or EXPAND works on it.
                                loadedPlaylist = outputPlaylist;

                                localIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                            }
                            if (localIntent != null) {
                                broadcastManager.sendBroadcast(localIntent);
                            }

                            // Saving happens only after the EXPANDED broadcast, so receivers see
                            // EXPANDED first and then SAVED or an error.
                            if (shouldSavePlaylist) {
                                savePlaylist(outputPlaylist, outputFilename);
                            }

                            return;
                        }
                    }

                    // FALL THROUGH TO ERROR HANDLER
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when nothing was loaded, when resources were unavailable, or when
                    // build returned null without a cancel, such as three files but two titles.
                    broadcastError(null, playlistIdToRemove);
                } while (false);
            } else if (ACTION_SAVE.equals(action)) {
                // isSavingOrExpanding reads true from here until savePlaylist records SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Saves whichever playlist is loaded when this intent is handled, not when it was
                // sent.
                Playlist playlistToSave = loadedPlaylist;
                String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                // With no playlist loaded, this ends in ERROR_SAVING.
                savePlaylist(playlistToSave, outputFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a request already
     * running on the worker thread. stopSelf() then leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Any LOAD or EXPAND check that runs later in this instance sees this, even one
                // whose own file or expander was created after the CANCEL.
                cancelled = true;
                if (playlistFile != null) {
                    // Stops a load in progress: load checks the state between reads and returns
                    // without a result.
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf comes before super.onStartCommand, so the CANCEL intent may still be
                // queued. If it is handled, onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        // IntentService queues the intent for the worker thread and returns the restart mode that
        // setIntentRedelivery selects.
        return super.onStartCommand(intent, flags, startId);
    }
}
