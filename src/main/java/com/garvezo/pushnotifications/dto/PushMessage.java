/*
 * Broadcast message model fetched from the GetMessages endpoint and localised by the language in
 * PushParams. getList and get build the same query from the event id, the comma-joined channels,
 * the language, and either the user id or the UDID. Both pass the reply through fromJson with a
 * UTC date format. Unlike ChatMessage, failures here are absorbed: fromJson returns null, and the
 * fetch methods return whatever they have built.
 */
package com.garvezo.pushnotifications.dto;

import com.garvezo.pushnotifications.OkHttpUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage extends GenericMessage
{
	private int recipients;
	
	public void setRecipients(int recipients)
	{
		this.recipients = recipients;
	}
	
	public static PushMessage fromJson(PushParams pushParams, JSONObject data, DateFormat dateFormat)
	{
		PushMessage message = null;
		
		try
		{
			message = new PushMessage();
			
			if(data.has("objectId"))
				message.setObjectId(data.getString("objectId"));
			// subject and text are objects keyed by language code, and only the current language's
			// entry is read. With language it and {"it":"Ciao","en":"Hi"}, the subject becomes
			// Ciao; if the key is missing, the field stays unset.
			if(data.has("subject"))
			{
				JSONObject subject = data.getJSONObject("subject");
				if(subject.has(pushParams.getLanguage()))
				{
					message.setSubject(subject.getString(pushParams.getLanguage()));
				}
			}
			if(data.has("text"))
			{
				JSONObject text = data.getJSONObject("text");
				if(text.has(pushParams.getLanguage()))
				{
					message.setText(text.getString(pushParams.getLanguage()));
				}
			}
			if(data.has("recipients"))
				message.setRecipients(data.getInt("recipients"));
			if(data.has("createdAt"))
			{
				String createdAt = data.getJSONObject("createdAt").getString("iso");
				try
				{
					message.setCreatedAt(dateFormat.parse(createdAt));
				} catch (ParseException ignored) {}
			}
			if(data.has("readDate"))
			{
				String readDate = data.getJSONObject("readDate").getString("iso");
				try
				{
					message.setReadOn(dateFormat.parse(readDate));
				} catch (ParseException ignored) {}
			}
		}
		catch(JSONException ex)
		{
			// Any JSON key or type error, such as subject not being an object, discards the partly
			// filled message.
			return null;
		}
			
		return message;
	}

	public static List<PushMessage> getList(PushParams pushParams)
	{
		List<PushMessage> list = new ArrayList<>();

		Map<String, String> headers = new HashMap<>();
	    headers.put("Cookie", pushParams.getAuthCookie());
	    
	    String stringQuery = "F=P&IdEvento=" + pushParams.getEventId() +
								"&Canali=" + pushParams.getPushChannelsUniqueString() +
								"&Lingua=" + pushParams.getLanguage();
	    
	    //IdUtente is sent when logged in, the UDID otherwise
	    if(pushParams.getUserId() != 0)
			stringQuery += "&IdUtente=" + pushParams.getUserId();
		else
			stringQuery += "&UDID=" + pushParams.getUDID();
		
		Response response = OkHttpUtils.httpGet(headers, pushParams.getApiHost() + "GetMessages.ashx?" + stringQuery);
	    
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		try
		{
			// The reply is expected to be a bare JSON array, not an object with a results key. A
			// read or parse failure ends the loop and returns the messages gathered so far.
			JSONArray jsonArray = new JSONArray(response.body().string());
			
			for(int i = 0; i < jsonArray.length(); i++)
			{
				PushMessage message = PushMessage.fromJson(pushParams, jsonArray.getJSONObject(i), dateFormat);
				list.add(message);
			}
		} catch (JSONException | IOException e)
		{}

		return list;
	}

	public static PushMessage get(PushParams pushParams, long messageId)
	{
		Map<String, String> headers = new HashMap<>();
	    headers.put("Cookie", pushParams.getAuthCookie());
	    
	    // Same query as getList plus ID_P, which names one message; the channel key is spelled
	    // CANALI here.
	    String stringQuery = "F=P&IdEvento=" + pushParams.getEventId() +
								"&CANALI=" + pushParams.getPushChannelsUniqueString() +
								"&Lingua=" + pushParams.getLanguage() +
								"&ID_P=" + messageId;
	    
	    // A user id of 0 means no logged-in user, so the UDID identifies the caller instead.
	    if(pushParams.getUserId() != 0)
			stringQuery += "&IdUtente=" + pushParams.getUserId();
		else
			stringQuery += "&UDID=" + pushParams.getUDID();
		
		Response response = OkHttpUtils.httpGet(headers, pushParams.getApiHost() + "GetMessages.ashx?" + stringQuery);
	    
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		PushMessage message = null;

		try
		{
			// The reply is read as a single object. An I/O or parse failure leaves null, just as
			// fromJson does on bad fields.
			message = PushMessage.fromJson(pushParams, new JSONObject(response.body().string()), dateFormat);
		} catch (JSONException | IOException e)
		{}

		return message;
	}
}
