// Stand-in for the maker's com.draterio.apputils library, which no registry serves.
package com.draterio.apputils;

/**
 * The cloud could not be reached: refused, unknown host or timed out.
 */
public class OfflineException extends Exception {

	public OfflineException(String message, Throwable cause) {
		super(message, cause);
	}
}
