package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class AudioPlayer$16 implements AudioDataFetcher.DataListener {
	final AudioPlayer this$0;
	final AudioItem val$a;		

	AudioPlayer$16(AudioPlayer audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$a = audioitem;
	}

	@Override
	public final void onAudioData(AudioData audiodata)
	{
		AudioPlayer.handleAudioData(this$0, val$a, audiodata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the message for the player. All other codes are dropped.
		if (i == -3 || i == -1)
		{
			this$0.errorMessage = s;
			return;
		} else
		{
			return;
		}
	}
}
