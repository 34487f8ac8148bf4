package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

/**
 * Passes the audio data of a track item to the player, and remembers the
 * name reported with the error codes -3 and -1.
 */
final class AudioplayerDataListener implements AudioDataLoader.DataListener {
    final AudioplayerActivity owner;
    final AudioItem trackItem;

    AudioplayerDataListener(AudioplayerActivity owner, AudioItem
            trackItem) {
        this.owner = owner;
        this.trackItem = trackItem;
    }

    @Override
    public void onData(AudioData data) {
        owner.onAudioData(trackItem, data);
    }

    @Override
    public void onError(String playlistName, int errorCode) {
        // Only these two codes record the playlist name on the activity. Every other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.errorPlaylistName = playlistName;
        }
    }
}
