/*
 * Shows dialog 2 for one audio item with no fetched track info: it removes dialog 3, fills the
 * owner's info fields from the item's title and path, blanks the rest, then applies them.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599170583_4bea3a5569$18
        implements Runnable {

    final AudioplayerActivity owner;

    final AudioItem item;

    Audioplayer_1599170583_4bea3a5569$18(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearInfoRequest();
        owner.prepareInfoDialog();
        // Update fields from track selected
        owner.infoTitle = item.title;
        // Blank strings replace any artist, album, genre or comment left from the previous track.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        owner.showingInfo = true;
        owner.showDialog(2);
    }
}
