/*
 * Shows dialog 2 for one AudioItem with only its title and path, leaving the other info fields
 * blank, after removing dialog 3 and clearing the info request.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599169671_2f9754a71d$18 implements Runnable {
    final AudioplayerActivity activity; final AudioItem item;
    Audioplayer_1599169671_2f9754a71d$18(AudioplayerActivity activity, AudioItem audioItem)
    { this.activity = activity; this.item = audioItem; }
    @Override
    public final void run() {
        // prepareInfoDialog runs here before the fields are set, whereas the track-info callback
        // calls it after setting them.
        activity.removeDialog(3); activity.clearInfoRequest(); activity.prepareInfoDialog();
        activity.infoTitle = item.title; activity.infoArtist = ""; activity.infoAlbum = ""; activity.infoGenre = ""; activity.infoComment = ""; activity.infoPath = item.path;
        activity.applyTrackInfo(); activity.showingInfo = true; activity.showDialog(2);
    }
}
