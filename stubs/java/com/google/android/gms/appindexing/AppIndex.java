// Stand-in for Google App Indexing (com.google.android.gms.appindexing). API is a real play-services
// Api for GoogleApiClient.Builder.addApi; its client needs no Google Play services and always connects.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * Supplies an Api whose client never contacts Google Play services. Its connect marks the client
 * connected at once and posts the binding success and onConnected(null) to the client's looper.
 * isConnecting is always false, sign-in is never required, and sign-out completes at once. The
 * remote-service and dump calls do nothing, and the binder, sign-in intent and feature calls
 * return null or empty values.
 */
public final class AppIndex {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("AppIndex.API",
            new Api.AbstractClientBuilder<LocalClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocalClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new LocalClient(looper, callbacks);
                }
            }, new Api.ClientKey<LocalClient>());

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }

    private static final class LocalClient implements Api.Client {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        private boolean connected;

        LocalClient(Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            handler = new Handler(looper);
            this.connectionCallbacks = connectionCallbacks;
        }

        /** Reports the binding and the connection on the client's handler thread, as GoogleApiClient requires. */
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            connected = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                    connectionCallbacks.onConnected(null);
                }
            });
        }

        public void disconnect() {
            connected = false;
        }

        public boolean isConnected() {
            return connected;
        }

        public boolean isConnecting() {
            return false;
        }

        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        public boolean requiresSignIn() {
            return false;
        }

        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        public boolean requiresGooglePlayServices() {
            return false;
        }

        public boolean providesSignIn() {
            return false;
        }

        public Intent getSignInIntent() {
            return null;
        }

        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        public IBinder getServiceBrokerBinder() {
            return null;
        }

        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        public int getMinApkVersion() {
            return 0;
        }

        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
