package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599216237_ca5344f5e1$18 implements Runnable {
   final AudioItem item;
   final AudioplayerActivity owner;

   Audioplayer_1599216237_ca5344f5e1$18(AudioplayerActivity activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // This shows dialog 2 with only the item's title and path. Every other info field is
      // cleared to an empty string.
      this.owner.removeDialog(3);
      this.owner.clearInfoRequest();
      this.owner.prepareInfoDialog();
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
      this.owner.infoComment = "";
      this.owner.infoPath = this.item.path;
      this.owner.applyTrackInfo();
      this.owner.showingInfo = true;
      this.owner.showDialog(2);
   }
}
