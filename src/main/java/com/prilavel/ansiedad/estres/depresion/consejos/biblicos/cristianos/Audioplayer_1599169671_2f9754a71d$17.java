package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599169671_2f9754a71d$17 implements TrackInfoListener {
    final Audioplayer_1599169671_2f9754a71d activity; final AudioItem item;
    Audioplayer_1599169671_2f9754a71d$17(Audioplayer_1599169671_2f9754a71d activity, AudioItem audioItem)
    { this.activity = activity; this.item = audioItem; }
    @Override
    public final void onTrackInfo(TrackInfo trackInfoItem) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        activity.removeDialog(3); Audioplayer_1599169671_2f9754a71d.access$5300(activity);
        activity.trackTitle = item.title;
        // Without track info, artist, album and genre become empty strings rather than keeping
        // values from a previous track.
        if (trackInfoItem != null) {
            activity.trackArtist = trackInfoItem.artist;
            activity.trackAlbum = trackInfoItem.album;
            activity.trackGenre = trackInfoItem.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackFile = item.file;
        Audioplayer_1599169671_2f9754a71d.access$5100(activity);
        // trackInfoReady is set before dialog 2 is shown, so the dialog is built from this track's
        // fields.
        activity.trackInfoReady = true; Audioplayer_1599169671_2f9754a71d.access$5500(activity); activity.showDialog(2);
    }
}
