/*
 * Exposes one method to the landing page's JavaScript, which asks the holder to close the page
 * through message 0 on the given handler.
 */
package com.open.ad.polyunion;

import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * Added to the landing page as "cloooud": the page's cloooud.close() sends a message to the
 * handler of the view's holder, which closes the page.
 */
public class JsBridge {
    public final AdWebView webView;
    public final Handler handler;

    public JsBridge(AdWebView webView, Handler handler) {
        this.webView = webView;
        this.handler = handler;
    }

    /**
     * Only methods with this annotation can be called from the page. WebView invokes them on its
     * own background thread, and the handler post moves the work off that thread.
     */
    @JavascriptInterface
    public void close() {
        AdLogger.debug("js close");
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }
}
