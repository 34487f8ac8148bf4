package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

// Shows the info dialog without track info
final class Audioplayer_1599216118_63152c9e87$18 implements Runnable {

    final AudioplayerActivity player;
    final AudioItem item;

    Audioplayer_1599216118_63152c9e87$18(AudioplayerActivity player, AudioItem item) {

        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {

        // Same steps as the info callback, but with every track field blank. showingInfo is still
        // set before dialog 2 is shown.
        player.removeDialog(3);
        player.clearInfoRequest();

        player.prepareInfoDialog();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoPath = item.path;

        player.applyTrackInfo();
        player.showingInfo = true;
        player.showDialog(2);
    }
}
