/*
 * Callback contract a caller implements to follow the download confirmation dialog's appearance,
 * closing and button presses.
 */
package com.open.ad.polyunion;

/**
 * Hears the download confirmation dialog: show, dismiss, and each button's action (1 with the
 * click result for download, 1 with "" for the link buttons, 0 with "" for cancel).
 */
public interface DownloadDialogListener {
    void onShow();

    void onDismiss();

    void onAction(int action, String result);
}
