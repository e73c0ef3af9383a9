/*
 * Holds three operands and a selector and can act as five callback types, from listener
 * notifications through remote session calls to an AsyncFunction step. Each overload casts first,
 * second and third to the types its branch expects and passes them, followed by the caller's own
 * arguments, to a static helper. The a and run(ControllerInfo) overloads never read kind, so for
 * those the value only matters to whoever built the object.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public final class MultiArgTask implements S.f_2,
    MediaControllerImplBase.RemoteSessionTask,
    S.l_2,
    MediaSessionLegacyStub.SessionTask,
    AsyncFunction {

    // Selects which of the bundled calls this task makes.
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public MultiArgTask(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override
    public final void a(Object obj) {
        // Whatever kind holds, a treats its argument as a P.Z_2, first and second as legacy
        // ControllerInfo values and third as an Integer.
        P.Z_2 z_2 = (P.Z_2) obj;
        MediaControllerImplLegacy.e((MediaControllerImplLegacy.ControllerInfo) this.first, (MediaControllerImplLegacy.ControllerInfo) this.second, (Integer) this.third, z_2);
    }

    @Override
    public final void b(Object obj) {
        // Kinds 0 and 1 hand the argument on as a browser listener, while every other kind casts
        // it to a MediaController.Listener.
        switch (this.kind) {
            case 0:
                {
                    MediaBrowser.Listener listener = (MediaBrowser.Listener) obj;
                    MediaBrowserImplLegacy$2.b((MediaBrowserImplLegacy$2) this.first, (String) this.second, (List) this.third, listener);
                    return;
                }
            case 1:
                {
                    MediaBrowser.Listener listener = (MediaBrowser.Listener) obj;
                    MediaBrowserImplLegacy.SubscribeCallback.b((MediaBrowserImplLegacy.SubscribeCallback) this.first, (String) this.second, (Bundle) this.third, listener);
                    return;
                }
            default:
                {
                    MediaController.Listener listener = (MediaController.Listener) obj;
                    MediaControllerImplLegacy.ControllerCompatCallback controllerCompatCallback = (MediaControllerImplLegacy.ControllerCompatCallback) this.first;
                    String str = (String) this.second;
                    Bundle bundle = (Bundle) this.third;
                    MediaControllerImplLegacy.ControllerCompatCallback.c(controllerCompatCallback, str, bundle, listener);
                    return;
                }
        }
    }

    @Override
    public final ListenableFuture apply(Object obj) {
        // As an AsyncFunction, apply receives a resolved value and returns a future; kind 7
        // expects that value to be a MediaItemsWithStartPosition and any other kind a List.
        int kind = this.kind;
        switch (kind) {
            case 7:
                MediaSession.MediaItemsWithStartPosition result = (MediaSession.MediaItemsWithStartPosition) obj;
                return MediaSessionStub.q((MediaSessionImpl) this.first, (MediaSession.ControllerInfo) this.second, (MediaSessionStub.MediaItemsWithStartPositionPlayerTask) this.third, result);
            default:
                // The cast to List<Object> is unchecked: only the List type is tested here, not
                // the elements.
                List<Object> result2 = (List<Object>) obj;
                return MediaSessionStub.I((MediaSessionImpl) this.first, (MediaSession.ControllerInfo) this.second, (MediaSessionStub.MediaItemPlayerTask) this.third, result2);
        }
    }

    @Override
    public final void run(IMediaSession iSession, int i) throws RemoteException {
        int i2 = this.kind;
        // kind 2 reads second as a String and third as a P.c0_2; every other kind reads them as a
        // SessionCommand and a Bundle, and both pass the session and int through last.
        switch (i2) {
            case 2:
                MediaControllerImplBase.z0((MediaControllerImplBase) this.first, (String) this.second, (P.c0_2) this.third, iSession, i);
                return;
            default:
                MediaControllerImplBase.d0((MediaControllerImplBase) this.first, (SessionCommand) this.second, (Bundle) this.third, iSession, i);
                return;
        }
    }

    @Override
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        // Ignores kind and forwards the three operands ahead of the controller the caller
        // supplies.
        MediaSessionLegacyStub.h((MediaSessionLegacyStub) this.first, (SessionCommand) this.second, (Bundle) this.third, controllerInfo);
    }
}
