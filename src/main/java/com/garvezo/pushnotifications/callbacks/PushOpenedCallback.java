package com.garvezo.pushnotifications.callbacks;

import android.content.Context;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

/**
 * Use this extension of PushCallback to handle push messages from the moment the user clicks on an incoming notification.
 */

public class PushOpenedCallback extends PushCallback implements OneSignal.NotificationOpenedHandler
{

	public PushOpenedCallback(Context context) {
		super(context);
	}

	//Called as soon as a push is opened
	@Override
	final public void notificationOpened(OSNotificationOpenResult osNotificationOpenResult)
	{
		// The notification may carry no additional data, in which case parameters is null.
		PushCallbackParams parameters = handlePush(osNotificationOpenResult.notification);
		onPushOpened(parameters);
	}

	//Method to override, called by notificationOpened
	protected void onPushOpened(PushCallbackParams params) {}

}
