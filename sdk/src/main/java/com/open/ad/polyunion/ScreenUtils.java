/*
 * Gives the screen's width and height in pixels, and the full metrics, from the system-wide
 * display metrics. The context passed in is not read, so every caller gets the same values.
 */
package com.open.ad.polyunion;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size and density. Read from the system resources, so it works before an Activity has a
 * base context (CRewardVideoActivity reads it in a field initialiser).
 */
public class ScreenUtils {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }
}
