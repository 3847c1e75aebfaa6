package com.raltalix.quavovel.exceptions;

/**
 * Thrown when an operation needs the network and the device is offline; the message is meant
 * for the user.
 */
public class InternetConnectionException extends Exception {

	public InternetConnectionException(String message) {
		super(message);
	}
}
