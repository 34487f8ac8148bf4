package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599170583_4bea3a5569$17
        implements InfoCallback {

    final Audioplayer_1599170583_4bea3a5569 owner;

    final AudioItem item;

    Audioplayer_1599170583_4bea3a5569$17(Audioplayer_1599170583_4bea3a5569 audioplayer_1599170583_4bea3a5569, AudioItem audioitem) {
        owner = audioplayer_1599170583_4bea3a5569;
        item = audioitem;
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
        Audioplayer_1599170583_4bea3a5569.access$5300(owner);
        // Update fields from track selected and track info
        owner.trackTitle = item.title;
        // Null info clears artist, album and details to empty strings, so the previous track's
        // values never remain.
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackDetails = trackinfo.details;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackDetails = "";
        }
        owner.trackNotes = "";
        owner.trackFileName = item.fileName;
        Audioplayer_1599170583_4bea3a5569.access$5100(owner);
        // Play is enabled before dialog 2 is shown.
        owner.playEnabled = true;
        Audioplayer_1599170583_4bea3a5569.access$5500(owner);
        owner.showDialog(2);
    }
}
