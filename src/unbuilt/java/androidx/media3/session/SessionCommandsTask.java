/*
 * Carries a SessionCommands value and a P.X_2 value and passes both, ahead of the caller's own
 * arguments, to MediaControllerStub.w on the controller side or MediaSessionImpl.I on the session
 * side. With no selector, each overload always makes the same single call.
 */
package androidx.media3.session;

import android.os.RemoteException;

public final class SessionCommandsTask implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    public final SessionCommands commands;
    public final P.X_2 request;

    public SessionCommandsTask(SessionCommands sessionCommands, P.X_2 x_2) {
        this.commands = sessionCommands;
        this.request = x_2;
    }

    @Override
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        MediaControllerStub.w(this.commands, this.request, mediaControllerImplBase);
    }

    @Override
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        MediaSessionImpl.I(this.commands, this.request, controllerCb, i);
    }
}
