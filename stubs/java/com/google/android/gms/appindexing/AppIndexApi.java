// Stand-in for Google App Indexing (com.google.android.gms.appindexing): reporting to Google's index is
// left out, so starting and ending an action send nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndexApi {

    AppIndexApi() {
    }

    /**
     * Nothing is returned, where the real start and end return a PendingResult<Status>.
     */
    public void start(GoogleApiClient client, Action action) {
    }

    public void end(GoogleApiClient client, Action action) {
    }
}
