/*
 * Bundles two operands and a selector into a Runnable so that one of fifteen static helpers across
 * the browser, controller, legacy library service and session classes runs later. run switches on
 * kind, casts first and second to the types that branch needs, and forwards them in that order.
 * The fields are final, so each instance always makes the same call with the same operands.
 */
package androidx.media3.session;

import android.content.Intent;
import android.os.ResultReceiver;

import androidx.media3.session.legacy.MediaSessionCompat;

import com.google.common.util.concurrent.F_2;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;

public final class TwoArgRunnable implements Runnable {
    // Selects which of the bundled calls this runnable makes.
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * kind is the last parameter; the two operands keep their positions as first and second.
     */
    public TwoArgRunnable(Object obj, Object obj2, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final void run() {
        // Cases 0 to 13 each name their helper; any other value, for example 14, reaches the
        // default, which treats first as an S.f_2 and second as a browser listener. A mismatched
        // operand type surfaces as ClassCastException when run executes, not when the object is
        // built.
        switch (this.kind) {
            case 0:
                MediaBrowser.Builder.a((MediaControllerHolder) this.first, (MediaBrowser) this.second);
                return;
            case 1:
                MediaControllerImplLegacy.d((MediaControllerImplLegacy) this.first, (MediaSessionCompat.Token) this.second);
                return;
            case 2:
                MediaControllerStub.k((MediaControllerImplBase) this.first, (MediaControllerStub.ControllerTask) this.second);
                return;
            case 3:
                // Cases 3 and 4 share an F_2 first operand and differ only in the second, an
                // ArrayList in one and a ListenableFuture in the other.
                MediaLibraryServiceLegacyStub.h((F_2) this.first, (ArrayList) this.second);
                return;
            case 4:
                MediaLibraryServiceLegacyStub.j((F_2) this.first, (ListenableFuture) this.second);
                return;
            case 5:
                MediaLibraryServiceLegacyStub.BrowserLegacyCb.a((MediaLibraryServiceLegacyStub.BrowserLegacyCb) this.first, (ArrayList) this.second);
                return;
            case 6:
                MediaSessionImpl.s((MediaSessionImpl) this.first, (F_2) this.second);
                return;
            case 7:
                MediaSessionImpl.E((MediaSessionImpl) this.first, (PlayerWrapper) this.second);
                return;
            case 8:
                MediaSessionLegacyStub.c((MediaSessionLegacyStub.SessionTask) this.first, (MediaSession.ControllerInfo) this.second);
                return;
            case 9:
                MediaSessionLegacyStub.A((ListenableFuture) this.first, (ResultReceiver) this.second);
                return;
            case 10:
                MediaSessionService.a((MediaSessionImpl) this.first, (Intent) this.second);
                return;
            case 11:
                MediaSessionService.c((MediaNotificationManager) this.first, (MediaSession) this.second);
                return;
            case 12:
                MediaSessionStub.m((MediaSessionStub) this.first, (IMediaController) this.second);
                return;
            case 13:
                MediaSessionStub.e0((MediaSessionStub) this.first, (MediaSession.ControllerInfo) this.second);
                return;
            default:
                MediaBrowser.b((S.f_2) this.first, (MediaBrowser.Listener) this.second);
                return;
        }
    }
}
