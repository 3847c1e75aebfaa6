package com.garvezo.pushnotifications.callbacks;

/**
 * Told the push provider's id for this device once the provider has registered it.
 */
public interface DeviceIdReceivedCallback
{
	void notify(String deviceId);
}
