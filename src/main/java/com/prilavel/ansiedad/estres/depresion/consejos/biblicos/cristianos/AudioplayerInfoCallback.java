/*
 * Handles a track info result: it closes dialog 3, clears the pending request, copies the track's
 * title and path and the fetched fields into the activity, applies them, then shows dialog 2.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class AudioplayerInfoCallback implements InfoCallback {
    final AudioplayerActivity owner;
    final AudioItem trackItem;

    AudioplayerInfoCallback(AudioplayerActivity owner, AudioItem trackItem) {
        this.owner = owner;
        this.trackItem = trackItem;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearInfoRequest();
        owner.infoTitle = trackItem.title;
        // A null info still opens the dialog, with artist, album and genre set to empty strings
        // rather than null.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = trackItem.path;
        owner.applyTrackInfo();
        owner.showingInfo = true;
        owner.prepareInfoDialog();
        owner.showDialog(2);
    }
}
