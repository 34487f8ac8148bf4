package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599216237_ca5344f5e1$17 implements InfoCallback {
   final AudioItem item;
   final Audioplayer_1599216237_ca5344f5e1 this$0;

   Audioplayer_1599216237_ca5344f5e1$17(Audioplayer_1599216237_ca5344f5e1 activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is dismissed before dialog 2 is filled and shown.
      this.this$0.removeDialog(3);
      Audioplayer_1599216237_ca5344f5e1.access$5300(this.this$0);
      this.this$0.infoTitle = this.item.title;
      // A null trackInfo gives empty strings instead of nulls, so dialog 2 never receives null
      // fields.
      if (trackInfo != null) {
         this.this$0.infoName = trackInfo.name;
         this.this$0.infoDetails = trackInfo.details;
         this.this$0.infoExtra = trackInfo.extra;
      } else {
         this.this$0.infoName = "";
         this.this$0.infoDetails = "";
         this.this$0.infoExtra = "";
      }

      this.this$0.infoNote = "";
      this.this$0.infoSubtitle = this.item.subtitle;
      Audioplayer_1599216237_ca5344f5e1.access$5100(this.this$0);
      // The flag is set before dialog 2 is shown.
      this.this$0.infoDialogRequested = true;
      Audioplayer_1599216237_ca5344f5e1.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
