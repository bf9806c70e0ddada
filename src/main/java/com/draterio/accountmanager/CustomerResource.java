package com.draterio.accountmanager;

import com.draterio.apputils.CloudResource;

/**
 * Holds all customer related values.
 *
 */
final class CustomerResource extends CloudResource {

	/**
	 * Certificate text and short name for a customer, filled by CustomerResourceProxy.
	 */
	String certificate;
	String shortName;
}
