// Stand-in for the maker's com.draterio.apputils library, which no registry serves.
package com.draterio.apputils;

/**
 * The error object of a resource that the cloud answered with {"error": {"errorText": ...}}.
 */
public final class CloudError {

	private final String errorText;

	CloudError(String errorText) {
		this.errorText = errorText;
	}

	public String getErrorText() {
		return errorText;
	}
}
