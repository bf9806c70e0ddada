package com.draterio.accountmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

/**
 * Starts the cloud stand-in on a free port, with its sample users, for the tests of a class, and
 * signs in to it through the credentials screen.
 */
abstract class AbstractCloudTest {

	static CloudServer cloud;

	@BeforeClass
	public static void startCloud() throws Exception {
		// Tests read the port back through cloud.address(), so none may assume a fixed one.
		cloud = new CloudServer(0, Paths.get("stubs/cloud/users.txt"));
	}

	@AfterClass
	public static void stopCloud() {
		cloud.stop();
	}

	static void signIn(UserCredentialsActivity activity, String systemId, String user, String password, String address) {
		((EditText) activity.findViewById(R.id.user_credentials_system_id)).setText(systemId);
		((EditText) activity.findViewById(R.id.user_credentials_username)).setText(user);
		((EditText) activity.findViewById(R.id.user_credentials_password)).setText(password);
		((EditText) activity.findViewById(R.id.user_credentials_url)).setText(address);
		// Sign-in runs off the main thread, so callers that check its outcome must call await
		// first.
		activity.findViewById(R.id.user_credentials_btn_authenticate).performClick();
	}

	/** Idles the main looper until done holds, while the sign-in thread talks to the cloud. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Allows up to 300 rounds of 50 ms, about 15 seconds, before giving up.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Robolectric runs queued main-looper work only when idled, so results handed back to
			// the main thread appear only after this.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if done still does not hold after the last round.
		assertTrue(done.getAsBoolean());
	}
}
