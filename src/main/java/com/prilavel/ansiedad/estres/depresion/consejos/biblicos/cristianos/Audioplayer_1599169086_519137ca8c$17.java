/*
 * Handles the track info reply for one item. It closes dialog 3, clears the pending info request,
 * fills the activity's info fields from the item and the TrackInfo, applies them, then prepares
 * and shows dialog 2.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599169086_519137ca8c$17 implements InfoCallback {
  Audioplayer_1599169086_519137ca8c$17(AudioplayerActivity outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    outer.removeDialog(3);
    outer.clearInfoRequest();
    outer.infoTitle = item.title;
    // A null TrackInfo gives blank artist, album and genre instead of nulls; the title and path
    // always come from the item.
    if(trackinfo != null) {
      outer.infoArtist = trackinfo.artist;
      outer.infoAlbum = trackinfo.album;
      outer.infoGenre = trackinfo.genre;
    } else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoPath = item.path;
    outer.applyTrackInfo();
    // Set before prepareInfoDialog runs and before dialog 2 is shown.
    outer.showingInfo = true;
    outer.prepareInfoDialog();
    outer.showDialog(2);
  }

  final AudioplayerActivity outer;
  final AudioItem item;
}
