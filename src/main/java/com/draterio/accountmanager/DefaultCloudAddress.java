/*
 * Server address constants. The account list compares each account's server with DEFAULT_BASE_URL
 * to decide whether to show it.
 */
package com.draterio.accountmanager;

final class DefaultCloudAddress {
	
	/**
	 * The match is exact string equality, so this host written without the trailing slash still
	 * counts as non-default.
	 */
	final static String DEFAULT_BASE_URL = "https://prod.vendor.example:8080/";
	
	// Pattern describing a corpnet development machine
	final static String IFS_DEV_PC_PATTERN = "http://.......\\.corpnet\\.vendor\\.example:.*\\d";  
	
	// Urls to common development servers
	final static String DEV1_URL = "http://clouddev1.vendor.example:8080/";
	final static String DEV2_URL = "http://clouddev2.vendor.example:8080/";	
	/**
	 * This, LOCAL_HOST_URL and CMB_TOUCHAPPS_SERVER have no trailing slash, unlike the rest.
	 */
	final static String PARTNER_URL = "http://partnerdevcloud.vendor.example:8080";
	final static String LOCAL_HOST_URL = "http://127.0.0.1:48080";
	final static String DEV_SCAFFOLD_URL = "http://10.0.2.2:48080/";
	final static String CMB_TOUCHAPPS_SERVER = "http://devpc01.corpnet.vendor.example:8080";
	final static String DEV_STABLE_URL = "http://cloud-devstablebuild.vendor.example:8080/";
}
