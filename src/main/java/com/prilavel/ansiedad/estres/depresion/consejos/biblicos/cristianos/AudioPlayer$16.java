/*
 * Forwards audio data loaded for one track to the activity's onAudioData. On error code -3 or -1
 * it stores the reported playlist name in the activity's errorPlaylistName, and it ignores any
 * other code.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class AudioPlayer$16 implements AudioDataLoader.DataListener {
	final AudioplayerActivity owner;
	final AudioItem trackItem;		

	AudioPlayer$16(AudioplayerActivity owner, AudioItem trackItem)
	{
		this.owner = owner;
		this.trackItem = trackItem;
	}

	@Override
	public final void onData(AudioData data)
	{
		owner.onAudioData(trackItem, data);
	}

	@Override
	public final void onError(String playlistName, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			owner.errorPlaylistName = playlistName;
		}
	}
}
