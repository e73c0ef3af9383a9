/*
 * Callback1 adapter that closes a popup WebView. invoke casts its argument to WebView and hands
 * it, with the captured FlagRef and webView, to closePopupOnce, returning that call's result
 * unchanged.
 */
package online.dortevex.sixtube;

import android.webkit.WebView;

import callbacks.Callback1;
import runtime.FlagRef;

public final class WebViewFunction implements Callback1 {
    
    public final FlagRef context;
    
    public final WebView webView;
    
    public WebViewFunction(FlagRef booleanRef, WebView webView) {
        this.context = booleanRef;
        this.webView = webView;
    }
    
    @Override
    public final Object invoke(Object object) {
        return MainActivity$configureWebView$4.closePopupOnce(context, webView, (WebView) object);
    }
    
}
