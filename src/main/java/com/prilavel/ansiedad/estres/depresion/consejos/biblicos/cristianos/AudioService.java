/*
 * Static holder of the latest playlists, volatile so a value stored by one thread is seen by
 * others. Each call replaces the previous value.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

/**
 * Told by the playlist managers of each fresh or expanded playlist; keeps the last of each.
 */
public class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
