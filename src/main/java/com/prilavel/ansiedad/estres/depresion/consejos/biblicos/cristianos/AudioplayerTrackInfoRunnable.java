/*
 * Opens the info dialog for a track without fetched details: the title and path come from the
 * track item, and every other field is blank. Here prepareInfoDialog runs before the fields are
 * set, while AudioplayerInfoCallback runs it after applyTrackInfo.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class AudioplayerTrackInfoRunnable implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem trackItem;

    AudioplayerTrackInfoRunnable(AudioplayerActivity owner,
                                 AudioItem trackItem) {
        this.owner = owner;
        this.trackItem = trackItem;
    }

    @Override
    public void run() {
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
        // The flag is set before dialog 2 is requested, the same order AudioplayerInfoCallback
        // uses.
        owner.showingInfo = true;
        owner.showDialog(2);
    }
}
