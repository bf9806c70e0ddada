package com.draterio.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.AccountHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists accounts of type "com.draterio.android" and, depending on the launching intent, lets the
 * user manage them (edit, delete, create) or pick one or several, returning the chosen GUIDs to
 * the caller.
 */
public class AccountManagerActivity extends ListActivity implements AdapterView.OnItemLongClickListener {

	static final private String TAG = AccountManagerActivity.class.getSimpleName();
	
	// request ID that this activity uses internally to create and edit accounts
	static final private int USER_CREDENTIALS_ACTIVITY_ID = Math.abs(UserCredentialsActivity.class.getSimpleName().hashCode());

	AccountManager am;
	ArrayList<Map<String, Object>> accountList;
	private List<Account> accounts;
	String accountToDelete = ""; // holds the name of the account to delete
	private Button okButton;
	private Button addAccountButton;

	// values passed in by AccountHelper
	private Bundle helperExtra;	
	private String[] previousAccountGUIDs;

	// account filters that are used in account select mode 
	private ArrayList<String> filters;
	/**
	 * Entries may hold false after a deselect or after the account vanishes; only true values are
	 * ever returned or saved.
	 */
	private HashMap<String, Boolean> selectedAccounts; // A copy of the initial selections augmented with any subsequent user selections. Only used in multi and single mode.

	private enum Mode {MANAGE, SELECT, MULTISELECT};

	private Mode mode = Mode.MANAGE;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		// Without the ACCOUNT_SELECT action the activity stays in MANAGE mode and selectedAccounts
		// stays null, which the OK button and selection code rely on.
		if (i != null && "com.draterio.accountmanager.ACCOUNT_SELECT".equals(i.getAction())) {
			
			if (i.hasExtra("helper_extra"))
				helperExtra = i.getBundleExtra("helper_extra");

			// Any choice_type other than SINGLE, including an unknown string, yields MULTISELECT.
			if (i.hasExtra("choice_type"))
				if (AccountHelper.AccountSelectionMode.SINGLE.name().equals(i.getStringExtra("choice_type")))
					mode = Mode.SELECT;
				else 
					mode = Mode.MULTISELECT;

			if (i.hasExtra("account_filter"))
				filters = i.getStringArrayListExtra("account_filter");
			
			// Saved selections take precedence over the caller's initial list so a rotation keeps
			// the user's own choices.
			if (savedInstanceState != null) {
				// The activity is being recreated, for example after a rotation.
				// Restore the selections that were saved before it was interrupted.
				final List<String> oldSelections = savedInstanceState.getStringArrayList("selected_accounts");
				if (oldSelections != null) {
					previousAccountGUIDs = oldSelections.toArray(new String[0]);
				}
			}
			else if (i.hasExtra("account_guid_list"))
                            previousAccountGUIDs = i.getStringArrayExtra("account_guid_list");

			// build up a temporary list of new selected accounts. This will be the list that ends up being returned to the caller.
			selectedAccounts = new HashMap<String, Boolean>();
			// Empty or null GUIDs are skipped so they can never be preselected or returned.
			if (previousAccountGUIDs != null) {
				for (String guid : previousAccountGUIDs)
					if (!TextUtils.isEmpty(guid))
						selectedAccounts.put(guid, true);
			}
		}

		setContentView(R.layout.account_manager_main);

		addAccountButton = findViewById(R.id.account_manager_main_create_account);
		addAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(AccountManagerActivity.this, UserCredentialsActivity.class);
				
				// Pass on the authTokenType to the UserCredentialsActivity.
				intent.putExtra(UserCredentialsActivity.PARAM_AUTHTOKEN_TYPE, "com.draterio.android");

