/*
 * Packages a MediaControllerHolder and a MediaController so one of two static helpers receives
 * them when the Runnable runs.
 */
package androidx.media3.session;

public final class ControllerHolderRunnable
        implements Runnable {
    // Selects which of the bundled calls this runnable makes.
    public final int kind;
    public final MediaControllerHolder holder;
    public final MediaController controller;

    public ControllerHolderRunnable(MediaControllerHolder mediaControllerHolder, MediaController mediaController, int i) {
        this.kind = i;
        this.holder = mediaControllerHolder;
        this.controller = mediaController;
    }

    @Override
    public final void run() {
        // kind 0 calls the MediaController.Builder helper; every other value calls
        // MediaControllerHolder.j, always with holder before controller.
        switch (this.kind) {
            case 0:
                MediaController.Builder.a(this.holder, this.controller);
                return;
            default:
                MediaControllerHolder.j(this.holder, this.controller);
                return;
        }
    }
}
