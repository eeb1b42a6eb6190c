/*
 * Two posting helpers: execute queues work on a background looper started on first use, and
 * runOnMainThread posts to the main looper.
 */
package com.open.ad.polyunion;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * execute runs tasks in order on one background thread (a HandlerThread), so a task may block on
 * the network; what it then shows goes through runOnMainThread or another main-looper post.
 */
public class TaskExecutor2 {
    private static Handler worker;

    public static void execute(Runnable task) {
        worker().post(task);
    }

    public static void runOnMainThread(Runnable task) {
        // Creates a fresh Handler on each call; tasks still run in posting order on the main
        // looper.
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static synchronized Handler worker() {
        // Synchronized, so concurrent first calls start only one thread. The thread is never quit
        // and serves every later task.
        if (worker == null) {
            HandlerThread thread = new HandlerThread("TaskExecutor2");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        return worker;
    }
}
