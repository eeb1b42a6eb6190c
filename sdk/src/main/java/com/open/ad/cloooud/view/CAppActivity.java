package com.open.ad.cloooud.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.LandingPageView;

import org.json.JSONException;
import org.json.JSONObject;

public class CAppActivity extends Activity {
    public String logTag = "AppActivity";
    public LandingPageView landingView;
    /**
     * Any message delivered here finishes the activity, whatever its what or payload; the landing
     * view receives this handler.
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
            // 1024 is the platform's FLAG_FULLSCREEN, set before the content view is attached.
            getWindow().setFlags(1024, 1024);
            Intent intent = getIntent();
            String stringExtra = intent.getStringExtra("url");
            String stringExtra2 = intent.getStringExtra("error_url");
            // Stays null when "extra" is missing, empty or not valid JSON; a parse error drops
            // only the extra, not the page.
            JSONObject jSONObject = null;
            try {
                String stringExtra3 = getIntent().getStringExtra("extra");
                if (!TextUtils.isEmpty(stringExtra3)) {
                    jSONObject = new JSONObject(stringExtra3);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
            this.landingView = new LandingPageView(this, this.handler, stringExtra, stringExtra2, jSONObject);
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
        // Only the back key (code 4) is routed to the landing page; other keys get default
        // handling.
        if (keyCode != 4) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        // For back, super is skipped unless goBack2 throws, so goBack2's result alone decides
        // whether the event is consumed. A null landingView throws here and falls back to super.
        try {
            return this.landingView.goBack2();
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
