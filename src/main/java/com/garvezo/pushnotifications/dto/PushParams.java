/*
 * Mutable settings bag filled by chained setters that each return this, and read by the message
 * classes to build requests. Every field starts at 0 or an empty value, so getters return non-null
 * until a setter is given null.
 */
package com.garvezo.pushnotifications.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to pre-load parameters from the main app and pass them around PushLibrary.
 */
public class PushParams
{
	private long eventId = 0;
	/**
	 * A userId of 0 is what PushMessage treats as no logged-in user, falling back to udid.
	 */
	private long userId = 0;
	private String udid = "";
	private String clientKey = "";
	/**
	 * Kept by reference: setPushChannels stores the caller's list and getPushChannels returns it,
	 * so changes made outside show up here.
	 */
	private List<String> pushChannels = new ArrayList<>();
	private String language = "";
	private String apiHost = "";
	private String authCookie = "";
	private String chatChannel = "";
	private String socialPushChannel = "";

	public long getEventId()
	{
		return this.eventId;
	}

	public PushParams setEventId(long eventId)
	{
		this.eventId = eventId;
		return this;
	}

	public long getUserId()
	{
		return this.userId;
	}

	public PushParams setUserId(long userId)
	{
		this.userId = userId;
		return this;
	}

	public String getUDID()
	{
		return this.udid;
	}

	public PushParams setUDID(String udid)
	{
		this.udid = udid;
		return this;
	}

	public String getClientKey()
	{
		return this.clientKey;
	}

	public PushParams setClientKey(String clientKey)
	{
		this.clientKey = clientKey;
		return this;
	}

	public List<String> getPushChannels()
	{
		return this.pushChannels;
	}

	public PushParams setPushChannels(List<String> pushChannels)
	{
		this.pushChannels = pushChannels;
		return this;
	}

	public String getPushChannelsUniqueString()
	{
		String stringChannels = "";
		for(String c : this.getPushChannels())
		{
			stringChannels += c + ",";
		}

		// Each channel adds a trailing comma, so the last character is cut: [news, vip] builds
		// news,vip, and returns news,vip. An empty list skips the cut and returns an empty string.
		if(!stringChannels.isEmpty())
			stringChannels = stringChannels.substring(0, stringChannels.length() - 1);

		return stringChannels;
	}

	public String getChatChannel()
	{
		return this.chatChannel;
	}

	public PushParams setChatChannel(String chatChannel)
	{
		this.chatChannel = chatChannel;
		return this;
	}

	public PushParams setSocialPushChannel(String socialPush)
	{
		this.socialPushChannel = socialPush;
		return this;
	}

	public String getSocialPushChannel()
	{
		return this.socialPushChannel;
	}

	public String getLanguage()
	{
		return this.language;
	}

	public PushParams setLanguage(String language)
	{
		this.language = language;
		return this;
	}

	public String getApiHost()
	{
		return this.apiHost;
	}

	public PushParams setApiHost(String apiHost)
	{
		this.apiHost = apiHost;
		return this;
	}

	public String getAuthCookie()
	{
		return this.authCookie;
	}

	public PushParams setAuthCookie(String authCookie)
	{
		this.authCookie = authCookie;
		return this;
	}
}
