/*
 * Sends GET and POST requests to the web API through a Retrofit client built on first use over a
 * shared OkHttp client. Each request carries headers naming the app version and event, the event
 * user id, the device id, device details and an Authorization value. Each reply is read as an
 * envelope: an error object, which is thrown to the caller, or a JSON Data element converted to
 * the requested type with the same Gson the converter uses. The HTTP client, Retrofit interface
 * and Gson are static and reused for the process, next to a UTC date adapter and a response body
 * wrapper that reports download progress.
 */
package com.raltalix.quavovel.gateways;

import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.application.services.ServiceFactory;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public class WebApiGateway {

    /**
     * Pattern with no time zone and no fractional seconds; both gson() and GsonUTCDateAdapter use
     * it, so changing it changes the dates both write and read.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static OkHttpClient httpClient;
    private static ApiRequest apiClient;
    private static Gson gson;

    /**
     * Takes the client from ServiceFactory once, so every later call reuses the same OkHttp
     * client.
     */
    private static OkHttpClient http() {
        if (httpClient == null) {
            httpClient = ServiceFactory.getHttpClient();
        }
        return httpClient;
    }

    private static ApiRequest api() {
        if (apiClient == null) {
            // The converter uses gson(), so request bodies and Data payloads follow DATE_FORMAT;
            // the base URL comes from ApplicationData_V2 and is fixed once the interface is built.
            Retrofit retrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson()))
                    .baseUrl(ApplicationData_V2.WEB_API_URL)
                    .client(http())
                    .build();
            apiClient = retrofit.create(ApiRequest.class);
        }
        return apiClient;
    }

    public static Gson gson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            // setDateFormat formats and parses in the device's default time zone, unlike
            // GsonUTCDateAdapter, which pins UTC.
            builder.setDateFormat(DATE_FORMAT);
            Gson g = builder.create();
            gson = g;
        }
        return gson;
    }

    /**
     * Runs the request synchronously on the calling thread; params become query parameters and
     * endpoint fills the {path} template. The username argument is sent unchanged as the
     * Authorization header, so callers pass a full value such as one from getBasicAuthKey.
     */
    public static <T> T get(Quavovel quavovel, String username, String endpoint, Map<String, Object> params, TypeToken<T> type) throws Exception {
        Call<ApiResponse> requestCall = api().get(getAppData(quavovel), quavovel.getApplicationData().ID_USER(), quavovel.getApplicationData().DEVICE_ID(), getDeviceInfo(quavovel), username, endpoint, params);
        Response<ApiResponse> response = requestCall.execute();
        ApiResponse result = response.body();
        // A server-side error arrives as the Exception object of the envelope and is rethrown as
        // is, before Data is read.
        if (result.Exception != null) {
            throw result.Exception;
        }
        T decoded = result.deserialize(type.getType());
        return decoded;
    }

    /**
     * Same flow as get, but body is serialized by Gson as the request body instead of query
     * parameters.
     */
    public static <T> T post(Quavovel quavovel, String username, String endpoint, Object body, TypeToken<T> type) throws Exception {
        Call<ApiResponse> requestCall = api().post(getAppData(quavovel), quavovel.getApplicationData().ID_USER(), quavovel.getApplicationData().DEVICE_ID(), getDeviceInfo(quavovel), username, endpoint, body);
        Response<ApiResponse> response = requestCall.execute();
        ApiResponse result = response.body();
        if (result.Exception != null) {
            throw result.Exception;
        }
        T decoded = result.deserialize(type.getType());
        return decoded;
    }

    public static String getBasicAuthKey(String user, String password) {
        // Joins user and password with a colon and Base64-encodes the result without line breaks;
        // user u and password p give u:p, bytes 75 3A 70, so the header value is Basic dTpw.
        return "Basic " + android.util.Base64.encodeToString((user + ":" + password).getBytes(), android.util.Base64.NO_WRAP);
    }

    public static String getAppData(Quavovel quavovel) {
        return "Evento: " + quavovel.getApplicationData().ID_EVENTO() + " - Versione APP: " + quavovel.getApplicationData().APP_FULL_VERSION;
    }

    /**
     * Shape is MANUFACTURER/MODEL/Android RELEASE (API n) - EVT_id V. APP.version, upper-cased in
     * full, so the literal Android also becomes ANDROID.
     */
    public static String getDeviceInfo(Quavovel quavovel) {
        String uv = "EVT_" + quavovel.getApplicationData().ID_EVENTO();
        String info = Build.MANUFACTURER +
                "/" + Build.MODEL + "/Android " +
                Build.VERSION.RELEASE +
                " (API " + Build.VERSION.SDK_INT + ") - " + uv + " V. APP." + quavovel.getApplicationData().APP_FULL_VERSION;
        return info.toUpperCase();
    }

    static ProgressListener progressListener = new ProgressListener() {
        // Lives on one static instance, so it flips once per process and only the first download
        // ever prints the content length.
        boolean firstUpdate = true;
        public void update(long bytesRead, long contentLength, boolean done) {
            if (done) {
                System.out.println("completed");
            } else {
                if (firstUpdate) {
                    firstUpdate = false;
                    if (contentLength == -1) {
                        System.out.println("content-length: unknown");
                    } else {
                        System.out.format("content-length: %d\n", contentLength);
                    }
                }

                System.out.println(bytesRead);

                if (contentLength != -1) {
                    // Multiplies before dividing so integer division does not drop to zero; 512 of
                    // 2048 bytes gives 51200 / 2048 = 25.
                    System.out.format("%d%% done\n", (100 * bytesRead) / contentLength);
                }
            }
        }
    };

    /**
     * SimpleDateFormat keeps mutable state, so both methods are synchronized to let one adapter
     * serve several threads.
     */
    public static class GsonUTCDateAdapter implements JsonSerializer<Date>,JsonDeserializer<Date> {

        private final DateFormat dateFormat;

        public GsonUTCDateAdapter() {
            dateFormat = new SimpleDateFormat(DATE_FORMAT);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override public synchronized JsonElement serialize(Date date, Type type,
                                                            JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(dateFormat.format(date));
        }

        @Override public synchronized Date deserialize(JsonElement jsonElement, Type type,
                                                       JsonDeserializationContext jsonDeserializationContext) {
            try {
                return dateFormat.parse(jsonElement.getAsString());
            } catch (ParseException e) {
                throw new JsonParseException(e);
            }
        }
    }

    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override public long contentLength() {
            return responseBody.contentLength();
        }

        public BufferedSource source() {
            // Built once and cached, so every source() call shares one buffer and one running byte
            // total.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // On exhaustion bytesRead is -1, the total stays as it was and done is true;
                    // contentLength is -1 when the length is unknown.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    interface ApiRequest {
        /**
         * Both calls carry the same five headers; endpoint replaces {path} and is URL-encoded by
         * Retrofit because encoded is false.
         */
        @GET("{path}")
        Call<ApiResponse> get(@Header("X-APP") String appData, @Header("X-IDEVTUSER") long idEvtUser, @Header("X-UUID") String deviceUUID, @Header("X-DEVICE") String deviceInfo, @Header("Authorization") String authKey, @Path(value = "path", encoded = false) String endpoint, @QueryMap Map<String, Object> params);

        @POST("{path}")
        Call<ApiResponse> post(@Header("X-APP") String appData, @Header("X-IDEVTUSER") long idEvtUser, @Header("X-UUID") String deviceUUID, @Header("X-DEVICE") String deviceInfo, @Header("Authorization") String authKey, @Path(value = "path", encoded = false) String endpoint, @Body Object data);
    }

    /**
     * Filled by Gson from the Code and Message keys of the envelope's Exception object; the names
     * must match the JSON keys exactly because gson() sets no naming policy.
     */
    public class WebApiError extends Exception {

        private int Code;
        private String Message;

        public String getErrorMessage() {
            return this.Message;
        }

        public int getCode() {
            return Code;
        }
    }

    /**
     * Reply envelope whose Exception and Data fields Gson fills from keys with those exact names.
     */
    class ApiResponse {
        private WebApiError Exception;
        private JsonElement Data;

        private <T> T deserialize(Type clazz) {
            // A JsonElement request returns Data as is; any other type is printed back to JSON
            // text and parsed again by gson().
            if (JsonElement.class.equals(clazz)) {
                return (T)Data;
            }
            return gson().fromJson(Data.toString(), clazz);
        }
    }
}
