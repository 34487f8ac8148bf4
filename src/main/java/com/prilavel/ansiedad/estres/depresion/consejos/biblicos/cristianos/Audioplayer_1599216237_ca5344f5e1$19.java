package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.widget.Toast;

final class Audioplayer_1599216237_ca5344f5e1$19 implements Runnable {
   final AudioplayerActivity this$0;

   Audioplayer_1599216237_ca5344f5e1$19(AudioplayerActivity activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Dismisses dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
