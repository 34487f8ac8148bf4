/*
 * Callback bound to one item that fills the activity's info fields from the returned track info
 * and then shows dialog 2. Title and path always come from the item, and the comment is always
 * cleared.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599216237_ca5344f5e1$17 implements InfoCallback {
   final AudioItem item;
   final AudioplayerActivity owner;

   Audioplayer_1599216237_ca5344f5e1$17(AudioplayerActivity activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.clearInfoRequest();
      this.owner.infoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and genre set to empty strings.
      if (trackInfo != null) {
         this.owner.infoArtist = trackInfo.artist;
         this.owner.infoAlbum = trackInfo.album;
         this.owner.infoGenre = trackInfo.genre;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoGenre = "";
      }

      this.owner.infoComment = "";
      this.owner.infoPath = this.item.path;
      this.owner.applyTrackInfo();
      this.owner.showingInfo = true;
      this.owner.prepareInfoDialog();
      this.owner.showDialog(2);
   }
}
