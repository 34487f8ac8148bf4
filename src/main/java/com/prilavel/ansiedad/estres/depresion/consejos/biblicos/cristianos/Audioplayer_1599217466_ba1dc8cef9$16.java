package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

/**
 * Receives the audio data loaded for an item and its status codes.
 */
final class Audioplayer_1599217466_ba1dc8cef9$16 implements AudioDataLoader.DataListener {
	final AudioplayerActivity owner;

	final AudioItem item;

	Audioplayer_1599217466_ba1dc8cef9$16(final AudioplayerActivity owner, final AudioItem i) {
		this.owner = owner;
		this.item = i;
	}

	@Override
	public final void onData(final AudioData data) {
		// Forwards the loaded data together with the item this listener was created for.
		owner.onAudioData(item, data);
	}

	@Override
	public final void onError(final String status, final int code) {
		// Only codes -3 and -1 store the status text in errorPlaylistName; other codes are ignored.
		if (code == -3 || code == -1) {
			owner.errorPlaylistName = status;
		}
	}
}
