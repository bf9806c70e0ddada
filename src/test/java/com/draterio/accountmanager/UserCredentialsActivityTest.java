/*
 * Runs the sign-in screen for adding and editing accounts. The screen is opened with intents the
 * app itself builds: the authenticator's addAccount bundle, or a tap in the account list. It signs
 * in against the cloud server from AbstractCloudTest. The tests check what lands in AccountManager
 * and in the result, error dialogs and toasts, numbered names for clashing accounts, default-first
 * reordering, and edits of accounts removed in the meantime. Sign-ins complete on a background
 * thread, so most tests wait with await.
 */
package com.draterio.accountmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserCredentialsActivityTest extends AbstractCloudTest {

	private static UserCredentialsActivity addScreen() {
		// Called with a null response and null options; the add intent is still expected under
		// KEY_INTENT.
		final Bundle b = new Authenticator(RuntimeEnvironment.getApplication()).addAccount(null, TestAccounts.TYPE, TestAccounts.TYPE, null, null);
		return Robolectric.buildActivity(UserCredentialsActivity.class, (Intent) b.getParcelable(AccountManager.KEY_INTENT)).setup().get();
	}

	/** The intent that a tap on the row at that position of the account list starts. */
	private static Intent editIntent(int position) {
		// Builds a fresh list screen on each call; a null view is enough for performItemClick
		// because the position selects the account.
		final AccountManagerActivity list = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		list.getListView().performItemClick(null, position, position);
		return shadowOf(list).getNextStartedActivity();
	}

	/** Opens the edit screen as a tap on the row at that position of the account list opens it. */
	private static UserCredentialsActivity editScreen(int position) {
		return Robolectric.buildActivity(UserCredentialsActivity.class, editIntent(position)).setup().get();
	}

	private static String errorDialogAfterSignIn(String systemId, String user, String password) throws InterruptedException {
		signIn(addScreen(), systemId, user, password, cloud.address());
		// Waits until the latest dialog is something other than the progress dialog, that is,
		// until the sign-in has ended with an alert.
		await(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void addAccountSignsInToTheCloudAndStoresTheAccount() throws Exception {
		final UserCredentialsActivity activity = addScreen();
		signIn(activity, "acme", "alice", "wonderland", cloud.address());
		await(activity::isFinishing);

		final AccountManager am = TestAccounts.manager();
		final Account account = am.getAccountsByType(TestAccounts.TYPE)[0];
		assertEquals("alice@acme", account.name);
		// The system id is stored under "customer", not under a key named after it.
		assertEquals("acme", am.getUserData(account, "customer"));
		assertEquals("alice", am.getUserData(account, "username"));
		assertEquals(cloud.address(), am.getUserData(account, "cloud_address"));
		assertEquals("true", am.getUserData(account, "default"));
		assertEquals("1", am.getUserData(account, "version"));
		assertFalse(am.getUserData(account, "pubkey").isEmpty());
		final String token = am.getUserData(account, "authtoken");
		// The token is Base64 text whose decoded form starts with the system id and the user, each
		// followed by '^'; it is then also validated against the cloud.
		assertTrue(new String(Base64.decode(token, Base64.DEFAULT), "UTF-8").startsWith("acme^alice^"));
		NetworkUtilities.validateAuthToken(activity, cloud.address(), token);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		final Intent result = shadowOf(activity).getResultIntent();
		assertEquals("alice@acme", result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(token, result.getStringExtra(AccountManager.KEY_AUTHTOKEN));
		// The unique_id in the result must match the stored one, which lets the pick screen return
		// the new account.
		assertEquals(am.getUserData(account, "unique_id"), result.getStringExtra("unique_id"));
	}

	@Test
	public void addAccountWhoseNameIsTakenGetsANumber() throws Exception {
		final Account older = TestAccounts.add("acme", "alice", "http://other.example/", true);
		// Clearing the username keeps the older account from counting as the same user, so only
		// its name clashes. The new account is named with "(2)" and is not default, because the
		// older one already is.
		TestAccounts.manager().setUserData(older, "username", null);
		final UserCredentialsActivity activity = addScreen();
		signIn(activity, "acme", "alice", "wonderland", cloud.address());
		await(activity::isFinishing);

		assertEquals("alice@acme,alice@acme(2)", TestAccounts.names());
		assertEquals("false", TestAccounts.manager().getUserData(TestAccounts.manager().getAccountsByType(TestAccounts.TYPE)[1], "default"));
	}

	@Test
	public void addAccountErrorsAreShownAndAddNothing() throws Exception {
		// The wrong-password text comes from the cloud, while the unknown system id maps to a
		// string resource.
		assertEquals("Wrong password for alice.", errorDialogAfterSignIn("acme", "alice", "rabbit"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_utilities_msg_invalid_system_id), errorDialogAfterSignIn("initech", "alice", "wonderland"));

		// Immediately after the click nothing is stored; the wait lets the progress dialog close
		// before the next step.
		signIn(addScreen(), "acme", "alice", "wonderland", "http://devbox1.intranet.vendor.example:8080");
		assertEquals("", TestAccounts.names());
		await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

		// An empty field is rejected with a toast before any request is made.
		signIn(addScreen(), "acme", "", "wonderland", cloud.address());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.user_credentials_msg_all_fields_must_have_values_), ShadowToast.getTextOfLatestToast());

		// Here the stored account has the same system id and username, so the add is refused with
		// a toast and nothing is added.
		TestAccounts.add("acme", "alice", cloud.address(), true);
		signIn(addScreen(), "acme", "alice", "wonderland", cloud.address());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.user_credentials_msg_account_already_exists), ShadowToast.getTextOfLatestToast());
		assertEquals("alice@acme", TestAccounts.names());
	}

	@Test
	public void editWithoutPasswordOnlyMovesTheDefaultAccountFirst() throws Exception {
		TestAccounts.add("acme", "alice", cloud.address(), true);
		TestAccounts.add("acme", "bob", cloud.address(), false);
		// Editing the second account with an empty password and ticking default does not sign in.
		// The screen finishes after one idle, and the account moves to the front with the default
		// flags swapped.
		final UserCredentialsActivity activity = editScreen(1);
		activity.findViewById(R.id.user_credentials_default_account).performClick();
		activity.findViewById(R.id.user_credentials_btn_authenticate).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
		assertEquals("bob@acme,alice@acme", TestAccounts.names());
		final Account[] accounts = TestAccounts.manager().getAccountsByType(TestAccounts.TYPE);
		assertEquals("true", TestAccounts.manager().getUserData(accounts[0], "default"));
		assertEquals("false", TestAccounts.manager().getUserData(accounts[1], "default"));
	}

	@Test
	public void editOfAnAccountNoLongerStoredChangesNothing() throws Exception {
		final Account alice = TestAccounts.add("acme", "alice", cloud.address(), false);
		final Account bob = TestAccounts.add("acme", "bob", cloud.address(), true);
		// The edit intent is taken before its account is removed. Both an empty and a real
		// password must then end with RESULT_CANCELED and leave the other account default.
		final Intent edit = editIntent(0);
		TestAccounts.manager().removeAccountExplicitly(alice);

		for (String password : new String[] { "", "wonderland" }) {
			final UserCredentialsActivity activity = Robolectric.buildActivity(UserCredentialsActivity.class, edit).setup().get();
			activity.findViewById(R.id.user_credentials_default_account).performClick();
			((EditText) activity.findViewById(R.id.user_credentials_password)).setText(password);
			activity.findViewById(R.id.user_credentials_btn_authenticate).performClick();
			await(activity::isFinishing);
			assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		}
		assertEquals("bob@acme", TestAccounts.names());
		assertEquals("true", TestAccounts.manager().getUserData(bob, "default"));
	}

	@Test
	public void editWithPasswordSignsInAgainAndStoresTheNewToken() throws Exception {
		final Account alice = TestAccounts.add("acme", "alice", cloud.address(), false);
		TestAccounts.manager().setUserData(alice, "authtoken", "stale");
		final Account bob = TestAccounts.add("acme", "bob", cloud.address(), true);
		// Opening the list and then the edit screen is expected to write the missing version back
		// as "1".
		TestAccounts.manager().setUserData(bob, "version", null);

		final UserCredentialsActivity activity = editScreen(0);
		assertEquals("1", TestAccounts.manager().getUserData(bob, "version"));
		((EditText) activity.findViewById(R.id.user_credentials_password)).setText("wonderland");
		activity.findViewById(R.id.user_credentials_btn_authenticate).performClick();
		await(activity::isFinishing);

		final String token = TestAccounts.manager().getUserData(alice, "authtoken");
		assertNotEquals("stale", token);
		NetworkUtilities.validateAuthToken(activity, cloud.address(), token);
		// Without ticking default, signing in again replaces the stale token and leaves the
		// account order as it was.
		assertEquals("alice@acme,bob@acme", TestAccounts.names());
	}
}
