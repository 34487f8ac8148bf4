/*
 * Receives track info for one AudioItem, fills the activity's info fields from it, and opens
 * dialog 2. It first removes dialog 3 and clears the pending info request, so this callback ends
 * that request.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599169671_2f9754a71d$17 implements InfoCallback {
    final AudioplayerActivity activity; final AudioItem item;
    Audioplayer_1599169671_2f9754a71d$17(AudioplayerActivity activity, AudioItem audioItem)
    { this.activity = activity; this.item = audioItem; }
    @Override
    public final void onTrackInfo(TrackInfo trackInfoItem) {
        activity.removeDialog(3); activity.clearInfoRequest();
        activity.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre blank; the title and
        // path always come from the item.
        if (trackInfoItem != null) {
            activity.infoArtist = trackInfoItem.artist;
            activity.infoAlbum = trackInfoItem.album;
            activity.infoGenre = trackInfoItem.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.applyTrackInfo();
        // showingInfo is set before dialog 2 is shown, so the dialog is built from this track's
        // fields.
        activity.showingInfo = true; activity.prepareInfoDialog(); activity.showDialog(2);
    }
}
