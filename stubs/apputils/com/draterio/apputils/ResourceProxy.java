// Stand-in for the maker's com.draterio.apputils library, which no registry serves.
package com.draterio.apputils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads resources from the cloud over HTTP:
 * GET &lt;cloud&gt;/resources/&lt;uri&gt;?&lt;URL parameters&gt;&amp;&lt;each non-null String field of the request&gt;
 * answers a JSON array of objects whose keys fill the fields of new resources, and
 * GET &lt;cloud&gt;/credentials with the token in the Authorization header checks the credentials.
 */
public class ResourceProxy<T extends CloudResource> {

	private static final int TIMEOUT_MILLIS = 15000;

	private final Map<String, String> urlParameters = new LinkedHashMap<String, String>();

	public ResourceProxy(Context context, T resource) {
	}

	public void setURLParameter(String name, String value) {
		urlParameters.put(name, value);
	}

	@SuppressWarnings("unchecked")
	public T[] getNoAuthentication(String cloudAddress, String uri, T request) throws OfflineException, UnauthorizedException, CloudException {
		final Class<T> type = (Class<T>) request.getClass();
		final List<Field> fields = stringFields(type);
		try {
			final StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> e : urlParameters.entrySet())
				appendParameter(query, e.getKey(), e.getValue());
			for (Field f : fields)
				if (f.get(request) != null)
					appendParameter(query, f.getName(), (String) f.get(request));

			final JSONArray answer = new JSONArray(get(base(cloudAddress) + "resources/" + uri + "?" + query, null));
			final T[] resources = (T[]) Array.newInstance(type, answer.length());
			final Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			for (int i = 0; i < answer.length(); i++) {
				final JSONObject item = answer.getJSONObject(i);
				resources[i] = constructor.newInstance();
				if (item.has("error"))
					resources[i].error = new CloudError(item.getJSONObject("error").optString("errorText"));
				for (Field f : fields)
					if (item.has(f.getName()))
						f.set(resources[i], item.getString(f.getName()));
			}
			return resources;
		} catch (JSONException e) {
			throw new CloudException("Unreadable answer: " + e.getMessage(), e);
		} catch (ReflectiveOperationException e) {
			throw new CloudException("Cannot fill " + type.getName() + ": " + e.getMessage(), e);
		}
	}

	public void checkCredentials(String cloudAddress, String token) throws OfflineException, UnauthorizedException, CloudException {
		get(base(cloudAddress) + "credentials", token);
	}

	private static String base(String cloudAddress) {
		return cloudAddress.endsWith("/") ? cloudAddress : cloudAddress + "/";
	}

	private static List<Field> stringFields(Class<?> type) {
		final List<Field> fields = new ArrayList<Field>();
		for (Field f : type.getDeclaredFields())
			if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				fields.add(f);
			}
		return fields;
	}

	private static void appendParameter(StringBuilder query, String name, String value) throws CloudException {
		try {
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new CloudException("UTF-8 is not supported", e);
		}
	}

	/**
	 * Returns the body of a 2xx answer; 401 throws UnauthorizedException with the body as its
	 * message, any other status CloudException, and no connection OfflineException.
	 */
	private static String get(String address, String authorization) throws OfflineException, UnauthorizedException, CloudException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (authorization != null)
				connection.setRequestProperty("Authorization", authorization);
			final int status = connection.getResponseCode();
			final InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			final String body = in == null ? "" : read(in);
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
				throw new UnauthorizedException(body, null);
			if (status < 200 || status > 299)
				throw new CloudException("The cloud answered " + status + ": " + body, null);
			return body;
		} catch (IOException e) {
			throw new OfflineException("Cannot reach " + address + ": " + e, e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
