/*
 * Runs tasks on the main thread or on a fixed-size background pool, both created once in the
 * static initializer; both entry points ignore null tasks.
 */
package com.solbevik.pigface;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    private static Handler sMainHandler;
    private static ExecutorService sExecutor;

    static {
        sMainHandler = new Handler(Looper.getMainLooper());
        sExecutor = Executors.newFixedThreadPool(Constants.THREAD_POOL_SIZE);
    }

    /**
     * 在主线程运行，当前已是主线程时直接执行
     */
    public static void runOnUiThread(final Runnable runnable) {
        if (runnable != null) {
            final Thread uiThread = Looper.getMainLooper().getThread();
            // On the main thread the task runs inline before this method returns; from any other
            // thread it is queued on the main looper.
            if (sMainHandler == null || Thread.currentThread() == uiThread) {
                runnable.run();
            } else {
                sMainHandler.post(runnable);
            }
        }
    }

    /**
     * 线程池执行
     */
    public static void execute(final Runnable runnable) {
        if (sExecutor != null && runnable != null) {
            sExecutor.execute(runnable);
        }
    }
}
