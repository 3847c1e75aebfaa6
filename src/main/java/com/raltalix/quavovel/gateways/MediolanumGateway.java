/*
 * Reports user actions to an external events web service and reads data from it, only for event id
 * 453. For any other id, each method returns at once with a neutral value. Each request uses a new
 * OkHttpClient and runs synchronously. The exception is traceWowButtonAsync, which moves the
 * wowbutton trace onto its own thread. All the trace methods go through traceUserAction, which
 * posts a JSON body with uid and action.
 */
package com.raltalix.quavovel.gateways;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.synchro.IoUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MediolanumGateway {
    /**
     * Returns Long.MAX_VALUE for another event, when offline, or on an IOException. Otherwise it
     * returns the response body parsed as a long, so a non-numeric body throws
     * NumberFormatException to the caller.
     */
    public static long getWowTimestamp(final Quavovel quavovel, final long idEvento, final String uid) {
        if (idEvento!=453)
            return Long.MAX_VALUE;

        if (!IoUtils.isNetworkConnected(quavovel))
            return Long.MAX_VALUE;

        Request.Builder builder = new Request.Builder();
        builder.url("https://events-portal.example/2017/ws/wow?uid=" + uid);
        Request checkrequest = builder.build();

        OkHttpClient client = new OkHttpClient();
        try {
            Response response = client.newCall(checkrequest).execute();
            return Long.parseLong(response.body().string());
        }
        catch (IOException exc) {
            return Long.MAX_VALUE;
        }
    }
    //wowbutton
    public static void traceWowButtonAsync(final Quavovel quavovel, final long idEvento, final String uid) {
        if (idEvento!=453)
            return;

        // effettuo il report su thread separato
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MediolanumGateway.traceWowButton(quavovel, idEvento, uid);
                }
                catch (Exception exc) {
                    // nulla da fare ignoro l'errore
                }
            }
        });
        thread.start();
    }

    /**
     * Returns an empty string for other events and throws with the download_error text when
     * offline. Otherwise it posts a JSON object with the uid and action fields and returns the
     * response body, whatever the status code.
     */
    private static String traceUserAction(Quavovel quavovel, final long idEvento, final String uid, final String action) throws Exception {
        if (idEvento!=453)
            return "";

        if (!IoUtils.isNetworkConnected(quavovel))
            throw new Exception(quavovel.getString(R.string.download_error));

        MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject obj = new JSONObject();
        obj.put("uid", uid);
        obj.put("action", action);

        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, obj.toString());

        Request.Builder builder = new Request.Builder();
        builder.url("https://events-portal.example/2017/ws/trace")
                .post(body);
        Request request = builder.build();

        OkHttpClient client = new OkHttpClient();
        Response response = client.newCall(request).execute();

        return response.body().string();
    }


    /**
     * The three trace methods below differ only in the action string, and each one drops the
     * response body.
     */
    public static void traceRegistration(Quavovel quavovel, final long idEvento, final String uid) throws Exception {
        MediolanumGateway.traceUserAction(quavovel, idEvento, uid, "registration");
    }
    public static void traceWowButton(Quavovel quavovel, final long idEvento, final String uid) throws Exception {
        MediolanumGateway.traceUserAction(quavovel, idEvento, uid, "wowbutton");
    }
    public static void traceDownloadComplete(Quavovel quavovel, final long idEvento, final String uid) throws Exception {
        MediolanumGateway.traceUserAction(quavovel, idEvento, uid, "download");
    }

    /**
     * Returns null for another event, for a time of zero or less, for any status other than 200,
     * or for an empty body. Otherwise it parses the body as a JSON object, so malformed JSON
     * throws. There is no network check, so when offline the request itself throws an IOException.
     */
    public static JSONObject downloadBackgroundInfo(final long idEvento, long time, final String uid) throws Exception {
        if (idEvento!=453)
            return null;
        if (time<=0)
            return null;

        String urlPrefix = "https://events-portal.example/2017/ws/download";
        String url = urlPrefix+"?uid="+uid;

        OkHttpClient client = new OkHttpClient();

        Request.Builder builder = new Request.Builder().url(url);
        Request request = builder.build();

        Response actualResponse = client.newCall(request).execute();
        if (actualResponse.code()==200) {
            String body = actualResponse.body().string();
            if (body!=null && !body.isEmpty()) {
                return new JSONObject(body);
            }
        }

        return null;
    }

    public static void downloadFile(Quavovel quavovel, final long idEvento, String fileUrl, final File tgtFile) throws Exception {
    }

}
