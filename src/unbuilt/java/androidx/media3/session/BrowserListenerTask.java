/*
 * Fixes a browser, media id, page and LibraryParams so that a later b call can supply a
 * MediaBrowser.Listener and pass all five to one of two MediaBrowserImplBase helpers chosen by
 * kind.
 */
package androidx.media3.session;

public final class BrowserListenerTask
        implements S.f_2 {
    // Selects which of the bundled calls this task makes.
    public final int kind;
    public final MediaBrowserImplBase browser;
    public final String mediaId;
    public final int page;
    public final MediaLibraryService.LibraryParams params;

    /**
     * The last int is kind and the one before it is page; kind 0 later picks o1 and any other
     * value p1.
     */
    public BrowserListenerTask(MediaBrowserImplBase mediaBrowserImplBase, String str, int i, int i2, MediaLibraryService.LibraryParams libraryParams) {
        this.kind = i2;
        this.browser = mediaBrowserImplBase;
        this.mediaId = str;
        this.page = i;
        this.params = libraryParams;
    }

    @Override
    public final void b(Object obj) {
        int i = this.kind;
        // The argument is cast before the switch, so a value that is not a MediaBrowser.Listener
        // throws whichever branch would have run.
        MediaBrowser.Listener listener = (MediaBrowser.Listener) obj;
        switch (i) {
            case 0:
                MediaBrowserImplBase.o1(this.browser, this.mediaId, this.page, this.params, listener);
                return;
            default:
                MediaBrowserImplBase.p1(this.browser, this.mediaId, this.page, this.params, listener);
                return;
        }
    }
}
