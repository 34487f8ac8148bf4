/*
 * Runnable that shows info dialog 2 for one item using only its title and path, with artist,
 * album, genre and comment set blank. It first removes dialog 3 and clears the pending info
 * request.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599169518_18d9eb214b$18 implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem item;
	
	Audioplayer_1599169518_18d9eb214b$18(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
        this.item = item;
	}
    
	@Override
    public void run() {
    	activity.removeDialog(3);
		activity.clearInfoRequest();
		activity.prepareInfoDialog();
    	activity.infoTitle = item.title;
		activity.infoArtist = "";
    	activity.infoAlbum = "";
    	activity.infoGenre = "";
    	activity.infoComment = "";
    	activity.infoPath = item.path;
    	
    	activity.applyTrackInfo();
    	
    	activity.showingInfo = true;
    	activity.showDialog(2);
    	
    }
}
