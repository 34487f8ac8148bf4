package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.widget.Toast;

final class Audioplayer_1599170583_4bea3a5569$19
        implements Runnable {

    final AudioplayerActivity owner;

    Audioplayer_1599170583_4bea3a5569$19(AudioplayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast.
        owner.removeDialog(3);
        // Report error to user
        (Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG))
                .show();
    }
}