				// Set the system ID for this account if it exists in the filter
				if (filters != null && filters.size() > 0) {
					// Filters are flat key/value pairs: even index is the key, the next index its
					// value. An odd-length list would make filters.get(i+1) throw.
					for (int i = 0; i< filters.size(); i += 2) {
						if (AccountHelper.AccountFilter.Key.SYSTEM_ID.name().equals(filters.get(i))) {
							intent.putExtra("systemid", filters.get(i+1));
							break;
						}
					}
				}
				startActivityForResult(intent, USER_CREDENTIALS_ACTIVITY_ID);
			}
		});

		okButton = findViewById(R.id.account_manager_main_done);
		if (mode == Mode.MANAGE)
			okButton.setVisibility(View.GONE);
		else
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// User clicked OK. Collect the selected accounts from the map.
					final ArrayList<String> resultGUIDS = new ArrayList<String>();
					final Set<Map.Entry<String, Boolean>> set = selectedAccounts.entrySet();
					// Identity comparison with Boolean.TRUE works because autoboxed true values
					// are the cached Boolean.TRUE instance.
					for (Map.Entry<String, Boolean> e : set) 
						if (e.getValue() == Boolean.TRUE)
							resultGUIDS.add(e.getKey());

					// Refuses to finish with an empty result; the user gets a toast and stays on
					// the screen.
					if (resultGUIDS.size() < 1) {
						Toast.makeText(AccountManagerActivity.this, getString(R.string.account_manager_main_no_selection), Toast.LENGTH_LONG).show();
					}
					else {
						intent.putExtra("response_account_guid_list", resultGUIDS);
						// helperExtra is handed back unchanged so AccountHelper can match the
						// response to its request; it may be null.
						intent.putExtra("helper_extra", helperExtra);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			});

		getListView().setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (selectedAccounts != null) {
			// Save the selected accounts for later retrieval
			final Set<Map.Entry<String, Boolean>> set = selectedAccounts.entrySet();
			final ArrayList<String> guidList = new ArrayList<String>();
			for (Map.Entry<String, Boolean> e : set)
				if (e.getValue() == Boolean.TRUE)
					guidList.add(e.getKey());
			
			outState.putStringArrayList("selected_accounts", guidList);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reloads accounts from AccountManager on every call, so it runs on resume and after each
	 * selection or delete to reflect outside changes.
	 */
	protected void refreshList() {
		am = AccountManager.get(this.getApplicationContext());

		accounts = Arrays.asList(am.getAccountsByType("com.draterio.android"));

		// I need to make sure that there is always a default account
		// If no account is set to default, set the first account as default
		boolean hasDefault = false;
		for (Account account: accounts) {
			if (Boolean.toString(true).equals(am.getUserData(account, Constants.ACCOUNT_DEFAULT_ACCOUNT))) {
				hasDefault =true;
				break;
			}
		}

		// Guarantees exactly one default exists whenever any account exists. Since this runs
		// before the sort, the first account in AccountManager's order gets it, not the first one
		// shown.
		if (!hasDefault && accounts.size() > 0) 
			am.setUserData(accounts.get(0), Constants.ACCOUNT_DEFAULT_ACCOUNT, Boolean.toString(true));

		Collections.sort(accounts, new Comparator<Account>() {
			@Override
			public int compare(Account lhs, Account rhs) {
				// Sort by account name. If these are the same sort by
				// cloud address instead.
				int cmp = lhs.name.compareToIgnoreCase(rhs.name);
				if (cmp == 0) {
					final String lhAddress = am.getUserData(lhs, Constants.ACCOUNT_CLOUD_ADDRESS);
					final String rhAddress = am.getUserData(rhs, Constants.ACCOUNT_CLOUD_ADDRESS);
					// Tie-break throws if the left account has no cloud address stored.
					cmp = lhAddress.compareToIgnoreCase(rhAddress);
				}
				return cmp;			
			}
		});

		// Multiple Account HashMaps are stored in a temporary list
		// It is this list that is used as the source for the list adapter
		accountList = new ArrayList<Map<String, Object>>();
		for(Account account: accounts) {
			boolean showAccount = true; // default if no filter was set
			// With a filter present an account is shown only if some SYSTEM_ID pair matches its
			// system ID; keys other than SYSTEM_ID never match, so a filter without one hides
			// every account.
			if (filters != null && filters.size() > 0) { // check the filter list if a valid list was sent to me. 
				showAccount = false;
				for (int i = 0; i < filters.size(); i += 2) {
					if (AccountHelper.AccountFilter.Key.SYSTEM_ID.name().equals(filters.get(i)) && am.getUserData(account, Constants.ACCOUNT_SYSTEM_ID).equals(filters.get(i+1)))
						showAccount = true;
				}
			}

			if (showAccount) {
				final HashMap<String, Object> accountMap = new HashMap<String, Object>();
				accountMap.put("name", account.name);
				accountMap.put("systemid", am.getUserData(account, Constants.ACCOUNT_SYSTEM_ID));
				accountMap.put("username", am.getUserData(account, Constants.ACCOUNT_USERNAME));
				accountMap.put("default", Boolean.toString(true).equals(am.getUserData(account, Constants.ACCOUNT_DEFAULT_ACCOUNT)));
				accountMap.put("server", am.getUserData(account, Constants.ACCOUNT_CLOUD_ADDRESS));
				accountMap.put("guid", am.getUserData(account, Constants.ACCOUNT_UNIQUE_ID));
				accountList.add(accountMap);
			}
		}

		// If not in manage mode, the list of available accounts may have
		// changed while we were out of the foreground. Deselect any selected
		// account that is no longer in the list.
		if (mode != Mode.MANAGE && selectedAccounts != null) {
			// Entries missing from the visible list are set to false, not removed, so the map
			// keeps a key for every GUID ever seen.
			boolean hasSelectedAccount = false;
			for (Map.Entry<String, Boolean> entry : selectedAccounts.entrySet()) {
				boolean found = false;
				for (int i = 0; i < accountList.size(); i++) {					
					if (entry.getKey().equals(accountList.get(i).get("guid"))) {
						found = true;
						break;
					}
				}
				if (found == false)
					entry.setValue(false);
				
				if (entry.getValue().equals(true))
					hasSelectedAccount = true;
			}
			okButton.setEnabled(hasSelectedAccount);
		}

		// If the results list only contains one entry, then I should just pick this as a valid choice
		if (accountList.size() == 1) {
			final String guid = (String) accountList.get(0).get("guid");
			setSelection(guid, true);
		}
		
		final AccountListAdapter adapter = new AccountListAdapter(accountList);
		setListAdapter(adapter);		
	}

	/**
	 * A selection of an item has happened.
	 */

	protected void onSelectionClick(int position, boolean selected) {
		
		String guid = (String)accountList.get(position).get("guid");
		setSelection(guid, selected);
		refreshList();
	}

	/**
	 * SELECT keeps at most one key in the map; MULTISELECT keeps every toggled key with its
	 * current state.
	 */
	private void setSelection(String guid, boolean selected) {
		if (mode == Mode.SELECT) {
			// Clear any previous selection and set the current GUID.
			selectedAccounts.clear();
			selectedAccounts.put(guid, true);
			okButton.setEnabled(true);
		}
		else if (mode == Mode.MULTISELECT) {
			// Update the selection for this guid.
			selectedAccounts.put(guid, selected);
			// then enable the ok button if any result has been selected				
			okButton.setEnabled(selectedAccounts.containsValue(true));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (mode) {
		case MANAGE:
			final Intent i = new Intent(this, UserCredentialsActivity.class);
			i.putExtra(Constants.ACCOUNT_USERNAME, (String)accountList.get(position).get("username"));
			i.putExtra("systemid", (String)accountList.get(position).get("systemid"));
			i.putExtra(Constants.ACCOUNT_CLOUD_ADDRESS, (String)accountList.get(position).get("server"));
			i.putExtra(Constants.ACCOUNT_DEFAULT_ACCOUNT, (Boolean)accountList.get(position).get("default"));
			i.putExtra("create_account", false);
			startActivity(i);
			break;
		case SELECT:
		case MULTISELECT:			
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Anything that we get back from this intent is an account that we should put a check-mark next to.
		if (requestCode == USER_CREDENTIALS_ACTIVITY_ID && resultCode == RESULT_OK) {
			String id = data.getStringExtra(Constants.ACCOUNT_UNIQUE_ID);
			if (!TextUtils.isEmpty(id))
				setSelection(id, true);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		switch(mode){
		case MANAGE:
			// Deletion is keyed by display name read from the row, so two accounts sharing a name
			// resolve to the first one found.
			accountToDelete = ((TextView)view.findViewById(R.id.account_manager_list_item_account_name)).getText().toString();
			showDialog(CONFIRM_DELETE_DIALOG);
			break;
		case SELECT:
		case MULTISELECT:
			break;
		}
		return true; // consume the long click
	}

	private static final int CONFIRM_DELETE_DIALOG = 175;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case CONFIRM_DELETE_DIALOG:
			builder.setTitle("Do you want to delete this account?");
			builder.setMessage(accountToDelete);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Removing rather than dismissing forces onCreateDialog to rebuild the dialog
					// with the current accountToDelete next time.
					removeDialog(CONFIRM_DELETE_DIALOG);

					Account mAccounts[] = am.getAccountsByType("com.draterio.android");
					for(Account account : mAccounts)
						if(account.name.equals(accountToDelete)) {
							am.removeAccount(account, new AccountManagerCallback<Boolean>() {
								@Override
								public void run(AccountManagerFuture <Boolean> future) {
									// Runs when AccountManager finishes removal; the handler
									// argument is null, so it is delivered on the main thread.
									refreshList();
								}
							}, null);
							break;
						}
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(CONFIRM_DELETE_DIALOG);
				}
			});

			break;
		}
		return builder.create();
	}

	final class AccountListAdapter extends SimpleAdapter {

		private LayoutInflater inflater;

		public AccountListAdapter(ArrayList<Map<String, Object>> accounts) {
			// Empty from/to arrays plus the binder below disable SimpleAdapter's own binding;
			// getView fills every view itself.
			super(getApplicationContext(), accounts, R.layout.account_manager_list_item,  new String[] {}, new int[] {});
			inflater = LayoutInflater.from(getApplicationContext());
			setViewBinder(new AccountViewBinder());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Tag t; // A tag to hold some extra values
			View v;

			if (convertView == null) {
				v = inflater.inflate(R.layout.account_manager_list_item, parent, false);
				t = new Tag();
				t.defaultAccount = v.findViewById(R.id.account_manager_list_item_account_default);
				t.name = v.findViewById(R.id.account_manager_list_item_account_name);
				t.server = v.findViewById(R.id.account_manager_list_item_server_name);
				t.selecionBox = v.findViewById(R.id.account_manager_list_item_selection_frame);
				t.singleSelection = v.findViewById(R.id.account_manager_list_item_single);
				t.multiSelection = v.findViewById(R.id.account_manager_list_item_multi);

				t.singleSelection.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// The row position is stored on the button tag in getView and read back
						// here, so recycled rows report the row they currently show.
						final int position = (Integer) v.getTag(); 
						onSelectionClick(position, true);
					}
				});

				// OnClick for MULTI selection
				t.multiSelection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final int position = (Integer) v.getTag(); 
						onSelectionClick(position, ((CheckBox) v).isChecked());
					}
				});
				v.setTag(t);				
			} else {
				v = convertView;
				t = (Tag) v.getTag();
			}

			t.multiSelection.setTag(position);
			t.singleSelection.setTag(position);

			final Map<String, Object> ac = accountList.get(position);

			t.name.setText((String) ac.get("name"));
			String server = (String) ac.get("server");
			// The server line is shown only for non-default addresses; a null server is not equal
			// to the default and is shown.
			if(!DefaultCloudAddress.DEFAULT_BASE_URL.equals(server)){
				t.server.setText(server);
				t.server.setVisibility(View.VISIBLE);
			}
			else
				t.server.setVisibility(View.GONE);

			boolean isDefault = (Boolean)ac.get("default");
			if(isDefault){
				t.defaultAccount.setVisibility(View.VISIBLE);
				t.defaultAccount.setText(getString(R.string.accountmanager_list_item_default_account));
			} else
				t.defaultAccount.setVisibility(View.GONE);

			if (mode == Mode.MANAGE)
				t.selecionBox.setVisibility(View.INVISIBLE);
			else {
				t.selecionBox.setVisibility(View.VISIBLE);
				boolean isSelected = false;
				// GUIDs not in the map display as unselected.
				if (selectedAccounts.containsKey(ac.get("guid")))
					isSelected = selectedAccounts.get(ac.get("guid"));
								
				if (mode == Mode.SELECT) {
					t.singleSelection.setVisibility(View.VISIBLE);
					t.multiSelection.setVisibility(View.INVISIBLE);
					t.singleSelection.setChecked(isSelected);
				}
				else {					
					t.singleSelection.setVisibility(View.INVISIBLE);
					t.multiSelection.setVisibility(View.VISIBLE);
					t.multiSelection.setChecked(isSelected);
				}
			}

			return v;
		}

		private class Tag {
			TextView name;
			TextView server;
			TextView defaultAccount;

			ViewGroup selecionBox;
			RadioButton singleSelection;
			CheckBox multiSelection;
		}

		private class AccountViewBinder implements ViewBinder {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// Return true since we take care of everything in the adapter...
				return true;
			}
		}
	}
}
