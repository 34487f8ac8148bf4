package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599170583_4bea3a5569$17
        implements InfoCallback {

    final AudioplayerActivity owner;

    final AudioItem item;

    Audioplayer_1599170583_4bea3a5569$17(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Track info was obtained.
     *
     * @param trackinfo the track info, or null
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        owner.removeDialog(3);
        owner.clearInfoRequest();
        // Update fields from track selected and track info
        owner.infoTitle = item.title;
        // Null info clears artist, album and genre to empty strings, so the previous track's
        // values never remain.
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        // showingInfo is set before dialog 2 is shown.
        owner.showingInfo = true;
        owner.prepareInfoDialog();
        owner.showDialog(2);
    }
}
