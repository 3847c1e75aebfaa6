/*
 * Declares the Retrofit endpoints of the chat and push-message backend and a factory that binds
 * them to a base URL. Callers get an ApiInterface from instance, then call a method to obtain a
 * Call to execute or enqueue. Every endpoint takes the session cookie as an explicit Cookie
 * header, and responses are decoded by Gson with a fixed date pattern.
 */
package com.garvezo.pushnotifications.services;

import com.garvezo.pushnotifications.OkHttpUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class PushService {

    /**
     * Query values are appended after any query fixed in the path, so getRecentChats(c, 7, 42)
     * requests GetRecentChats.ashx?V=3&IdEvento=7&ID_USER=42.
     */
    public interface ApiInterface {
        @GET("GetRecentChats.ashx?V=3")
        Call<List<RecentChatItem>> getRecentChats(@Header("Cookie") String cookie,
                                                  @Query("IdEvento") long idEvento,
                                                  @Query("ID_USER") long idUser
        );

        @GET("GetNumberOfUnreadMessagesForUser.ashx")
        Call<Integer> getChatMessagesPendingCount(@Header("Cookie") String cookie,
                                                  @Query("IdEvento") long idEvento,
                                                  @Query("ID_RECIPIENT") long idRecipient,
                                                  @Query("ID_SENDER") long idSender
        );

        /**
         * Both overloads hit the same handler and differ only in how the reader is identified: by
         * device UDID here and by IdUtente below. The Object result is whatever Gson makes of the
         * JSON, such as a map or a Double.
         */
        @GET("GetTotalNumberOfUnreadMessagesForUser.ashx?V=2")
        Call<Object> getTotalNumberOfUnreadMessagesForUser(@Header("Cookie") String cookie,
                                                                             @Query("IdEvento") long idEvento,
                                                                             @Query("UDID") String deviceID,
                                                                             @Query("LAN") String lang,
                                                                             @Query("Canali") String canali);
        @GET("GetTotalNumberOfUnreadMessagesForUser.ashx?V=2")
        Call<Object> getTotalNumberOfUnreadMessagesForUser(@Header("Cookie") String cookie,
                                                                             @Query("IdEvento") long idEvento,
                                                                             @Query("IdUtente") long idUtente,
                                                                             @Query("LAN") String lang,
                                                                             @Query("Canali") String canali);

        /**
         * Unlike the other handlers this one is sent as POST, yet the message id still travels in
         * the query string, not a body.
         */
        @POST("SetMessageAsRead.ashx")
                Call<Void> setChatMessageAsRead(@Header("Cookie") String cookie, @Query("IdMessaggio") String IdMessaggio);


        /**
         * Read and delete each come in a user variant and a device variant. The delete calls have
         * distinct names, while these two read calls are overloads told apart by the type of the
         * last parameter.
         */
        @GET("SetMessageRead.ashx")
        Call<Void> setPushMessageAsRead(@Header("Cookie") String cookie,
                                        @Query("IdEvento") long idEvento,
                                        @Query("IdMessaggio") String idMessaggio,
                                        @Query("IdUtente") long idUtente);

        @GET("SetMessageDeleted.ashx")
        Call<Object> setMessageDeletedUtente(@Header("Cookie") String cookie,
                                        @Query("ID_P") String idMessaggio,
                                        @Query("IdEvento") long idEvento,
                                        @Query("IdUtente") long idUtente);

        @GET("SetMessageRead.ashx")
        Call<Void> setPushMessageAsRead(@Header("Cookie") String cookie,
                                        @Query("IdEvento") long idEvento,
                                        @Query("IdMessaggio") String idMessaggio,
                                        @Query("UDID") String UDID);

        @GET("SetMessageDeleted.ashx")
        Call<Object> setMessageDeletedUDID(@Header("Cookie") String cookie,
                                        @Query("ID_P") String idMessaggio,
                                        @Query("IdEvento") long idEvento,
                                        @Query("UDID") String UDID);

        /**
         * Retrofit writes ENABLE as the string true or false.
         */
        @GET("SetChatStatus.ashx")
        Call<Integer> setChatStatus(@Header("Cookie") String cookie,
                                    @Query("IdEvento") long idEvento,
                                    @Query("IdUtente") long idUtente,
                                    @Query("ENABLE") boolean enable);

    }

    /**
     * Each call builds a new Gson and Retrofit around the client from OkHttpUtils. Retrofit
     * rejects a basePath that does not end in a slash and resolves handler paths relative to it.
     */
    public static ApiInterface instance(String basePath) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(basePath)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(OkHttpUtils.getHttpClient())
                .build();

        return retrofit.create(ApiInterface.class);
    }


    public class RecentChatItem {

        @Expose
        public long nIdUser;
    }
}
