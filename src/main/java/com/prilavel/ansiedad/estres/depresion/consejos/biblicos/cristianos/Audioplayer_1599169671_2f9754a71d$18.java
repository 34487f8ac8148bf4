package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599169671_2f9754a71d$18 implements Runnable {
    final Audioplayer_1599169671_2f9754a71d activity; final AudioItem item;
    Audioplayer_1599169671_2f9754a71d$18(Audioplayer_1599169671_2f9754a71d activity, AudioItem audioItem)
    { this.activity = activity; this.item = audioItem; }
    @Override
    public final void run() {
        // Fallback with no track info. The fields end up as in the null case of the track-info
        // listener: the title and file from the item, everything else empty.
        activity.removeDialog(3); Audioplayer_1599169671_2f9754a71d.access$5300(activity); Audioplayer_1599169671_2f9754a71d.access$5500(activity);
        activity.trackTitle = item.title; activity.trackArtist = ""; activity.trackAlbum = ""; activity.trackGenre = ""; activity.trackComment = ""; activity.trackFile = item.file;
        Audioplayer_1599169671_2f9754a71d.access$5100(activity); activity.trackInfoReady = true; activity.showDialog(2);
    }
}
