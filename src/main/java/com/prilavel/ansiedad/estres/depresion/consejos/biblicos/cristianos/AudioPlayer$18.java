package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class AudioPlayer$18 implements Runnable {
	final AudioPlayer this$0;
	final AudioItem val$a;

	AudioPlayer$18(AudioPlayer audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		AudioPlayer.clearState(this$0);
		AudioPlayer.stopPlayback(this$0);
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoExtra = "";
		this$0.infoPath = val$a.path;
		AudioPlayer.updateDisplay(this$0);
		this$0.infoAvailable = true;
		this$0.showDialog(2);
	}
}
