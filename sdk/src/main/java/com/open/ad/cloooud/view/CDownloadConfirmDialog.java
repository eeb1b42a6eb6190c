/*
 * Builds a download confirmation dialog entirely in code: the constructor lays out icon, name,
 * version, developer, permission and privacy links, a download button and a cancel link.
 * setAppInfo must come after construction, because it writes into views that initViews creates; it
 * also starts a background icon load. Click handlers read the fields when clicked, so values set
 * later still apply. Download reports the click through AdHelper.handleClick and sends onAction(1,
 * result); cancel sends onAction(0, ""). Both then dismiss, and dismiss calls onDismiss after
 * them. The permission and privacy links open one shared web view dialog and send onAction(1, "").
 */
package com.open.ad.cloooud.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.open.ad.R;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.ClickInfo;
import com.open.ad.polyunion.DownloadDialogListener;
import com.open.ad.polyunion.ScreenUtils;
import com.open.ad.polyunion.TaskExecutor2;

import org.json.JSONObject;

public class CDownloadConfirmDialog extends Dialog {
    public String appName;
    public String appVersion;
    public String appDeveloper;
    public String privacyUrl;
    public String permissionUrl;
    public String iconUrl;

    /**
     * Scale factor from dp to pixels, applied to every size in initViews; with density 3.0 the 30
     * dp padding becomes 90 px.
     */
    public final float density;
    public final Context context;

    public TextView permissionButton;
    public TextView privacyButton;
    public LinearLayout downloadButton;
    public TextView cancelButton;

    public TextView appNameView;
    public TextView versionView;
    public TextView developerView;
    public ImageView iconView;

    public JSONObject reportData;
    public ClickInfo reportListener;
    public DownloadDialogListener listener;
    /**
     * Created on the first permission or privacy click and reused afterwards, so both links share
     * one web view dialog.
     */
    public CWebViewDialog webViewDialog;

    public CDownloadConfirmDialog(@NonNull Context context) {
        super(context);
        this.context = context;

        // The window feature has to be requested before any content is added, so it precedes
        // initViews, which calls addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Read before initViews because every size and text size there multiplies by it.
        density = ScreenUtils.getDisplayMetrics(context).density;
        initViews();
    }

    /**
     * Static accessors let the nested icon task reach the url and the view.
     */
    public static String getIconUrl(CDownloadConfirmDialog dialog) {
        return dialog.iconUrl;
    }

    public static ImageView getIconView(CDownloadConfirmDialog dialog) {
        return dialog.iconView;
    }

    /**
     * Stores all six values and refreshes the views at once; a null version or developer shows as
     * the label followed by "null", since the text is built by string concatenation.
     */
    public CDownloadConfirmDialog setAppInfo(String name, String version, String developer,
                                             String privacy, String icon, String permission) {
        appName = name;
        appVersion = version;
        appDeveloper = developer;
        privacyUrl = privacy;
        iconUrl = icon;
        permissionUrl = permission;
        bindAppInfo();
        return this;
    }

    public CDownloadConfirmDialog setListener(DownloadDialogListener l) {
        // A null argument is ignored, so an earlier listener stays in place.
        if (l != null) {
            this.listener = l;
        }
        return this;
    }

    /**
     * Both values are passed to AdHelper.handleClick on a download click; if this is never called,
     * that call gets nulls.
     */
    public CDownloadConfirmDialog setReportParams(JSONObject reportData, ClickInfo reportListener) {
        this.reportData = reportData;
        this.reportListener = reportListener;
        return this;
    }

    @Override
    public void show() {
        // The listener hears onShow only after the dialog has been shown.
        super.show();
        if (listener != null) {
            listener.onShow();
        }
    }

