/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string resource; it
 * needs only the activity.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.widget.Toast;

final class Audioplayer_1599169671_2f9754a71d$19 implements Runnable {
    final AudioplayerActivity activity;
    Audioplayer_1599169671_2f9754a71d$19(AudioplayerActivity activity) { this.activity = activity; }
    @Override
    public final void run() { activity.removeDialog(3); Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); }
}
