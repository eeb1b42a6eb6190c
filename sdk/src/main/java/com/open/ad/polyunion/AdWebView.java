/*
 * Shows ad landing pages in a WebView and sends links the page clicks to the right place. The
 * constructor sets up JavaScript, zoom, no caching, a JS bridge and a download handler, then
 * installs a WebViewClient. That client keeps http(s) links in the view, hands mailto/geo/tel/sms
 * links to the system, and opens every other scheme as an intent URI. Page changes are reported to
 * an optional NavigationListener so the owner can track back/forward state. When the view is
 * removed from its window it hides itself and destroys itself after a delay.
 */
package com.open.ad.polyunion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class AdWebView extends WebView {
    public NavigationListener navigationListener;
    /**
     * Only checkSpecialHost sets this to true; nothing here resets it to false.
     */
    public boolean specialHostMatched = false;
    /**
     * Set by onPageFinished and never cleared here, so it means at least one page has finished,
     * not that the current one has.
     */
    public boolean pageFinished = false;
    public float zoomLevel = 0.0F;

    public AdWebView(final Context context, Handler parentHandler) {
        super(context);
        WebSettings set = this.getSettings();
        set.setJavaScriptEnabled(true);
        set.setJavaScriptCanOpenWindowsAutomatically(true);
        set.setNeedInitialFocus(false);
        set.setDomStorageEnabled(true);

        set.setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            set.setBuiltInZoomControls(true);
            set.setUserAgentString(AdHelper.getUserAgent(context));
        }

        // The network is always used for page loads, so ad pages are never served from the WebView
        // cache.
        set.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Looked up by reflection; if the method is missing, the catch logs it and setup goes on.
        try {
            Method method = WebView.class.getMethod("setWebContentsDebuggingEnabled", new Class[]{Boolean.TYPE});
            // Remote debugging only in a debuggable build of the host app.
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                method.invoke(this, new Object[]{Boolean.valueOf(true)});
                AdLogger.debug("setWebContentsDebuggingEnabled(true)");
            }
        } catch (Exception e) {
            AdLogger.debug("no setWebContentsDebuggingEnabled");
        }

        // Pages can reach JsBridge through the global name "cloooud", and it is given the same
        // parentHandler the owner supplied.
        this.addJavascriptInterface(new JsBridge(this, parentHandler), "cloooud");
        // Downloads started by the page go to DownloadHandler, which gets an empty JSONObject
        // rather than ad data.
        this.setDownloadListener(new DownloadHandler(context, new JSONObject(), parentHandler));
        this.setWebViewClient(new WebViewClient() {
            // Always returns true, so the WebView never loads a URL by itself; each branch either
            // reloads it here, hands it to another app, or drops it.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AdLogger.debug(new Object[]{"AdContainer shouldOverrideUrlLoading", url});
                AdLogger.debug("AdContainer shouldOverrideUrlLoading", url);
                // Macros are replaced before the scheme checks, so the branches below see the
                // expanded URL.
                String durl = AdHelper.replaceMacros(url);
                if (!durl.startsWith("mailto:") && !durl.startsWith("geo:") && !durl.startsWith("tel:") && !durl.startsWith("sms:")) {
                    if (!durl.startsWith("http:") && !durl.startsWith("https:")) {
                        int sdk = Build.VERSION.SDK_INT;
                        // Before DONUT, non-web schemes are dropped without any action.
                        if (sdk < Build.VERSION_CODES.DONUT) {
                            return true;
                        } else {
                            Intent intent;
                            try {
                                intent = Intent.parseUri(durl, Intent.URI_INTENT_SCHEME);
                            } catch (Exception e) {
                                // A URI that cannot be parsed as an intent is dropped, and true is
                                // still returned.
                                return true;
                            }

                            // The construction context must be an Activity, because it is cast
                            // here with no check.
                            PackageManager pm = ((Activity)context).getPackageManager();
                            ResolveInfo info = pm.resolveActivity(intent, 0);
                            if (info != null) {
                                String title = info.loadLabel(pm).toString();
                                // The toast names the app that will open the link and appears only
                                // when some activity resolves the intent.
                                String tips = "正在跳转至" + title;
                                ToastUtil.showToast(context, tips, ToastUtil.TYPE_LONG);
                            }

                            // Clearing the component and the selector makes the intent resolve
                            // through normal filter matching, not through a target named in the
                            // URI.
                            intent.setComponent(null);
                            if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                intent.setSelector(null);
                            }

                            try {
                                AdWebView.this.getContext().startActivity(intent);
                                return true;
                            } catch (Exception e) {
                                return true;
                            }
                        }
                    } else {
                        AdLogger.debug(new Object[]{"view.loadUrl ---" + durl});
                        // http and https links load in this same view, so the page history stays
                        // in this WebView.
                        view.loadUrl(durl);
                        return true;
                    }
                } else {
                    try {
                        // mailto, geo, tel and sms go to ACTION_VIEW; a failure to start it is
                        // only printed, and the link is still consumed.
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(durl));
                        context.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                }
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AdLogger.debug(new Object[]{"AdContainer onReceivedError", errorCode, description, failingUrl});
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The load stops on any SSL error and is never continued.
                handler.cancel();
                AdLogger.debug(new Object[]{"AdContainer ssl error & cancel!"});
            }

            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Both callbacks push the same state: forward is enabled when history allows it,
                // and first page means nothing is behind.
                if (navigationListener != null) {
                    navigationListener.setForwardButtonEnable(AdWebView.this.canGoForward());
                    navigationListener.setFirstPage(!AdWebView.this.canGoBack());
                }

            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (navigationListener != null) {
                    navigationListener.setForwardButtonEnable(AdWebView.this.canGoForward());
                    navigationListener.setFirstPage(!AdWebView.this.canGoBack());
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageFinished = true;
            }
        });
        this.setWebChromeClient(new WebChromeClient());
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        // A null argument is ignored, so a listener once set cannot be cleared through this
        // method.
        if (null != navigationListener) {
            this.navigationListener = navigationListener;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Zoom controls are switched on again before the delayed destroy, and the delay below is
        // the zoom-controls timeout.
        this.getSettings().setBuiltInZoomControls(true);
        this.setVisibility(View.GONE);

        long delay;
        delay = ViewConfiguration.getZoomControlsTimeout();

        // destroy only after the zoom controls have timed out
        Handler destroyHandler = new Handler(Looper.getMainLooper());
        // destroy runs on the main looper after that timeout, so the view is torn down after
        // detach, never at the moment of detach.
        destroyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdWebView.this.destroy();
            }
        }, delay);

        AdLogger.debug("lpwebview onDetachedFromWindow!!!");
    }

    public void checkSpecialHost(String url) {
        // A plain substring test on the whole URL, so the host text can match in any part of it,
        // including the query.
        if (url.contains("//m.partner-shop.example")) {
            this.specialHostMatched = true;
        }

    }

    public interface NavigationListener {
        void setBackButtonEnable(boolean enable);

        void setForwardButtonEnable(boolean enable);

        void setFirstPage(boolean firstPage);
    }
}
