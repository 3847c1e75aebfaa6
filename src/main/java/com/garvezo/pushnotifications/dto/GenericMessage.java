package com.garvezo.pushnotifications.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * Fields shared by push and chat messages. Serializable, since message lists are kept in the
 * app's file repositories.
 */
public class GenericMessage implements Serializable
{
	/**
	 * There is no explicit serialVersionUID. Adding, removing or renaming fields changes the
	 * default serial form, and message lists saved earlier then cannot be read back.
	 */
	private String objectId;
	private String subject;
	private String text;
	private Date createdAt;
	private Date readOn;

	public String getObjectId()
	{
		return this.objectId;
	}

	public void setObjectId(String objectId)
	{
		this.objectId = objectId;
	}

	public String getSubject()
	{
		return this.subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getText()
	{
		return this.text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public Date getCreatedAt()
	{
		return this.createdAt;
	}

	public void setCreatedAt(Date createdAt)
	{
		this.createdAt = createdAt;
	}

	public Date getReadOn()
	{
		return this.readOn;
	}

	public void setReadOn(Date readOn)
	{
		this.readOn = readOn;
	}

	/**
	 * A message counts as read once it has a read date.
	 */
	public boolean isRead()
	{
		// setReadOn(null) makes the message unread again.
		return this.readOn != null;
	}
}
