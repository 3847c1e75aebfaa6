/*
 * Chat message model with three static entry points that call the API host using the auth cookie
 * from PushParams. fromJson maps one stored message object onto the inherited fields. getList
 * fetches the messages between two users and passes each result through fromJson. send posts a new
 * message, then rebuilds it from the server reply, whose keys are named differently (ID_SENDER,
 * TEXT, TmstIns). Failures in fetching or reading the reply propagate as exceptions rather than
 * being absorbed.
 */
package com.garvezo.pushnotifications.dto;

import com.garvezo.pushnotifications.OkHttpUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage extends GenericMessage
{
	private long senderId;
	private long recipientId;

	public long getSenderId()
	{
		return this.senderId;
	}

	public void setSenderId(long senderId)
	{
		this.senderId = senderId;
	}

	public void setRecipientId(long recipientId)
	{
		this.recipientId = recipientId;
	}

	public static ChatMessage fromJson(JSONObject data, DateFormat dateFormat) throws JSONException
	{
		ChatMessage message = new ChatMessage();

		// Each field is set only when its key is present, so a partial object still yields a
		// message with the other fields left at their defaults.
		if(data.has("objectId"))
			message.setObjectId(data.getString("objectId"));
		if(data.has("IdSender"))
			message.setSenderId(data.getLong("IdSender"));
		if(data.has("IdRecipient"))
			message.setRecipientId(data.getLong("IdRecipient"));
		if(data.has("subject"))
			message.setSubject(data.getString("subject"));
		if(data.has("text"))
			message.setText(data.getString("text"));
		// Dates arrive as objects holding an iso string. An unparsable string leaves the date
		// unset, but a missing iso key or a non-object value throws JSONException to the caller.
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

		return message;
	}

	public static ChatMessage send(PushParams pushParams, long recipientId, String messageText) throws Exception
	{
		JSONObject boundary = new JSONObject();
		boundary.put("IdRecipient", recipientId);
		boundary.put("IdSender", pushParams.getUserId());
		boundary.put("text", messageText);

		Map<String, String> headers = new HashMap<>();
		headers.put("Cookie", pushParams.getAuthCookie());

		Response response = OkHttpUtils.httpPost(headers, pushParams.getApiHost() + "SendMessage.ashx?F=P&SP=1", boundary);

		// The reply must be a JSON object; otherwise the JSONObject constructor throws and send
		// fails.
		JSONObject responseParsed = new JSONObject(response.body().string());

		ChatMessage message = new ChatMessage();
		if(responseParsed.has("ID_SENDER"))
			message.setSenderId(responseParsed.getLong("ID_SENDER"));

		if(responseParsed.has("ID_RECEIVER"))
			message.setRecipientId(responseParsed.getLong("ID_RECEIVER"));

		if(responseParsed.has("Id"))
			message.setObjectId(responseParsed.getString("Id"));

		if(responseParsed.has("TEXT"))
			message.setText(responseParsed.getString("TEXT"));

		if(responseParsed.has("TmstIns"))
		{
			//"TmstIns": "/Date(1489154068827)/",
			String theDate = responseParsed.getString("TmstIns");
			// The value is wrapped as /Date(n)/. Stripping both ends leaves n, read as
			// milliseconds since the epoch; /Date(1489154068827)/ becomes 1489154068827.
			theDate = theDate.replace("/Date(", "");
			theDate = theDate.replace(")/", "");
			message.setCreatedAt(new Date(Long.parseLong(theDate)));
		}

		return message;
	}

	public static List<ChatMessage> getList(PushParams pushParams, long idUser1, long idUser2) throws IOException, JSONException
	{
		List<ChatMessage> list = new ArrayList<>();

		Map<String, String> headers = new HashMap<>();
		headers.put("Cookie", pushParams.getAuthCookie());

		String stringQuery = "F=P&IdEvento=" + pushParams.getEventId() +
				"&ID_USER1=" + idUser1 +
				"&ID_USER2=" + idUser2;
		Response response = OkHttpUtils.httpGet(headers, pushParams.getApiHost() + "GetMessagesBetweenUsers.ashx?" + stringQuery);

		// Times are read as UTC with second precision. DateFormat.parse reads from the start of
		// the string, so fraction or zone text after the seconds is left unread.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		JSONObject jsonResponse = new JSONObject(response.body().string());

		// A reply without a results array yields an empty list.
		if(jsonResponse.has("results"))
		{
			JSONArray jsonArray = jsonResponse.getJSONArray("results");

			for(int i = 0; i < jsonArray.length(); i++)
			{
				try
				{
					ChatMessage message = ChatMessage.fromJson(jsonArray.getJSONObject(i), dateFormat);
					list.add(message);
				} catch (JSONException e)
				{
					// A message whose fields have the wrong JSON types is dropped, and the loop
					// moves on to the next entry.
					continue;
				}
			}
		}

		return list;
	}
}
