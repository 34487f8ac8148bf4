/*
 * Fills the owner's track info with only the item's title and path, leaving artist, album, genre
 * and comment empty, then swaps the loading dialog for the ready dialog.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599217466_ba1dc8cef9$18 implements Runnable {
	final AudioplayerActivity owner;

	final AudioItem item;

	Audioplayer_1599217466_ba1dc8cef9$18(	final AudioplayerActivity owner,
														final AudioItem i) {
		this.owner = owner;
		this.item = i;
	}

	@Override
	public final void run() {
		// loading dialog
		owner.removeDialog(3);
		owner.clearInfoRequest();
		owner.prepareInfoDialog();

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = item.path;

		owner.applyTrackInfo();
		// The flag is set only after all six info fields are filled and applied.
		owner.showingInfo = true;

		// ready dialog
		owner.showDialog(2);
	}
}
