/*
 * Keys for account user data read and written through AccountManager, plus the current version of
 * that data layout.
 */
package com.draterio.accountmanager;

public final class Constants {

	/**
	 * The stored key is "customer", so any lookup by literal string must use that.
	 */
	public static final String ACCOUNT_SYSTEM_ID = "customer"; 
	public static final String ACCOUNT_UNIQUE_ID = "unique_id";
	public static final String ACCOUNT_CLOUD_ADDRESS = "cloud_address"; 
	public static final String ACCOUNT_DEFAULT_ACCOUNT = "default";
	public static final String ACCOUNT_USERNAME = "username";
	public static final String ACCOUNT_PUB_KEY = "pubkey";
	public static final String ACCOUNT_VERSION = "version"; 

	// Current version of the account data.
	public static final int ACCOUNT_CURRENT_VERSION = 1; 

}
