/*
 * Runnable that defers one two-argument call chosen by kind. The calls cover sign-in results,
 * server page loads, Aether status and error delivery, network state forwarding, popup WebView
 * cleanup and artwork loading. first and second are plain Objects cast only inside run. The
 * creator must pair each kind with the argument types its case expects, or the task throws
 * ClassCastException when it runs rather than when it is built.
 */
package online.dortevex.sixtube;

import android.webkit.WebView;

import callbacks.Callback1;
import outcome.AuthResult;

public final class MultiBridgeTask implements Runnable {
    
    public final Object first;
    public final int kind;
    
    public final Object second;
    
    public MultiBridgeTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }
    
    @Override
    public final void run() {
        switch (kind) {
            case 0: MainActivity$SixTubeAndroidBridge$syncYouTubeCookies$1.notifySignInResult((MainActivity) first, (AuthResult) second); return;
            case 1: MainActivity$observeServerLifecycle$1$1$1$2.loadServerPage((MainActivity) first, (EngineEvent) second); return;
            case 2: AetherMobileBridge.deliverFailure((Callback1) first, (IllegalStateException) second); return;
            case 3: AetherMobileBridge.deliverInitialStatus((AetherStatusListener) first, (AetherStatus) second); return;
            case 4: AetherMobileBridge.dispatchStatus((AetherMobileBridge) first, (AetherStatus) second); return;
            case 5: AetherMobileBridge.dispatchError((AetherMobileBridge) first, (Throwable) second); return;
            case 6: MainActivity.forwardNetworkState((MainActivity) first, (NetworkState) second); return;
            case 7: MainActivity$configureWebView$4.destroyPopupWebView((WebView) first, (WebView) second); return;
            case 8: MainActivity$configureWebView$4.invokeCleanup((WebViewFunction) first, (WebView) second); return;
            // Any kind outside 0 to 8, including negatives, lands here and treats first as the
            // service and second as the String.
            default: MediaPlaybackService.loadArtworkInBackground((MediaPlaybackService) first, (String) second); return;
        }
    }
    
}
