/*
 * Stand-in for the app's backend, which cannot be had here: the content API (interface.php: home,
 * categories, articles, recommended apps), the Q&A API (api.php?m=ask), the sign-in service
 * (passport login and register) and the ad/push platform (push.php, offer packages), plus the file
 * host att.welnetro.com (placeholder images and .apk bytes). Used by tests and the start command
 * only; the app does not contain it.
 *
 * Every reply is computed from stubs/data.json and what has been posted since start (kept in
 * memory): counts, paging, filtering and lookups. Replies are {"status":1|0,"msg":...,"value":...}.
 * Hosts reach it through stubs/hosts (-Djdk.net.hosts.file); HTTPS uses stubs/stub.p12.
 */
package backend;

import com.sun.net.httpserver.*;
import org.json.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;

public final class StubServer implements HttpHandler {
	static final Path DIR = Paths.get(System.getProperty("user.dir"), "stubs");
	private static boolean started;

	private final Store store = new Store();

	/** Starts the servers on 127.0.0.1:80 and :443 once per JVM; a no-op when they already run. */
	public static synchronized void start() {
		if (started) return;
		try {
			StubServer handler = new StubServer();
			handler.store.load(DIR.resolve("data.json"));
			HttpServer http;
			try {
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			} catch (BindException e) { // started by another sandbox's copy of this class
				started = true;
				return;
			}
			HttpsServer https;
			try {
				https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			} catch (BindException e) {
				http.stop(0);
				throw new IllegalStateException("port 443 is taken by something else", e);
			}
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			var pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend-stub");
				t.setDaemon(true);
				return t;
			});
			for (HttpServer s : new HttpServer[] {http, https}) {
				s.createContext("/", handler);
				s.setExecutor(pool);
				s.start();
			}
			started = true;
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("backend stand-in did not start", e);
		}
	}

	private static SSLContext sslContext() throws IOException, GeneralSecurityException {
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(DIR.resolve("stub.p12"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		// The first provider's TLS: Conscrypt inside a Robolectric sandbox (the JDK's TLS cannot
		// initialise once Conscrypt is the first provider), the JDK's own elsewhere.
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String lower = path.toLowerCase(Locale.ROOT);
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			boolean get = "GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod());
			if (get && lower.endsWith(".apk")) {
				send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(DIR.resolve("offer.apk")));
				return;
			}
			if (get && host.equals("att.welnetro.com") && lower.matches(".*\\.(png|jpe?g|gif)$")) {
				send(ex, 200, "image/png", Files.readAllBytes(DIR.resolve("placeholder.png")));
				return;
			}
			Map<String, String> p = new HashMap<>();
			parse(ex.getRequestURI().getRawQuery(), p);
			boolean post = "POST".equals(ex.getRequestMethod());
			if (post) parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			if (p.containsKey("password") && !(ex instanceof HttpsExchange)) { // the passport takes passwords over HTTPS only
				send(ex, 403, "application/json; charset=utf-8", Store.fail("密码只能经HTTPS提交").toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			JSONObject reply;
			synchronized (store) {
				reply = store.route(path, p, post);
			}
			if (reply == null) {
				send(ex, 404, "application/json; charset=utf-8", Store.fail("没有这个地址：" + path).toString().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", ("stub error: " + e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) ex.getResponseBody().write(body);
	}

	/** Form/query decoding (UTF-8, '+' is a space); later values win. */
	static void parse(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}
}
