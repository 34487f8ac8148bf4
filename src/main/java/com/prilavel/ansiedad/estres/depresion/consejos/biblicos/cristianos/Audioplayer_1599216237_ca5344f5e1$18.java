package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599216237_ca5344f5e1$18 implements Runnable {
   final AudioItem item;
   final Audioplayer_1599216237_ca5344f5e1 this$0;

   Audioplayer_1599216237_ca5344f5e1$18(Audioplayer_1599216237_ca5344f5e1 activity, AudioItem item) {
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // This shows dialog 2 with only the item's title and subtitle. Every other info field is
      // cleared to an empty string.
      this.this$0.removeDialog(3);
      Audioplayer_1599216237_ca5344f5e1.access$5300(this.this$0);
      Audioplayer_1599216237_ca5344f5e1.access$5500(this.this$0);
      this.this$0.infoTitle = this.item.title;
      this.this$0.infoName = "";
      this.this$0.infoDetails = "";
      this.this$0.infoExtra = "";
      this.this$0.infoNote = "";
      this.this$0.infoSubtitle = this.item.subtitle;
      Audioplayer_1599216237_ca5344f5e1.access$5100(this.this$0);
      this.this$0.infoDialogRequested = true;
      this.this$0.showDialog(2);
   }
}
