/*
 * Holds four operands used in three roles: a legacy session task, an AsyncFunction that passes a
 * LibraryResult on to a MediaLibrarySession.Callback helper, and a browser listener notification.
 * Which constructor built the object decides what each field holds, because the field names match
 * only the first constructor's arguments; the other roles read the same fields as unrelated types.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public final class LibraryResultFunction implements S.f_2,
        MediaSessionLegacyStub.SessionTask,
        AsyncFunction {
    public final Object controllerInfo;
    public final Object session;
    public final Object mediaId;
    public final Object params;

    public LibraryResultFunction(MediaLibraryService.MediaLibrarySession mediaLibrarySession, MediaSession.ControllerInfo controllerInfo, String str, MediaLibraryService.LibraryParams libraryParams) {
        this.controllerInfo = controllerInfo;
        this.session = mediaLibrarySession;
        this.mediaId = str;
        this.params = libraryParams;
    }

    /**
     * Generic constructor: obj2 goes to mediaId and obj3 to session, so run(ControllerInfo) finds
     * a MediaSessionLegacyStub, SessionCommand, Bundle and ResultReceiver in controllerInfo,
     * mediaId, session and params respectively.
     */
    public LibraryResultFunction(Object obj, Object obj2, Object obj3, Object obj4) {
        this.controllerInfo = obj;
        this.mediaId = obj2;
        this.session = obj3;
        this.params = obj4;
    }

    @Override
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        MediaSessionLegacyStub.k((MediaSessionLegacyStub) this.controllerInfo, (SessionCommand) this.mediaId, (Bundle) this.session, (ResultReceiver) this.params, controllerInfo);
    }

    @Override
    public final ListenableFuture apply(Object obj) {
        // Expects the first constructor's layout, and the incoming value must be a LibraryResult;
        // the returned future is whatever the callback helper returns.
        LibraryResult libraryResult = (LibraryResult) obj;
        MediaLibraryService.MediaLibrarySession mediaLibrarySession = (MediaLibraryService.MediaLibrarySession) this.session;
        String str = (String) this.mediaId;
        return MediaLibraryService.MediaLibrarySession.Callback.b((MediaSession.ControllerInfo) this.controllerInfo, mediaLibrarySession, str, (MediaLibraryService.LibraryParams) this.params, libraryResult);
    }

    @Override
    public final void b(Object obj) {
        MediaBrowser.Listener listener = (MediaBrowser.Listener) obj;
        // Here controllerInfo must hold a SubscribeCallback and session a List, so this works only
        // on an object built through the generic constructor in that order.
        MediaBrowserImplLegacy.SubscribeCallback.a((MediaBrowserImplLegacy.SubscribeCallback) this.controllerInfo, (String) this.mediaId, (List) this.session, (MediaLibraryService.LibraryParams) this.params, listener);
    }
}
