/*
 * Listener bound to one AudioItem: loaded data goes with that item to the activity's onAudioData,
 * while an error message is kept in the activity's errorPlaylistName only for certain codes.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599169518_18d9eb214b$16 implements AudioDataLoader.DataListener {
	final AudioplayerActivity activity;
	final AudioItem item;
	
	Audioplayer_1599169518_18d9eb214b$16(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onData(AudioData audioData) {
		activity.onAudioData(item, audioData);
	}
	
	@Override
	public void onError(String error, int errorCode) {
		// Fehlermeldung nur bei den Fehlercodes -3 und -1 merken
		if (errorCode == -3 || errorCode == -1) {
			activity.errorPlaylistName = error;
		}
	}
}
