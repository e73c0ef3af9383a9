/*
 * Defers one call on a session and a controller until run is invoked. The constructor stores both
 * objects plus kind, and run switches on kind to forward the same pair to one of ten static
 * helpers: kind 0 goes to ConnectedControllersManager, 1 to 8 each to a different MediaSessionImpl
 * helper, and anything else to the default. Nothing changes after construction, so running the
 * same instance again repeats the same call with the same pair.
 */
package androidx.media3.session;

public final class ControllerInfoRunnable
    implements Runnable {
    // Selects which of the bundled calls this runnable makes.
    public final int kind;
    public final MediaSessionImpl session;
    public final MediaSession.ControllerInfo controllerInfo;

    /**
     * Argument order matters: session and controller come first and kind last, unlike classes in
     * this package that take kind first.
     */
    public ControllerInfoRunnable(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        this.kind = i;
        this.session = mediaSessionImpl;
        this.controllerInfo = controllerInfo;
    }

    @Override
    public final void run() {
        // Every case passes the pair in the same order, session first; values 1 through 8 map to
        // distinct MediaSessionImpl helpers, and any value outside 0 to 8, such as 9 or -1, runs
        // MediaSessionImpl.f.
        switch (this.kind) {
            case 0:
                ConnectedControllersManager.d(this.session, this.controllerInfo);
                return;
            case 1:
                {
                    // Copying the field into a local changes nothing; the helper receives the same
                    // ControllerInfo the constructor stored.
                    MediaSession.ControllerInfo controllerInfo = this.controllerInfo;
                    MediaSessionImpl.j(this.session, controllerInfo);
                    return;
                }
            case 2:
                {
                    MediaSession.ControllerInfo controllerInfo = this.controllerInfo;
                    MediaSessionImpl.m(this.session, controllerInfo);
                    return;
                }
            case 3:
                {
                    MediaSession.ControllerInfo controllerInfo = this.controllerInfo;
                    MediaSessionImpl.w(this.session, controllerInfo);
                    return;
                }
            case 4:
                {
                    MediaSession.ControllerInfo controllerInfo = this.controllerInfo;
                    MediaSessionImpl.C(this.session, controllerInfo);
                    return;
                }
            case 5:
                {
                    MediaSession.ControllerInfo controllerInfo = this.controllerInfo;
                    MediaSessionImpl.l(this.session, controllerInfo);
                    return;
                }
            case 6:
                {
                    MediaSession.ControllerInfo controllerInfo = this.controllerInfo;
                    MediaSessionImpl.y(this.session, controllerInfo);
                    return;
                }
            case 7:
                {
                    MediaSession.ControllerInfo controllerInfo = this.controllerInfo;
                    MediaSessionImpl.v(this.session, controllerInfo);
                    return;
                }
            case 8:
                {
                    MediaSession.ControllerInfo controllerInfo = this.controllerInfo;
                    MediaSessionImpl.K(this.session, controllerInfo);
                    return;
                }
            default:
                {
                    MediaSession.ControllerInfo controllerInfo = this.controllerInfo;
                    MediaSessionImpl.f(this.session, controllerInfo);
                    return;
                }
        }
    }
}
