package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

/**
 * Data listener bound to one AudioItem. It hands each received AudioData to the outer player
 * together with that item.
 */
final class Audioplayer_1599169086_519137ca8c$16 implements AudioDataLoader.DataListener {
  Audioplayer_1599169086_519137ca8c$16(AudioplayerActivity audioplayer_1599169086_519137ca8c1, AudioItem audioitem) {
    outer = audioplayer_1599169086_519137ca8c1;
    item = audioitem;
  }

  @Override
  public final void onData(AudioData audiodata) {
    outer.onAudioData(item, audiodata);
  }

  @Override
  public final void onError(String s, int i) {
    // Keep the message for the codes -3 and -1.
    if (i == -3 || i == -1)
        outer.errorPlaylistName = s;
  }

  final AudioplayerActivity outer;
  final AudioItem item;
}
