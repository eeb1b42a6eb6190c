/*
 * Gives the ad views one place for network work and small view helpers, all as static methods over
 * a little shared static state. Bid requests, image loads and file downloads block on the caller's
 * thread and return null or false on failure. Tracking GETs are queued on the HttpClientHolder2
 * client and never report back. Click handling chooses between the download path and CAppActivity,
 * and every outgoing url first passes through replaceMacros, fillMacros or fillClickMacros, each
 * building on the one before. The rest converts sizes, builds rounded backgrounds and bitmaps, and
 * assembles the reward video's exit popup, whose buttons restore the window alpha that
 * onPopupShown lowered.
 */
package com.open.ad.polyunion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.open.ad.cloooud.core.YunMobi;
import com.open.ad.cloooud.view.CAppActivity;
import com.open.ad.cloooud.view.CRewardVideoActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Requests, reporting, clicks, downloads and small view helpers shared by the ad views.
 *
 * Tracking url macros (each occurrence is replaced; values are url-encoded):
 * __TS__ the current time in ms (every url, see replaceMacros); __PRICE__ the bid price;
 * __BID_ID__, __WIDTH__, __HEIGHT__ the ad and its view size in px (impressions and clicks);
 * clicks also __DOWN_X__, __DOWN_Y__, __UP_X__, __UP_Y__ (touch in px), __CLICK_DURATION__ (press
 * in ms), __SHOW_TO_CLICK__ (ms), __SHAKE__ (1 for a shake), __SHAKE_X__, __SHAKE_Y__,
 * __SHAKE_Z__ (sensor values x100) and __CLICK_ID__.
 */
public class AdHelper {
    /**
     * Content type of the bid body; requestBid posts the JSON text with it.
     */
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * Volatile because setServerUrl may run on one thread while requestBid reads it on a pool
     * thread; while it is null, requestBid posts nothing and returns null.
     */
    private static volatile String serverUrl;
    /**
     * Filled by the first getUserAgent call and reused afterwards; null means it has not been
     * looked up yet.
     */
    private static String userAgent;
    /**
     * Next id generateViewId hands out; it starts at 1 and cycles within 1 to 0x00FFFFFF.
     */
    private static final AtomicInteger NEXT_VIEW_ID = new AtomicInteger(1);

    /** The full URL bid requests are posted to; the host app sets it before loading ads. */
    public static void setServerUrl(String bidUrl) {
        serverUrl = bidUrl;
    }

