/*
 * Wraps the local file that a finished load hands to DataListener.onData for playback.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import java.io.File;

/**
 * A track's audio, ready to play: the local file it was downloaded (or already cached) to.
 */
final class AudioData {
    final File file;

    AudioData(File file) {
        this.file = file;
    }
}
