/*
 * Gives a static entry point that runs the same account reordering as the credentials activity,
 * with no activity needed. It collects the accounts from the start of the "com.draterio.android"
 * list whose "default" is "false", removes each one, and re-adds it in the removal callback with
 * its copied user data. The AccountManager and the completion counter are static, so they are
 * shared across calls.
 */
package com.draterio.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;

import java.util.ArrayList;

public final class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	private static AccountManager mAccountManager;
	private static int recreatedAccountCount = 0;

	private Utils() {
	}

	public static void recreateAccountForDefaultFlag(final Context context) {
		// Uses the application context, so the stored static manager does not hold on to the
		// caller.
		mAccountManager = AccountManager.get(context.getApplicationContext());
		final Account[] accts = mAccountManager.getAccountsByType("com.draterio.android");
		final ArrayList<Account> acctsToRecreate = new ArrayList<Account>();

		if (accts != null && accts.length > 0) {
			for (final Account a : accts) {
				// Stops at the first account whose flag is not "false"; only the accounts before
				// it are collected.
				if (Boolean.toString(false).equals(mAccountManager.getUserData(a, "default"))) {
					acctsToRecreate.add(a);
				} else {
					break;
				}
			}
		}

		if (acctsToRecreate.size() > 0) {
			// Reset on each call; a call made while callbacks from an earlier call are still
			// pending shares this counter.
			recreatedAccountCount = 0;
			for (final Account a : acctsToRecreate) {
				final String name = a.name;
				final String authToken = mAccountManager.getUserData(a, AccountManager.KEY_AUTHTOKEN);
				final String uniqueId = mAccountManager.getUserData(a, "unique_id");
				final String systemId = mAccountManager.getUserData(a, "customer");
				final String username = mAccountManager.getUserData(a, "username");
				final String key = mAccountManager.getUserData(a, "pubkey");
				final String cloudAddress = mAccountManager.getUserData(a, "cloud_address");
				final String defaultAccount = mAccountManager.getUserData(a, "default");
				final String version = mAccountManager.getUserData(a, "version");

				mAccountManager.removeAccount(a, new AccountManagerCallback<Boolean>() {
					@Override
					public void run(final AccountManagerFuture<Boolean> future) {
						final Account account = new Account(name, "com.draterio.android");
						mAccountManager.addAccountExplicitly(account, null, null);
						mAccountManager.setUserData(account, AccountManager.KEY_AUTHTOKEN, authToken);
						mAccountManager.setUserData(account, "unique_id", uniqueId);
						mAccountManager.setUserData(account, "customer", systemId);
						mAccountManager.setUserData(account, "username", username);
						mAccountManager.setUserData(account, "pubkey", key);
						mAccountManager.setUserData(account, "cloud_address", cloudAddress);
						mAccountManager.setUserData(account, "default", defaultAccount);
						mAccountManager.setUserData(account, "version", version);
						// Counts completed recreations; nothing happens when the last one
						// finishes.
						if (++recreatedAccountCount >= acctsToRecreate.size()) {
						}
					}
				}, null);
			}
		}
	}
}
