package com.garvezo.pushnotifications;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Blocking HTTP helpers shared by the push library. Every call goes through one OkHttp client;
 * a call that fails at the network level returns null instead of throwing.
 */
public class OkHttpUtils
{
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private static OkHttpClient httpClient;

	/**
	 * Built on first use and then shared by every call. It is synchronized so that two threads
	 * never build separate clients. Connect, read and write each time out after 30 seconds.
	 */
	public static synchronized OkHttpClient getHttpClient()
	{
		if(httpClient == null)
		{
			httpClient = new OkHttpClient.Builder()
					.connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.writeTimeout(30, TimeUnit.SECONDS)
					.build();
		}
		return httpClient;
	}

	public static Response httpGet(Map<String, String> headers, String url)
	{
		return execute(headers, new Request.Builder().url(url).get());
	}

	/**
	 * Sends body as JSON text.
	 */
	public static Response httpPost(Map<String, String> headers, String url, JSONObject body)
	{
		// body must not be null. It is sent as its toString() text, with a UTF-8 JSON content
		// type.
		return execute(headers, new Request.Builder().url(url).post(RequestBody.create(JSON, body.toString())));
	}

	public static Response httpPut(Map<String, String> headers, String url, JSONObject body)
	{
		return execute(headers, new Request.Builder().url(url).put(RequestBody.create(JSON, body.toString())));
	}

	private static Response execute(Map<String, String> headers, Request.Builder builder)
	{
		if(headers != null)
		{
			for(Map.Entry<String, String> header : headers.entrySet())
			{
				// OkHttp rejects null header values, so an unset cookie is simply not sent.
				if(header.getValue() != null)
					builder.addHeader(header.getKey(), header.getValue());
			}
		}

		try
		{
			// An HTTP error answer (4xx, 5xx) is returned, not null. null means only a
			// network-level failure. The caller owns the Response and must close it.
			return getHttpClient().newCall(builder.build()).execute();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