    @Override
    public void dismiss() {
        // Every dismissal, including those from the download and cancel clicks, reaches onDismiss,
        // after the click's onAction.
        super.dismiss();
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * Builds a vertical card 300 dp wide. Children are added top to bottom in the order of the
     * addView calls at the end. TextView.setTextSize takes sp, so multiplying by density scales
     * text twice: at density 2.0, 7 * density gives 14 sp.
     */
    public final void initViews() {
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding((int) (30 * density), (int) (30 * density), (int) (30 * density), (int) (20 * density));
        // These params are reused when the card is added to the dialog's window.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams((int) (300 * density), LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(contentParams);
        AdHelper.setRoundBackground(context, contentLayout, Color.parseColor("#ffffff"), 10);

        iconView = new ImageView(context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) (80 * density), (int) (80 * density));
        iconView.setLayoutParams(iconParams);

        appNameView = new TextView(context);
        // Left empty until setAppInfo fills in the name.
        appNameView.setText("");
        appNameView.setTextSize(7 * density);
        appNameView.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams appNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        appNameParams.setMargins(0, (int) (8 * density), 0, 0);
        appNameView.setLayoutParams(appNameParams);

        versionView = new TextView(context);
        versionView.setText("版本号：");
        versionView.setTextSize(5 * density);
        versionView.setTextColor(Color.rgb(128, 128, 128));
        LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        versionParams.setMargins(0, (int) (7 * density), 0, 0);
        versionView.setLayoutParams(versionParams);

        developerView = new TextView(context);
        developerView.setText("开发者：");
        developerView.setTextSize(5 * density);
        developerView.setTextColor(Color.rgb(128, 128, 128));
        LinearLayout.LayoutParams developerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        developerParams.setMargins(0, (int) (5 * density), 0, 0);
        developerView.setLayoutParams(developerParams);

        LinearLayout permissionLayout = new LinearLayout(context);
        permissionLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        permissionLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams permissionContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        permissionContainerParams.setMargins(0, (int) (10 * density), 0, (int) (10 * density));
        permissionLayout.setLayoutParams(permissionContainerParams);

        permissionButton = new TextView(context);
        permissionButton.setText("应用权限");
        permissionButton.setTextSize(5 * density);
        permissionButton.setTextColor(Color.rgb(64, 150, 229));
        permissionButton.setPadding((int) (4 * density), (int) (4 * density), (int) (4 * density), (int) (4 * density));
        LinearLayout.LayoutParams permissionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The right margin here plus the privacy link's left margin leaves a 28 dp gap between the
        // two links.
        permissionParams.setMargins(0, 0, (int) (14 * density), 0);
        permissionButton.setLayoutParams(permissionParams);

        privacyButton = new TextView(context);
        privacyButton.setText("隐私协议");
        privacyButton.setTextSize(5 * density);
        privacyButton.setTextColor(Color.rgb(64, 150, 229));
        privacyButton.setPadding((int) (4 * density), (int) (4 * density), (int) (4 * density), (int) (4 * density));
        LinearLayout.LayoutParams privacyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        privacyParams.setMargins((int) (14 * density), 0, 0, 0);
        privacyButton.setLayoutParams(privacyParams);

        permissionLayout.addView(permissionButton);
        permissionLayout.addView(privacyButton);

        downloadButton = new LinearLayout(context);
        downloadButton.setGravity(Gravity.CENTER);
        downloadButton.setBackgroundColor(Color.rgb(64, 150, 229));
        downloadButton.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        downloadButton.setLayoutParams(downloadParams);
        AdHelper.setRoundBackground(context, downloadButton, Color.parseColor("#4096e5"), 10);

        ImageView downloadIcon = new ImageView(context);
        downloadIcon.setImageResource(R.drawable.c_union_download);
        LinearLayout.LayoutParams downloadIconParams = new LinearLayout.LayoutParams((int) (18 * density), (int) (30 * density));
        downloadIcon.setLayoutParams(downloadIconParams);

        TextView downloadText = new TextView(context);
        downloadText.setText("立即下载");
        downloadText.setTextSize(6 * density);
        downloadText.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams downloadTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        downloadTextParams.setMargins((int) (7 * density), (int) (10 * density), 0, (int) (10 * density));
        downloadText.setLayoutParams(downloadTextParams);

        downloadButton.addView(downloadIcon);
        downloadButton.addView(downloadText);

        cancelButton = new TextView(context);
        cancelButton.setText("放弃下载");
        cancelButton.setTextSize(5 * density);
        cancelButton.setTextColor(Color.rgb(128, 128, 128));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelParams.setMargins(0, (int) (10 * density), 0, 0);
        cancelButton.setLayoutParams(cancelParams);

        contentLayout.addView(iconView);
        contentLayout.addView(appNameView);
        contentLayout.addView(versionView);
        contentLayout.addView(developerView);
        contentLayout.addView(permissionLayout);
        contentLayout.addView(downloadButton);
        contentLayout.addView(cancelButton);

        // The card is added with addContentView and the params built above, since setContentView
        // is never called.
        addContentView(contentLayout, contentParams);
        // Listeners are attached once, here, and reuse nothing from setAppInfo but the fields they
        // read at click time.
        bindClickListeners();
    }

