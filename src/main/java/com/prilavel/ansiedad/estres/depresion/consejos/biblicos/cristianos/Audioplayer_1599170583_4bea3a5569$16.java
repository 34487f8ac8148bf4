package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

/**
 * Listener tied to one owner and the item it was created for.
 */
final class Audioplayer_1599170583_4bea3a5569$16

implements AudioDataLoader.DataListener {

    final AudioplayerActivity owner;

    final AudioItem item;

    Audioplayer_1599170583_4bea3a5569$16(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The specified track data was loaded.
     *
     * @param data the track data
     */
    @Override
    public final void onData(AudioData data) {
        // Hands the loaded data to the owner together with the item that requested it.
        owner.onAudioData(item, data);
    }

    /**
     * An error occurred.
     *
     * @param message   the error message
     *
     * @param errorCode the error code
     */
    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 keep the message; other errors are ignored here.
        if (errorCode == -3 ||
                errorCode == -1) {
            // Remember the error message
            owner.errorPlaylistName =
                    message;
        }
    }
}
