/*
 * Reacts to each incoming OneSignal notification: when its additional data has
 * function_moduleType_assocation_ID, that ID, its user_ID and an incremented counter are saved to
 * shared preferences as the module to badge; every path returns false.
 */
package com.garvezo.pushnotifications.services;

import android.content.SharedPreferences;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONException;

public class OneSignalNotificationExtenderService extends NotificationExtenderService {
    public OneSignalNotificationExtenderService() {
    }

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
        if (notification.payload.additionalData == null || !notification.payload.additionalData.has("function_moduleType_assocation_ID"))
            return false;
        try {
            String functionModuleTypeAssocationId = notification.payload.additionalData.getString("function_moduleType_assocation_ID");
            // If user_ID is missing or not numeric, getLong throws before the editor opens, so
            // nothing is written.
            long userId = notification.payload.additionalData.getLong("user_ID");
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("__DEA_USER_PREFERENCES__", 32768);
            // The counter grows across notifications: a stored 2 becomes 3, and an absent key
            // reads as 0 and becomes 1.
            int badge = prefs.getInt("MODULE_TO_BADGE_COUNT", 0);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("MODULE_TO_BADGE", functionModuleTypeAssocationId);
            edit.putInt("MODULE_TO_BADGE_COUNT", badge + 1);
            edit.putLong("MODULE_TO_BADGE_USER", userId);
            edit.apply();
        } catch (JSONException ignore) {
        }

        return false;
    }


}
