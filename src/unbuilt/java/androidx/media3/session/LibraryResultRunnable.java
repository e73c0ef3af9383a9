/*
 * Defers handing a ListenableFuture and a legacy browser-service Result to one of three
 * MediaLibraryServiceLegacyStub helpers until run is called, with kind picking the helper.
 */
package androidx.media3.session;

import androidx.media3.session.legacy.MediaBrowserServiceCompat;

import com.google.common.util.concurrent.ListenableFuture;

public final class LibraryResultRunnable implements Runnable {
    // Selects which of the bundled calls this runnable makes.
    public final int kind;
    public final ListenableFuture future;
    public final MediaBrowserServiceCompat.Result result;

    public LibraryResultRunnable(ListenableFuture future, MediaBrowserServiceCompat.Result result, int i) {
        this.kind = i;
        this.future = future;
        this.result = result;
    }

    @Override
    public final void run() {
        // Kinds 0 and 1 are explicit; any other value, for example 2, runs p, and every branch
        // passes future before result.
        switch (this.kind) {
            case 0:
                MediaLibraryServiceLegacyStub.d(this.future, this.result);
                return;
            case 1:
                MediaLibraryServiceLegacyStub.i(this.future, this.result);
                return;
            default:
                MediaLibraryServiceLegacyStub.p(this.future, this.result);
                return;
        }
    }
}
