package com.open.ad.cloooud.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

public class CWebViewDialog extends Dialog {
    public WebView webView;

    public CWebViewDialog(@NonNull Context context) {
        super(context);
        initWebView(context);
    }

    public CWebViewDialog loadUrl(String str) {
        this.webView.loadUrl(str);
        return this;
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    public final void initWebView(Context context) {
        getWindow().requestFeature(1);
        this.webView = new WebView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -1);
        setContentView(this.webView, layoutParams);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setLayout(-1, -1);
        this.webView.getSettings().setSavePassword(false);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override // android.webkit.WebViewClient
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                // Loaded here, so the WebView does not load it a second time.
                webView.loadUrl(str);
                return true;
            }
        });
    }
}
