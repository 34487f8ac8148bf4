package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

/**
 * Fallback when no TrackInfo is available. Artist, album, genre and comment are blank, and title
 * and file come from the item. Here access$5500 runs before trackInfoReady is set.
 */
final class Audioplayer_1599169086_519137ca8c$18 implements Runnable {
  Audioplayer_1599169086_519137ca8c$18(Audioplayer_1599169086_519137ca8c audioplayer_1599169086_519137ca8c1, AudioItem audioitem) {
    outer = audioplayer_1599169086_519137ca8c1;
    item = audioitem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audioplayer_1599169086_519137ca8c.access$5300(outer);
    Audioplayer_1599169086_519137ca8c.access$5500(outer);
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackGenre = "";
    outer.trackComment = "";
    outer.trackFile = item.file;
    Audioplayer_1599169086_519137ca8c.access$5100(outer);
    outer.trackInfoReady = true;
    outer.showDialog(2);
  }

  final Audioplayer_1599169086_519137ca8c outer;
  final AudioItem item;
}
