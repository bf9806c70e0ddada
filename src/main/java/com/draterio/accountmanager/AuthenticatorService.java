package com.draterio.accountmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that Android binds to reach the account authenticator of type "com.draterio.android".
 */
public final class AuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind builds a fresh Authenticator with this service as its context.
		return new Authenticator(this).getIBinder();
	}
}
