package com.draravel.deviantart.network;

/**
 * A failed request or an error reply from the server, with the server's message.
 */
public class NetworkException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkException(String message) {
		super(message);
	}

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
