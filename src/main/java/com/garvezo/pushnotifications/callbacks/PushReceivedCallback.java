package com.garvezo.pushnotifications.callbacks;

import android.content.Context;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

/**
 * Use this extension of PushCallback to handle push messages from the moment they are received.
 */

public class PushReceivedCallback extends PushCallback implements OneSignal.NotificationReceivedHandler
{

	public PushReceivedCallback(Context context)
	{
		super(context);
	}

	@Override
	final public void notificationReceived(OSNotification osNotification)
	{
		// Runs the same parsing as the opened path; the result is null when there is no additional
		// data.
		PushCallbackParams parameters = handlePush(osNotification);
		onPushReceived(parameters);
	}

	/**
	 * Use this to handle incoming push messages according to their type. Tip : apply switch logic based on params booleans
	 * @param params This object contains the data and push type flags for the incoming notification.
	 */
	protected void onPushReceived(PushCallbackParams params) {}

}
