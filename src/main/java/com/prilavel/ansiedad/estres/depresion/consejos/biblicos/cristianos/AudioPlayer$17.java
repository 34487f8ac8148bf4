package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class AudioPlayer$17 implements InfoCallback {
	final AudioplayerActivity this$0;
	final AudioItem val$a;

	AudioPlayer$17(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		val$a = audioitem;
	}

	/**
	 * Shows dialog 2 with the fetched info. If trackinfo is null, artist, album and genre become
	 * empty strings, not null. Title and path always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.clearInfoRequest();
		this$0.infoTitle = val$a.title;
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = val$a.path;
		this$0.applyTrackInfo();
		this$0.showingInfo = true;
		this$0.prepareInfoDialog();
		this$0.showDialog(2);
	}
}
