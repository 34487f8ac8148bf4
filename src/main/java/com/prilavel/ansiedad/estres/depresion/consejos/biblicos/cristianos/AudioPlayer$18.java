/*
 * Opens info dialog 2 for one track without any fetched details. It removes dialog 3, clears the
 * pending request and fills only the title and path, leaving artist, album, genre and comment
 * empty.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class AudioPlayer$18 implements Runnable {
	final AudioplayerActivity owner;
	final AudioItem trackItem;

	AudioPlayer$18(AudioplayerActivity owner, AudioItem trackItem)
	{
		this.owner = owner;
		this.trackItem = trackItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearInfoRequest();
		owner.prepareInfoDialog();
		owner.infoTitle = trackItem.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = trackItem.path;
		owner.applyTrackInfo();
		owner.showingInfo = true;
		owner.showDialog(2);
	}
}
