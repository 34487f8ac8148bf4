package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

/**
 * Fills the info dialog fields before showDialog(2). A null trackInfo gives empty track fields, so
 * nothing from an earlier track is shown. The large image is always cleared.
 */
final class Audioplayer_1599169518_18d9eb214b$17 implements InfoCallback {
	final Audioplayer_1599169518_18d9eb214b activity;
	final AudioItem item;
	
	Audioplayer_1599169518_18d9eb214b$17(Audioplayer_1599169518_18d9eb214b activity, AudioItem item) {
		super();
		this.activity = activity;
        this.item = item;
	}
    
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
    	activity.removeDialog(3);
		Audioplayer_1599169518_18d9eb214b.access$5300(activity);
    	activity.dialogTitle = item.title;
    	if (trackInfo != null) {
			activity.dialogTrackTitle = trackInfo.title;
    		activity.dialogDescription = trackInfo.description;
    		activity.dialogImageUrl = trackInfo.imageUrl;
		}
		else {
			activity.dialogTrackTitle = "";
    		activity.dialogDescription = "";
    		activity.dialogImageUrl = "";
		}
    	activity.dialogLargeImageUrl = "";
    	activity.dialogItemDescription = item.description;
    	
    	Audioplayer_1599169518_18d9eb214b.access$5100(activity);
    	
    	activity.infoDialogRequested = true;
    	Audioplayer_1599169518_18d9eb214b.access$5500(activity);
    	activity.showDialog(2);
    	
    }
}
