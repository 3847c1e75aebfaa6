/*
 * Checks the server for an app version record and opens the install page in a browser with the
 * running version added to its URL. checkForUpdates runs on a new background thread. It sends the
 * stored auth cookie as a Cookie header to the export gateway and reports only the first returned
 * record, or null, through the handler. The handler always gets notifyComplete last.
 * openDownloadPage runs on the calling thread, reads the installed versionName from the package
 * manager and builds the page URL from the current event's data.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.EventoVersioneApp;
import com.raltalix.quavovel.gateways.ExportGateway;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventoVersioneAppService extends DomainService<EventoVersioneApp> {
    public EventoVersioneAppService(Context context) {
        super(EventoVersioneApp.class, context);
    }

    public void checkForUpdates(final TaskCompleteHandler<EventoVersioneApp> completeHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Any exception from here on goes to notifyError and then to notifyComplete,
                    // so the handler sees both calls when something fails.
                    IoUtils.checkInternetConnection(getApplicationContext());

                    String authCookie = getQuavovelContext().getPrefHelper().authCookie();

                    Map<String, String> httpHeaders = new HashMap<>();
                    httpHeaders.put("Cookie", authCookie);

                    List<EventoVersioneApp> lst = ExportGateway.export(getQuavovelContext(), EventoVersioneApp.class, httpHeaders, null);
                    // A null or empty list is not an error: it is reported as a success with null,
                    // meaning no version record.
                    if (lst == null || lst.isEmpty())
                        completeHandler.notifySuccess(null);
                    else
                        completeHandler.notifySuccess(lst.get(0));
                } catch (Exception ex) {
                    completeHandler.notifyError(ex);
                } finally {
                    completeHandler.notifyComplete();
                }
            }
        }).start();
    }

    public void openDownloadPage() {
        try {
            String versionName = "";
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            versionName = packageInfo.versionName;

            String urlInstallationPage = getApplicationData().evento().getUrlInstallationPage();
            // Appends the version parameters with "&" when the URL already has a query string.
            // Otherwise it starts a query with "?i=" and the event id. For example "x?a=1" becomes
            // "x?a=1&QUAVOVEL_UPDATE=2.0&QUAVOVEL_OS=ANDROID".
            if (urlInstallationPage.contains("?"))
                urlInstallationPage += "&QUAVOVEL_UPDATE=" + versionName + "&QUAVOVEL_OS=ANDROID";
            else
                urlInstallationPage += "?i=" + getApplicationData().ID_EVENTO() + "&QUAVOVEL_UPDATE=" + versionName + "&QUAVOVEL_OS=ANDROID";

            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlInstallationPage));
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(viewIntent);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Builds a new service on every call; no instance is kept between calls.
     */
    public static EventoVersioneAppService instance(Context ctx){
        return new EventoVersioneAppService(ctx);
    }
}
