package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599169086_519137ca8c$17 implements InfoCallback {
  Audioplayer_1599169086_519137ca8c$17(Audioplayer_1599169086_519137ca8c audioplayer_1599169086_519137ca8c1, AudioItem audioitem) {
    outer = audioplayer_1599169086_519137ca8c1;
    item = audioitem;
  }

  /**
   * Title and file always come from the item. A null TrackInfo leaves artist, album and genre
   * empty rather than null.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    outer.removeDialog(3);
    Audioplayer_1599169086_519137ca8c.access$5300(outer);
    outer.trackTitle = item.title;
    if(trackinfo != null) {
      outer.trackArtist = trackinfo.artist;
      outer.trackAlbum = trackinfo.album;
      outer.trackGenre = trackinfo.genre;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
    }
    outer.trackComment = "";
    outer.trackFile = item.file;
    Audioplayer_1599169086_519137ca8c.access$5100(outer);
    // Set before access$5500 runs and before dialog 2 is shown.
    outer.trackInfoReady = true;
    Audioplayer_1599169086_519137ca8c.access$5500(outer);
    outer.showDialog(2);
  }

  final Audioplayer_1599169086_519137ca8c outer;
  final AudioItem item;
}
