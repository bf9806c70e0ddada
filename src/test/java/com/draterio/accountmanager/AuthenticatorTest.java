/*
 * Binds AuthenticatorService the way AccountManager would and calls IAccountAuthenticator methods
 * directly, capturing each answer in a Response stub. Accounts come from TestAccounts, and real
 * tokens come from the cloud server that AbstractCloudTest starts. The tests cover the intents
 * from addAccount and updateCredentials, the label and features answers, and the cases of
 * getAuthToken. A stored token is returned while the cloud accepts it or cannot be reached. It is
 * cleared, with an edit intent, when the cloud refuses it or the invalid token type is asked for.
 * An unexpected token or account type gets an error message.
 */
package com.draterio.accountmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest extends AbstractCloudTest {

	/** Receives the authenticator's answer as AccountManager does. */
	private static final class Response extends IAccountAuthenticatorResponse.Stub {
		/**
		 * Stays null unless the authenticator answers through onResult.
		 */
		Bundle result;

		@Override
		public void onResult(Bundle value) {
			result = value;
		}

		@Override
		public void onRequestContinued() {
		}

		@Override
		public void onError(int errorCode, String errorMessage) {
			// No test expects an error reply, so one is raised as an assertion failure instead of
			// leaving result null.
			throw new AssertionError(errorCode + ": " + errorMessage);
		}
	}

	/** Binds the service that Android finds for the authenticator action, with the caller's permission granted. */
	private static IAccountAuthenticator bind() {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent intent = new Intent("android.accounts.AccountAuthenticator");
		// Proves the manifest declares this service for the authenticator action.
		assertEquals(AuthenticatorService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
		// asInterface on a binder from the same process returns the stub itself, so calls run
		// in-process rather than through IPC.
		return IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthenticatorService.class, intent).create().get().onBind(intent));
	}

	/**
	 * Reads the result right after the call, so it relies on the authenticator answering through
	 * the response before getAuthToken returns.
	 */
	private static Bundle getAuthToken(Account account, String tokenType) throws Exception {
		final Response response = new Response();
		bind().getAuthToken(response, account, tokenType, new Bundle());
		return response.result;
	}

	/**
	 * The token is stored as "authtoken" user data, which is where the authenticator's stored
	 * token is expected by these tests.
	 */
	private static Account accountWithToken(String address, String token) {
		final Account account = TestAccounts.add("acme", "alice", address, true);
		TestAccounts.manager().setUserData(account, "authtoken", token);
		return account;
	}

	/**
	 * A rejected token must produce an edit intent, not a create intent, and leave no stored token
	 * behind.
	 */
	private static void assertEditIntentAndTokenCleared(Bundle result, Account account) {
		final Intent edit = result.getParcelable(AccountManager.KEY_INTENT);
		assertEquals(UserCredentialsActivity.class.getName(), edit.getComponent().getClassName());
		assertFalse(edit.getBooleanExtra("create_account", true));
		assertNull(TestAccounts.manager().getUserData(account, "authtoken"));
	}

	@Test
	public void boundAuthenticatorOpensTheCredentialsScreensAndAnswersLabelAndFeatures() throws Exception {
		final IAccountAuthenticator authenticator = bind();
		Response response = new Response();
		authenticator.addAccount(response, TestAccounts.TYPE, TestAccounts.TYPE, null, new Bundle());
		final Intent add = response.result.getParcelable(AccountManager.KEY_INTENT);
		assertEquals(UserCredentialsActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(TestAccounts.TYPE, add.getStringExtra(UserCredentialsActivity.PARAM_AUTHTOKEN_TYPE));
		assertTrue(add.getBooleanExtra("create_account", false));

		final Account account = TestAccounts.add("acme", "alice", cloud.address(), true);
		// With the username user data removed, the edit intent is expected to carry the full
		// account name as the username.
		TestAccounts.manager().setUserData(account, "username", null);
		response = new Response();
		authenticator.updateCredentials(response, account, TestAccounts.TYPE, new Bundle());
		final Intent edit = response.result.getParcelable(AccountManager.KEY_INTENT);
		assertEquals(UserCredentialsActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("alice@acme", edit.getStringExtra("username"));
		assertEquals("acme", edit.getStringExtra("systemid"));
		assertEquals(cloud.address(), edit.getStringExtra("cloud_address"));
		assertTrue(edit.getBooleanExtra("default", false));
		assertFalse(edit.getBooleanExtra("create_account", true));

		response = new Response();
		authenticator.getAuthTokenLabel(response, TestAccounts.TYPE);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_label), response.result.getString(AccountManager.KEY_AUTH_TOKEN_LABEL));
		response = new Response();
		authenticator.hasFeatures(response, account, new String[] {"anything"});
		// true is passed as the fallback so that a missing key fails the check; features are
		// answered false.
		assertFalse(response.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
	}

	@Test
	public void getAuthTokenReturnsTheStoredTokenWhileTheCloudAcceptsItOrCannotBeReached() throws Exception {
		final String token = NetworkUtilities.authenticate("acme", "alice", "wonderland", cloud.address(), null, RuntimeEnvironment.getApplication()).getToken();
		final Account account = accountWithToken(cloud.address(), token);
		Bundle result = getAuthToken(account, TestAccounts.TYPE);
		assertEquals(token, result.getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals("alice@acme", result.getString(AccountManager.KEY_ACCOUNT_NAME));

		// Binding port 0 and closing the socket yields a port with no listener. The request to the
		// cloud then cannot connect, and the stored token is still expected back.
		final int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		TestAccounts.manager().setUserData(account, Constants.ACCOUNT_CLOUD_ADDRESS, "http://127.0.0.1:" + closedPort + "/");
		result = getAuthToken(account, TestAccounts.TYPE);
		assertEquals(token, result.getString(AccountManager.KEY_AUTHTOKEN));
	}

	@Test
	public void getAuthTokenClearsARefusedOrInvalidatedTokenAndOpensTheEditScreen() throws Exception {
		// The cloud refuses this stored token, so the authenticator clears it and returns the edit
		// screen.
		final Account account = accountWithToken(cloud.address(), "cmVmdXNlZA==");
		assertEditIntentAndTokenCleared(getAuthToken(account, TestAccounts.TYPE), account);

		// Asking for the invalid token type clears whatever token is stored, without the cloud
		// accepting or refusing it first.
		TestAccounts.manager().setUserData(account, "authtoken", "still-stored");
		assertEditIntentAndTokenCleared(getAuthToken(account, "com.draterio.android.invalid"), account);
	}

	@Test
	public void getAuthTokenRefusesOtherTokenAndAccountTypes() throws Exception {
		final Account account = accountWithToken(cloud.address(), "stored");
		final String message = RuntimeEnvironment.getApplication().getString(R.string.authenticator_invalid_authtoken_type);
		assertEquals(message, getAuthToken(account, "com.other").getString(AccountManager.KEY_ERROR_MESSAGE));
		assertEquals(message, getAuthToken(new Account("alice@acme", "com.other"), TestAccounts.TYPE).getString(AccountManager.KEY_ERROR_MESSAGE));
		assertEquals("stored", TestAccounts.manager().getUserData(account, "authtoken"));
	}
}
