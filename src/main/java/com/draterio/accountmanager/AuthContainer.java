/*
 * Holds the outcome of an authentication attempt in plain fields with no synchronization: an error
 * message, an authenticated flag, a token and encoded public-key bytes.
 */
package com.draterio.accountmanager;

import android.util.Base64;

import java.security.cert.X509Certificate;

/**
 * Container object for use between threads to hold authentication data.
 */
final class AuthContainer {
	
	private String error;
	private boolean isAuthenticated = false;
	private String token;
	private byte[] publicKey;
	
	/**
	 * Must run before getPublicKeyAsString or getPublicKey, since both hand back whatever
	 * publicKey holds at that moment.
	 */
	void setPublicKeyFromCertificate(X509Certificate cert) {
		if (cert == null)
			publicKey = new byte[]{1, 2, 3};
		else
			publicKey = cert.getPublicKey().getEncoded();
	}

	String getPublicKeyAsString() {
		// Base64.DEFAULT output contains line breaks, so strip them before comparing the string or
		// putting it in a single-line header.
		return Base64.encodeToString(publicKey, Base64.DEFAULT);
	}
	
	byte[] getPublicKey() {
		return publicKey;
	}
	
	void setToken(String token) {
		this.token = token;
	}
	
	String getToken() {
		return this.token;
	}
	
	/**
	 * The flag only goes from false to true; nothing here resets it.
	 */
	void setAuthenticated() {
		this.isAuthenticated = true;
	}
	
	boolean isAuthenticated() {
		return isAuthenticated;
	}
	
	void setErrorMessage(String error) {
		this.error = error;
	}
	
	String getErrorMessage() {
		return error;
	}
}
