/*
 * Authenticates a user against a cloud service without blocking the caller. attemptAuth wraps
 * authenticate in a Runnable and starts it on a new thread. authenticate looks up the customer
 * resource for the system id, encrypts the password with the public key from that resource's
 * certificate, builds a token and checks it with the server. sendResult then posts the outcome to
 * the handler's thread, while validateAuthToken rechecks a stored token on the calling thread.
 */
package com.draterio.accountmanager;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.UnauthorizedException;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

final class NetworkUtilities {

	private static final String TAG = "NetworkUtilities";
	
	// Particular to IFS Cloud
	static final String CERT_URI = "Ifs.Cloud.BaseResources.CustomerResource";
	
    /**
     * The thread is started before it is returned, so callers always get a running thread whose
     * only work is the given runnable.
     */
    static Thread performOnBackgroundThread(final Runnable runnable) {
        final Thread t = new Thread() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        t.start();
        return t;
    }

    /**
     * Runs the lookup, encryption and credential check on the calling thread; the finally block
     * delivers the result through sendResult on every path, and the same AuthContainer is also
     * returned.
     */
    static AuthContainer authenticate(final String systemId, final String username, final String password, final String cloudAddress, final Handler handler, final Context context) {

    	final AuthContainer result = new AuthContainer();
    	// Default error: a null or empty lookup result, or a resource with an empty certificate,
    	// never overwrites this message.
    	result.setErrorMessage(context.getString(R.string.network_utilities_msg_invalid_system_id));

    	try {
    		CustomerResource customerResourceReq = new CustomerResource();
    		customerResourceReq.shortName = systemId;
    		CustomerResourceProxy customerResourceProxy = new CustomerResourceProxy(context);
    		
    		// Requests one result from page 0, since only the first matching resource is used.
    		customerResourceProxy.setURLParameter("pageSize", "1");
    		customerResourceProxy.setURLParameter("page", "0");
    		CustomerResource[] customerResourceRes = customerResourceProxy.getNoAuthentication(cloudAddress, CERT_URI, customerResourceReq);
    		
    		if (customerResourceRes != null && customerResourceRes.length > 0) {
    			if (customerResourceRes[0].hasError()) {
    				String errorMsg = customerResourceRes[0].getError().getErrorText();
    				result.setErrorMessage(errorMsg);
    			}
    			else {
    				String certBase64 = customerResourceRes[0].certificate;
    				if (!TextUtils.isEmpty(certBase64)) {
    					byte[] cert = Base64.decode(certBase64, Base64.DEFAULT);

    					// decode cert into a Java cert
    					ByteArrayInputStream stream = new ByteArrayInputStream(cert);
    					CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
    					X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(stream);

    					PublicKey publicKey = x509Certificate.getPublicKey();
    					// With OAEP and SHA-1 the plaintext can be at most the key size minus 42
    					// bytes; for example a 2048-bit key allows 214 UTF-8 bytes of password,
    					// and a longer one makes doFinal throw IllegalBlockSizeException.
    					Cipher rsaCipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
    					byte[] passwordRaw = password.getBytes("UTF-8");
    					rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
    					byte[] encodedPassword = rsaCipher.doFinal(passwordRaw);
    					String encPass = Base64.encodeToString(encodedPassword, Base64.NO_WRAP);

    					// The Base64 password contains no caret, so the last separator always
    					// marks where it starts; the whole token is encoded without line wrapping
    					// so it stays on one line.
    					String tokenPlain = systemId + "^" + username + "^" + encPass;

    					byte[] bytes = tokenPlain.getBytes("UTF-8");
    					String token = Base64.encodeToString(bytes, Base64.NO_WRAP);

    					// Try the authentication
    					customerResourceProxy.checkCredentials(cloudAddress, token);
    					result.setPublicKeyFromCertificate(x509Certificate);
    					result.setToken(token);
    					result.setAuthenticated();
    				}
    			}
    		}
		} catch (UnsupportedEncodingException e) {
			Log.wtf(TAG, "Unsupported encoding", e);
			result.setErrorMessage("Exception: Unsupported encoding");
		} catch (UnauthorizedException e) {
			Log.e(TAG, "Unauthorized", e);
			// Passes the server's message through as the error text shown to the user.
			result.setErrorMessage(e.getMessage());
		} catch (CertificateException e) {
			Log.e(TAG, "Error generating certificate", e);
			result.setErrorMessage("Exception: Error generating certificate");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "RSA not recognized as cipher", e);
			result.setErrorMessage("Exception: RSA not recognized as cipher");
		} catch (NoSuchPaddingException e) {
			Log.e(TAG, "Unrecognized RSA padding", e);
			result.setErrorMessage("Exception: Unrecognized RSA padding");
		} catch (InvalidKeyException e) {
			Log.e(TAG, "Invalid cipher key", e);
			result.setErrorMessage("Exception: Invalid cipher key");
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "Illegal block size", e);
			result.setErrorMessage("Exception: Illegal block size");
		} catch (BadPaddingException e) {
			Log.e(TAG, "Bad padding", e);
			result.setErrorMessage("Exception: Bad padding");
		}
		catch (Exception e) {
			// Catches anything not listed above, such as runtime failures from the proxy; a null
			// message gives the text "Exception: null".
			Log.e(TAG, "Exception when authenticating", e);
			result.setErrorMessage("Exception: " + e.getMessage());
		}
		finally {
			sendResult(result, handler, context);
		}
    	
        return result;
    }

	/**
	 * Reports failure only through the declared exceptions; a normal return means the token was
	 * accepted.
	 */
	static void validateAuthToken(Context context, String cloudAddress, String authToken) throws OfflineException, UnauthorizedException, CloudException {
		CustomerResourceProxy customerResourceProxy = new CustomerResourceProxy(context);
		customerResourceProxy.checkCredentials(cloudAddress, authToken);
	}

    private static void sendResult(final AuthContainer result, final Handler handler, final Context context) {
        // Delivery is skipped when either argument is null, so authenticate can run without a UI.
        // The context must be a UserCredentialsActivity, otherwise the cast fails when the posted
        // runnable runs.
        if (handler != null && context != null) {
            handler.post(new Runnable() {
                public void run() {
                    ((UserCredentialsActivity) context).onAuthenticationResult(result);
                }
            });
        }
    }
    
	/**
	 * The outcome reaches the activity through the handler; the returned thread only lets the
	 * caller track or interrupt the work.
	 */
	static Thread attemptAuth(final String systemId, final String username, final String password, final String cloudAddress, final Handler handler, final Context context) {
		final Runnable runnable = new Runnable() {
			public void run() {
				authenticate(systemId, username, password, cloudAddress, handler, context);
			}
		};
		return NetworkUtilities.performOnBackgroundThread(runnable);
	}
}
