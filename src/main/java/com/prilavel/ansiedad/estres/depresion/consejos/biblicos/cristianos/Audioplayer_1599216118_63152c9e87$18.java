package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

// Shows the info dialog without track info
final class Audioplayer_1599216118_63152c9e87$18 implements Runnable {

    final Audioplayer_1599216118_63152c9e87 player;
    final AudioItem item;

    Audioplayer_1599216118_63152c9e87$18(Audioplayer_1599216118_63152c9e87 player, AudioItem item) {

        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {

        // Same steps as the info callback, but with every track field blank. infoReady is still
        // set before dialog 2 is shown.
        player.removeDialog(3);
        Audioplayer_1599216118_63152c9e87.access$5300(player);

        Audioplayer_1599216118_63152c9e87.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoLocation = item.location;

        Audioplayer_1599216118_63152c9e87.access$5100(player);
        player.infoReady = true;
        player.showDialog(2);

        return;
    }
}
