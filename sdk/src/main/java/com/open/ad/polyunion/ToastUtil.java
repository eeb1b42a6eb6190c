/*
 * Shows toasts from any thread by posting to the main looper. Only one toast is tracked, in a
 * shared static field: each new toast cancels the one before it, and cancelToast dismisses
 * whichever is current. All reads and writes of that field happen inside the posted runnables, so
 * they run in order on the main thread.
 */
package com.open.ad.polyunion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    public static Toast currentToast;

    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final int TYPE_LONG = 1;
    public static final int TYPE_SHORT = 0;


    public static void showToast(final Context context, final String message, final int duration) {
        // Only TYPE_SHORT (0) and TYPE_LONG (1) are accepted, and they match Toast.LENGTH_SHORT
        // and LENGTH_LONG; any other value shows nothing.
        if (duration != TYPE_SHORT && duration != TYPE_LONG)
            return;
        try {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != getCurrentToast()) {
                        getCurrentToast().cancel();
                    }
                    // The application context is used, so the toast does not hold on to the
                    // calling Activity.
                    setCurrentToast(Toast.makeText(context.getApplicationContext(), message, duration));
                    getCurrentToast().show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelToast() {
        try {
            // Because this is posted too, a cancel runs after any showToast posted before it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != getCurrentToast()) {
                        getCurrentToast().cancel();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static Toast getCurrentToast() {
        return currentToast;
    }

    public static Toast setCurrentToast(Toast toast) {
        currentToast = toast;
        return currentToast;
    }

}
