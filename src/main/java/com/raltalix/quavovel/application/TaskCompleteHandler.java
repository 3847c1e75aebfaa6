package com.raltalix.quavovel.application;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the outcome of a task run on another thread. The notify methods may be called from any
 * thread; success, failure and complete then run in that order on the main thread, so they can
 * update the screen.
 */
public abstract class TaskCompleteHandler<T> {

    /**
     * Bound to the main looper whatever thread builds this object, so the three callbacks always
     * run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each call posts separately, so a caller must send success or error before complete to get
     * them in that order.
     */
    public final void notifySuccess(final T result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                success(result);
            }
        });
    }

    public final void notifyError(final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                failure(e);
            }
        });
    }

    public final void notifyComplete() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                complete();
            }
        });
    }

    protected void success(T result) {
    }

    protected void failure(Exception e) {
        // By default an error is only printed; override to show it.
        e.printStackTrace();
    }

    protected void complete() {
    }
}
