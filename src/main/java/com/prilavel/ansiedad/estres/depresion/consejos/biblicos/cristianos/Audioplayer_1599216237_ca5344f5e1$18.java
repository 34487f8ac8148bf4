package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599216237_ca5344f5e1$18 implements Runnable {
   final AudioItem item;
   final AudioplayerActivity this$0;

   Audioplayer_1599216237_ca5344f5e1$18(AudioplayerActivity activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // This shows dialog 2 with only the item's title and path. Every other info field is
      // cleared to an empty string.
      this.this$0.removeDialog(3);
      this.this$0.clearInfoRequest();
      this.this$0.prepareInfoDialog();
      this.this$0.infoTitle = this.item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
      this.this$0.infoComment = "";
      this.this$0.infoPath = this.item.path;
      this.this$0.applyTrackInfo();
      this.this$0.showingInfo = true;
      this.this$0.showDialog(2);
   }
}
