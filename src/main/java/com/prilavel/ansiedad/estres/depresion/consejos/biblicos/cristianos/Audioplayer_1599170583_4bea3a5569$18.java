package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599170583_4bea3a5569$18
        implements Runnable {

    final Audioplayer_1599170583_4bea3a5569 owner;

    final AudioItem item;

    Audioplayer_1599170583_4bea3a5569$18(Audioplayer_1599170583_4bea3a5569 audioplayer_1599170583_4bea3a5569, AudioItem audioitem) {
        owner = audioplayer_1599170583_4bea3a5569;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same steps as the info callback, but with no track info, so every info field is cleared.
        owner.removeDialog(3);
        Audioplayer_1599170583_4bea3a5569.access$5300(owner);
        Audioplayer_1599170583_4bea3a5569.access$5500(owner);
        // Update fields from track selected
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackDetails = "";
        owner.trackNotes = "";
        owner.trackFileName = item.fileName;
        Audioplayer_1599170583_4bea3a5569.access$5100(owner);
        owner.playEnabled = true;
        owner.showDialog(2);
    }
}
