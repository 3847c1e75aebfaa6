/*
 * Implements the push provider contract on the OneSignal SDK plus a backend reached through
 * PushService. initialize stores the app id and PushParams, then, when the app id differs from the
 * one the SDK holds, resets the SDK's static state by reflection, re-initializes it and forwards
 * the player id to the device id callback. The message, count, read-state and delete methods
 * choose an identity: the numeric user id when it is non-zero, otherwise the device UDID. They
 * block on Retrofit's execute(), so callers run them on a worker thread, as the async wrappers in
 * PushProvider do. Channels are OneSignal tags whose key and value are both the channel name.
 */
package com.garvezo.pushnotifications.providers;

import android.content.Context;

import com.garvezo.pushnotifications.OkHttpUtils;
import com.garvezo.pushnotifications.callbacks.DeviceIdReceivedCallback;
import com.garvezo.pushnotifications.callbacks.PushOpenedCallback;
import com.garvezo.pushnotifications.callbacks.PushReceivedCallback;
import com.garvezo.pushnotifications.dto.ChatMessage;
import com.garvezo.pushnotifications.dto.MessagesCount;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.garvezo.pushnotifications.dto.PushParams;
import com.garvezo.pushnotifications.services.PushService;
import com.google.gson.internal.LinkedTreeMap;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class OneSignalProvider extends PushProvider {

    /**
     * Only stores its arguments in the base class; no SDK work happens until initialize is called.
     */
    public OneSignalProvider(Context applicationContext, final String googleProjectNumber,
                             PushOpenedCallback pushOpenedCallback, PushReceivedCallback pushReceivedCallback,
                             DeviceIdReceivedCallback deviceIdReceivedCallback) {
        super(applicationContext, googleProjectNumber, pushOpenedCallback, pushReceivedCallback,
                deviceIdReceivedCallback);
    }

    @Override
    public void initialize(String providerAppId, PushParams pushParams) {
        // Runs first so that getProviderAppId and getPushParams already return the new values used
        // in the rest of this method.
        super.initialize(providerAppId, pushParams);
        try {
            // Reset OneSignal's cached app id and init flag so it can be initialized again with another app id
            Class<?> c = Class.forName(OneSignal.class.getName());
            // The field is static, so field.get(null) reads it without an instance. If the SDK has
            // no such field, the exception is caught below and the SDK stays on whatever app id it
            // had.
            Field field = c.getDeclaredField("appId");
            field.setAccessible(true);
            // Prefixing "" turns a null field value into a string, so the comparison cannot throw
            // on it. When the ids match ignoring case, the whole re-initialization is skipped, and
            // calling initialize twice with one id registers no second ids handler.
            if (!getProviderAppId().equalsIgnoreCase("" + field.get(null))) {
                field.set(null, "");
                Field field2 = c.getDeclaredField("initDone");
                field2.setAccessible(true);
                field2.set(null, false);
                OneSignal.init(getApplicationContext(), getGoogleProjectNumber(), getProviderAppId(),
                        getPushOpenedCallback(), getPushReceivedCallback());
                // The handler forwards only the OneSignal user id; registrationID is ignored. The
                // device id callback is optional, hence the null check.
                OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                    @Override
                    public void idsAvailable(String userID, String registrationID) {
                        if (getDeviceIdReceivedCallback() != null) {
                            getDeviceIdReceivedCallback().notify(userID);
                        }
                    }
                });
                // Notifications that arrive while the app is in the foreground are shown as system
                // notifications.
                OneSignal.setInFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
            }
        } catch (Exception e) {
            // Any failure in the reflection or the SDK calls is printed and swallowed, so
            // initialize still returns normally with the new app id and params stored.
            e.printStackTrace();
        }
    }

    @Override
    public List<PushMessage> getPushMessages() {
        return PushMessage.getList(getPushParams());
    }

    @Override
    public PushMessage getPushMessage(long idMessage) throws Exception {
        return PushMessage.get(getPushParams(), idMessage);
    }

    @Override
    public MessagesCount getMessagesPendingCount() throws Exception {
        Object numberOfUnreadMessagesDict;
        // Sent to the server so that the counts cover the subscribed channels.
        String pushChannels = getPushParams().getPushChannelsUniqueString();
        String keyPush;
        String keyChat;
        String keyTotal;
        String keyDetail;
        // A user id of 0 is the anonymous case: the server is queried by UDID, and the reply keys
        // end in the UDID. For example, event 12 and UDID "abc" give "PUSH_12_abc".
        if (getPushParams().getUserId() == 0) {
            numberOfUnreadMessagesDict = PushService.instance(getPushParams().getApiHost())
                    .getTotalNumberOfUnreadMessagesForUser(getPushParams().getAuthCookie(),
                            getPushParams().getEventId(), getPushParams().getUDID(),
                            getPushParams().getLanguage(), pushChannels).execute().body();
            keyPush = "PUSH_" + getPushParams().getEventId() + "_" + getPushParams().getUDID();
            keyChat = "CHAT_" + getPushParams().getEventId() + "_" + getPushParams().getUDID();
            keyTotal = "TOTAL_" + getPushParams().getEventId() + "_" + getPushParams().getUDID();
            keyDetail = "DETAIL_" + getPushParams().getEventId() + "_" + getPushParams().getUDID();
        } else {
            numberOfUnreadMessagesDict = PushService.instance(getPushParams().getApiHost())
                    .getTotalNumberOfUnreadMessagesForUser(getPushParams().getAuthCookie(),
                            getPushParams().getEventId(), getPushParams().getUserId(),
                            getPushParams().getLanguage(), pushChannels).execute().body();
            keyPush = "PUSH_" + getPushParams().getEventId() + "_" + getPushParams().getUserId();
            keyChat = "CHAT_" + getPushParams().getEventId() + "_" + getPushParams().getUserId();
            keyTotal = "TOTAL_" + getPushParams().getEventId() + "_" + getPushParams().getUserId();
            keyDetail = "DETAIL_" + getPushParams().getEventId() + "_" + getPushParams().getUserId();
        }
        MessagesCount messagesCount = new MessagesCount();
        // Gson turns an untyped JSON object into a LinkedTreeMap; any other reply shape, or a null
        // body, leaves every count at its default.
        if (numberOfUnreadMessagesDict != null && numberOfUnreadMessagesDict instanceof LinkedTreeMap) {
            LinkedTreeMap mapNumberOfUnreadMessages = (LinkedTreeMap) numberOfUnreadMessagesDict;
            if (mapNumberOfUnreadMessages.containsKey(keyPush)) {
                // Gson hands JSON numbers over as Double, so the value goes through its string
                // form and is rounded. For example, 3.0 becomes "3.0", then 3.0, then 3.
                messagesCount.messages = Math.round(Double.parseDouble(mapNumberOfUnreadMessages.get(keyPush).toString()));
            }
            if (mapNumberOfUnreadMessages.containsKey(keyChat)) {
                messagesCount.chats = Math.round(Double.parseDouble(mapNumberOfUnreadMessages.get(keyChat).toString()));
            }
            if (mapNumberOfUnreadMessages.containsKey(keyTotal)) {
                messagesCount.total = Math.round(Double.parseDouble(mapNumberOfUnreadMessages.get(keyTotal).toString()));
            }
            if (mapNumberOfUnreadMessages.containsKey(keyDetail)) {
                LinkedTreeMap mapDetail = (LinkedTreeMap) mapNumberOfUnreadMessages.get(keyDetail);
            }
        }
        return messagesCount;
    }

    @Override
    public void setPushMessageAsRead(PushMessage message) throws Exception {
        // Same identity choice as the pending count: UDID when the user id is 0, otherwise the
        // user id. The response is not checked.
        if (getPushParams().getUserId() == 0) {
            PushService.instance(getPushParams().getApiHost())
                    .setPushMessageAsRead(getPushParams().getAuthCookie(), getPushParams().getEventId(),
                            message.getObjectId(), getPushParams().getUDID()).execute();
        } else {
            PushService.instance(getPushParams().getApiHost())
                    .setPushMessageAsRead(getPushParams().getAuthCookie(), getPushParams().getEventId(),
                            message.getObjectId(), getPushParams().getUserId()).execute();
        }
    }

    @Override
    public List<ChatMessage> getChatMessages(long idRecipient, long idSender) throws Exception {
        return ChatMessage.getList(getPushParams(), idRecipient, idSender);
    }

    @Override
    public int getChatMessagesPendingCount(long idRecipient, long idSender) throws Exception {
        // Blocks on the call and returns the server's body as the count.
        return PushService.instance(getPushParams().getApiHost())
                .getChatMessagesPendingCount(getPushParams().getAuthCookie(),
                        getPushParams().getEventId(), idSender, idRecipient).execute().body();
    }

    @Override
    public List<PushService.RecentChatItem> getRecentChats() throws Exception {
        // Always queries by user id, with no UDID fallback.
        return PushService.instance(getPushParams().getApiHost())
                .getRecentChats(getPushParams().getAuthCookie(),
                        getPushParams().getEventId(), getPushParams().getUserId()).execute().body();
    }

    @Override
    public void setChatMessageAsRead(ChatMessage message) throws Exception {
        PushService.instance(getPushParams().getApiHost())
                .setChatMessageAsRead(getPushParams().getAuthCookie(), message.getObjectId()).execute();
    }

    @Override
    public void setChatStatus(long userId, boolean enabled) throws Exception {
        // A network failure in execute() propagates to the caller, because it happens outside the
        // try block.
        Response<Integer> chatStatusResult = PushService.instance(getPushParams().getApiHost())
                .setChatStatus(getPushParams().getAuthCookie(),
                        getPushParams().getEventId(), userId, enabled).execute();
        try {
            // The chat channel tag is added only when the server answers 1 and enabling was
            // requested. Any other answer, or disabling, removes the tag.
            if (chatStatusResult.body() == 1 && enabled) {
                subscribeChannel(getPushParams().getChatChannel());
            } else {
                unsubscribeChannel(getPushParams().getChatChannel());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSocialPushStatus(long userId, boolean enabled) throws Exception {
        // Calls the same status endpoint as setChatStatus, then toggles the social push channel
        // tag instead of the chat one.
        Response<Integer> chatStatusResult = PushService.instance(getPushParams().getApiHost())
                .setChatStatus(getPushParams().getAuthCookie(),
                        getPushParams().getEventId(), userId, enabled).execute();
        try {
            if (chatStatusResult.body() == 1 && enabled) {
                subscribeChannel(getPushParams().getSocialPushChannel());
            } else {
                unsubscribeChannel(getPushParams().getSocialPushChannel());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ChatMessage sendChatMessage(String senderName, String senderPicture,
                                       long idRecipient, String content) throws Exception {
        // Only the recipient and the content are passed on to ChatMessage.send.
        return ChatMessage.send(getPushParams(), idRecipient, content);
    }

    @Override
    public void subscribeChannel(String channel) {
        // Trimming both sides means " news " becomes the tag news=news.
        OneSignal.sendTag(channel.trim(), channel.trim());
    }

    @Override
    public void subscribeChannels(final String deviceId, final List<String> channels) {
        // The HTTP calls block, so they run on a new thread. The method returns at once and
        // reports neither success nor failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> headerValues = new HashMap<String, String>();
                // Both requests use Basic authorization with the client key from PushParams.
                headerValues.put("Authorization", "Basic " + getPushParams().getClientKey());
                String url = "https://onesignal.com/api/v1/players/" + deviceId + "?appId=" + getProviderAppId();
                // First fetches the player record. Tags are written only when the GET succeeds and
                // the record has a "tags" key.
                okhttp3.Response response = OkHttpUtils.httpGet(headerValues, url);
                if (response != null && response.isSuccessful()) {
                    try {
                        JSONObject oneSignalBody = new JSONObject(response.body().string());
                        if (oneSignalBody.has("tags")) {
                            // Builds a new body holding the app id and a tags object mapping each
                            // channel to itself. For example, channels [a, b] give {"app_id": id,
                            // "tags": {"a": "a", "b": "b"}}. Unlike the base implementation, the
                            // names are not trimmed here.
                            JSONObject body = new JSONObject();
                            body.put("app_id", getProviderAppId());
                            body.remove("tags");
                            JSONObject tags = new JSONObject();
                            for (String channel : channels) {
                                tags.put(channel, channel);
                            }
                            body.put("tags", tags);
                            // Sends the tags with a PUT to the same player URL. The success flag
                            // is read but not used.
                            OkHttpUtils.httpPut(headerValues, url, body).isSuccessful();
                        }
                    } catch (IOException ignored) {
                    } catch (JSONException ignored) {
                    }
                }
            }
        }).start();
    }

    @Override
    public void unsubscribeChannel(String channel) {
        // Removes the tag by its trimmed key.
        OneSignal.deleteTag(channel.trim());
    }

    @Override
    public void unsubscribeAllChannels() {
        // The SDK delivers the current tags asynchronously. Every key is collected and deleted in
        // one call, and a null or empty tag set does nothing.
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject jsonObject) {
                if (jsonObject != null) {
                    Iterator<String> keysIterator = jsonObject.keys();
                    Collection<String> keyArray = new ArrayList<String>();
                    while (keysIterator.hasNext()) {
                        keyArray.add(keysIterator.next());
                    }
                    if (!keyArray.isEmpty()) {
                        OneSignal.deleteTags(keyArray);
                    }
                }
            }
        });
    }

    @Override
    public void deleteMessage(String idMessage) throws Exception {
        // A non-zero user id selects the per-user delete endpoint; otherwise the message is
        // deleted for the UDID. The returned body is discarded.
        if (getPushParams().getUserId() != 0) {
            PushService.instance(getPushParams().getApiHost())
                    .setMessageDeletedUtente(getPushParams().getAuthCookie(), idMessage,
                            getPushParams().getEventId(), getPushParams().getUserId()).execute().body();
        } else {
            PushService.instance(getPushParams().getApiHost())
                    .setMessageDeletedUDID(getPushParams().getAuthCookie(), idMessage,
                            getPushParams().getEventId(), getPushParams().getUDID()).execute().body();
        }
    }
}
