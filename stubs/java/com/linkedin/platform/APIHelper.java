// Stand-in for the LinkedIn Mobile SDK (com.linkedin.platform): requests never reach LinkedIn (no
// network); each answers through the listener's error path.
package com.linkedin.platform;

import android.content.Context;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;

public class APIHelper {

    private static final APIHelper instance = new APIHelper();

    public static APIHelper getInstance(Context context) {
        return instance;
    }

    public void getRequest(Context context, String url, ApiListener listener) {
        if (!LISessionManager.getInstance(context).isSessionOpen()) {
            listener.onApiError(new LIApiError("No LinkedIn session is open"));
        } else {
            listener.onApiError(new LIApiError("LinkedIn is not reachable: " + url));
        }
    }
}
