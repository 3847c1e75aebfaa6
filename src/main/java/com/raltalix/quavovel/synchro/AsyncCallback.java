package com.raltalix.quavovel.synchro;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Result of work done on a background thread. The worker calls notifyComplete or notifyError;
 * done and error then run on the main thread, so they may update the screen.
 */
public abstract class AsyncCallback<T> {

	public abstract void done(T result);

	/**
	 * The default only logs; override it to show the failure.
	 */
	public void error(Exception e) {
		Log.w("AsyncCallback", "async call failed", e);
	}

	public final void notifyComplete(final T result) {
		// A Handler on the main looper can be created from any thread, including one without its
		// own looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				done(result);
			}
		});
	}

	public final void notifyError(final Exception e) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				error(e);
			}
		});
	}
}
