/*
 * Runnable that runs one NativeVideoPlayer action. Kind 0 recomputes the aspect ratio from the
 * stage, and any other kind hides the mini player if it is playing.
 */
package online.dortevex.sixtube;

/** Runnable that runs one of two NativeVideoPlayer actions. */
public final class VideoPlayerTask implements Runnable {
    public final NativeVideoPlayer player;
    public final int kind;
    public VideoPlayerTask(NativeVideoPlayer player, int kind) {
        this.kind = kind; this.player = player;
    }
    @Override public void run() {
        switch (kind) {
            case 0: NativeVideoPlayer.updateAspectRatioFromStage(player); break;
            default: NativeVideoPlayer.hideMiniIfPlaying(player); break;
        }
    }
}
