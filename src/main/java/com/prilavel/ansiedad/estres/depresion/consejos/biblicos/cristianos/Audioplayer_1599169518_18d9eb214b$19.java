package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
final class Audioplayer_1599169518_18d9eb214b$19 implements Runnable {
	final AudioplayerActivity activity;
	
	Audioplayer_1599169518_18d9eb214b$19(AudioplayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
