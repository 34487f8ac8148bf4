/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the activity as the Context.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.widget.Toast;

final class Audioplayer_1599169086_519137ca8c$19 implements Runnable {
  Audioplayer_1599169086_519137ca8c$19(AudioplayerActivity outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final AudioplayerActivity outer;
}
