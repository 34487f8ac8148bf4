/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.widget.Toast;

final class AudioPlayer$19 implements Runnable {
	final AudioplayerActivity owner;

	AudioPlayer$19(AudioplayerActivity owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
