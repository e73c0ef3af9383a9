/*
 * Wraps one payload object and an integer selector so that a single class can serve as several
 * callback interfaces. Each run or b overload switches on kind, casts target to the type its
 * branch expects, and forwards it with the call's own arguments to a static helper. kind is fixed
 * at construction and decides both which overload is meaningful and which branch runs, so the
 * creator must pair kind with a target of the matching type.
 */
package androidx.media3.session;

import P.s0;

import android.view.Surface;

public final class SessionTaskAdapter
        implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask,
                MediaSessionStub.SessionTask, S.f_2, MediaSessionStub.ControllerPlayerTask {
    // Selects which of the bundled calls this task makes.
    public final int kind;
    /**
     * Payload handed to the selected helper; its runtime type must match the branch kind picks, or
     * the cast throws ClassCastException.
     */
    public final Object target;

    public SessionTaskAdapter(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        // Only kind 0 takes the SessionPositionInfo branch; every other value, including 2 through
        // 8 used by the other overloads, lands in the default and casts target to ConnectionState.
        switch (this.kind) {
            case 0:
                MediaControllerStub.v((SessionPositionInfo) this.target, mediaControllerImplBase);
                return;
            default:
                MediaControllerStub.m((ConnectionState) this.target, mediaControllerImplBase);
                return;
        }
    }

    @Override
    public final void run(MediaSession.ControllerCb controllerCb, int i) {
        // Kinds 2, 3 and 4 pick explicit branches; any other value, for example 5, falls to the
        // default and treats target as a P.v0.
        switch (this.kind) {
            case 2:
                MediaSessionImpl.h((MediaSessionImpl) this.target, controllerCb, i);
                return;
            case 3:
                MediaSessionImpl.PlayerListener.t((P.k_2) this.target, controllerCb, i);
                return;
            case 4:
                MediaSessionImpl.PlayerListener.e((s0) this.target, controllerCb, i);
                return;
            default:
                MediaSessionImpl.PlayerListener.b((P.v0) this.target, controllerCb, i);
                return;
        }
    }

    @Override
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        // The result is whatever the helper returns; kind 8 also casts the session argument down
        // to MediaLibrarySessionImpl, so it needs a library session.
        switch (this.kind) {
            case 6:
                return MediaSessionStub.s0((P.c0_2) this.target, mediaSessionImpl, controllerInfo, i);
            case 8:
                return MediaSessionStub.v((MediaLibraryService.LibraryParams) this.target, (MediaLibrarySessionImpl) mediaSessionImpl, controllerInfo, i);
            default:
                return MediaSessionStub.z0((MediaSessionStub.ControllerPlayerTask) this.target, mediaSessionImpl, controllerInfo, i);
        }
    }

    @Override
    public final void b(Object obj) {
        // Here target and the argument swap roles: kind 7 pairs a Surface target with a
        // PlayerWrapper argument, while every other kind expects a MediaController target and a
        // listener argument.
        switch (this.kind) {
            case 7:
                MediaSessionStub.k((Surface) this.target, (PlayerWrapper) obj);
                return;
            default:
                MediaController.a((MediaController) this.target, (MediaController.Listener) obj);
                return;
        }
    }

    @Override
    public final void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo) {
        // No switch here: this overload always forwards target as an S.f_2, whatever kind holds.
        MediaSessionStub.k0((S.f_2) this.target, playerWrapper, controllerInfo);
    }
}
