package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

// Fills in the track info fields and shows the info dialog
final class Audioplayer_1599216118_63152c9e87$17 implements InfoCallback {

    final AudioplayerActivity player;
    final AudioItem item;

    Audioplayer_1599216118_63152c9e87$17(AudioplayerActivity player, AudioItem item) {

        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        // Dialog 3 is removed before dialog 2 is shown, so only one is on screen.
        player.removeDialog(3);
        player.clearInfoRequest();
        player.infoTitle = item.title;

        if (info != null) {
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoGenre = info.genre;

        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }

        player.infoComment = "";
        player.infoPath = item.path;

        player.applyTrackInfo();
        // showingInfo is set before showDialog(2), so the dialog sees the fields filled in.
        player.showingInfo = true;

        player.prepareInfoDialog();
        player.showDialog(2);
    }
}
