/*
 * Shows a sign-in form that checks a user's system ID, user name, password and cloud address, then
 * creates or updates an account of type "com.draterio.android" in the Android AccountManager.
 * onCreate reads the intent extras and fills the form. The Authenticate button leads to
 * authenticate(), which resolves the address and validates the input before starting a server
 * check; onAuthenticationResult then calls finishLogin, which writes the account's user data and
 * returns the result. When the account is marked as default, every other account's "default" flag
 * is cleared first, and reorderAccountsForDefaultFlag recreates accounts before the activity
 * finishes. The error and progress dialogs are managed dialogs, so their state is kept across
 * restarts.
 */
package com.draterio.accountmanager;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

public final class UserCredentialsActivity extends AccountAuthenticatorActivity implements View.OnClickListener {

	/** Intent key for the system (customer) ID */
	public static final String PARAM_SYSTEM_ID = "systemid";
	/** Intent key for the user name */
	public static final String PARAM_USERNAME = "username";
	/** Intent key for the URL of the cloud server */
	public static final String PARAM_CLOUD_ADDRESS = "cloud_address";
	/** Key for setting the type of token that this activity can process. Supported values is com.draterio.android. */
	public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
	/** Key used to indicate the activity should also create a new account. */
	public static final String PARAM_CREATE_ACCOUNT = "create_account";
	/** Key used to indicate whether the account should be set as default. */
	public static final String PARAM_DEFAULT_ACCOUNT = "default";
	/** Key for the account version. */
	public static final String PARAM_VERSION = "version";

	/** String constant, tag used for log messages from this class instances */
	static final String TAG = UserCredentialsActivity.class.getSimpleName();

	/**
	 * IDs passed to showDialog and onCreateDialog; the two instance-state keys below let the error
	 * dialog be rebuilt after a restart.
	 */
	private static final int PROGRESS_DIALOG = 0;
	private static final int ERROR_DIALOG = 1;
	private static final String KEY_ERROR_MESSAGE = "error_message";
	private static final String KEY_ERROR_DIALOG_CREATED = "error_dialog_created";

	private Button btnAuthenticate;
	private Button btnCancel;
	private EditText editSystemId;
	private EditText editUserName;
	private EditText editCloudAddress;
	private TextView lblUseDefaultCloudAddress;
	private EditText editPassword;
	private CheckBox chkPwdVisible;
	private CheckBox chkDefaultAccount;
	private CheckBox chkUseDefaultAddress;

	private String systemId;
	private String username;
	private String cloudAddress;
	private String password;
	private String authTokenType;
	private boolean defaultAccount;
	/**
	 * True means a new account is built from the form; false means the account that
	 * findExistingAccount matches is edited.
	 */
	private boolean createAccount = true;

	private AccountManager accountManager;
	private Account account;
	private String authToken;
	/**
	 * Public key text from the authentication result; it is stored as the account's "pubkey" user
	 * data.
	 */
	private String key;

	/**
	 * Set only when a network check starts, so that cancelling the progress dialog can interrupt
	 * it.
	 */
	private Thread authThread;
	private final Handler handler = new Handler();
	private String errorMsg;
	private boolean errorDialogCreated = false;
	private boolean isRestart;

	/**
	 * True when the caller supplied a system ID for a new account; the system ID field is then
	 * read-only.
	 */
	private boolean lockSystemId = false;
	/**
	 * Counts finished remove-and-recreate callbacks so the activity finishes only after the last
	 * one.
	 */
	private volatile int recreatedAccountCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A non-null saved state means the views restore their own text, so the intent values are
		// not written into them again.
		isRestart = savedInstanceState != null;

		setContentView(R.layout.user_credentials_layout);

		accountManager = AccountManager.get(this);

		final Intent intent = getIntent();
		username = intent.getStringExtra(PARAM_USERNAME);
		
		systemId = intent.getStringExtra(PARAM_SYSTEM_ID);
		if (systemId == null) {
			// Older callers pass the system ID under "customer", the same key used for the stored
			// user data.
			systemId = intent.getStringExtra("customer");
		}
		cloudAddress = intent.getStringExtra(PARAM_CLOUD_ADDRESS);
		authTokenType = intent.getStringExtra(PARAM_AUTHTOKEN_TYPE);
		defaultAccount = intent.getBooleanExtra(PARAM_DEFAULT_ACCOUNT, false);
		createAccount = intent.getBooleanExtra(PARAM_CREATE_ACCOUNT, true);
		// The system ID is locked only when it is non-empty and a new account is being made.
		lockSystemId = !TextUtils.isEmpty(systemId) && createAccount;

