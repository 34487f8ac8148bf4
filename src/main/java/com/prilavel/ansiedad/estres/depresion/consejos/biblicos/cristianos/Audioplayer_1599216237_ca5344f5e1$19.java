/*
 * Runnable that closes the activity's dialog 3 and tells the user the track info could not be got.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.widget.Toast;

final class Audioplayer_1599216237_ca5344f5e1$19 implements Runnable {
   final AudioplayerActivity owner;

   Audioplayer_1599216237_ca5344f5e1$19(AudioplayerActivity activity) {
      this.owner = activity;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dismisses dialog 3 and shows a long toast.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
