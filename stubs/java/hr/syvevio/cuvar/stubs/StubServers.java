/*
 * Stand-in for the tablet API server at https://tablet.example (/api/v1/ranger/auth/login and
 * /api/v1/ranger/session) and the update server at https://downloads.example
 * (/Cuvar-Android-update.json and /Cuvar-Android.apk). One HTTPS server on 127.0.0.1:443 answers
 * both by the Host header; the JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and trusts
 * it through the javax.net.ssl.trustStore that the build makes, which also holds its key.
 * Accounts come from stubs/accounts.properties; every sign-in makes a fresh random session.
 */
package hr.syvevio.cuvar.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServers {
    private static final String SESSION_COOKIE = "__Host-cuvar-browser-session=";
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> FAILURES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;

    /** The APK the update server offers, with the package name and version it announces. */
    public static volatile File updateApk = new File("target/stubs/update.apk");
    public static volatile String updatePackage = "hr.syvevio.cuvar.tablet";
    public static volatile long updateVersion = 2;

    private StubServers() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream stream = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(stream, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StubServers::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "cuvar-stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String route = host + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        try {
            switch (route) {
                case "tablet.example POST /api/v1/ranger/auth/login" -> login(exchange);
                case "tablet.example GET /api/v1/ranger/session" -> session(exchange);
                case "downloads.example GET /Cuvar-Android-update.json" -> releaseManifest(exchange);
                case "downloads.example GET /Cuvar-Android.apk" ->
                        send(exchange, 200, "application/vnd.android.package-archive",
                                Files.readAllBytes(updateApk.toPath()));
                default -> send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception failure) {
            send(exchange, 500, "text/plain", new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private static void login(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String username = request.getString("username");
        if (FAILURES.getOrDefault(username, 0) >= 5) {
            send(exchange, 429, "text/plain", new byte[0]);
            return;
        }
        String[] account = accounts().getProperty(username, "").split(" ", 2);
        if (account.length != 2 || !account[1].equals(request.getString("password"))) {
            FAILURES.merge(username, 1, Integer::sum);
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        FAILURES.remove(username);
        byte[] token = new byte[32];
        RANDOM.nextBytes(token);
        String session = HexFormat.of().formatHex(token);
        SESSIONS.put(session, account[0]);
        exchange.getResponseHeaders().add("Set-Cookie",
                SESSION_COOKIE + session + "; Path=/; Secure; HttpOnly; SameSite=Strict");
        send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static void session(HttpExchange exchange) throws Exception {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String user = cookie != null && cookie.startsWith(SESSION_COOKIE)
                ? SESSIONS.get(cookie.substring(SESSION_COOKIE.length())) : null;
        if (user == null) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "application/json", new JSONObject()
                .put("user", new JSONObject().put("accessUserId", user))
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void releaseManifest(HttpExchange exchange) throws Exception {
        byte[] apk = Files.readAllBytes(updateApk.toPath());
        send(exchange, 200, "application/json", new JSONObject()
                .put("applicationId", updatePackage)
                .put("versionCode", updateVersion)
                .put("bytes", apk.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)))
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Properties accounts() throws IOException {
        Properties accounts = new Properties();
        try (InputStream stream = new FileInputStream("stubs/accounts.properties")) {
            accounts.load(stream);
        }
        return accounts;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }
}
