package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class AudioPlayer$18 implements Runnable {
	final AudioplayerActivity this$0;
	final AudioItem val$a;

	AudioPlayer$18(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearInfoRequest();
		this$0.prepareInfoDialog();
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoPath = val$a.path;
		this$0.applyTrackInfo();
		this$0.showingInfo = true;
		this$0.showDialog(2);
	}
}
