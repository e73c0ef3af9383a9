/*
 * Pairs an int with a detail object and forwards both, together with the caller's controller or
 * callback arguments, to one of five static helpers chosen by kind. The overload called and the
 * kind the creator picked must agree, since each branch casts detail to a different type.
 */
package androidx.media3.session;

import P.K_2;

import android.app.PendingIntent;

public final class SessionErrorTask implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {

    // Selects which of the bundled calls this task makes.
    public final int kind;
    public final int sequence;
    public final Object detail;

    /**
     * The two constructors differ only in parameter order, int first or detail first; both end
     * with kind and produce identical state.
     */
    public SessionErrorTask(int sequence, Object detail, int kind) {
        this.kind = kind;
        this.sequence = sequence;
        this.detail = detail;
    }

    public SessionErrorTask(Object detail, int sequence, int kind) {
        this.kind = kind;
        this.detail = detail;
        this.sequence = sequence;
    }

    @Override
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        // kind 0 casts detail to SessionError; any other kind, including 2 to 4 meant for the
        // other overload, casts it to PendingIntent.
        switch (kind) {
            case 0:
                MediaControllerStub.x(sequence, (SessionError) detail, mediaControllerImplBase);
                return;
            default:
                MediaControllerStub.s(sequence, (PendingIntent) detail, mediaControllerImplBase);
                return;
        }
    }

    @Override
    public final void run(MediaSession.ControllerCb controllerCb, int i) {
        // Values 0 and 1 are not listed here, so on this overload they fall into the default with
        // detail read as a K_2.
        switch (kind) {
            case 2:
                MediaSessionImpl.PlayerListener.o(sequence, (PlayerWrapper) detail, controllerCb, i);
                return;
            case 3:
                MediaSessionImpl.PlayerListener.j((P.k0_2) detail, sequence, controllerCb, i);
                return;
            default:
                MediaSessionImpl.PlayerListener.l((K_2) detail, sequence, controllerCb, i);
                return;
        }
    }
}
