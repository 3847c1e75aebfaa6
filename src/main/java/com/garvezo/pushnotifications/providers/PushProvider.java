/*
 * Holds the configuration shared by push providers and declares the operations a concrete provider
 * implements. The constructor stores the context, the project number and three callbacks.
 * initialize later sets the provider app id and PushParams, so those getters return null until it
 * has run. The final async wrappers start a new Thread on each call and run the matching blocking
 * method there. Wrappers with an AsyncCallback report the result or the exception to it on that
 * worker thread; the others print errors and drop them.
 */
package com.garvezo.pushnotifications.providers;

import android.content.Context;

import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.callbacks.DeviceIdReceivedCallback;
import com.garvezo.pushnotifications.callbacks.PushOpenedCallback;
import com.garvezo.pushnotifications.callbacks.PushReceivedCallback;
import com.garvezo.pushnotifications.dto.ChatMessage;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.garvezo.pushnotifications.dto.PushParams;
import com.garvezo.pushnotifications.services.PushService;

import java.util.List;

public abstract class PushProvider {

    private Context applicationContext;
    private String googleProjectNumber;
    private String providerAppId;
    private PushParams pushParams;

    private PushOpenedCallback pushOpenedCallback;
    private PushReceivedCallback pushReceivedCallback;
    private DeviceIdReceivedCallback deviceIdReceivedCallback;

    public PushProvider(Context applicationContext, String googleProjectNumber,
                        PushOpenedCallback pushOpenedCallback, PushReceivedCallback pushReceivedCallback,
                        DeviceIdReceivedCallback deviceIdReceivedCallback) {
        this.applicationContext = applicationContext;
        this.googleProjectNumber = googleProjectNumber;
        this.pushOpenedCallback = pushOpenedCallback;
        this.pushReceivedCallback = pushReceivedCallback;
        this.deviceIdReceivedCallback = deviceIdReceivedCallback;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getGoogleProjectNumber() {
        return googleProjectNumber;
    }

    public String getProviderAppId() {
        return providerAppId;
    }

    public PushOpenedCallback getPushOpenedCallback() {
        return pushOpenedCallback;
    }

    public PushReceivedCallback getPushReceivedCallback() {
        return pushReceivedCallback;
    }

    public DeviceIdReceivedCallback getDeviceIdReceivedCallback() {
        return deviceIdReceivedCallback;
    }

    public PushParams getPushParams() {
        return pushParams;
    }

    /**
     * Subclasses override this and call it first so that both values are set before they use them.
     * Calling it again replaces both values.
     */
    public void initialize(String providerAppId, PushParams pushParams) {
        this.providerAppId = providerAppId;
        this.pushParams = pushParams;
    }

    /**
     * Runs getPushMessage on a new thread and passes the result to notifyComplete. If the fetch or
     * notifyComplete throws, notifyError receives the exception on the same thread.
     */
    public final void getPushMessageAsync(final long idMessage, final AsyncCallback<PushMessage> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PushMessage pushMessage = getPushMessage(idMessage);
                    callback.notifyComplete(pushMessage);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    public abstract List<PushMessage> getPushMessages() throws Exception;

    public abstract PushMessage getPushMessage(long idMessage) throws Exception;

    public abstract MessagesCount getMessagesPendingCount() throws Exception;

    /**
     * Same pattern as getPushMessageAsync, applied to the pending message counts.
     */
    public final void getMessagesPendingCountAsync(final AsyncCallback<MessagesCount> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MessagesCount badgesCount = getMessagesPendingCount();
                    callback.notifyComplete(badgesCount);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    public abstract void setPushMessageAsRead(PushMessage message) throws Exception;

    /**
     * Fire and forget: the caller gets no signal when the call succeeds or fails.
     */
    public final void setPushMessageAsReadAsync(final PushMessage message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setPushMessageAsRead(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public abstract List<ChatMessage> getChatMessages(long idSender, long idRecipient) throws Exception;

    /**
     * Implementations receive the sender first and the recipient second.
     */
    public abstract int getChatMessagesPendingCount(long idSender, long idRecipient) throws Exception;

    /**
     * Passes both ids on in the same order. The int result is boxed into the Integer the callback
     * expects.
     */
    public final void getChatMessagesPendingCountAsync(final long idSender, final long idRecipient, final AsyncCallback<Integer> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int count = getChatMessagesPendingCount(idSender, idRecipient);
                    callback.notifyComplete(count);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    public abstract List<PushService.RecentChatItem> getRecentChats() throws Exception;

    public abstract void setChatMessageAsRead(ChatMessage message) throws Exception;

    /**
     * Fire and forget, like setPushMessageAsReadAsync.
     */
    public final void setChatMessageAsReadAsync(final ChatMessage message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setChatMessageAsRead(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public abstract void setChatStatus(long userId, boolean enabled) throws Exception;

    public abstract void setSocialPushStatus(long userId, boolean enabled) throws Exception;

    public abstract ChatMessage sendChatMessage(String senderName, String senderPicture,
                                                long idRecipient, String content) throws Exception;

    public abstract void subscribeChannel(String channel);

    /**
     * The default subscribes one trimmed channel at a time. An empty list does nothing, and
     * subclasses may replace this with a single bulk request.
     */
    public void subscribeChannels(String deviceId, List<String> channels) {
        for (String channel : channels) {
            subscribeChannel(channel.trim());
        }
    }

    public abstract void unsubscribeChannel(String channel);

    public abstract void unsubscribeAllChannels();

    public abstract void deleteMessage(String idMessage) throws Exception;

    /**
     * Unlike the other wrappers this one is not final, so a subclass may override it. Errors are
     * printed and not reported to the caller.
     */
    public void deleteMessageAsync(final String idMessage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteMessage(idMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
