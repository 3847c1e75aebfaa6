// Stand-in for the LinkedIn Mobile SDK (com.linkedin.platform): there is no LinkedIn app to sign in
// with, so init() opens the session with the asked scope at once and reports success; API requests
// made through APIHelper then answer through the error path (no network).
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {

    private static LISessionManager instance;
    private Scope sessionScope;

    public static synchronized LISessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LISessionManager();
        }
        return instance;
    }

    public void init(Activity activity, Scope scope, AuthListener listener, boolean showGoToAppStoreDialog) {
        sessionScope = scope;
        listener.onAuthSuccess();
    }

    /** No LinkedIn app answers here, so there is no result to read. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    boolean isSessionOpen() {
        return sessionScope != null;
    }
}
