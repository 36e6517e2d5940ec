/*
 * Holds the playlist that playback uses; PlaylistManager replaces it each time it finishes loading
 * or expanding one.
 */
package com.RaldaRa.HusamAlrassam;

/**
 * The playback side's view of playlists: it keeps the playlist that the playlist manager last
 * loaded or expanded as its current one.
 */
public final class AudioService {

    /**
     * volatile, so a playlist set on the manager's worker thread is visible to other threads.
     */
    static volatile Playlist currentPlaylist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
