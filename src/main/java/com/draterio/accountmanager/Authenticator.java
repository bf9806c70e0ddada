package com.draterio.accountmanager;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.draterio.apputils.UnauthorizedException;

/**
 * Class used to tell the account manager system how this authenticator works.
 *
 */
public final class Authenticator extends AbstractAccountAuthenticator {

	private final Context context;

	public Authenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
		// Returns a bundle that contains a fully constructed intent that
		// brings up the UserCredentialsActivity.
		final Intent i = new Intent(context, UserCredentialsActivity.class);
		i.putExtra(UserCredentialsActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
		i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		i.putExtra("create_account", true);

		// This bundle will be returned
		final Bundle b = new Bundle();
		b.putParcelable(AccountManager.KEY_INTENT, i);
		return b;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		// This is something that I won't use.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// This is something that I won't use.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {		
		// Anything I return here contains either an error message (KEY_ERROR_MESSAGE),
		// the auth token (KEY_AUTHTOKEN) or an intent (KEY_INTENT).

		Bundle result = new Bundle(); // by default, result is an empty bundle
		final AccountManager am = AccountManager.get(context);

		// Check that what we received is something that we can work with
		if (!"com.draterio.android".equals(account.type)) {
			// Do not understand which account type this is
			// Came to me but doesn't have anything to do with an IFS account
			result.putString(AccountManager.KEY_ERROR_MESSAGE, context.getString(R.string.authenticator_invalid_authtoken_type));
		} else {
			// The invalid authentication token type clears the token stored in the account,
			// so the code falls through to create the UI.
			String authToken;
			// This token type acts as a command: it wipes the stored token and always leads to the
			// credentials UI.
			if ("com.draterio.android.invalid".equals(authTokenType)) {
				authToken = null;
				am.setUserData(account, "authtoken", null);
			} else if (!"com.draterio.android".equals(authTokenType)) {
				result.putString(AccountManager.KEY_ERROR_MESSAGE, context.getString(R.string.authenticator_invalid_authtoken_type));
				return result;
			} else {
				authToken = am.getUserData(account, "authtoken");
			}

			// Try the token stored in the account. If it already exists we won't invoke the UI, instead return the token to the caller
			boolean createUI = false;
			if (TextUtils.isEmpty(authToken)) {
				createUI = true;
			} else {
				// AuthToken already exists. Verify that the token is still valid.
				try {
					NetworkUtilities.validateAuthToken(context, am.getUserData(account, Constants.ACCOUNT_CLOUD_ADDRESS), authToken);
				} catch (UnauthorizedException e) {
					authToken = null; // No longer valid, clear the authToken stored in this AccountManager and create the UI
					am.setUserData(account, "authtoken", authToken);
					createUI = true;
				} catch (Exception e) {
					// Failed to verify authtoken for another reason. Use the one that we currently have and move on...
				} 

				if (TextUtils.isEmpty(authToken))
					createUI = true;
			}

			if (!createUI) {
				// There is already an authtoken stored in the account, return it to the caller
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.draterio.android");
				result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
			}
			else
				result = createUIBundle(response, account);
		}
		return result;
	}

	/**
	 * Method that the AccountManager calls to determine what to call this type of token.
	 */
	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// Called from the AccountManager to determine the label of this token
		if (authTokenType.equals("com.draterio.android"))
			return context.getString(R.string.account_label);
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		final Bundle result = new Bundle();
		// No features are supported; every feature query answers false.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {
		return createUIBundle(response, account);
	}


	private Bundle createUIBundle(AccountAuthenticatorResponse response, Account account) {
		final AccountManager am = AccountManager.get(context);
		String systemId = am.getUserData(account, Constants.ACCOUNT_SYSTEM_ID);
		String address = am.getUserData(account, Constants.ACCOUNT_CLOUD_ADDRESS);
		String userName = am.getUserData(account, Constants.ACCOUNT_USERNAME);
		// Older accounts lacking a username fall back to the account name.
		if (TextUtils.isEmpty(userName))
			userName = account.name;
		boolean defaultAccount = Boolean.parseBoolean(am.getUserData(account, Constants.ACCOUNT_DEFAULT_ACCOUNT));

		// Intent that brings up the UI so the user can enter their credentials.
		final Intent i = new Intent(context, UserCredentialsActivity.class);
		i.putExtra(Constants.ACCOUNT_USERNAME, userName);
		i.putExtra("systemid", systemId);
		i.putExtra(Constants.ACCOUNT_CLOUD_ADDRESS, address);
		i.putExtra(Constants.ACCOUNT_DEFAULT_ACCOUNT, defaultAccount);
		i.putExtra("create_account", false);
		i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

		final Bundle b = new Bundle();
		b.putParcelable(AccountManager.KEY_INTENT, i);
		return b;
	}
}
