package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599216237_ca5344f5e1$17 implements InfoCallback {
   final AudioItem item;
   final AudioplayerActivity this$0;

   Audioplayer_1599216237_ca5344f5e1$17(AudioplayerActivity activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is dismissed before dialog 2 is filled and shown.
      this.this$0.removeDialog(3);
      this.this$0.clearInfoRequest();
      this.this$0.infoTitle = this.item.title;
      // A null trackInfo gives empty strings instead of nulls, so dialog 2 never receives null
      // fields.
      if (trackInfo != null) {
         this.this$0.infoArtist = trackInfo.artist;
         this.this$0.infoAlbum = trackInfo.album;
         this.this$0.infoGenre = trackInfo.genre;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoGenre = "";
      }

      this.this$0.infoComment = "";
      this.this$0.infoPath = this.item.path;
      this.this$0.applyTrackInfo();
      // The flag is set before dialog 2 is shown.
      this.this$0.showingInfo = true;
      this.this$0.prepareInfoDialog();
      this.this$0.showDialog(2);
   }
}
