/*
 * Turns a OneSignal notification into a small result object that subclasses pass to their own
 * hook. Each subclass hands the notification to handlePush. handlePush reads the payload's
 * additional data and sets type flags according to which keys are present. It then copies the
 * notification id, the focus state and the full payload into a PushCallbackParams built by chained
 * setters. The context given at construction is only stored and returned to subclasses.
 */
package com.garvezo.pushnotifications.callbacks;

import android.content.Context;

import com.onesignal.OSNotification;

import org.json.JSONObject;

public abstract class PushCallback
{
	private Context applicationContext;

	public PushCallback(Context context)
	{
		this.applicationContext = context;
	}
	
	public Context getApplicationContext()
	{
		return this.applicationContext;
	}

	//Handle callback for both received and opened notifications.
	final protected PushCallbackParams handlePush(OSNotification osNotificationdata)
	{
		JSONObject pushData = osNotificationdata.payload.additionalData;
		
		// Without additional data there is nothing to classify, so null is returned and the
		// subclasses pass that null on to their hook.
		if(pushData == null)
			return null;
		
		//Plain message push.
		boolean isPushMessage = (pushData.has("message_ID"));
		
		//Chat message sent from one user to another.
		boolean isChatMessage = (pushData.has("sender_ID") && pushData.has("recipient_ID"));
		
		//Social push.
		boolean isSocialMessage = (pushData.has("function_moduleType_assocation_ID"));

		// The three flags are tested independently, so one payload can set several of them or
		// none. setPushData stores the whole payload as JSON, not only the additional data read
		// above.
		return new PushCallbackParams()
				.setAndroidNotificationId(osNotificationdata.androidNotificationId)
				.setAppInFocus(osNotificationdata.isAppInFocus)
				.setPushMessage(isPushMessage)
				.setChatMessage(isChatMessage)
				.setSocialPush(isSocialMessage)
				.setPushData(osNotificationdata.payload.toJSONObject());
	}

	/**
	 * Mutable holder whose setters return this, so handlePush can fill it in one chain. As an
	 * inner class, each instance belongs to the PushCallback that created it.
	 */
	public class PushCallbackParams
	{
		private boolean appInFocus;
		private boolean chatMessage;
		private boolean pushMessage;
		private boolean socialPush;
		private JSONObject pushData;
		private int androidNotificationId;

		public boolean isAppInFocus()
		{
			return appInFocus;
		}

		public PushCallbackParams setAppInFocus(boolean appInFocus)
		{
			this.appInFocus = appInFocus;
			return this;
		}

		public boolean isChatMessage()
		{
			return chatMessage;
		}

		public PushCallbackParams setChatMessage(boolean chatMessage)
		{
			this.chatMessage = chatMessage;
			return this;
		}

		public boolean isPushMessage()
		{
			return pushMessage;
		}

		public PushCallbackParams setSocialPush(boolean socialPush)
		{
			this.socialPush = socialPush;
			return this;
		}

		public boolean isSocialPush()
		{
			return socialPush;
		}

		public PushCallbackParams setPushMessage(boolean pushMessage)
		{
			this.pushMessage = pushMessage;
			return this;
		}

		public JSONObject getPushData()
		{
			return pushData;
		}

		public PushCallbackParams setPushData(JSONObject pushData)
		{
			this.pushData = pushData;
			return this;
		}

		public int getAndroidNotificationId()
		{
			return androidNotificationId;
		}

		public PushCallbackParams setAndroidNotificationId(int androidNotificationId)
		{
			this.androidNotificationId = androidNotificationId;
			return this;
		}
	}
}
