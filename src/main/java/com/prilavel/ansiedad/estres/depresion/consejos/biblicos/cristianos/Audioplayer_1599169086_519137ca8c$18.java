package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

/**
 * Fallback when no TrackInfo is available. Artist, album, genre and comment are blank, and title
 * and file come from the item. Here prepareInfoDialog runs before showingInfo is set.
 */
final class Audioplayer_1599169086_519137ca8c$18 implements Runnable {
  Audioplayer_1599169086_519137ca8c$18(AudioplayerActivity outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.clearInfoRequest();
    outer.prepareInfoDialog();
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoPath = item.path;
    outer.applyTrackInfo();
    outer.showingInfo = true;
    outer.showDialog(2);
  }

  final AudioplayerActivity outer;
  final AudioItem item;
}
