/*
 * Builds the full-screen landing page for an ad. It stacks a title bar with a close button, a thin
 * progress bar and an AdWebView in a vertical layout. The constructor also routes landingUrl: web
 * URLs load in the view, mailto/geo/tel/sms go to ACTION_VIEW, and other schemes are tried as a
 * deeplink. On deeplink success the activity is finished; otherwise the view falls back to
 * fallbackUrl or landingUrl. Deeplink success or failure is reported through the ad's tracking
 * URLs. The class also serves as the web view's NavigationListener, which keeps firstPage current
 * for goBack.
 */
package com.open.ad.polyunion;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.open.ad.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class LandingPageView extends LinearLayout implements AdWebView.NavigationListener, View.OnClickListener {
    public Activity activity;
    public AdWebView webView;
    /**
     * Kept current by AdWebView through setFirstPage; goBack refuses to navigate while this is
     * true.
     */
    public boolean firstPage;
    public ImageView closeButton;
    public RelativeLayout titleBar;

    public JSONArray trackingObjs;

    public LandingPageView(Activity activity, Handler handler, final String landingUrl, String fallbackUrl, JSONObject ad) {
        super(activity);
        this.firstPage = true;
        this.activity = activity;
        // optJSONArray returns null when the key is missing, so this can be null; reportDeeplink
        // checks for that.
        this.trackingObjs = ad != null ? ad.optJSONArray("trackingObjs") : new JSONArray();
        this.setOrientation(VERTICAL);
        this.setBackgroundColor(Color.WHITE);
        this.titleBar = new RelativeLayout(activity);
        // View.generateViewId exists only from JELLY_BEAN_MR1 on; older systems use AdHelper's
        // generator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.titleBar.setId(View.generateViewId());
        } else {
            this.titleBar.setId(AdHelper.generateViewId());
        }

        // Sizes are in dp times density, so at density 3.0 the bar is 150 px tall, the close icon
        // 75 px square, and its left margin 45 px.
        LayoutParams titleBarParam = new LayoutParams(LayoutParams.MATCH_PARENT, (int)(ScreenUtils.getDisplayMetrics(activity).density * 50.0F));
        this.addView(this.titleBar, titleBarParam);

        this.closeButton = new ImageView(activity);
        this.closeButton.setBackgroundResource(R.drawable.c_union_ic_lp_title_close);
        this.closeButton.setOnClickListener(this);

        RelativeLayout.LayoutParams closeButtonParam = new RelativeLayout.LayoutParams((int)(ScreenUtils.getDisplayMetrics(activity).density * 25.0F), (int)(ScreenUtils.getDisplayMetrics(activity).density * 25.0F));
        closeButtonParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        closeButtonParam.addRule(RelativeLayout.CENTER_VERTICAL);
        closeButtonParam.leftMargin = (int)(ScreenUtils.getDisplayMetrics(activity).density * 15.0F);
        this.titleBar.addView(this.closeButton, closeButtonParam);

        // Progress runs from 0 to 100 to match WebChromeClient's onProgressChanged values, and the
        // bar is 2 dp tall.
        final ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        Drawable background = new ColorDrawable(-2039584);
        Drawable progress = new ScaleDrawable(new ColorDrawable(-16711681), 3, 1.0F, 1.0F);
        Drawable secondaryProgressbar = new ScaleDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{-77567, -100095}), 115, 1.0F, 1.0F);
        Drawable[] layers = new Drawable[]{background, progress, secondaryProgressbar};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        progressBar.setProgressDrawable(layerDrawable);
        LayoutParams progressBarParam = new LayoutParams(LayoutParams.MATCH_PARENT, (int)(ScreenUtils.getDisplayMetrics(activity).density * 2.0F));
        this.addView(progressBar, progressBarParam);

        LayoutParams webViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.webView = new AdWebView(activity, handler);
        this.webView.setNavigationListener(this);
        if (!landingUrl.startsWith("mailto:") && !landingUrl.startsWith("geo:") && !landingUrl.startsWith("tel:") && !landingUrl.startsWith("sms:")) {
            if (landingUrl.startsWith("http:") || landingUrl.startsWith("https:")) {
                this.webView.loadUrl(landingUrl);
            } else {
                int sdk = Build.VERSION.SDK_INT;
                // Deeplinks are only tried on DONUT or later, where Intent.parseUri is available.
                if (sdk >= Build.VERSION_CODES.DONUT) {
                    try {
                        Intent intent = Intent.parseUri(landingUrl, Intent.URI_INTENT_SCHEME);
                        PackageManager pm = activity.getPackageManager();
                        ResolveInfo info = pm.resolveActivity(intent, 0);
                        if (info != null) {
                            CharSequence label = info.loadLabel(pm);
                            String title = "正在跳转至" + label.toString();
                            ToastUtil.showToast(activity, title, ToastUtil.TYPE_LONG);
                            // The component and selector are cleared so the intent resolves by
                            // filter matching only.
                            intent.setComponent(null);
                            if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                intent.setSelector(null);
                            }

                            this.getContext().startActivity(intent);
                            // On success the deeplink is reported and the host activity is
                            // finished, and the constructor returns early. The web view is then
                            // never added and no progress client is set.
                            this.reportDeeplink(true);
                            if (!activity.isFinishing()) {
                                activity.finish();
                            }

                            return;
                        }
                    } catch (Exception ex) {
                        // A parse or start failure is logged and falls through to the fallback
                        // load below, just like an intent that resolves to nothing.
                        AdLogger.error(ex);
                    }
                }

                // the deeplink could not be opened, fall back to the web page
                if (AdHelper.isNotEmpty(fallbackUrl)) {
                    this.webView.loadUrl(fallbackUrl);
                } else {
                    this.webView.loadUrl(landingUrl);
                }

                // The failure is reported even though a page is still shown.
                this.reportDeeplink(false);
            }

            // Only the web paths reach this point and add the web view; the early deeplink return
            // and the mailto branch skip it.
            this.webView.getSettings().setSavePassword(false);
            this.addView(this.webView, webViewParam);
            // This replaces the plain WebChromeClient set in AdWebView, so that page progress
            // drives the bar. The bar hides at 100 and shows again when a new load starts.
            this.webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int newProgress) {
                    progressBar.setProgress(newProgress);
                    if (newProgress >= 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                }
            });
            this.requestFocus();
        } else {
            try {
                // For mailto/geo/tel/sms the page stays with just the title and progress bars,
                // because no web view is added.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(landingUrl));
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setBackButtonEnable(boolean isEnable) {
        AdLogger.debug(new Object[]{"is back enable = " + isEnable});
    }

    public void setForwardButtonEnable(boolean isEnable) {
        AdLogger.debug(new Object[]{"is forward enable = " + isEnable});
    }

    public void setFirstPage(boolean firstPage) {
        this.firstPage = firstPage;
    }

    public void onClick(View v) {
        if (v == this.closeButton) {
            try {
                this.activity.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns true only if it navigated; a false result lets the caller handle back itself, for
     * example by closing the activity.
     */
    public boolean goBack() {
        boolean result = false;
        if (this.webView.canGoBack() && !this.firstPage) {
            this.webView.goBack();
            result = true;
        }

        return result;
    }

    /**
     * Does nothing when there are no tracking objects. Success uses the first object whose
     * tracking_event is 103002 and failure uses 103001, and only that first match's URLs are sent.
     */
    public final void reportDeeplink(boolean isSucc) {
        if (this.trackingObjs != null && this.trackingObjs.length() != 0) {
            AdLogger.info(new Object[]{"doDeeplinkMonitor: " + isSucc});

            try {
                JSONArray uris = null;

                for(int i = 0; i < this.trackingObjs.length(); ++i) {
                    // getJSONObject throws on an entry that is not an object, and the outer catch
                    // then stops the whole report.
                    JSONObject trackingObj = this.trackingObjs.getJSONObject(i);
                    if (isSucc) {
                        if (trackingObj.optInt("tracking_event") == 103002) {
                            uris = trackingObj.optJSONArray("tracking_url");
                            break;
                        }
                    } else if (trackingObj.optInt("tracking_event") == 103001) {
                        uris = trackingObj.optJSONArray("tracking_url");
                        break;
                    }
                }

                // If no object matches, the empty array leaves the loop below with nothing to
                // send.
                if (uris == null) {
                    uris = new JSONArray();
                }

                for(int i = 0; i < uris.length(); ++i) {
                    String url = uris.optString(i);
                    url = AdHelper.replaceMacros(url);
                    // Each URL has its macros replaced first and is sent once, in the order it
                    // appears in the array.
                    AdHelper.sendTracking(this.activity, url, true);
                }
            } catch (Exception e) {
                AdLogger.error(e);
            }

        }
    }

    /**
     * With no parent, the cast gives null and removeView throws; the catch only logs this.
     */
    public final void removeFromParent() {
        try {
            ((ViewGroup)this.getParent()).removeView(this);
        } catch (Exception e) {
            AdLogger.error(e);
        }

    }
}
