/*
 * Shows the url passed in the launching Intent in an in-app WebView, or hands it to another app
 * through an ACTION_VIEW intent. Links inside the page that are not http or https also leave
 * through startExternalIntent. Before that, finishOnStop is set so that onStop closes this screen
 * once the other app covers it. Back presses walk the WebView history before leaving, and
 * onDestroy tears the WebView down.
 */
package com.open.ad.cloooud.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.open.ad.R;

public class CWebViewActivity extends Activity {
    /**
     * Key under which callers must put the url to show.
     */
    public static final String EXTRA_WEB_URL = "WEB_URL_KEY";
    public String webUrl = "";
    /**
     * Set just before a url is handed to another app, so that onStop finishes this activity
     * instead of leaving it behind.
     */
    public boolean finishOnStop = false;
    public WebView webView;

    /**
     * Static helpers called from the anonymous WebViewClient; this one returns the value it
     * stored.
     */
    public static boolean setFinishOnStop(CWebViewActivity cWebViewActivity, boolean finishOnStop) {
        cWebViewActivity.finishOnStop = finishOnStop;
        return finishOnStop;
    }

    public static void launchExternal(CWebViewActivity cWebViewActivity, String url) {
        cWebViewActivity.startExternalIntent(url);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.c_activity_web_view);
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is missing; the isEmpty check below treats
            // null like an empty string.
            this.webUrl = intent.getStringExtra(EXTRA_WEB_URL);
        }
        if (!TextUtils.isEmpty(this.webUrl) && this.webUrl.contains("weixin://")) {
            this.finishOnStop = true;
            startExternalIntent(this.webUrl);
            return;
        }
        Log.e("CLOOOUD_POLY", "mWebUrl: " + this.webUrl);
        ((ImageView) findViewById(R.id.web_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CWebViewActivity.this.finish();
            }
        });
        this.webView = findViewById(R.id.cloud_view_web);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        this.webView.loadUrl(this.webUrl);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Non-web schemes are handed to other apps
                if (TextUtils.isEmpty(url) || url.contains("http://") || url.contains("https://")) {
                    webView.loadUrl(url);
                } else {
                    CWebViewActivity.setFinishOnStop(CWebViewActivity.this, true);
                    CWebViewActivity.launchExternal(CWebViewActivity.this, url);
                }
                // Returning true in both branches means the WebView never loads a url on its own;
                // each branch has already handled it.
                return true;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.finishOnStop) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back pops WebView history only while there is some; otherwise the default handling runs
        // and leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onDestroy() {
        if (this.webView != null) {
            // The WebView is blanked and its history cleared, then detached from its parent before
            // destroy(). Nulling the field lets later callbacks see that no view remains.
            this.webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            this.webView.clearHistory();
            ((ViewGroup) this.webView.getParent()).removeView(this.webView);
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    public final void startExternalIntent(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK starts the target app in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // Started only to hand on its url, which no app takes: nothing is left to show.
            if (webView == null) {
                finish();
            }
        }
    }
}
