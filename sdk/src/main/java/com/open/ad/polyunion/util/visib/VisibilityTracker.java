/*
 * Polls visibility on the main looper. addView stores each view's limits and schedules checkTask.
 * checkTask evaluates every tracked view under the lock, calls the listener outside it, and
 * reschedules itself until nothing is tracked. The scheduled flag keeps at most one check pending,
 * and destroy clears the map, the listener and the pending check.
 */
package com.open.ad.polyunion.util.visib;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the tracked views on the main thread, at once after addView and then every
 * CHECK_INTERVAL ms while any is tracked, and tells the listener which are on screen whenever at
 * least one is. A view is on screen when it and its parents are shown and at least minPercent of
 * its area (any part, for 0), and at least minVisiblePx pixels when given, lies inside the window.
 */
public class VisibilityTracker {
    public static final long CHECK_INTERVAL = 100;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in insertion order, so the listener's lists follow the order views were added. Each
     * value is {minPercent, minVisiblePx}.
     */
    public final Map<View, int[]> tracked = new LinkedHashMap<>();
    public VisibilityTrackerListener listener;
    /**
     * True while a checkTask is posted; schedule posts only when it is false.
     */
    public boolean scheduled;
    /**
     * Reused by every check to avoid allocation; only checkTask, on the main thread, writes it.
     */
    public final Rect rect = new Rect();

    public final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            List<View> visible = new ArrayList<>();
            List<View> invisible = new ArrayList<>();
            synchronized (VisibilityTracker.this) {
                // Cleared first so that the schedule call at the end can post the next check.
                scheduled = false;
                for (Map.Entry<View, int[]> entry : tracked.entrySet()) {
                    (isVisible(entry.getKey(), entry.getValue()) ? visible : invisible).add(entry.getKey());
                }
            }
            VisibilityTrackerListener l = listener;
            // When no view is visible the listener is not called, even if views have just gone off
            // screen.
            if (l != null && !visible.isEmpty()) {
                l.onVisibilityChanged(visible, invisible);
            }
            // Once the map is empty, schedule posts nothing and polling stops until the next
            // addView.
            schedule(CHECK_INTERVAL);
        }
    };

    public VisibilityTracker(Context context) {
    }

    public synchronized void addView(View view, int minPercent, Integer minVisiblePx) {
        // Adding a view again replaces its limits. A null minVisiblePx stores 0, meaning no pixel
        // minimum.
        tracked.put(view, new int[]{minPercent, minVisiblePx == null ? 0 : minVisiblePx});
        // A check already pending absorbs this one, so the first check may come up to
        // CHECK_INTERVAL later.
        schedule(0);
    }

    public synchronized void removeView(View view) {
        // A pending check is not cancelled; it runs once more and stops rescheduling if the map
        // has become empty.
        tracked.remove(view);
    }

    public synchronized void destroy() {
        tracked.clear();
        listener = null;
        handler.removeCallbacks(checkTask);
        scheduled = false;
    }

    public void setVisibilityTrackerListener(VisibilityTrackerListener listener) {
        this.listener = listener;
    }

    private synchronized void schedule(long delay) {
        if (!scheduled && !tracked.isEmpty()) {
            scheduled = true;
            handler.postDelayed(checkTask, delay);
        }
    }

    private boolean isVisible(View view, int[] limits) {
        if (view == null || !view.isShown() || !view.getGlobalVisibleRect(rect)) {
            return false;
        }
        // The products are computed as long so that large views cannot overflow int.
        long visibleArea = (long) rect.width() * rect.height();
        long area = (long) view.getWidth() * view.getHeight();
        // Example: a 100 by 400 view with 390 rows on screen shows 39000 of 40000 px. With
        // minPercent 50, 3900000 >= 2000000 passes.
        return visibleArea > 0 && visibleArea * 100 >= area * limits[0] && visibleArea >= limits[1];
    }

    public interface VisibilityTrackerListener {
        void onVisibilityChanged(List<View> visibleViews, List<View> invisibleViews);
    }
}
