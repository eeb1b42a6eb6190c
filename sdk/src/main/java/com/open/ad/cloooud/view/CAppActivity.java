/*
 * Hosts a full-screen ad landing page. onCreate reads the url and error_url extras and an optional
 * extra JSON string from the launching intent. It passes them, with a handler that finishes the
 * activity, to a LandingPageView that fills the window. The back key is handed to the view's
 * goBack, and finishing clears the window's views first.
 */
package com.open.ad.cloooud.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.LandingPageView;

import org.json.JSONException;
import org.json.JSONObject;

public class CAppActivity extends Activity {
    public String logTag = "AppActivity";
    public LandingPageView landingView;
    /**
     * Any message delivered here finishes the activity, whatever its content; the handler is
     * passed to the landing view in onCreate.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            CAppActivity.this.finish();
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AdLogger.debug("appactivity oncreate!!!");
        try {
            // FLAG_FULLSCREEN is set before the content view is attached.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Intent intent = getIntent();
            String url = intent.getStringExtra("url");
            String errorUrl = intent.getStringExtra("error_url");
            // Stays null when the extra is absent, empty or not valid JSON; a parse error is only
            // printed, and the page still opens with a null extra.
            JSONObject extraJson = null;
            try {
                String extra = getIntent().getStringExtra("extra");
                if (!TextUtils.isEmpty(extra)) {
                    extraJson = new JSONObject(extra);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // If anything in onCreate throws, the Throwable is swallowed, so the activity stays
            // open with no content and landingView may remain null.
            this.landingView = new LandingPageView(this, this.handler, url, errorUrl, extraJson);
            setContentView(this.landingView, layoutParams);
        } catch (Throwable unused) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdLogger.debug("appactivity ondestroy!");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Only the back key is routed to the landing page; other keys get default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        // For back, super is skipped unless goBack throws, so goBack's result alone decides
        // whether the event is consumed. A null landingView throws here and falls back to super.
        try {
            return this.landingView.goBack();
        } catch (Exception e) {
            AdLogger.error(this.logTag, e);
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    @Override
    public void finish() {
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        super.finish();
    }
}
