package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.widget.Toast;

final class Audioplayer_1599217466_ba1dc8cef9$19 implements Runnable {
	final AudioplayerActivity owner;

	Audioplayer_1599217466_ba1dc8cef9$19(final AudioplayerActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// loading dialog
		owner.removeDialog(3);
		// Only the loading dialog is removed; the track fields and showingInfo are left
		// unchanged.
		Toast.makeText(owner, R.string.unable_to_get_track_info,	Toast.LENGTH_LONG).show();
	}
}
