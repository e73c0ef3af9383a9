/*
 * Maps media session transport controls to the string commands the onMediaCommand handler
 * receives: play, pause, next, prev, stop and seekTo. Only seekTo carries an argument; the rest
 * pass null through sendMediaCommand.
 */
package online.dortevex.sixtube;

import android.support.v4.media.session.MediaSessionCompat;

/**
 * Forwards media session transport controls as media commands; on stop
 * it also ends the foreground service.
 */
public final class MediaSessionCallback extends MediaSessionCompat.Callback {

    public final MediaPlaybackService service;

    public MediaSessionCallback(MediaPlaybackService service) {
        this.service = service;
    }

    @Override public void onPlay() {
        MediaCommandDispatcher.sendMediaCommand("play");
    }

    @Override public void onPause() {
        MediaCommandDispatcher.sendMediaCommand("pause");
    }

    @Override public void onSkipToNext() {
        MediaCommandDispatcher.sendMediaCommand("next");
    }

    @Override public void onSkipToPrevious() {
        MediaCommandDispatcher.sendMediaCommand("prev");
    }

    @Override public void onStop() {
        MediaCommandDispatcher.sendMediaCommand("stop");
        // The stop command is dispatched first, so the handler sees it before the service removes
        // its foreground notification and stops itself.
        service.stopForeground(MediaPlaybackService.STOP_FOREGROUND_REMOVE);
        service.stopSelf();
    }

    @Override public void onSeekTo(long pos) {
        // The position is boxed as a Long and becomes the command argument; seeking to 90000 sends
        // ("seekTo", 90000).
        MediaCommandDispatcher.dispatchMediaCommand(
                "seekTo",
                Long.valueOf(pos)
        );
    }
}
