/*
 * Closes dialog 3, then shows a long toast saying the track info could not be retrieved, with the
 * activity as the toast's context.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Audioplayer_1599216118_63152c9e87$19 implements Runnable {

    final AudioplayerActivity player;

    Audioplayer_1599216118_63152c9e87$19(AudioplayerActivity player) {

        this.player = player;
    }

    @Override
    public final void run() {

        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
