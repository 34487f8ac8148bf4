package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

/**
 * Fills the info dialog from the item alone. All track fields are cleared so values from a
 * previously shown track do not remain.
 */
final class Audioplayer_1599169518_18d9eb214b$18 implements Runnable {
	final Audioplayer_1599169518_18d9eb214b activity;
	final AudioItem item;
	
	Audioplayer_1599169518_18d9eb214b$18(Audioplayer_1599169518_18d9eb214b activity, AudioItem item) {
		super();
		this.activity = activity;
        this.item = item;
	}
    
	@Override
    public void run() {
    	activity.removeDialog(3);
		Audioplayer_1599169518_18d9eb214b.access$5300(activity);
		Audioplayer_1599169518_18d9eb214b.access$5500(activity);
    	activity.dialogTitle = item.title;
		activity.dialogTrackTitle = "";
    	activity.dialogDescription = "";
    	activity.dialogImageUrl = "";
    	activity.dialogLargeImageUrl = "";
    	activity.dialogItemDescription = item.description;
    	
    	Audioplayer_1599169518_18d9eb214b.access$5100(activity);
    	
    	activity.infoDialogRequested = true;
    	activity.showDialog(2);
    	
    }
}
