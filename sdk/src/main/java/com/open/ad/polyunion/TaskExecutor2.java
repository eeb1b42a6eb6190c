package com.open.ad.polyunion;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * execute runs tasks in order on one background thread that has a Looper, so a task may block on
 * the network and then build and show a dialog; runOnMainThread posts to the main looper.
 */
public class TaskExecutor2 {
    private static Handler worker;

    public static void execute(final Runnable task) {
        Runnable safe = new Runnable() {
            @Override
            public void run() {
                // A task that throws must not end the thread the later tasks run on.
                try {
                    task.run();
                } catch (Throwable e) {
                    AdLogger.error(e);
                }
            }
        };
        if (!worker(false).post(safe)) {
            // The thread's looper has quit: start a new one.
            worker(true).post(safe);
        }
    }

    public static void runOnMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static synchronized Handler worker(boolean renew) {
        // A thread that died (a dialog shown on it can throw outside the tasks) is replaced too.
        if (worker == null || renew || !worker.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("TaskExecutor2");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        return worker;
    }
}
