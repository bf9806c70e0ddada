/*
 * Seeds AccountManager with accounts of the authenticator's type, carrying the user-data keys the
 * app reads, and lists them back in store order. The tests compare the comma-joined names to check
 * deletions and default-first reordering.
 */
package com.draterio.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.robolectric.RuntimeEnvironment;

/**
 * Adds accounts of type "com.draterio.android" through AccountManager, as earlier sign-ins left them.
 */
final class TestAccounts {

	static final String TYPE = "com.draterio.android";

	private TestAccounts() {
	}

	static AccountManager manager() {
		return AccountManager.get(RuntimeEnvironment.getApplication());
	}

	/** Adds user@systemId with the given cloud address and default flag. */
	static Account add(String systemId, String user, String address, boolean isDefault) {
		final AccountManager am = manager();
		// The name is user@systemId, and the unique id is "guid-" plus that name, so tests can
		// predict GUIDs such as "guid-bob@acme".
		final Account account = new Account(user + "@" + systemId, TYPE);
		am.addAccountExplicitly(account, null, null);
		am.setUserData(account, Constants.ACCOUNT_SYSTEM_ID, systemId);
		am.setUserData(account, Constants.ACCOUNT_USERNAME, user);
		am.setUserData(account, Constants.ACCOUNT_CLOUD_ADDRESS, address);
		am.setUserData(account, Constants.ACCOUNT_DEFAULT_ACCOUNT, Boolean.toString(isDefault));
		am.setUserData(account, Constants.ACCOUNT_UNIQUE_ID, "guid-" + account.name);
		am.setUserData(account, Constants.ACCOUNT_VERSION, "1");
		return account;
	}

	/**
	 * Joins the names in the order getAccountsByType returns them; with no accounts it returns "".
	 */
	static String names() {
		final StringBuilder names = new StringBuilder();
		for (Account a : manager().getAccountsByType(TYPE))
			names.append(names.length() == 0 ? "" : ",").append(a.name);
		return names.toString();
	}
}
