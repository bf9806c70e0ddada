// Stand-in for the maker's com.draterio.apputils library, which no registry serves.
package com.draterio.apputils;

/**
 * The cloud refused the credentials; the message is the cloud's reason.
 */
public class UnauthorizedException extends Exception {

	public UnauthorizedException(String message, Throwable cause) {
		super(message, cause);
	}
}
