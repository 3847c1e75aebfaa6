package com.garvezo.pushnotifications.dto;

/**
 * Unread counters for the current user or device: push messages, chat messages and their total.
 * Counters the server does not report stay 0.
 */
public class MessagesCount
{
	public long messages;
	public long chats;
	/**
	 * total is taken as the server sends it. It is not computed here from messages and chats.
	 */
	public long total;
}
