/*
 * Receives the result of an audio data request for one item. Data is forwarded to the activity
 * together with that item. Errors only record their message in errorPlaylistName, and only for
 * codes -3 and -1.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599169086_519137ca8c$16 implements AudioDataLoader.DataListener {
  Audioplayer_1599169086_519137ca8c$16(AudioplayerActivity outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onData(AudioData data) {
    // Passes along the item captured at construction, so the activity knows which request the data
    // belongs to.
    outer.onAudioData(item, data);
  }

  @Override
  public final void onError(String message, int errorCode) {
    // Keep the message for the codes -3 and -1.
    if (errorCode == -3 || errorCode == -1)
        outer.errorPlaylistName = message;
  }

  final AudioplayerActivity outer;
  final AudioItem item;
}
