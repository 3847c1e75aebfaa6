package com.raltalix.quavovel.application.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raltalix.quavovel.application.ApplicationData_V2;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * The shared HTTP client and the Retrofit services of the export server (BASE_URL). A service is
 * rebuilt when BASE_URL has changed since it was made.
 */
public class ServiceFactory {

    /**
     * No time zone in the text, so dates are read and written in the device's default zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Handlers of the export server that are not part of QuavovelService.
     */
    public interface ApiService {
        /**
         * Sends the user's collected contacts (leads) by mail to the given addresses.
         */
        @GET("Leads/Handle.ashx?m=Export")
        Call<ServiceResponse<Boolean>> exportContacts(@Header("Cookie") String cookie, @Query("UserKey") String userKey, @Query("Emails") String emails, @Query("Lingua") String lingua);
    }

    private static OkHttpClient httpClient;
    private static Gson gson;

    private static String serviceBaseUrl;
    private static QuavovelService service;
    private static QuavovelService serviceForUserSave;
    private static ApiService apiService;

    /**
     * One client for every service, so they share its connection pool; it is kept across a
     * BASE_URL change.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            // 30 s to connect, 60 s for each read or write.
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    /**
     * The Gson used to read and write the services' JSON.
     */
    public static synchronized Gson getGsonConvert() {
        if (gson == null) {
            gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
        }
        return gson;
    }

    /**
     * The base URL is read when the service is built; Retrofit requires it to end with "/".
     */
    private static Retrofit retrofit(Gson converter) {
        return new Retrofit.Builder()
                .baseUrl(ApplicationData_V2.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(converter))
                .client(getHttpClient())
                .build();
    }

    // drops the services built for another server address
    private static void checkBaseUrl() {
        // BASE_URL must not be null. The first call always clears, because serviceBaseUrl starts
        // null.
        if (!ApplicationData_V2.BASE_URL.equals(serviceBaseUrl)) {
            // All three go together, so no service keeps pointing at the old server.
            service = null;
            serviceForUserSave = null;
            apiService = null;
            serviceBaseUrl = ApplicationData_V2.BASE_URL;
        }
    }

    /**
     * Synchronized on the class like checkBaseUrl, so a URL change and a build cannot interleave.
     */
    public static synchronized QuavovelService getService() {
        checkBaseUrl();
        if (service == null) {
            service = retrofit(getGsonConvert()).create(QuavovelService.class);
        }
        return service;
    }

    /**
     * Same service, but a user is sent with its @Expose fields only.
     */
    public static synchronized QuavovelService getServiceForUserSave() {
        checkBaseUrl();
        if (serviceForUserSave == null) {
            // Its own Gson, because the @Expose filter also applies to replies: a reply model
            // without @Expose fields is read empty through this service.
            Gson exposedOnly = new GsonBuilder().setDateFormat(DATE_FORMAT).excludeFieldsWithoutExposeAnnotation().create();
            serviceForUserSave = retrofit(exposedOnly).create(QuavovelService.class);
        }
        return serviceForUserSave;
    }

    public static synchronized ApiService getApiService() {
        checkBaseUrl();
        if (apiService == null) {
            apiService = retrofit(getGsonConvert()).create(ApiService.class);
        }
        return apiService;
    }
}
