/*
 * Runs posted Runnables one by one, in order, on its own background thread. The thread starts
 * itself in the constructor; close drops the handler, so later posts are silently ignored.
 */
package com.lorvalia.utility;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class DispatchQueue extends HandlerThread {

    /**
     * Volatile so a handler nulled by close on another thread is seen by post and postDelay.
     */
    private volatile Handler handler = null;

    public DispatchQueue(final String threadName) {
        super(threadName);
        // The thread must be started first; getLooper blocks until the looper is ready.
        start();
        handler = new Handler(getLooper());
    }

    public void cancelAll() {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            Log.w("DispatchQueue", "Exception : " + e.getLocalizedMessage());
        }

    }

    public void cancelRunnable(Runnable runnable) {
        if (handler == null)
            return;

        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            Log.w("DispatchQueue", "Exception : " + e.getLocalizedMessage());
        }

    }

    /**
     * Pending work is cancelled before the handler is dropped and the looper quits.
     */
    public void close() {
        cancelAll();
        handler = null;
        this.quit();
        this.interrupt();
    }

    public void post(Runnable runnable) {
        // A local copy keeps the null check and the post on the same handler even if close runs
        // between them.
        final Handler h = handler;
        if (h == null) return;

        h.post(runnable);
    }

    public void postDelay(long timeout, Runnable runnable) {
        if (handler == null) return;

        try {
            // A timeout of 0 or -5 posts at once.
            if (timeout <= 0) {
                handler.post(runnable);
            } else {
                handler.postDelayed(runnable, timeout);
            }
        } catch (Exception e) {
            Log.w("DispatchQueue", "Exception : " + e.getLocalizedMessage());
        }

    }

}
