// Stand-in for the maker's com.draterio.apputils library, which no registry serves.
package com.draterio.apputils;

/**
 * The cloud answered with a status other than success or unauthorized, or with an answer that could not be read.
 */
public class CloudException extends Exception {

	public CloudException(String message, Throwable cause) {
		super(message, cause);
	}
}
