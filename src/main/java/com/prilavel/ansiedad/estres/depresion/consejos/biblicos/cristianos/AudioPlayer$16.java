package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class AudioPlayer$16 implements AudioDataLoader.DataListener {
	final AudioplayerActivity this$0;
	final AudioItem val$a;		

	AudioPlayer$16(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$a = audioitem;
	}

	@Override
	public final void onData(AudioData audiodata)
	{
		this$0.onAudioData(val$a, audiodata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the message for the player. All other codes are dropped.
		if (i == -3 || i == -1)
		{
			this$0.errorPlaylistName = s;
			return;
		} else
		{
			return;
		}
	}
}
