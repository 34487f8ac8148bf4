package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599217466_ba1dc8cef9$17 implements InfoCallback {
	final Audioplayer_1599217466_ba1dc8cef9 owner;

	final AudioItem item;

	Audioplayer_1599217466_ba1dc8cef9$17(	final Audioplayer_1599217466_ba1dc8cef9 owner,
														final AudioItem i) {
		this.owner = owner;
		this.item = i;
	}

	@Override
	public final void onInfo(final TrackInfo info) {
		// loading dialog
		owner.removeDialog(3);
		Audioplayer_1599217466_ba1dc8cef9.access$5300(owner);

		owner.trackTitle = item.title;
		// Null info clears artist, album and genre to empty strings, so the previous track's
		// values are not kept.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackGenre = info.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}

		owner.trackDuration = "";
		owner.trackFile = item.fileName;

		Audioplayer_1599217466_ba1dc8cef9.access$5100(owner);
		// All track fields are set before trackInfoReady, so code that checks the flag sees a
		// complete set.
		owner.trackInfoReady = true;

		Audioplayer_1599217466_ba1dc8cef9.access$5500(owner);

		// ready dialog
		owner.showDialog(2);
	}
}