    public final void bindAppInfo() {
        // The task reads iconUrl when it runs on the executor, not when it is queued; the text
        // below is set straight away on the calling thread.
        TaskExecutor2.execute(new IconLoadTask(this));
        appNameView.setText(appName);
        versionView.setText("版本号：" + appVersion);
        developerView.setText("开发者：" + appDeveloper);
    }

    public final void bindClickListeners() {
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The string AdHelper returns for the click is handed on to the listener as the
                // action's data.
                String reportJson = AdHelper.handleClick(context, reportData, "0", reportListener);
                if (listener != null) {
                    listener.onAction(1, reportJson);
                }
                // Dismisses after the listener call, so onAction arrives before onDismiss.
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Cancel is the only action that reports code 0.
                    listener.onAction(0, "");
                }
                dismiss();
            }
        });

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Created on first use and kept, so later permission or privacy clicks reload the
                // same dialog.
                if (webViewDialog == null) {
                    webViewDialog = new CWebViewDialog(context);
                }
                // loadUrl returns the web view dialog, so the page is loaded before show; this
                // confirmation dialog stays open beneath it.
                webViewDialog.loadUrl(permissionUrl).show();
                if (listener != null) {
                    // Sends the same code 1 as a download, but with an empty string in place of
                    // the report JSON.
                    listener.onAction(1, "");
                }
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webViewDialog == null) {
                    webViewDialog = new CWebViewDialog(context);
                }
                // Same shared dialog as the permission link, loaded here with the privacy url.
                webViewDialog.loadUrl(privacyUrl).show();
                if (listener != null) {
                    listener.onAction(1, "");
                }
            }
        });
    }

    // Loads the app icon in the background, then sets it on the icon view's thread.
    public static class IconLoadTask implements Runnable {
        /**
         * The dialog whose icon url is read and whose icon view gets the bitmap.
         */
        public final CDownloadConfirmDialog dialog;

        public IconLoadTask(CDownloadConfirmDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void run() {
            // The bitmap is loaded on the executor's thread, off the view's thread.
            Bitmap bitmap = AdHelper.loadBitmap(CDownloadConfirmDialog.getIconUrl(dialog));
            // View.post queues the setter on the thread that owns the icon view, so setImageBitmap
            // is not called from the loader thread.
            CDownloadConfirmDialog.getIconView(dialog).post(new IconBitmapSetter(this, bitmap));
        }

        /**
         * Carries the loaded bitmap and the task that loaded it, so the task's dialog can be
         * reached when the setter runs.
         */
        public static class IconBitmapSetter implements Runnable {
            public final Bitmap bitmap;
            public final IconLoadTask task;

            public IconBitmapSetter(IconLoadTask task, Bitmap bitmap) {
                this.task = task;
                this.bitmap = bitmap;
            }

            @Override
            public void run() {
                // Whatever loadBitmap returned, null included, is set on the icon view unchanged.
                CDownloadConfirmDialog.getIconView(task.dialog).setImageBitmap(bitmap);
            }
        }
    }
}
