/*
 * Delivers one Bundle either to MediaControllerStub.t on the controller side or to one of three
 * MediaSessionImpl helpers chosen by kind on the session side.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;

public final class BundleTask
        implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    // Selects which of the bundled calls this task makes.
    public final int kind;
    public final Bundle extras;

    public BundleTask(int i, Bundle bundle) {
        this.kind = i;
        this.extras = bundle;
    }

    @Override
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        // This overload never reads kind, so every instance makes the same controller-side call.
        MediaControllerStub.t(this.extras, mediaControllerImplBase);
    }

    @Override
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        // Kinds 1 and 2 are explicit; anything else, including 0, uses MediaSessionImpl.B.
        switch (this.kind) {
            case 1:
                MediaSessionImpl.e(this.extras, controllerCb, i);
                return;
            case 2:
                MediaSessionImpl.u(this.extras, controllerCb, i);
                return;
            default:
                MediaSessionImpl.B(this.extras, controllerCb, i);
                return;
        }
    }
}
