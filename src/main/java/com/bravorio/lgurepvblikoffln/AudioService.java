/*
 * Holds the current playlist in a static volatile field that both callbacks overwrite, so the last
 * loaded or expanded playlist wins and other threads see it.
 */
package com.bravorio.lgurepvblikoffln;

/**
 * The audio player's side of playlist events: it keeps the playlist it is given as the player's
 * playlist.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
