/*
 * Run on the activity, it removes dialog 3 and then shows the long toast
 * R.string.unable_to_get_track_info, so no other feedback is given.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.widget.Toast;

final class AudioplayerErrorToast implements Runnable {
    final AudioplayerActivity owner;

    AudioplayerErrorToast(AudioplayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
