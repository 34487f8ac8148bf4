/*
 * Shows info dialog 2 for one track once its info arrives. It removes dialog 3, clears the pending
 * info request, then fills the activity's info fields from the item's title and path and from the
 * result.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class AudioPlayer$17 implements InfoCallback {
	final AudioplayerActivity owner;
	final AudioItem trackItem;

	AudioPlayer$17(AudioplayerActivity owner, AudioItem trackItem)
	{
		this.owner = owner;
		this.trackItem = trackItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.clearInfoRequest();
		owner.infoTitle = trackItem.title;
		// A null result still opens the dialog, with artist, album and genre left empty.
		if (trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoGenre = trackinfo.genre;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoPath = trackItem.path;
		owner.applyTrackInfo();
		owner.showingInfo = true;
		owner.prepareInfoDialog();
		owner.showDialog(2);
	}
}
