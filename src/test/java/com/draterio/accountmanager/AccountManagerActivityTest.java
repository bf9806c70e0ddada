package com.draterio.accountmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerActivityTest {

	private static AccountManagerActivity launch(Intent intent) {
		final AccountManagerActivity activity = Robolectric.buildActivity(AccountManagerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static View row(AccountManagerActivity activity, int position) {
		final ListView list = activity.getListView();
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	private static String text(View row, int id) {
		final TextView view = row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void launcherListsAccountsByNameAndMakesTheFirstDefault() {
		TestAccounts.add("sys", "zed", DefaultCloudAddress.DEFAULT_BASE_URL, false);
		TestAccounts.add("sys", "amy", "http://elsewhere.example/", false);

		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.draterio.accountmanager");
		assertEquals(AccountManagerActivity.class.getName(), launch.getComponent().getClassName());
		final AccountManagerActivity activity = launch(launch);

		assertEquals(2, activity.getListView().getCount());
		final View first = row(activity, 0), second = row(activity, 1);
		assertEquals("amy@sys", text(first, R.id.account_manager_list_item_account_name));
		assertEquals("http://elsewhere.example/", text(first, R.id.account_manager_list_item_server_name));
		assertEquals("", text(first, R.id.account_manager_list_item_account_default));
		assertEquals("zed@sys", text(second, R.id.account_manager_list_item_account_name));
		assertEquals("", text(second, R.id.account_manager_list_item_server_name));
		assertEquals("default", text(second, R.id.account_manager_list_item_account_default));
	}
}