    /**
     * Posts {"slotId","adType","width","height","adId","pkg"} to the server url (the client's
     * interceptor encrypts it) and parses the answer; null when no url is set or on any failure.
     */
    public static YunMobi.BidResponse requestBid(Context context, String adId, String slotId, int adType,
                                                 int widthPx, int heightPx) {
        // Read once into a local, so a concurrent setServerUrl cannot make the null check and the
        // request see different urls.
        String url = serverUrl;
        if (url == null) {
            AdLogger.warn("requestBid: no server url set");
            return null;
        }
        try {
            // A null adId is sent as "" so the key is always present; a JSONException from put
            // falls to the catch and gives null.
            JSONObject body = new JSONObject()
                    .put("slotId", slotId)
                    .put("adType", adType)
                    .put("width", widthPx)
                    .put("height", heightPx)
                    .put("adId", adId == null ? "" : adId)
                    .put("pkg", context.getPackageName());
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(body.toString(), JSON_TYPE)).build();
            // execute blocks, so callers must be off the main thread; try-with-resources closes
            // the response on every path, including when parseFrom throws.
            try (Response response = HttpClientHolder2.getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    AdLogger.warn("requestBid: http " + response.code());
                    return null;
                }
                // The whole body is read into memory before parsing; a body that does not parse
                // throws and ends as null in the catch below.
                return YunMobi.BidResponse.parseFrom(response.body().bytes());
            }
        } catch (Exception e) {
            AdLogger.error(e);
            return null;
        }
    }

    /** Fills the macros every url may carry (__TS__); null gives "". */
    public static String replaceMacros(String url) {
        // The time is read once per call, so every __TS__ in one url gets the same value, while
        // each url in a loop gets its own reading.
        return url == null ? "" : url.replace("__TS__", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Sends each url with the click macros filled; with a null info only __TS__ and __PRICE__ are
     * replaced, and the other click macros stay in the url as written.
     */
    public static void reportTracking(Context context, List<String> urls, String price, ClickInfo info) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            // Each send is queued, so the requests may reach their servers in any order.
            sendTracking(context, fillClickMacros(url, price, info), true);
        }
    }

    /**
     * Sends each impression url once with __TS__, __PRICE__, __BID_ID__, __WIDTH__ and __HEIGHT__
     * filled; a null list sends nothing.
     */
    public static void reportImpression(Context context, List<String> urls, String bidId, String price,
                                        int width, int height) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            sendTracking(context, fillMacros(url, price, bidId, width, height), true);
        }
    }

    /**
     * Sends one GET to url off the calling thread, once and with no retry; withUserAgent sends
     * the device's web user agent with it.
     */
    public static void sendTracking(Context context, final String url, boolean withUserAgent) {
        try {
            // A url OkHttp cannot parse throws here, and the catch below only logs it.
            Request.Builder builder = new Request.Builder().url(url);
            if (withUserAgent) {
                builder.header("User-Agent", getUserAgent(context));
            }
            // enqueue returns at once; the callback runs later on the client's dispatcher thread.
            HttpClientHolder2.getClient().newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AdLogger.warn("tracking failed", url, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The body is never read, but the response must be closed so its connection
                    // goes back to the client.
                    response.close();
                }
            });
        } catch (Exception e) {
            AdLogger.warn("tracking not sent", url, e);
        }
    }

    /**
     * replaceMacros runs first, so a null url becomes "" and __TS__ is filled; a null price or
     * bidId leaves "" in its place.
     */
    static String fillMacros(String url, String price, String bidId, int width, int height) {
        return replaceMacros(url).replace("__PRICE__", encode(price)).replace("__BID_ID__", encode(bidId))
                .replace("__WIDTH__", String.valueOf(width)).replace("__HEIGHT__", String.valueOf(height));
    }

    static String fillClickMacros(String url, String price, ClickInfo c) {
        if (c == null) {
            return replaceMacros(url).replace("__PRICE__", encode(price));
        }
        // Replacing __SHAKE__ before __SHAKE_X__ and the others does no harm, because "__SHAKE__"
        // is not a substring of "__SHAKE_X__". Example: downX 120 and clickDuration 85 turn
        // "x=__DOWN_X__&d=__CLICK_DURATION__" into "x=120&d=85".
        return fillMacros(url, price, c.bidId, c.width, c.height)
                .replace("__DOWN_X__", String.valueOf(c.downX))
                .replace("__DOWN_Y__", String.valueOf(c.downY))
                .replace("__UP_X__", String.valueOf(c.upX))
                .replace("__UP_Y__", String.valueOf(c.upY))
                .replace("__CLICK_DURATION__", String.valueOf(c.clickDuration))
                .replace("__SHOW_TO_CLICK__", String.valueOf(c.showToClickTime))
                .replace("__SHAKE__", String.valueOf(c.shake))
                .replace("__SHAKE_X__", String.valueOf(c.shakeX))
                .replace("__SHAKE_Y__", String.valueOf(c.shakeY))
                .replace("__SHAKE_Z__", String.valueOf(c.shakeZ))
                .replace("__CLICK_ID__", encode(c.clickId));
    }

    /**
     * URL-encodes as UTF-8, so a space becomes "+" and "a&b" becomes "a%26b", while digits, dots
     * and plain letters pass unchanged; if encoding throws, the raw value is used.
     */
    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Opens an ad's click and returns the url it opened ("" when the ad has none). A download ad
     * (action 1, as from the download dialog) hands appDownLoadUrl, or else url, to
     * DownloadHandler. Any other ad starts CAppActivity: with a deeplink, "url" is the deeplink and
     * "error_url" the landing page it falls back to; otherwise "url" is the landing page. "extra"
     * is the ad JSON (its trackingObjs report the deeplink). Click macros are filled in the url.
     */
    public static String handleClick(Context context, JSONObject ad, String price, ClickInfo info) {
        if (ad == null) {
            return "";
        }
        // optString gives "" for a missing key, so url is never null.
        String url = ad.optString("url");
        // Only action 1 takes the download path; a missing or different action opens CAppActivity.
        if (ad.optInt("action") == 1) {
            // A non-empty appDownLoadUrl wins over url, and the chosen url gets its click macros
            // filled before the download starts.
            String apk = fillClickMacros(isNotEmpty(ad.optString("appDownLoadUrl"))
                    ? ad.optString("appDownLoadUrl") : url, price, info);
            new DownloadHandler(context, ad, null)
                    .onDownloadStart(apk, getUserAgent(context), "", "application/vnd.android.package-archive", 0);
            return apk;
        }
        String deeplink = ad.optString("deeplink");
        // When a deeplink is present, it is what CAppActivity opens first; with neither a deeplink
        // nor a url the click opens nothing and returns "".
        String target = fillClickMacros(isNotEmpty(deeplink) ? deeplink : url, price, info);
        if (!isNotEmpty(target)) {
            return "";
        }
        Intent intent = new Intent(context, CAppActivity.class)
                .putExtra("url", target)
                .putExtra("error_url", isNotEmpty(deeplink) ? fillClickMacros(url, price, info) : "")
                .putExtra("extra", ad.toString());
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; an
        // Activity context keeps the new screen in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return target;
    }

    /**
     * The download click's result: the url the download dialog will fetch (appDownLoadUrl, or
     * else url) with the click macros filled. The caller shows the dialog.
     */
    public static String handleDownloadClick(Context context, JSONObject ad, ClickInfo info) {
        // Unlike in handleClick, ad must not be null here; __PRICE__ is filled with "" because no
        // price is passed.
        String url = ad.optString("appDownLoadUrl");
        return fillClickMacros(isNotEmpty(url) ? url : ad.optString("url"), null, info);
    }

    public static Bitmap loadBitmap(String url) {
        // Blocks like the overload it calls, so it must run off the main thread.
        return loadBitmap(url, HttpClientHolder2.getClient());
    }

    /** The image at url, or null on any failure. */
    public static Bitmap loadBitmap(String url, OkHttpClient client) {
        // On the main thread execute throws, and the catch turns that into null.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            byte[] bytes = response.body().bytes();
            // decodeByteArray gives null for bytes that are not an image, so null also covers a
            // bad body.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            AdLogger.warn("loadBitmap failed", url, e);
            return null;
        }
    }

    /** Saves url's body at path; false (and no file) on any failure. */
    public static boolean downloadToFile(String url, OkHttpClient client, String path) {
        File file = new File(path);
        // A non-2xx answer returns false before the file or its folders are touched.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                return false;
            }
            File parent = file.getParentFile();
            if (parent != null) {
                // The mkdirs result is not checked; a folder that could not be made shows up as a
                // failure when the sink opens the file.
                parent.mkdirs();
            }
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                // Streams the body to the file without holding it all in memory; the sink is
                // closed before true is returned.
                sink.writeAll(response.body().source());
            }
            return true;
        } catch (Exception e) {
            AdLogger.warn("download failed", url, e);
            // Removes the partly written file, so a failure leaves no truncated file behind.
            file.delete();
            return false;
        }
    }

    /** Downloads a GIF into the cache dir; its path, or null on failure. */
    public static String downloadGif(Context context, String url, OkHttpClient client) {
        // The name depends only on the url's hashCode, so the same url always maps to the same
        // file and a new download overwrites it; a hash of -1 gives "gif_ffffffff.gif".
        File file = new File(context.getCacheDir(), "gif_" + Integer.toHexString(url.hashCode()) + ".gif");
        return downloadToFile(url, client, file.getAbsolutePath()) ? file.getAbsolutePath() : null;
    }

    public static String getUserAgent(Context context) {
        if (userAgent == null) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Throwable e) {
                // getDefaultUserAgent can throw where WebView is unavailable; the JVM's http.agent
                // property is used instead, or "" when that is unset.
                userAgent = System.getProperty("http.agent", "");
            }
        }
        return userAgent;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /** The bid's cover: the video's cover, else its first image, else "". */
    public static String coverUrl(YunMobi.BidResponseBid bid) {
        // A non-empty video cover always wins; with no cover and no images the result is "".
        return !bid.getVideo().getCoverUrl().isEmpty() ? bid.getVideo().getCoverUrl()
                : bid.getImagesCount() > 0 ? bid.getImages(0).getUrl() : "";
    }

    /** A url with a scheme. */
    public static boolean isValidUrl(String url) {
        return isNotEmpty(url) && isNotEmpty(Uri.parse(url).getScheme());
    }

    /** An http(s) url or an existing file. */
    public static boolean isValidPath(String path) {
        // A path that is not an http or https url is checked on disk, so this call can do file
        // I/O.
        return isNotEmpty(path)
                && (path.startsWith("http://") || path.startsWith("https://") || new File(path).exists());
    }

    public static String readString(JSONObject json, String key) {
        // isNull is true for a missing key and for JSON null, so both give ""; optString alone
        // would turn a JSON null into the text "null".
        return json == null || json.isNull(key) ? "" : json.optString(key);
    }

    /** Rounded to two decimals. */
    public static double round(double value) {
        // Rounds half up on the hundredths: 0.125 gives 12.5, which rounds to 13, so 0.13; -0.125
        // gives -12 and so -0.12, since Math.round rounds halves toward positive infinity.
        return Math.round(value * 100) / 100.0;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 19 dp at
        // density 1.5 is 28.5, plus 0.5 is 29.
        return (int) (dp * ScreenUtils.getDisplayMetrics(context).density + 0.5f);
    }

    public static boolean isPortrait(Context context) {
        // A square or undefined orientation counts as not portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** A view id for API levels without View.generateViewId. */
    public static int generateViewId() {
        while (true) {
            int id = NEXT_VIEW_ID.get();
            // Compare-and-set retries when another thread took the same id, so each call gets a
            // distinct id until the counter wraps; after 0x00FFFFFF the next id is 1 again.
            if (NEXT_VIEW_ID.compareAndSet(id, id + 1 > 0x00FFFFFF ? 1 : id + 1)) {
                return id;
            }
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Filtering is on, which smooths the scaled result.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap roundCorners(Bitmap bitmap, int radiusPx) {
        // A new ARGB_8888 bitmap, so the area outside the rounded rectangle stays transparent; the
        // source bitmap is left as it is.
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints the source's pixels at their own positions; CLAMP only matters outside
        // the source's bounds, which the full-size rect never reaches.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radiusPx, radiusPx, paint);
        return out;
    }

    public static void setRoundBackground(Context context, View view, int color, int radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // One radius, in pixels, for all four corners.
        drawable.setCornerRadius(radiusPx);
        view.setBackground(drawable);
    }

    /** The dark translucent pill behind the reward video's top bars. */
    public static void applyBarBackground(Context context, View view) {
        // #66000000 is black at alpha 0x66, about 40 percent opaque.
        setRoundBackground(context, view, Color.parseColor("#66000000"), dp2px(context, 12));
    }

    /** The white card of the reward video's app info bar. */
    public static void applyInfoBarBackground(Context context, View view) {
        // Alpha 0xF2 makes the card about 95 percent opaque white.
        setRoundBackground(context, view, Color.parseColor("#F2FFFFFF"), dp2px(context, 8));
    }

    public static void applyButtonStyle(Context context, View view) {
        // A 19 dp radius on the 38 dp high buttons of createExitDialog makes their ends fully
        // round.
        setRoundBackground(context, view, Color.parseColor("#4096E5"), dp2px(context, 19));
    }

    public static void applyButtonPressedStyle(Context context, View view) {
        // Same 19 dp shape as applyButtonStyle with a darker fill, so switching between the two
        // changes only the color.
        setRoundBackground(context, view, Color.parseColor("#2B6FB0"), dp2px(context, 19));
    }

    /** Dims the activity's window behind a popup. */
    public static void onPopupShown(Activity activity) {
        // Sets the whole window's alpha to 0.4; it stays there until onPopupDismissed sets it back
        // to 1.
        setWindowAlpha(activity, 0.4f);
    }

    public static void onPopupDismissed(Activity activity) {
        setWindowAlpha(activity, 1f);
    }

    private static void setWindowAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // The attributes object is changed in place and must be set again, or the window keeps its
        // old alpha.
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * The content of the reward video's exit popup: the message, "继续观看" and "关闭广告". Each
     * button dismisses the popup, undims the window and then calls its callback.
     */
    public static LinearLayout createExitDialog(final Activity activity, final PopupWindow popup, String message,
                                                final CRewardVideoActivity.PopupCallback callback) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp2px(activity, 20);
        layout.setPadding(pad, pad, pad, pad);
        setRoundBackground(activity, layout, Color.WHITE, dp2px(activity, 12));
        // These are RelativeLayout params, so the returned layout belongs in a RelativeLayout,
        // where it is centered at 280 dp wide; -2 is WRAP_CONTENT for the height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp2px(activity, 280), -2);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(params);

        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setTextColor(Color.parseColor("#222222"));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setGravity(Gravity.CENTER);
        layout.addView(messageView);

        TextView continueButton = new TextView(activity);
        continueButton.setText("继续观看");
        continueButton.setTextColor(Color.WHITE);
        continueButton.setGravity(Gravity.CENTER);
        applyButtonStyle(activity, continueButton);
        LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(activity, 38));
        // The 20 dp padding value doubles as the gap above the first button.
        continueParams.topMargin = pad;
        layout.addView(continueButton, continueParams);

        TextView closeButton = new TextView(activity);
        closeButton.setText("关闭广告");
        closeButton.setTextColor(Color.parseColor("#808080"));
        closeButton.setGravity(Gravity.CENTER);
        // The close button has no background and no top margin, so it sits directly under the
        // continue button as grey text.
        layout.addView(closeButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(activity, 38)));

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed and the window restored before the callback, so the
                // callback runs with the screen already back at full alpha; callback must not be
                // null.
                popup.dismiss();
                onPopupDismissed(activity);
                callback.onContinue();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                onPopupDismissed(activity);
                callback.onClose();
            }
        });
        return layout;
    }
}
