package com.raltalix.quavovel.application.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garvezo.pushnotifications.callbacks.PushReceivedCallback;
import com.raltalix.quavovel.activities.ChatActivity;
import com.raltalix.quavovel.activities.MessaggiActivity;

/**
 * A push has arrived: the open screens are told through a local broadcast, chat messages with
 * ChatActivity.ACTION_CHAT_MESSAGE_RECEIVED and plain messages with
 * MessaggiActivity.ACTION_PUSH_MESSAGE_RECEIVED. The intent carries the notification id
 * ("notificationId") and the push payload as JSON text ("pushData").
 */
public class PushReceived extends PushReceivedCallback {

    public PushReceived(Context context) {
        super(context);
    }

    @Override
    protected void onPushReceived(PushCallbackParams params) {
        // Without parameters there is nothing to tell the screens.
        if (params == null)
            return;

        String action;
        if (params.isChatMessage())
            action = ChatActivity.ACTION_CHAT_MESSAGE_RECEIVED;
        else if (params.isPushMessage())
            action = MessaggiActivity.ACTION_PUSH_MESSAGE_RECEIVED;
        else
            return;

        Intent intent = new Intent(action);
        intent.putExtra("notificationId", params.getAndroidNotificationId());
        // JSONObject is not Parcelable, so the payload travels as text; it is left out when
        // missing, so receivers must allow for its absence.
        if (params.getPushData() != null)
            intent.putExtra("pushData", params.getPushData().toString());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
