/*
 * Turns a download request into a DownloadManager job. onDownloadStart builds the request from the
 * url, MIME type and user agent, titles it from the ad JSON or the guessed file name, queues it,
 * then sends message 0 to the handler. Any exception on the way is logged and swallowed, so
 * nothing is queued and no message is sent.
 */
package com.open.ad.polyunion;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import org.json.JSONObject;

/**
 * Starts a download through the system DownloadManager: a download link in the landing page, and
 * the APK of a download ad. The ad JSON's "title" names the download; once it is queued, a message
 * to the handler lets the landing page close.
 */
public class DownloadHandler implements DownloadListener {
    public final Context context;
    public final JSONObject ad;
    public final Handler handler;

    public DownloadHandler(Context context, JSONObject ad, Handler handler) {
        this.context = context;
        this.ad = ad;
        this.handler = handler;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        AdLogger.debug("onDownloadStart", url, mimetype);
        try {
            // The name guessed from the url, the Content-Disposition header and the MIME type is
            // used only as the fallback title.
            String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            // Passing the WebView's user agent makes the download request carry the same agent as
            // the page's own requests.
            request.addRequestHeader("User-Agent", userAgent);
            request.setTitle(AdHelper.isNotEmpty(ad.optString("title")) ? ad.optString("title") : name);
            // The notification stays visible while downloading and after the download completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            // A null handler is allowed: the download still starts, and only the close message is
            // skipped.
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            // Covers, for example, a url that DownloadManager.Request rejects because it is not
            // http or https, or a missing download service.
            AdLogger.error(e);
        }
    }
}
