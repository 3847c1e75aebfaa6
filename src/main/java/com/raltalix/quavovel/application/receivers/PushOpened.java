package com.raltalix.quavovel.application.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garvezo.pushnotifications.callbacks.PushOpenedCallback;
import com.raltalix.quavovel.activities.ChatActivity;
import com.raltalix.quavovel.activities.MessaggiActivity;
import com.raltalix.quavovel.activities.SplashActivity;

import org.json.JSONObject;

/**
 * The user tapped a notification: the app is started from SplashActivity, which loads the event
 * and then opens the screen named by TARGET_ACTIVITY (CHAT with "idUser", MESSAGE with
 * "message_ID", SOCIAL with "ID_TO", "ID_W", "ID_P"). Open screens are also told through a local
 * broadcast (ACTION_CHAT_MESSAGE_OPENED / ACTION_PUSH_MESSAGE_OPENED).
 */
public class PushOpened extends PushOpenedCallback {

    public PushOpened(Context context) {
        super(context);
    }

    @Override
    protected void onPushOpened(PushCallbackParams params) {
        Context context = getApplicationContext();
        Intent start = new Intent(context, SplashActivity.class);
        // Clearing the task makes every tap restart from SplashActivity, which loads the event
        // before opening the target screen.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (params != null) {
            // A missing payload becomes an empty object, so each id below reads as 0.
            JSONObject data = params.getPushData() == null ? new JSONObject() : params.getPushData();
            // the fields sent with the push are in "additionalData" of the payload
            if (data.optJSONObject("additionalData") != null)
                data = data.optJSONObject("additionalData");

            String broadcast = null;
            // A push is handled as the first of chat, message or social that it matches; other
            // kinds only start the app.
            if (params.isChatMessage()) {
                start.putExtra("TARGET_ACTIVITY", "CHAT");
                // The chat opened is the one with the sender.
                start.putExtra("idUser", data.optLong("sender_ID", 0));
                broadcast = ChatActivity.ACTION_CHAT_MESSAGE_OPENED;
            } else if (params.isPushMessage()) {
                start.putExtra("TARGET_ACTIVITY", "MESSAGE");
                start.putExtra("message_ID", data.optLong("message_ID", 0));
                broadcast = MessaggiActivity.ACTION_PUSH_MESSAGE_OPENED;
            } else if (params.isSocialPush()) {
                start.putExtra("TARGET_ACTIVITY", "SOCIAL");
                start.putExtra("ID_TO", data.optLong("ID_TO", 0));
                start.putExtra("ID_W", data.optLong("ID_W", 0));
                start.putExtra("ID_P", data.optLong("ID_P", 0));
            }

            // Only chat and plain messages are broadcast, with the notification id so receivers
            // can tell which one was opened.
            if (broadcast != null) {
                Intent intent = new Intent(broadcast);
                intent.putExtra("notificationId", params.getAndroidNotificationId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }

        // Started even when params is null: the app then opens on the splash screen with no
        // target.
        context.startActivity(start);
    }
}
