/*
 * Keeps a downloaded background file for the current event up to date and stores a timestamp
 * fetched from the server in preferences. checkForMediaDownload asks the gateway for a JSON object
 * with a timestamp and url. It downloads the file into the app's files folder when the timestamp
 * is newer, the saved path differs or the file is gone, then saves the new timestamp and path and
 * reports the download. updateWowTimestamp fetches one value and saves it. Both need a full user
 * in application data, whose password is sent to the gateway, and return quietly without one.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.gateways.MediolanumGateway;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;

import java.io.File;

import org.json.JSONObject;

public class MediolanumWowButtonService extends DomainService{
    /**
     * Instantiates a new Domain service class.
     *
     * @param context the context
     */
    public MediolanumWowButtonService(Context context) {
        super(null, context);
    }

    public void checkForMediaDownloadAsync(final AsyncCallback<Boolean> callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Unlike checkForMediaDownload, which returns silently when offline, this
                    // variant reports being offline as an error.
                    if(!IoUtils.isNetworkConnected(getApplicationContext()))
                        throw new Exception(getApplicationContext().getString(R.string.download_error));

                    checkForMediaDownload();
                    callback.notifyComplete(true);
                }catch (Exception e){
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    public void checkForMediaDownload() throws Exception{
        if(!IoUtils.isNetworkConnected(getApplicationContext()))
            return;

        EvtUser user = getApplicationData().USER_FULL();

        if(user == null)
            return;

        Preferences preferences = Preferences.instance(getApplicationContext());
        JSONObject fileReference = MediolanumGateway.downloadBackgroundInfo(getApplicationData().ID_EVENTO(),
                getApplicationData().ID_USER(),
                user.getPass());
        if(fileReference == null)
            return;

        // A missing timestamp or url means there is nothing to fetch, so the method stops without
        // touching the saved state.
        if(!fileReference.has("timestamp"))
            return;

        if(!fileReference.has("url"))
            return;

        long ts = fileReference.getLong("timestamp");

        String backgroundUrl = fileReference.getString("url");
        // Uses the last path segment of the URL as the file name and cuts any query string; for
        // example '.../bg.mp4?v=3' gives 'bg.mp4'.
        String fileName = new File(backgroundUrl).getName();
        if(fileName.contains("?"))
            fileName = fileName.substring(0, fileName.lastIndexOf("?"));

        File impPath = getApplicationContext().getFilesDir();
        // Files go in a per-event subfolder unless the app is a single-event build that is not
        // QUAVOVEL_READY.
        if (getQuavovelContext().getConfigConstants().QUAVOVEL_READY || !getQuavovelContext().getConfigConstants().EVENTO_SINGOLO)
            impPath = new File(impPath, "" + getApplicationData().ID_EVENTO());

        if(!impPath.exists())
            impPath.mkdirs();

        File backgroundFile = new File(impPath, fileName);

        long oldTs = preferences.mediolanumMediaInfoTs();
        String oldUrl = preferences.mediolanumMediaFile();

        // Downloads when the server timestamp is newer, when the saved path differs ignoring case,
        // or when the file is missing. For example, a saved ts of 100 and a server ts of 100, with
        // the file present at the same path, skips the download.
        if(ts > oldTs || !backgroundFile.getAbsolutePath().equalsIgnoreCase(oldUrl) || !backgroundFile.exists()){
            if(backgroundFile.exists())
                backgroundFile.delete();

            MediolanumGateway.downloadFile(getQuavovelContext(),
                    getApplicationData().ID_EVENTO(),
                    backgroundUrl,
                    backgroundFile);

            // The timestamp and path are saved only after downloadFile returns, so a download that
            // throws leaves the old values and is tried again on the next check.
            preferences.mediolanumMediaInfoTs(ts);
            preferences.mediolanumMediaFile(backgroundFile.getAbsolutePath());

            MediolanumGateway.traceDownloadComplete(getQuavovelContext(),
                    getApplicationData().ID_EVENTO(),
                    user.getPass());
        }
    }

    public void updateWowTimestampAsync(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    updateWowTimestamp();
                }catch (Exception e){
                }
            }
        }).start();
    }

    public void updateWowTimestamp() throws Exception{
        // Being offline is an error here, while a missing user just returns.
        if(!IoUtils.isNetworkConnected(getApplicationContext()))
            throw new Exception(getApplicationContext().getString(R.string.download_error));

        EvtUser user = getApplicationData().USER_FULL();
        if(user == null)
            return;

        long ts = MediolanumGateway.getWowTimestamp(getQuavovelContext(), getApplicationData().ID_EVENTO(), user.getPass());
        Preferences.instance(getApplicationContext()).mediolanumWowTimestamp(ts);
    }

    public static MediolanumWowButtonService instance(Context ctx){
        return new MediolanumWowButtonService(ctx);
    }
}
