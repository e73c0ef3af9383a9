/*
 * Carries a media id, a page index and LibraryParams to either a browser-side or a session-side
 * callback. The controller overload switches on kind between two MediaControllerStub helpers; the
 * session overload ignores kind and always calls MediaLibrarySessionImpl.L.
 */
package androidx.media3.session;

import android.os.RemoteException;

public final class LibraryParamsTask
        implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    // Selects which of the bundled calls this task makes.
    public final int kind;
    public final int pageIndex;
    public final String mediaId;
    public final MediaLibraryService.LibraryParams params;

    /**
     * Argument order differs from field order: the first int becomes pageIndex and the second int
     * becomes kind, so (3, id, 0, p) stores page 3 with kind 0.
     */
    public LibraryParamsTask(int i, String str, int i2, MediaLibraryService.LibraryParams libraryParams) {
        this.kind = i2;
        this.mediaId = str;
        this.pageIndex = i;
        this.params = libraryParams;
    }

    @Override
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        int i = this.kind;
        String str = this.mediaId;
        int i2 = this.pageIndex;
        MediaLibraryService.LibraryParams libraryParams = this.params;
        // Both branches cast the controller to MediaBrowserImplBase, so a plain controller throws
        // ClassCastException; kind 0 picks p and any other value y.
        switch (i) {
            case 0:
                MediaControllerStub.p(str, i2, libraryParams, (MediaBrowserImplBase) mediaControllerImplBase);
                return;
            default:
                MediaControllerStub.y(str, i2, libraryParams, (MediaBrowserImplBase) mediaControllerImplBase);
                return;
        }
    }

    @Override
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        MediaLibraryService.LibraryParams libraryParams = this.params;
        MediaLibrarySessionImpl.L(this.mediaId, this.pageIndex, libraryParams, controllerCb, i);
    }
}
