/*
 * Checks that Utils.recreateAccountForDefaultFlag reorders stored accounts so that the one flagged
 * default comes first, and that the account it moves keeps the value of every user-data key in
 * KEYS.
 */
package com.draterio.accountmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/**
	 * The user-data keys compared before and after; amy is also given an authtoken and a pubkey so
	 * that every key has a value.
	 */
	private static final String[] KEYS = {"authtoken", "unique_id", "customer", "username", "pubkey", "cloud_address", "default", "version"};

	@Test
	public void recreateAccountForDefaultFlagPutsTheDefaultAccountFirstKeepingAllData() {
		final AccountManager am = TestAccounts.manager();
		final Account amy = TestAccounts.add("acme", "amy", "http://a.example/", false);
		am.setUserData(amy, "authtoken", "token-amy");
		am.setUserData(amy, "pubkey", "key-amy");
		TestAccounts.add("acme", "bob", "http://b.example/", false);
		TestAccounts.add("acme", "cat", "http://c.example/", true);
		final String[] before = new String[KEYS.length];
		for (int i = 0; i < KEYS.length; i++)
			before[i] = am.getUserData(amy, KEYS[i]);

		Utils.recreateAccountForDefaultFlag(RuntimeEnvironment.getApplication());
		// The idle lets any work the call posts to the main looper finish before the order is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		// The default account moves to the front and the others keep their earlier order, so amy
		// ends up second.
		assertEquals("cat@acme,amy@acme,bob@acme", TestAccounts.names());
		for (int i = 0; i < KEYS.length; i++)
			assertEquals(KEYS[i], before[i], am.getUserData(am.getAccountsByType(TestAccounts.TYPE)[1], KEYS[i]));
	}
}
