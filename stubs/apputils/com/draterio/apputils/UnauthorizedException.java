package com.draterio.apputils;

/**
 * Stand-in for the maker's com.draterio.apputils library, which no registry serves.
 * The cloud refused the credentials; the message is the cloud's reason.
 */
public class UnauthorizedException extends Exception {

	public UnauthorizedException(String message, Throwable cause) {
		super(message, cause);
	}
}
