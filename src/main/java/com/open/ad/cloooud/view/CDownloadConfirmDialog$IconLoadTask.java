package com.open.ad.cloooud.view;

import android.graphics.Bitmap;

import com.open.ad.polyunion.AdHelper;

// Loads the app icon in the background, then sets it on the icon view's thread.
public class CDownloadConfirmDialog$IconLoadTask implements Runnable {
    /**
     * Holds the dialog so run can read its current icon URL and icon view.
     */
    public final CDownloadConfirmDialog dialog;

    public CDownloadConfirmDialog$IconLoadTask(CDownloadConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // The URL is read when the task runs, so a later setAppInfo may already have replaced it.
        Bitmap bitmap = AdHelper.loadBitmap(CDownloadConfirmDialog.getIconUrl(dialog));
        // View.post hands the bitmap to the UI thread, where the view may be updated.
        CDownloadConfirmDialog.getIconView(dialog).post(new CDownloadConfirmDialog$IconLoadTask$IconBitmapSetter(this, bitmap));
    }
}
