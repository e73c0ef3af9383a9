/*
 * Holds one P.X_2 value and forwards it to MediaControllerStub.o on the controller side or
 * MediaSessionImpl.p on the session side, depending on which interface the caller invokes; there
 * is no selector.
 */
package androidx.media3.session;

import android.os.RemoteException;

public final class SingleArgTask implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    public final P.X_2 request;

    public SingleArgTask(P.X_2 x_2) {
        this.request = x_2;
    }

    @Override
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        MediaControllerStub.o(this.request, mediaControllerImplBase);
    }

    @Override
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        MediaSessionImpl.p(this.request, controllerCb, i);
    }
}
