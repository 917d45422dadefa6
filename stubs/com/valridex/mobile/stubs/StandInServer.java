/*
 * Stand-in for the two servers the app calls and that can't be had here.
 * - The Valridex Cloud sign-in API (api.notes.example): GET /desktop-auth/start redirects to the
 *   app's callback with a fresh one-time code, and POST /api/auth/electron/token trades that code
 *   for a session cookie when the PKCE verifier matches the challenge the code was issued for.
 * - The release server (releases.app-updates.example): serves the files of the folder given to
 *   releases() as they are (the update manifest and APKs under android/stable/), 404 for others.
 * HTTPS on 127.0.0.1:443: the test JVM's hosts file (stubs/hosts) points both names here, and the
 * certificate that the build makes with keytool (pom.xml) is both its key and the JVM's trust.
 */
package com.valridex.mobile.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandInServer {
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Each issued code with the state and code challenge it was issued for; a code is used once. */
    private static final Map<String, String[]> CODES = new ConcurrentHashMap<>();
    private static HttpsServer server;
    private static volatile Path releases;

    private StandInServer() {}

    /** Serves the release server's files from this folder. */
    public static void releases(Path folder) throws Exception {
        releases = folder;
        start();
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestHeaders().getFirst("Host").startsWith("releases.app-updates.example")) {
                release(exchange, path);
            } else if ("GET".equals(exchange.getRequestMethod()) && "/desktop-auth/start".equals(path)) {
                desktopAuthStart(exchange);
            } else if ("POST".equals(exchange.getRequestMethod()) && "/api/auth/electron/token".equals(path)) {
                token(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private static void release(HttpExchange exchange, String path) throws IOException {
        Path file = releases == null ? null : releases.resolve(path.substring(1)).normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || file == null || !file.startsWith(releases) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        Files.copy(file, exchange.getResponseBody());
    }

    private static void desktopAuthStart(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        String state = query.get("state");
        String challenge = query.get("code_challenge");
        if (!"android".equals(query.get("platform")) || query.get("provider") == null || state == null || challenge == null) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        StringBuilder code = new StringBuilder();
        for (int index = 0; index < 32; index++) code.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        CODES.put(code.toString(), new String[] {state, challenge});
        exchange.getResponseHeaders().set("Location", "valridex://auth/callback?state=" + state + "&code=" + code);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void token(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] issued = CODES.remove(body.getString("token"));
            String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(body.getString("code_verifier").getBytes(StandardCharsets.US_ASCII)));
            if (issued == null || !issued[0].equals(body.getString("state")) || !issued[1].equals(challenge)) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            byte[] session = new byte[32];
            RANDOM.nextBytes(session);
            exchange.getResponseHeaders().add("Set-Cookie", "__Secure-better-auth.session_token="
                + Base64.getUrlEncoder().withoutPadding().encodeToString(session) + "; Path=/; HttpOnly; Secure");
            exchange.sendResponseHeaders(200, -1);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> values = new HashMap<>();
        if (uri.getRawQuery() == null) return values;
        for (String pair : uri.getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }
}
