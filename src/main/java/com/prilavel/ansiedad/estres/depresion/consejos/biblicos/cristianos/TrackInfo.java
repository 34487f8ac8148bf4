/*
 * Immutable value of three tag strings passed to InfoCallback.onTrackInfo; its fields are set once
 * in the constructor.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

/**
 * The tags of a track's audio file shown in the track-info dialog: artist, album and genre.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
