package com.open.ad.cloooud.view;

import android.graphics.Bitmap;

/**
 * Carries the loaded bitmap to the UI thread; the task reference leads back to the dialog.
 */
public class CDownloadConfirmDialog$IconLoadTask$IconBitmapSetter implements Runnable {
    public final Bitmap bitmap;
    public final CDownloadConfirmDialog$IconLoadTask task;

    public CDownloadConfirmDialog$IconLoadTask$IconBitmapSetter(CDownloadConfirmDialog$IconLoadTask task, Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // A null bitmap clears whatever icon is currently shown.
        CDownloadConfirmDialog.getIconView(task.dialog).setImageBitmap(bitmap);
    }
}
