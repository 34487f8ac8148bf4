package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599169671_2f9754a71d$16 implements AudioDataLoader.DataListener {
    final AudioplayerActivity activity; final AudioItem item;
    Audioplayer_1599169671_2f9754a71d$16(AudioplayerActivity activity, AudioItem audioItem)
    { this.activity = activity; this.item = audioItem; }
    @Override
    public final void onData(AudioData audioData) { activity.onAudioData(item, audioData); }
    @Override
    public final void onError(String errorMessage, int errorCode) {
        // The message is kept only for codes -3 and -1. Any other error code leaves
        // errorPlaylistName unchanged.
        if (errorCode == -3 || errorCode == -1) { activity.errorPlaylistName = errorMessage; }
    }
}
