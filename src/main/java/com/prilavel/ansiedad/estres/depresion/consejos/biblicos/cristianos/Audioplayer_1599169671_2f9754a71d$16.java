package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

final class Audioplayer_1599169671_2f9754a71d$16 implements AudioDetailsRequest.Callback {
    final Audioplayer_1599169671_2f9754a71d activity; final AudioItem item;
    Audioplayer_1599169671_2f9754a71d$16(Audioplayer_1599169671_2f9754a71d activity, AudioItem audioItem)
    { this.activity = activity; this.item = audioItem; }
    @Override
    public final void onDetails(AudioDetails audioData) { Audioplayer_1599169671_2f9754a71d.access$3300(activity, item, audioData); }
    @Override
    public final void onError(String errorMessage, int errorCode) {
        // The message is kept only for codes -3 and -1. Any other error code leaves
        // audioDetailsError unchanged.
        if (errorCode == -3 || errorCode == -1) { activity.audioDetailsError = errorMessage; }
    }
}
