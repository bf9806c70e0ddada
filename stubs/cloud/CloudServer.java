// Stand-in for the maker's cloud server, which cannot be had here.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Serves, on 127.0.0.1 only:
 * - GET /resources/<...>CustomerResource?shortName=<system id>: the customer with its certificate,
 *   [{"shortName": "<id>", "certificate": "<Base64 of the DER certificate>"}], or [] for an
 *   unknown system id;
 * - GET /credentials with the header Authorization: <token>, the token being Base64 of
 *   "systemId^userName^<Base64 of the RSA-OAEP encrypted password>": 200, or 401 with the reason.
 * Users come from a file with one "<system id> <user name> <password>" line per user. The RSA key
 * pair and its self-signed certificate are made by keytool when the server starts.
 * Run: java stubs/cloud/CloudServer.java <port> <users file>
 */
public final class CloudServer {

	private final HttpServer server;
	private final List<String[]> users = new ArrayList<String[]>();
	private final PrivateKey privateKey;
	private final Certificate certificate;

	public CloudServer(int port, Path usersFile) throws IOException, GeneralSecurityException, InterruptedException {
		for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8))
			if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
				users.add(line.trim().split("\\s+", 3));

		// A fresh key pair and self-signed certificate in a temporary keystore
		final Path dir = Files.createTempDirectory("cloud-stand-in");
		final File store = dir.resolve("keys.p12").toFile();
		final String pass = UUID.randomUUID().toString();
		final Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
				"-dname", "CN=Cloud stand-in", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", pass, "-keypass", pass).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, pass.toCharArray());
		}
		privateKey = (PrivateKey) keyStore.getKey("cloud", pass.toCharArray());
		certificate = keyStore.getCertificate("cloud");
		store.delete();
		dir.toFile().delete();

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address that an account's cloud address field takes. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/resources/") && path.endsWith("CustomerResource"))
				send(exchange, 200, customers(parameter(exchange.getRequestURI().getRawQuery(), "shortName")));
			else if (path.equals("/credentials"))
				checkCredentials(exchange, exchange.getRequestHeaders().getFirst("Authorization"));
			else
				send(exchange, 404, "No such resource: " + path);
		} catch (RuntimeException | GeneralSecurityException e) {
			send(exchange, 500, e.toString());
		}
	}

	private String customers(String systemId) throws GeneralSecurityException {
		for (String[] user : users)
			if (user[0].equals(systemId))
				return "[{\"shortName\": \"" + systemId.replace("\\", "\\\\").replace("\"", "\\\"") + "\", \"certificate\": \""
						+ Base64.getEncoder().encodeToString(certificate.getEncoded()) + "\"}]";
		return "[]";
	}

	private void checkCredentials(HttpExchange exchange, String token) throws IOException, GeneralSecurityException {
		final String[] parts;
		try {
			parts = new String(Base64.getDecoder().decode(token == null ? "" : token), StandardCharsets.UTF_8).split("\\^", 3);
		} catch (IllegalArgumentException e) {
			send(exchange, 401, "The token is not Base64.");
			return;
		}
		if (parts.length < 3) {
			send(exchange, 401, "The token is malformed.");
			return;
		}
		final String password;
		try {
			final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			password = new String(cipher.doFinal(Base64.getDecoder().decode(parts[2])), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | javax.crypto.BadPaddingException | javax.crypto.IllegalBlockSizeException e) {
			send(exchange, 401, "The password cannot be decrypted.");
			return;
		}
		boolean knownSystem = false;
		for (String[] user : users) {
			knownSystem |= user[0].equals(parts[0]);
			if (user[0].equals(parts[0]) && user[1].equals(parts[1])) {
				if (user[2].equals(password))
					send(exchange, 200, "OK");
				else
					send(exchange, 401, "Wrong password for " + parts[1] + ".");
				return;
			}
		}
		send(exchange, 401, knownSystem ? "Unknown user " + parts[1] + "." : "Unknown system ID " + parts[0] + ".");
	}

	private static String parameter(String query, String name) {
		if (query != null)
			for (String pair : query.split("&")) {
				final String[] kv = pair.split("=", 2);
				if (kv.length == 2 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name))
					return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
			}
		return null;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 && body.startsWith("[") ? "application/json" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: java stubs/cloud/CloudServer.java <port> <users file>");
			System.exit(2);
		}
		final CloudServer cloud = new CloudServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Cloud stand-in serving " + cloud.address());
	}
}
