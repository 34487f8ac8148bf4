package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

// Receives the audio data loaded for an item
final class Audioplayer_1599216118_63152c9e87$16 implements AudioDataLoader.DataListener {

    final Audioplayer_1599216118_63152c9e87 player;
    final AudioItem item;

    Audioplayer_1599216118_63152c9e87$16(Audioplayer_1599216118_63152c9e87 player, AudioItem item) {

        this.player = player;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(AudioData data) {

        Audioplayer_1599216118_63152c9e87.access$3300(player, item, data);
    }

    /**
     * Only codes -3 and -1 record the message in lastError. Any other code is ignored and leaves
     * the previous value unchanged.
     */
    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1)
            player.lastError = message;

    }
}
