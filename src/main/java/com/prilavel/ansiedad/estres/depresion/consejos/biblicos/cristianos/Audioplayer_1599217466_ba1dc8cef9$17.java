package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599217466_ba1dc8cef9$17 implements InfoCallback {
	final AudioplayerActivity owner;

	final AudioItem item;

	Audioplayer_1599217466_ba1dc8cef9$17(	final AudioplayerActivity owner,
														final AudioItem i) {
		this.owner = owner;
		this.item = i;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// loading dialog
		owner.removeDialog(3);
		owner.clearInfoRequest();

		owner.infoTitle = item.title;
		// Null info clears artist, album and genre to empty strings, so the previous track's
		// values are not kept.
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoGenre = info.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}

		owner.infoComment = "";
		owner.infoPath = item.path;

		owner.applyTrackInfo();
		// All track fields are set before showingInfo, so code that checks the flag sees a
		// complete set.
		owner.showingInfo = true;

		owner.prepareInfoDialog();

		// ready dialog
		owner.showDialog(2);
	}
}
