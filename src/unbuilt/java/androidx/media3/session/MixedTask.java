/*
 * Packs two operands and a selector so one class can serve seven callback interfaces, covering
 * controller and browser listener notifications, remote session calls, session-side tasks and
 * legacy session tasks. Each overload either switches on kind or ignores it, casts first and
 * second to what its branch needs, and calls a static helper with them plus the caller's
 * arguments. A kind value only means something to the overload that reads it: an object built with
 * kind 9 and called through run(IMediaSession, int) takes that overload's default branch. The
 * fields never change after construction.
 */
package androidx.media3.session;

import P.K_2;
import P.N_2;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.media3.session.legacy.MediaDescriptionCompat;

public final class MixedTask implements S.f_2,
        MediaControllerImplBase.RemoteSessionTask,
        S.l_2,
        MediaControllerStub.ControllerTask,
        MediaSessionImpl.RemoteControllerTask,
        MediaSessionLegacyStub.SessionTask,
        MediaSessionStub.SessionTask {

    // Selects which of the bundled calls this task makes.
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * General constructor: kind comes last and the operands keep their order.
     */
    public MixedTask(Object obj, Object obj2, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    /**
     * Fixes kind to 18 and stores the String in second and the P.c0_2 in first, the reverse of the
     * parameter order, which is the layout the kind 18 branch of the session-task run reads.
     */
    public MixedTask(String str, P.c0_2 c0_2) {
        this.kind = 18;
        this.second = str;
        this.first = c0_2;
    }

    @Override
    public final void a(Object obj) {
        // Only kind 5 is special; every other kind, for example 10, reads first as a legacy
        // ControllerInfo, and both branches need second to be an Integer.
        int kind = this.kind;
        P.Z_2 z_2 = (P.Z_2) obj;
        switch (kind) {
            case 5:
                MediaControllerImplBase.v((K_2) this.first, (Integer) this.second, z_2);
                return;
            default:
                MediaControllerImplLegacy.y((MediaControllerImplLegacy.ControllerInfo) this.first, (Integer) this.second, z_2);
                return;
        }
    }

    @Override
    public final void b(Object obj) {
        // The listed kinds up to 11 cast the argument to a browser or controller listener; kind 16
        // and the default cast it to PlayerWrapper, so an unlisted kind such as 1 or 12 calls
        // MediaSessionStub.A0 with second read as a ControllerInfo.
        switch (kind) {
            case 0:
                MediaBrowserImplLegacy$2.a((MediaBrowserImplLegacy$2) this.first, (String) this.second, (MediaBrowser.Listener) obj);
                return;
            case 6:
                MediaControllerImplBase.i0((MediaControllerImplBase) this.first, (Bundle) this.second, (MediaController.Listener) obj);
                return;
            case 7:
                MediaControllerImplBase.h1((MediaControllerImplBase) this.first, (PendingIntent) this.second, (MediaController.Listener) obj);
                return;
            case 8:
                MediaControllerImplBase.b1((MediaControllerImplBase) this.first, (SessionError) this.second, (MediaController.Listener) obj);
                return;
            case 9:
                MediaControllerImplBase.h((MediaControllerImplBase) this.first, (SessionCommands) this.second, (MediaController.Listener) obj);
                return;
            case 11:
                MediaControllerImplLegacy.ControllerCompatCallback.a((MediaControllerImplLegacy.ControllerCompatCallback) this.first, (Bundle) this.second, (MediaController.Listener) obj);
                return;
            case 16:
                {
                    P.q0_2 q0_2 = (P.q0_2) this.second;
                    MediaSessionStub.B0((MediaSessionStub) this.first, q0_2, (PlayerWrapper) obj);
                    return;
                }
            default:
                MediaSessionStub.A0((MediaSessionStub) this.first, (MediaSession.ControllerInfo) this.second, (PlayerWrapper) obj);
                return;
        }
    }

    @Override
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        // Kind 18 matches the two-argument constructor's layout; 19 and the default both read
        // first as a SessionTask and differ only in whether second is a
        // MediaItemsWithStartPosition or a MediaItem player task.
        switch (kind) {
            case 18:
                return MediaSessionStub.y((String) this.second, (P.c0_2) this.first, mediaSessionImpl, controllerInfo, i);
            case 19:
                return MediaSessionStub.B((MediaSessionStub.SessionTask) this.first, (MediaSessionStub.MediaItemsWithStartPositionPlayerTask) this.second, mediaSessionImpl, controllerInfo, i);
            default:
                return MediaSessionStub.K((MediaSessionStub.SessionTask) this.first, (MediaSessionStub.MediaItemPlayerTask) this.second, mediaSessionImpl, controllerInfo, i);
        }
    }

    @Override
    public final void run(IMediaSession iSession, int i) throws RemoteException {
        // Kinds 1 to 3 read second as P.q0_2, P.c0_2 or P.V_2 respectively; any other kind treats
        // it as an N_2, and first is always a MediaControllerImplBase.
        switch (this.kind) {
            case 1:
                MediaControllerImplBase.c1((MediaControllerImplBase) this.first, (P.q0_2) this.second, iSession, i);
                return;
            case 2:
                MediaControllerImplBase.G0((MediaControllerImplBase) this.first, (P.c0_2) this.second, iSession, i);
                return;
            case 3:
                MediaControllerImplBase.f1((MediaControllerImplBase) this.first, (P.V_2) this.second, iSession, i);
                return;
            default:
                MediaControllerImplBase.R((MediaControllerImplBase) this.first, (N_2) this.second, iSession, i);
                return;
        }
    }

    @Override
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        // Ignores kind; first must be a PlayerInfo and second its BundlingExclusions.
        MediaControllerStub.l((PlayerInfo) this.first, (PlayerInfo.BundlingExclusions) this.second, mediaControllerImplBase);
    }

    @Override
    public final void run(MediaSession.ControllerCb controllerCb, int i) {
        // Ignores kind and passes both operands as PlayerWrapper values, first before second, then
        // the callback and the int.
        MediaSessionImpl.i((PlayerWrapper) this.first, (PlayerWrapper) this.second, controllerCb, i);
    }

    @Override
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        // Kind 14 reads second as P.c0_2; any other kind reads it as a MediaDescriptionCompat,
        // with first always a MediaSessionLegacyStub.
        switch (this.kind) {
            case 14:
                MediaSessionLegacyStub.q((MediaSessionLegacyStub) this.first, (P.c0_2) this.second, controllerInfo);
                return;
            default:
                MediaSessionLegacyStub.e((MediaSessionLegacyStub) this.first, (MediaDescriptionCompat) this.second, controllerInfo);
                return;
        }
    }
}
