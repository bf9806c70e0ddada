// Stand-in for the maker's com.draterio.apputils library, which no registry serves.
package com.draterio.apputils;

/**
 * Base of the resources that ResourceProxy reads; an answer holding an error sets it.
 */
public class CloudResource {

	CloudError error;

	public boolean hasError() {
		return error != null;
	}

	public CloudError getError() {
		return error;
	}
}
