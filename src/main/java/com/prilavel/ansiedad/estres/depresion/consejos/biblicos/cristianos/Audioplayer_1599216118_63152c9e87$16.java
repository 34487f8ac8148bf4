package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

// Receives the audio data loaded for an item
final class Audioplayer_1599216118_63152c9e87$16 implements AudioDataLoader.DataListener {

    final AudioplayerActivity player;
    final AudioItem item;

    Audioplayer_1599216118_63152c9e87$16(AudioplayerActivity player, AudioItem item) {

        this.player = player;
        this.item = item;
    }

    @Override
    public final void onData(AudioData data) {

        player.onAudioData(item, data);
    }

    /**
     * Only codes -3 and -1 record the message in errorPlaylistName. Any other code is ignored and leaves
     * the previous value unchanged.
     */
    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1)
            player.errorPlaylistName = message;

    }
}
