/*
 * Listener bound to one item that hands loaded audio data back to the activity together with that
 * item.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599216237_ca5344f5e1$16 implements AudioDataLoader.DataListener {
   final AudioItem item;
   final AudioplayerActivity owner;

   Audioplayer_1599216237_ca5344f5e1$16(AudioplayerActivity activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void onData(AudioData data) {
      this.owner.onAudioData(this.item, data);
   }

   @Override
   public final void onError(String errorMessage, int errorCode) {
      // Only codes -3 and -1 keep the message, stored on the activity; other errors are dropped.
      if (errorCode == -3 || errorCode == -1) {
         this.owner.errorPlaylistName = errorMessage;
      }

   }
}