		if (createAccount && !defaultAccount) {
			// If no other account is marked as default, the new account must become the default,
			// and its checkbox is then disabled.
			defaultAccount = isDefaultAccountFlagRequired();
		}

		// Check network
		boolean isConnected = false;
		final ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			final NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				isConnected = info.isConnected();
			}
		}

		if (!isConnected) {
	    	Toast.makeText(this, R.string.user_credentials_msg_your_device_must_be_connected_to_a_network_, Toast.LENGTH_LONG).show();
	    	// finish only asks for the activity to close, so the setup below still runs after the
	    	// message is shown.
	    	finish();
		}
		
		if (!createAccount) {
			// When not creating an account, work on the existing one.
			account = findExistingAccount();
		}

		// Accounts whose "version" is missing or older than the current version are brought up to
		// date before the form is used.
		checkUpgradeAccounts();

		editSystemId = findViewById(R.id.user_credentials_system_id);
		editUserName = findViewById(R.id.user_credentials_username);
		editPassword = findViewById(R.id.user_credentials_password);
		editCloudAddress = findViewById(R.id.user_credentials_url);
		lblUseDefaultCloudAddress = findViewById(R.id.user_credentials_url_label);
		chkPwdVisible = findViewById(R.id.user_credentials_pwd_visible);
		chkDefaultAccount = findViewById(R.id.user_credentials_default_account);
		chkUseDefaultAddress = findViewById(R.id.user_credentials_use_default_url);
		btnAuthenticate = findViewById(R.id.user_credentials_btn_authenticate);
		btnCancel = findViewById(R.id.user_credentials_btn_cancel);

		btnAuthenticate.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		chkPwdVisible.setOnClickListener(this);
		chkUseDefaultAddress.setOnClickListener(this);
		
		// When editing, only the password and the default flag can change; the identity fields
		// stay fixed.
		if(!createAccount) {
			editSystemId.setEnabled(false);
			editUserName.setEnabled(false);
			editCloudAddress.setEnabled(false);
			chkUseDefaultAddress.setEnabled(false);
			chkUseDefaultAddress.setChecked(cloudAddress.equals(DefaultCloudAddress.DEFAULT_BASE_URL));
		}

		if (!isRestart) {
			editSystemId.setText(systemId);
			editUserName.setText(username);
			editPassword.setText(password);
			editCloudAddress.setText(cloudAddress);
			chkDefaultAccount.setChecked(defaultAccount);
		}
		
		if (defaultAccount) {
			chkDefaultAccount.setEnabled(false);
		}
			
		// Applies the input type for the restored state of the show-password checkbox.
		setPasswordVisibilty();

		if (lockSystemId && createAccount) {
			editSystemId.setEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Matches the visibility of the address field to the checkbox, which may have been
		// restored after onCreate.
		editCloudAddress.setVisibility(chkUseDefaultAddress.isChecked() ? View.INVISIBLE : View.VISIBLE);
		lblUseDefaultCloudAddress.setVisibility(!chkUseDefaultAddress.isChecked() ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(KEY_ERROR_MESSAGE, errorMsg);
		outState.putBoolean(KEY_ERROR_DIALOG_CREATED, errorDialogCreated);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		errorMsg = savedInstanceState.getString(KEY_ERROR_MESSAGE);
		errorDialogCreated = savedInstanceState.getBoolean(KEY_ERROR_DIALOG_CREATED);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case PROGRESS_DIALOG:
				final ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.user_credentials_msg_authenticating_please_wait_));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						// Cancelling before any check has started just closes the dialog; during a
						// check it interrupts the thread and closes the activity.
						if (authThread != null) {
							authThread.interrupt();
							finish();
						}
					}
				});
				break;

			case ERROR_DIALOG:
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(errorMsg).setPositiveButton(R.string.user_credentials_button_text_ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Null function
					}
				});

				// Records that the error dialog exists, so the next Authenticate click removes it
				// and the next error shows a fresh message.
				errorDialogCreated = true;
				dialog = builder.create();
				break;

			default:
				throw new IllegalStateException("Dialog building not implemented for ID " + id);
		}

		return dialog;
	}

	/**
	 * Stores the authenticated account data in the AccountManager, sets the activity result and finishes.
	 */
	protected void finishLogin() {
		// Returns with no result when the edited account no longer matches anything stored.
		if (!createAccount && account == null) {
			// The account being edited is no longer stored: nothing to save
			finish();
			return;
		}
		// Other accounts lose their default flag before this one is written, so at most one ends
		// up marked "true".
		updateDefaultAccountOnAccounts();
		Account tempAccount = null;
		
		if (createAccount) {
			// For example, "bob@acme" becomes "bob@acme(2)" if an account with that name already
			// exists.
			final String accountName = getUniqueAccountName(username + "@" + systemId, 1);
			tempAccount = new Account(accountName, "com.draterio.android");
			accountManager.addAccountExplicitly(tempAccount, null, null);
			accountManager.setUserData(tempAccount, AccountManager.KEY_AUTHTOKEN, authToken);
			accountManager.setUserData(tempAccount, "unique_id", UUID.randomUUID().toString());
		} else {
			if(account != null)
				tempAccount = account;
		}
		if(tempAccount != null) {
			// Set user data
			accountManager.setUserData(tempAccount, "customer", systemId);
			accountManager.setUserData(tempAccount, "username", username);
			accountManager.setUserData(tempAccount, "pubkey", key);
			
			if (cloudAddress == null) {
				cloudAddress = DefaultCloudAddress.DEFAULT_BASE_URL;
			}
			
			accountManager.setUserData(tempAccount, "cloud_address", cloudAddress);
			accountManager.setUserData(tempAccount, "default", Boolean.toString(defaultAccount));
			accountManager.setUserData(tempAccount, "version", Integer.toString(Constants.ACCOUNT_CURRENT_VERSION));
	
			// Reads the token stored until now so that it can be invalidated after the new one is
			// written.
			String oldToken = accountManager.getUserData(tempAccount, AccountManager.KEY_AUTHTOKEN);
			accountManager.setUserData(tempAccount, AccountManager.KEY_AUTHTOKEN, authToken);
			if (oldToken != null) {
				accountManager.invalidateAuthToken("com.draterio.android", oldToken);
			}
			accountManager.getAuthToken(tempAccount, "com.draterio.android", false, new AccountManagerCallback<Bundle>() {
				public void run(final AccountManagerFuture<Bundle> future) {
				}
			}, new Handler());
		}
		// Set result extras and finish
		final Intent intent = new Intent();
		intent.putExtra("customer", systemId);
		intent.putExtra("username", username);
		intent.putExtra("pubkey", key);
		intent.putExtra("cloud_address", cloudAddress);
		intent.putExtra("default", defaultAccount);
		intent.putExtra("version", Constants.ACCOUNT_CURRENT_VERSION);
		// tempAccount is non-null here: a new account was created above, or the earlier check made
		// sure the edited account exists.
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, tempAccount.name);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.draterio.android");
		intent.putExtra("unique_id", accountManager.getUserData(tempAccount, "unique_id"));
		
		// The token goes in the result only when the caller asked for this token type.
		if (authTokenType != null && authTokenType.equals("com.draterio.android")) {
			intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
		}
		// Passes the same extras to the authenticator response that started this activity.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		// When the account is default, the reorder step finishes the activity itself, and only
		// after its callbacks complete.
		if(defaultAccount) {
			reorderAccountsForDefaultFlag();			
		} else {
			finish();
		}
	}

	/**
	 * Called when response is received from the server for confirming that the user's authentication details and is correct. If correct then the user
	 * account is created on the Accounts DB
	 * 
	 * @param result
	 *            the confirmCredentials result and other associated response data.
	 */
	public void onAuthenticationResult(final AuthContainer result) {
		// Every result path first hides the progress dialog and re-enables the buttons.
		hideProgress();
		setButtonState(true);
		if(result == null) {
			Toast.makeText(this, "Invalid Authentication Container returned", Toast.LENGTH_LONG).show();
		} else if (result.isAuthenticated()) {
			
			authToken = result.getToken();
			key = result.getPublicKeyAsString();
			finishLogin();
		} else {
			errorMsg = result.getErrorMessage();
			showDialog(ERROR_DIALOG);
		}
	}

	private void showProgress() {
		showDialog(PROGRESS_DIALOG);
	}

	private void hideProgress() {
		dismissDialog(PROGRESS_DIALOG);
	}

	/**
	 * Enables or disables the buttons on the activity. Buttons are disabled while a server side activity is taking place and re-enabled afterwards.
	 * 
	 * @param enabled
	 *            True if the buttons should be enabled; False to disable them
	 */
	private void setButtonState(boolean enabled) {
		btnAuthenticate.setEnabled(enabled);
		btnCancel.setEnabled(enabled);
	}

	/**
	 * Attempts to authenticate the user credentials entered in the form on the server
	 */
	private void authenticate() {
		
		// Fields are trimmed, so a password made only of spaces counts as empty.
		this.systemId = editSystemId.getText().toString().trim();
		this.username = editUserName.getText().toString().trim();
		this.password = editPassword.getText().toString().trim();
		this.defaultAccount = chkDefaultAccount.isChecked();
		
		if(chkUseDefaultAddress.isChecked()) {
			this.cloudAddress = DefaultCloudAddress.DEFAULT_BASE_URL;
		} else {
			this.cloudAddress = editCloudAddress.getText().toString().trim();
		}

		// Runs before validation because an address shortcut may fill in the system ID, user name
		// or password.
		CheckCloudAddressUrl();
		
		if(TextUtils.isEmpty(systemId) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.user_credentials_msg_all_fields_must_have_values_, Toast.LENGTH_LONG).show();
			setButtonState(true);
		} else if(createAccount && findExistingAccount() != null) {
			Toast.makeText(this, R.string.user_credentials_msg_account_already_exists, Toast.LENGTH_LONG).show();
			setButtonState(true);
		} else if(!defaultAccount && isDefaultAccountFlagRequired()) {
			Toast.makeText(this, R.string.user_credentials_msg_default_must_be_set, Toast.LENGTH_LONG).show();
			setButtonState(true);
		} else {
			showProgress();
			// Start authenticating... (development servers take none, in debuggable builds only)
			if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
					(cloudAddress.equalsIgnoreCase(DefaultCloudAddress.DEV_SCAFFOLD_URL) ||
					cloudAddress.equalsIgnoreCase(DefaultCloudAddress.LOCAL_HOST_URL) ||
					cloudAddress.matches("http://.......\\.intranet\\.vendor\\.example:.*\\d"))) {
				// In debuggable builds, these development addresses get an authenticated result
				// with a fixed token and no key, which is handled at once on this thread.
				AuthContainer result = new AuthContainer();
				result.setPublicKeyFromCertificate(null);
				result.setToken("123456");
				result.setAuthenticated();
				onAuthenticationResult(result);
			} else {
				// The returned thread is kept so that the progress dialog's cancel listener can
				// interrupt it.
				authThread = NetworkUtilities.attemptAuth(systemId, username, password, cloudAddress, handler, UserCredentialsActivity.this);
			}
		}
	}

	/**
	 * Set visibility of the password box
	 */
	private void setPasswordVisibilty() {
		// Every branch keeps suggestions off and the text class; only the visible or masked
		// password variant changes.
		if(chkPwdVisible.isChecked()) {
			editPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
		} else {
			editPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);		   
		}
	}
	
	/**
	 * Returns the first account whose user name, system ID and cloud address all equal the current
	 * fields, or null. TextUtils.equals treats two nulls as equal.
	 */
	private Account findExistingAccount() {
		Account acc = null;
		
		Account[] accts = accountManager.getAccountsByType("com.draterio.android");
		if(accts != null && accts.length > 0) {
			for(Account a : accts) {
				if(TextUtils.equals(accountManager.getUserData(a, "username"), username) &&
						TextUtils.equals(accountManager.getUserData(a, "customer"), systemId) &&
						TextUtils.equals(accountManager.getUserData(a, "cloud_address"), cloudAddress)) {
					acc = a;
					break;
				}
			}
		}
		
		return acc;
	}
	
	/**
	 * Recursive search: level 1 tries the plain name and each higher level adds "(level)".
	 * Example: if "a@b" and "a@b(2)" both exist, the result is "a@b(3)".
	 */
	private String getUniqueAccountName(String name, int level) {
		
		String searchName;
		
		if(level > 1) {
			searchName = name + "(" + String.valueOf(level) + ")";
		} else {
			searchName = name;
		}
		
		Account[] existingAccounts = accountManager.getAccountsByType("com.draterio.android");
		for(Account account : existingAccounts) {
			if(account.name.equals(searchName)) {				
				searchName = getUniqueAccountName(name, level + 1);
				break;
			}
		}
		
		return searchName;
	}
		
	/**
	 * True unless an account other than the edited one has "default" equal to "true". With no
	 * accounts, the result is true.
	 */
	private boolean isDefaultAccountFlagRequired() {
		boolean defaultRequired = true;
		
		Account[] accts = accountManager.getAccountsByType("com.draterio.android");
		if(accts != null && accts.length > 0) {
			for(Account a : accts) {
				if(account != null && a.equals(account)) {
					continue;
				} else if(Boolean.toString(true).equals(accountManager.getUserData(a, "default"))) {
					defaultRequired = false;
					break;
				}
			}
		}
		
		return defaultRequired;
	}

	/**
	 * Used when editing with an empty password. Only the default flag changes, and only if the
	 * checkbox is enabled; otherwise the activity simply closes.
	 */
	private void setDefaultAccount() {
		if (chkDefaultAccount.isEnabled() && account != null) {
			defaultAccount = chkDefaultAccount.isChecked();
			final String isDefault = Boolean.toString(defaultAccount);
	
			updateDefaultAccountOnAccounts();
	
			accountManager.setUserData(account, "default", isDefault);
			
			reorderAccountsForDefaultFlag();
		} else {
			finish();
		}
	}
	
	/**
	 * Does nothing unless this account is to be default. Every stored "true" or missing flag is
	 * set to "false", and the caller then writes "true" on the chosen account.
	 */
	private void updateDefaultAccountOnAccounts() {
		// When marking the account as default ensure that all other accounts are not marked as default
		if(defaultAccount) {
			Account[] accts = accountManager.getAccountsByType("com.draterio.android");
			if(accts != null && accts.length > 0) {
				for(Account a : accts) {
					if(Boolean.toString(true).equals(accountManager.getUserData(a, "default"))) {
						accountManager.setUserData(a, "default", Boolean.toString(false));
					} else if(accountManager.getUserData(a, "default") == null) {
						accountManager.setUserData(a, "default", Boolean.toString(false));				
					}
				}
			}
		}		
	}
	
	/**
	 * Collects the accounts from the start of the getAccountsByType list up to the first one whose
	 * "default" is not "false". For example, with A=false, B=true, C=false, only A is collected.
	 * Each collected account is removed, then re-added under the same name with its copied user
	 * data.
	 */
	private synchronized void reorderAccountsForDefaultFlag() {
		Account[] accts = accountManager.getAccountsByType("com.draterio.android");
		final ArrayList<Account> acctsToRecreate = new ArrayList<Account>();
		
		if(accts != null && accts.length > 0) {
			for(Account a : accts) {
				if(Boolean.toString(false).equals(accountManager.getUserData(a, "default"))) {
					acctsToRecreate.add(a);				
				} else {
					break;
				}
			}
		}
		
		if(acctsToRecreate.size() > 0) {
			// Reset before any removal starts, so only this run's callbacks are counted.
			recreatedAccountCount = 0;
			for(final Account a : acctsToRecreate) {
				final String name = a.name;
				// User data is copied before removal, because it is lost along with the account.
				final String authToken = accountManager.getUserData(a, AccountManager.KEY_AUTHTOKEN);
				final String uniqueId = accountManager.getUserData(a, "unique_id");
				final String systemId = accountManager.getUserData(a, "customer");
				final String username = accountManager.getUserData(a, "username");
				final String key = accountManager.getUserData(a, "pubkey");
				final String cloudAddress = accountManager.getUserData(a, "cloud_address");
				final String defaultAccount = accountManager.getUserData(a, "default");
				final String version = accountManager.getUserData(a, "version");

				// With a null handler, the callback runs on the main thread, so the counter
				// increments do not overlap.
				accountManager.removeAccount(a, new AccountManagerCallback<Boolean>(){
					public void run(final AccountManagerFuture<Boolean> future) {
						final Account account = new Account(name, "com.draterio.android");
						accountManager.addAccountExplicitly(account, null, null);
						accountManager.setUserData(account, AccountManager.KEY_AUTHTOKEN, authToken);
						accountManager.setUserData(account, "unique_id", uniqueId);
						accountManager.setUserData(account, "customer", systemId);
						accountManager.setUserData(account, "username", username);
						accountManager.setUserData(account, "pubkey", key);
						accountManager.setUserData(account, "cloud_address", cloudAddress);
						accountManager.setUserData(account, "default", defaultAccount);
						accountManager.setUserData(account, "version", version);
						if (++recreatedAccountCount >= acctsToRecreate.size()) {
							finish();
						}
					}
				}, null);
			}
		} else {
			// With nothing to recreate, the activity closes immediately.
			finish();
		}
	}
	
	private void checkUpgradeAccounts() {
		Account[] accts = accountManager.getAccountsByType("com.draterio.android");
		if(accts != null && accts.length > 0) {
			for(Account a : accts) {
				String versionString = accountManager.getUserData(a, "version");				
				if(versionString == null) {
					// A missing version is treated as version 0; a non-numeric value makes
					// parseInt throw NumberFormatException.
					versionString = "0";
				}
				final int version = Integer.parseInt(versionString);
				if(version < Constants.ACCOUNT_CURRENT_VERSION) {
					upgradeAccount(a, version);
				}
			}
		}
	}
	
	/**
	 * currentVersion is not read; every upgrade just writes the current version number.
	 */
	private void upgradeAccount(Account account, int currentVersion) {
		// Only the version field needs updating
		accountManager.setUserData(account, "version", Integer.toString(Constants.ACCOUNT_CURRENT_VERSION));
	}
	
	public void onClick(final View view) {
		if (view == btnAuthenticate) {
			if (errorDialogCreated) {
				removeDialog(ERROR_DIALOG);
				errorDialogCreated = false;
			}
			setButtonState(false);
			// An empty password while editing means only the default flag is being changed, so no
			// server check is made.
			if(!createAccount && TextUtils.isEmpty(editPassword.getText().toString())) {
				// Changing default account only
				setDefaultAccount();
			} else {
				authenticate();
			}
		} else if (view == btnCancel) {
			finish();
		} else if (view == chkPwdVisible) {
			setPasswordVisibilty();
		} else if (view == chkUseDefaultAddress) {
			// Unchecking the default-address box clears both the stored address and the field.
			if(!chkUseDefaultAddress.isChecked()) {
				this.cloudAddress = null;
				editCloudAddress.setText(this.cloudAddress);
			}
			editCloudAddress.setVisibility(chkUseDefaultAddress.isChecked() ? View.INVISIBLE : View.VISIBLE);
			lblUseDefaultCloudAddress.setVisibility(!chkUseDefaultAddress.isChecked() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@SuppressLint("DefaultLocale")
	private void CheckCloudAddressUrl() {
		
		// Shortcut tokens beginning with "#" are replaced by fixed addresses; some of them also
		// fill in the login fields.
		cloudAddress = cloudAddress.replaceAll("#cic", "intranet.vendor.example");
		
		editCloudAddress.setText(android.Manifest.permission.CONTROL_LOCATION_UPDATES);
		
		if(cloudAddress.equalsIgnoreCase("#devscaffold")) {
			cloudAddress = DefaultCloudAddress.DEV_SCAFFOLD_URL;
			systemId = "devscaffold";
			editSystemId.setText(systemId);
		} else if(cloudAddress.equalsIgnoreCase("#cmbdev")) {
			if("".equals(editSystemId.getText().toString())) {
				systemId = "dev8";
				editSystemId.setText(systemId);
			}
			if("".equals(editUserName.getText().toString())) {
				username = "appowner";
				editUserName.setText(username);
				password = "PASSWORD_PLACEHOLDER";
			}
			editPassword.setText(password);
			cloudAddress = "http://devhost12.intranet.vendor.example:8080";
		} else if(cloudAddress.equalsIgnoreCase("#localhost")) {
			cloudAddress = DefaultCloudAddress.LOCAL_HOST_URL;			
		} else if(cloudAddress.equalsIgnoreCase("#dev1")) {
			cloudAddress = "http://dev1.vendor.example:8080/";
		} else if(cloudAddress.equalsIgnoreCase("#dev2")) {
			cloudAddress = "http://dev2.vendor.example:8080/";
		} else if(cloudAddress.equalsIgnoreCase("#devstable")) {
			cloudAddress = "http://devstable.vendor.example:8080/";
		} else if(cloudAddress.equalsIgnoreCase("#partner")) {
			cloudAddress = "http://partner.vendor.example:8080";			
		} else if(cloudAddress.equalsIgnoreCase("#prod") || (cloudAddress == null || cloudAddress.trim().length() == 0)) {
			cloudAddress = DefaultCloudAddress.DEFAULT_BASE_URL;
		} else if(!cloudAddress.toLowerCase().startsWith("http")) {
			cloudAddress = "https://" + cloudAddress;
		}
		// Shows the resolved address, so the user can see what was used.
		editCloudAddress.setText(cloudAddress);
	}
}
