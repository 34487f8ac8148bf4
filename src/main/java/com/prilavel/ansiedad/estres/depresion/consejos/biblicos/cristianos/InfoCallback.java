/*
 * Single-method callback through which a tag read hands back its TrackInfo result.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

/**
 * Told of the tags read for a track (null when the file has none), on the main thread.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
