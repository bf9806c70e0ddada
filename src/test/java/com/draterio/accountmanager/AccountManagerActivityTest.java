/*
 * Drives the account list screen under Robolectric with accounts seeded through TestAccounts. It
 * checks how rows are sorted and labelled, and how a tap, a long press or the create button opens
 * the credentials screen or deletes an account. It also checks how a pick intent filters the list,
 * preselects rows and returns account GUIDs. The helpers launch the activity, force a layout so
 * list rows exist, and read the result that picking sets. The last test signs in against the cloud
 * server that AbstractCloudTest starts and feeds the credentials screen's result back to the list.
 */
package com.draterio.accountmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerActivityTest extends AbstractCloudTest {

	/** What the sign-in screen stores for "use default address". */
	private static final String DEFAULT_ADDRESS = "https://prod.vendor.example:8080/";
	/**
	 * Action of the pick requests; one pick test checks that the package manager resolves it to
	 * AccountManagerActivity.
	 */
	private static final String SELECT = "com.draterio.accountmanager.ACCOUNT_SELECT";

	/**
	 * setup() runs create, start and resume; idling the main looper afterwards lets anything
	 * posted during setup run before the caller reads the list.
	 */
	private static AccountManagerActivity launch(Intent intent) {
		final AccountManagerActivity activity = Robolectric.buildActivity(AccountManagerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * choice_type selects SINGLE or MULTIPLE mode, and account_guid_list names the GUIDs that
	 * start out checked; with no GUIDs the extra is an empty array, so nothing is preselected.
	 */
	private static Intent pick(String choiceType, String... guids) {
		final Intent intent = new Intent(SELECT);
		intent.putExtra("choice_type", choiceType);
		intent.putExtra("account_guid_list", guids);
		return intent;
	}

	/**
	 * A ListView has no child views until it is measured and laid out, so this forces a 480x800
	 * layout on every call. getChildAt counts visible children, so it matches the adapter position
	 * only while all rows fit, as they do with the few accounts these tests add.
	 */
	private static View row(Activity activity, int position) {
		final ListView list = activity.findViewById(android.R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	/**
	 * A hidden label reads as "", so a test can assert "no server shown" or "not default" with a
	 * plain string compare.
	 */
	private static String text(View row, int id) {
		final TextView view = row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private static void clickOk(Activity activity) {
		activity.findViewById(R.id.account_manager_main_done).performClick();
	}

	/**
	 * Fails unless the activity set RESULT_OK, then turns the returned GUID list into a set so the
	 * checks do not depend on row order.
	 */
	private static Set<String> picked(Activity activity) {
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return new HashSet<String>(shadowOf(activity).getResultIntent().getStringArrayListExtra("response_account_guid_list"));
	}

	private static Set<String> set(String... guids) {
		return new HashSet<String>(Arrays.asList(guids));
	}

	@Test
	public void launcherListsAccountsByNameAndMakesTheFirstDefault() {
		// None of the three is flagged default, yet the last row is expected to read "default".
		// Its server label is hidden because its address equals DEFAULT_ADDRESS, while the other
		// address is shown.
		TestAccounts.add("sys", "zed", DEFAULT_ADDRESS, false);
		TestAccounts.add("sys", "amy", "http://elsewhere.example/", false);
		TestAccounts.add("abc", "amy", "http://aaa.example/", false);

		// Proves the manifest makes this activity the launcher entry of the package.
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.draterio.accountmanager");
		assertEquals(AccountManagerActivity.class.getName(), launch.getComponent().getClassName());
		final AccountManagerActivity activity = launch(launch);

		// The rows are expected in order of the full user@system name, so "amy@abc" sorts before
		// "amy@sys", which sorts before "zed@sys", whatever the order they were added in.
		assertEquals(3, activity.getListView().getCount());
		assertEquals("amy@abc", text(row(activity, 0), R.id.account_manager_list_item_account_name));
		final View amy = row(activity, 1), zed = row(activity, 2);
		assertEquals("amy@sys", text(amy, R.id.account_manager_list_item_account_name));
		assertEquals("http://elsewhere.example/", text(amy, R.id.account_manager_list_item_server_name));
		assertEquals("", text(amy, R.id.account_manager_list_item_account_default));
		assertEquals("zed@sys", text(zed, R.id.account_manager_list_item_account_name));
		assertEquals("", text(zed, R.id.account_manager_list_item_server_name));
		assertEquals("default", text(zed, R.id.account_manager_list_item_account_default));
		// The done button is only for pick requests, so a plain launch hides it.
		assertEquals(View.GONE, activity.findViewById(R.id.account_manager_main_done).getVisibility());
	}

	@Test
	public void namesThatDifferOnlyInCaseAreSortedByCloudAddress() {
		// The names differ only in case, and the row order is expected to follow the cloud
		// address, aaa before zzz, not the order of adding.
		TestAccounts.add("sys", "Amy", "http://zzz.example/", true);
		TestAccounts.add("sys", "amy", "http://aaa.example/", false);
		final AccountManagerActivity activity = launch(new Intent());

		assertEquals("http://aaa.example/", text(row(activity, 0), R.id.account_manager_list_item_server_name));
		assertEquals("http://zzz.example/", text(row(activity, 1), R.id.account_manager_list_item_server_name));
	}

	@Test
	public void tapEditsTheAccountAndCreateAddsOne() {
		TestAccounts.add("sys", "amy", "http://elsewhere.example/", true);
		final AccountManagerActivity activity = launch(new Intent());

		// A tap opens the credentials screen in edit mode, with the account's stored user data
		// copied into the extras and create_account false.
		activity.getListView().performItemClick(row(activity, 0), 0, 0);
		final Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserCredentialsActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("amy", edit.getStringExtra("username"));
		assertEquals("sys", edit.getStringExtra("systemid"));
		assertEquals("http://elsewhere.example/", edit.getStringExtra("cloud_address"));
		assertTrue(edit.getBooleanExtra("default", false));
		assertFalse(edit.getBooleanExtra("create_account", true));

		// The create button asks for a new account: it passes the auth token type, and no
		// systemid, because this launch has no pick filter.
		activity.findViewById(R.id.account_manager_main_create_account).performClick();
		final Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserCredentialsActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("com.draterio.android", add.getStringExtra(UserCredentialsActivity.PARAM_AUTHTOKEN_TYPE));
		assertTrue(add.getBooleanExtra("create_account", true));
		assertNull(add.getStringExtra("systemid"));
	}

	@Test
	public void longPressAsksAndOnlyYesDeletes() {
		TestAccounts.add("sys", "amy", DEFAULT_ADDRESS, true);
		TestAccounts.add("sys", "bob", DEFAULT_ADDRESS, false);
		final AccountManagerActivity activity = launch(new Intent());
		final ListView list = activity.getListView();

		// Calls the long-click listener directly. The confirmation dialog names the account, "No"
		// leaves both rows, and only "Yes" removes the account from AccountManager; the idle lets
		// the list reload after each answer.
		list.getOnItemLongClickListener().onItemLongClick(list, row(activity, 1), 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("bob@sys", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getCount());

		list.getOnItemLongClickListener().onItemLongClick(list, row(activity, 1), 1, 1);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("amy@sys", TestAccounts.names());
		assertEquals(1, activity.getListView().getCount());
	}

	@Test
	public void pickSeveralFilteredAccountsReturnsThemWithTheHelperExtra() {
		// Three accounts over two system ids. The account_filter list is a key followed by a
		// value, so "SYSTEM_ID", "acme" keeps two rows. helper_extra is expected back unchanged in
		// the result.
		TestAccounts.add("acme", "alice", DEFAULT_ADDRESS, true);
		TestAccounts.add("acme", "bob", DEFAULT_ADDRESS, false);
		TestAccounts.add("globex", "carol", DEFAULT_ADDRESS, false);
		final Intent intent = pick("MULTIPLE", "guid-alice@acme");
		intent.putStringArrayListExtra("account_filter", new ArrayList<String>(Arrays.asList("SYSTEM_ID", "acme")));
		final Bundle helperExtra = new Bundle();
		helperExtra.putString("request", "42");
		intent.putExtra("helper_extra", helperExtra);
		assertEquals(AccountManagerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		final AccountManagerActivity activity = launch(intent);

		assertEquals(2, activity.getListView().getCount());
		// MULTIPLE mode shows the checkbox and hides the radio button; the row whose GUID was
		// passed in starts checked, and clicking the second row adds it.
		final CompoundButton alice = row(activity, 0).findViewById(R.id.account_manager_list_item_multi);
		assertEquals(View.VISIBLE, alice.getVisibility());
		assertEquals(View.INVISIBLE, row(activity, 0).findViewById(R.id.account_manager_list_item_single).getVisibility());
		assertTrue(alice.isChecked());
		row(activity, 1).findViewById(R.id.account_manager_list_item_multi).performClick();
		clickOk(activity);

		assertEquals(set("guid-alice@acme", "guid-bob@acme"), picked(activity));
		assertEquals("42", shadowOf(activity).getResultIntent().getBundleExtra("helper_extra").getString("request"));
	}

	@Test
	public void singlePickKeepsOnlyTheLastAndASoleAccountIsPickedByItself() {
		TestAccounts.add("acme", "alice", DEFAULT_ADDRESS, true);
		TestAccounts.add("acme", "bob", DEFAULT_ADDRESS, false);
		TestAccounts.add("globex", "carol", DEFAULT_ADDRESS, false);
		// In SINGLE mode only the checkbox is hidden; clicking a second radio button unchecks the
		// first, so OK returns just the last pick.
		AccountManagerActivity activity = launch(pick("SINGLE"));
		assertEquals(View.INVISIBLE, row(activity, 0).findViewById(R.id.account_manager_list_item_multi).getVisibility());
		row(activity, 0).findViewById(R.id.account_manager_list_item_single).performClick();
		row(activity, 1).findViewById(R.id.account_manager_list_item_single).performClick();
		assertFalse(((CompoundButton) row(activity, 0).findViewById(R.id.account_manager_list_item_single)).isChecked());
		clickOk(activity);
		assertEquals(set("guid-bob@acme"), picked(activity));

		// When the filter leaves exactly one account, OK returns it without any row being clicked.
		final Intent sole = pick("SINGLE");
		sole.putStringArrayListExtra("account_filter", new ArrayList<String>(Arrays.asList("SYSTEM_ID", "globex")));
		activity = launch(sole);
		clickOk(activity);
		assertEquals(set("guid-carol@globex"), picked(activity));
	}

	@Test
	public void okWithNothingPickedShowsAToastAndStays() {
		TestAccounts.add("acme", "alice", DEFAULT_ADDRESS, true);
		TestAccounts.add("acme", "bob", DEFAULT_ADDRESS, false);
		// The only preselected GUID matches no account, so nothing is checked and done starts
		// disabled. performClick still calls the listener of a disabled view, and the listener
		// answers with a toast instead of finishing.
		final AccountManagerActivity activity = launch(pick("MULTIPLE", "guid-gone"));

		assertFalse(activity.findViewById(R.id.account_manager_main_done).isEnabled());
		clickOk(activity);
		assertEquals(activity.getString(R.string.account_manager_main_no_selection), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void picksSurviveARotation() {
		TestAccounts.add("acme", "alice", DEFAULT_ADDRESS, true);
		TestAccounts.add("acme", "bob", DEFAULT_ADDRESS, false);
		final ActivityController<AccountManagerActivity> controller = Robolectric.buildActivity(AccountManagerActivity.class, pick("MULTIPLE", "guid-alice@acme")).setup();
		// The first click unchecks the preselected row and the second checks the other. After
		// recreate, the checks must come from saved state, not from the intent, which would check
		// the first row again.
		row(controller.get(), 0).findViewById(R.id.account_manager_list_item_multi).performClick();
		row(controller.get(), 1).findViewById(R.id.account_manager_list_item_multi).performClick();

		controller.recreate();
		assertTrue(((CompoundButton) row(controller.get(), 1).findViewById(R.id.account_manager_list_item_multi)).isChecked());
		clickOk(controller.get());
		assertEquals(set("guid-bob@acme"), picked(controller.get()));
	}

	@Test
	public void anAccountAddedFromThePickScreenComesBackPicked() throws InterruptedException {
		TestAccounts.add("acme", "alice", DEFAULT_ADDRESS, true);
		TestAccounts.add("globex", "dave", DEFAULT_ADDRESS, false);
		final Intent intent = pick("MULTIPLE");
		intent.putStringArrayListExtra("account_filter", new ArrayList<String>(Arrays.asList("SYSTEM_ID", "globex")));
		final ActivityController<AccountManagerActivity> controller = Robolectric.buildActivity(AccountManagerActivity.class, intent).setup();
		controller.get().findViewById(R.id.account_manager_main_create_account).performClick();
		final Intent add = shadowOf(controller.get()).getNextStartedActivity();

		final UserCredentialsActivity credentials = Robolectric.buildActivity(UserCredentialsActivity.class, add).setup().get();
		final EditText systemId = credentials.findViewById(R.id.user_credentials_system_id);
		assertEquals("globex", systemId.getText().toString());
		assertFalse(systemId.isEnabled());
		signIn(credentials, "globex", "carol", "singer", cloud.address());
		await(credentials::isFinishing);
		controller.pause();
		shadowOf(controller.get()).receiveResult(add, shadowOf(credentials).getResultCode(), shadowOf(credentials).getResultIntent());
		controller.resume();

		assertEquals(2, controller.get().getListView().getCount());
		clickOk(controller.get());
		assertEquals(set("guid-dave@globex", shadowOf(credentials).getResultIntent().getStringExtra("unique_id")), picked(controller.get()));
	}
}
