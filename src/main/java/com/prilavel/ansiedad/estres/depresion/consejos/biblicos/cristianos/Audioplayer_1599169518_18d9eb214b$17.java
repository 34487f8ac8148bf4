package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

/**
 * Fills the info dialog fields before showDialog(2). A null trackInfo gives empty track fields, so
 * nothing from an earlier track is shown. The comment is always cleared.
 */
final class Audioplayer_1599169518_18d9eb214b$17 implements InfoCallback {
	final AudioplayerActivity activity;
	final AudioItem item;
	
	Audioplayer_1599169518_18d9eb214b$17(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
        this.item = item;
	}
    
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
    	activity.removeDialog(3);
		activity.clearInfoRequest();
    	activity.infoTitle = item.title;
    	if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
    		activity.infoAlbum = trackInfo.album;
    		activity.infoGenre = trackInfo.genre;
		}
		else {
			activity.infoArtist = "";
    		activity.infoAlbum = "";
    		activity.infoGenre = "";
		}
    	activity.infoComment = "";
    	activity.infoPath = item.path;
    	
    	activity.applyTrackInfo();
    	
    	activity.showingInfo = true;
    	activity.prepareInfoDialog();
    	activity.showDialog(2);
    	
    }
}
