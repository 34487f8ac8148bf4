package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.widget.Toast;

final class AudioPlayer$19 implements Runnable {
	final AudioplayerActivity this$0;

	AudioPlayer$19(AudioplayerActivity audioplayer)
	{
		this$0 = audioplayer;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
