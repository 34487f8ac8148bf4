package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599217466_ba1dc8cef9$18 implements Runnable {
	final Audioplayer_1599217466_ba1dc8cef9 owner;

	final AudioItem item;

	Audioplayer_1599217466_ba1dc8cef9$18(	final Audioplayer_1599217466_ba1dc8cef9 owner,
														final AudioItem i) {
		this.owner = owner;
		this.item = i;
	}

	@Override
	public final void run() {
		// loading dialog
		owner.removeDialog(3);
		Audioplayer_1599217466_ba1dc8cef9.access$5300(owner);
		Audioplayer_1599217466_ba1dc8cef9.access$5500(owner);

		// Used when no info is available. Only title and file come from the item, and every other
		// field is emptied, as in onInfo with null info.
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackDuration = "";
		owner.trackFile = item.fileName;

		Audioplayer_1599217466_ba1dc8cef9.access$5100(owner);
		owner.trackInfoReady = true;

		// ready dialog
		owner.showDialog(2);
	}
}
