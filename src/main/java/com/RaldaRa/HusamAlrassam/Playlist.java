/*
 * Holds a playlist's metadata and tracks in memory, with two helpers that produce one.
 * PlaylistFile reads and writes a playlist as JSON in private app storage. PlaylistExpander builds
 * one from parallel string arrays. Both helpers keep a volatile state that another thread can set
 * to CANCELLED, and they check it while working and before publishing a result. A Playlist can be
 * built from a PlaylistFile only after a load has ended DONE.
 */
package com.RaldaRa.HusamAlrassam;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the resources of its artists, album titles and cover art, and its
 * tracks.
 */
public class Playlist {

    public final String id;
    public final String name;
    /**
     * Empty arrays by default. A playlist built from a file or an expander holds the arrays it was
     * given rather than copies.
     */
    public int[] artistsResIds = new int[0];
    public int[] albumTitlesResIds = new int[0];
    public int primaryCoverArtsResId;
    public int fallbackCoverArtsResId;
    public final List<Track> tracks = new ArrayList<>();

    Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    /** The playlist that a loaded file holds. */
    public Playlist(final PlaylistFile playlistFile, final Context context) {
        // Throws NullPointerException if the file holds no playlist, so call this only after a
        // load ended DONE. The resource arrays are the same objects as the file's. The tracks go
        // into a new list holding the same Track objects.
        this(playlistFile.playlist.id, playlistFile.playlist.name);
        artistsResIds = playlistFile.playlist.artistsResIds;
        albumTitlesResIds = playlistFile.playlist.albumTitlesResIds;
        primaryCoverArtsResId = playlistFile.playlist.primaryCoverArtsResId;
        fallbackCoverArtsResId = playlistFile.playlist.fallbackCoverArtsResId;
        tracks.addAll(playlistFile.playlist.tracks);
    }

    /**
     * All fields are final, so one Track can sit in several playlists without changing.
     */
    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(final String file, final String title, final String description, final String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * A playlist as a JSON file in the app's private files: timestamp (when it was saved), id,
     * name, optional artistsResIds, albumTitlesResIds, primaryCoverArtsResId and
     * fallbackCoverArtsResId, and tracks, each with file, title, description and trackType.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * volatile because PlaylistManager sets CANCELLED from the main thread while load runs on
         * its worker thread.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null until a load ends DONE or the constructor supplies one; save needs it.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the named file. Throws FileNotFoundException when there is none; the state is
         * FAILED when it holds no playlist.
         */
        public void load(final Context context, final String name) throws IOException {
            // An IOException from opening or reading, FileNotFoundException included, propagates
            // to the caller. FAILED is kept for text that is not a valid playlist.
            state = PlaylistFileState.RUNNING;
            final StringBuilder text = new StringBuilder();
            try (Reader in = new InputStreamReader(context.openFileInput(name), "UTF-8")) {
                final char[] buffer = new char[4096];
                int count;
                // Cancellation is checked before each read of up to 4096 chars, so a stop ends
                // reading at a chunk boundary.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                // Returns with the state CANCELLED and with playlist and timestamp as they were.
                return;
            }
            try {
                final JSONObject json = new JSONObject(text.toString());
                final Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                // A missing optional array becomes an empty one, and a missing optional id becomes
                // 0. id, name, tracks, timestamp and each track's four strings are required, and
                // any missing one throws JSONException.
                loaded.artistsResIds = toInts(json.optJSONArray("artistsResIds"));
                loaded.albumTitlesResIds = toInts(json.optJSONArray("albumTitlesResIds"));
                loaded.primaryCoverArtsResId = json.optInt("primaryCoverArtsResId");
                loaded.fallbackCoverArtsResId = json.optInt("fallbackCoverArtsResId");
                final JSONArray jsonTracks = json.getJSONArray("tracks");
                for (int i = 0; i < jsonTracks.length(); i++) {
                    final JSONObject track = jsonTracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
                // timestamp and playlist change only here, after every field has parsed, so a
                // FAILED load leaves both as they were.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
            }
        }

        /** Writes the playlist to the named file, stamped with the time of saving. */
        public void save(final Context context, final String name) throws IOException {
            state = PlaylistFileState.RUNNING;
            // Stamped before serializing, so the timestamp changes even if the save then fails.
            timestamp = System.currentTimeMillis();
            final String text;
            try {
                final JSONArray jsonTracks = new JSONArray();
                for (final Track track : playlist.tracks) {
                    jsonTracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // toString(2) indents by two spaces, which load ignores.
                text = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("artistsResIds", toJson(playlist.artistsResIds))
                        .put("albumTitlesResIds", toJson(playlist.albumTitlesResIds))
                        .put("primaryCoverArtsResId", playlist.primaryCoverArtsResId)
                        .put("fallbackCoverArtsResId", playlist.fallbackCoverArtsResId)
                        .put("tracks", jsonTracks)
                        .toString(2);
            } catch (JSONException e) {
                // Wrapped so that save reports every failure as IOException, as a write error
                // below also does.
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
            try (Writer out = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8")) {
                out.write(text);
            }
            state = PlaylistFileState.DONE;
        }

        private static int[] toInts(final JSONArray array) throws JSONException {
            // A null array, from an absent optional field, gives a zero-length result.
            final int[] ints = new int[array != null ? array.length() : 0];
            for (int i = 0; i < ints.length; i++) {
                ints[i] = array.getInt(i);
            }
            return ints;
        }

        private static JSONArray toJson(final int[] ints) {
            final JSONArray array = new JSONArray();
            for (final int value : ints) {
                array.put(value);
            }
            return array;
        }
    }

    /** Builds a playlist with tracks from four parallel string arrays. */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public int[] artistsResIds = new int[0];
        public int[] albumTitlesResIds = new int[0];
        public int primaryCoverArtsResId;
        public int fallbackCoverArtsResId;

        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withTracks(final String[] files, final String[] titles,
                final String[] descriptions, final String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** The playlist, or null when the arrays differ in length or the expander was cancelled. */
        public Playlist build() {
            // A cancelled expander returns null without touching the state, which stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            Playlist playlist = null;
            // withTracks must have set all four arrays, and their lengths must be equal. Example:
            // three files and two titles skip the build, so build returns null with the state
            // DONE.
            if (titles.length == files.length && descriptions.length == files.length
                    && trackTypes.length == files.length) {
                playlist = new Playlist(id, name);
                playlist.artistsResIds = artistsResIds;
                playlist.albumTitlesResIds = albumTitlesResIds;
                playlist.primaryCoverArtsResId = primaryCoverArtsResId;
                playlist.fallbackCoverArtsResId = fallbackCoverArtsResId;
                // Checked per track, so a cancel part-way leaves a partial list, which the check
                // below then discards.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            }
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.DONE;
            return playlist;
        }

        public void cancel() {
            // Only sets the flag; build notices it at its next check.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
