/*
 * A full-screen dialog with no title bar and a transparent window background, holding a WebView
 * built in the constructor. loadUrl returns the dialog, so a caller can chain it with show().
 * JavaScript is enabled, and every link the page follows is loaded back into the same WebView.
 */
package com.open.ad.cloooud.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

public class CWebViewDialog extends Dialog {
    public WebView webView;

    public CWebViewDialog(@NonNull Context context) {
        super(context);
        initWebView(context);
    }

    public CWebViewDialog loadUrl(String url) {
        // webView is assigned in the constructor, so it is never null here.
        this.webView.loadUrl(url);
        return this;
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    public final void initWebView(Context context) {
        // requestFeature must run before setContentView, or Android throws an exception.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.webView = new WebView(context);
        setContentView(this.webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Sizing the window to match its parent makes the dialog fill the screen rather than wrap
        // the WebView.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.webView.getSettings().setSavePassword(false);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Loaded here, so the WebView does not load it a second time.
                webView.loadUrl(url);
                return true;
            }
        });
    }
}
