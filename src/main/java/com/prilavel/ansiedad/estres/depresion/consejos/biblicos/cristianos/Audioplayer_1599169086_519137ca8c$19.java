package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.widget.Toast;

final class Audioplayer_1599169086_519137ca8c$19 implements Runnable {
  Audioplayer_1599169086_519137ca8c$19(AudioplayerActivity audioplayer_1599169086_519137ca8c1) {
    outer = audioplayer_1599169086_519137ca8c1;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // A duration of 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }

  final AudioplayerActivity outer;
}
