/*
 * Click listener for mini-player buttons. kind picks expand (0), close (1), previous (2),
 * play/pause toggle (3) or, for any other value, next, and the clicked view is passed on with the
 * player.
 */
package online.dortevex.sixtube;

import android.view.View;

public final class PlayerClickListener implements View.OnClickListener {
    public final NativeVideoPlayer player;
    public final int kind;
    public PlayerClickListener(NativeVideoPlayer player, int kind) {
        this.kind = kind; this.player = player;
    }
    @Override public void onClick(View v) {
        switch (kind) {
            case 0:  NativeVideoPlayer.onExpandFromMini(player, v); break;
            case 1: NativeVideoPlayer.onCloseFromMini(player, v); break;
            case 2:  NativeVideoPlayer.onPrevFromMini(player, v); break;
            case 3:  NativeVideoPlayer.togglePlaybackFromMini(player, v); break;
            default:  NativeVideoPlayer.onNextFromMini(player, v); break;
        }
    }
}
