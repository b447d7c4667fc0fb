/*
 * Stand-in for the backend server the app talks to, on this machine (the JDK's HTTP server, at the
 * address the device row names): device registration, password-grant tokens and scan uploads,
 * answered from what it was sent. Alone: java -cp target/test-classes stubs.backend.Backend [port]
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Runs three POST-only endpoints backed by in-memory maps, and any other method gets 405. /devices
 * creates an account the first time it sees a username (later calls must repeat that password) and
 * gives the device a random hex secret. /oauth/token issues a one-hour bearer token only when the
 * device id and its secret match, and the account's username and password come as client_id and
 * client_secret. /scans stores the form only while its access_token query parameter names an
 * unexpired token. getScans returns a copy of the stored forms, and expireTokens sets every expiry
 * to zero, so later uploads get 401.
 */
public class Backend
{
    public static final int PORT = 18089;
    private static final long LIFETIME_SECONDS = 3600;
    private static final SecureRandom random = new SecureRandom();

    private final HttpServer server;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();  // username -> password
    private final Map<String, String[]> devices = new ConcurrentHashMap<>(); // device_id -> {secret, username}
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();      // token -> expiry, epoch ms
    private final List<Map<String, String>> scans = new CopyOnWriteArrayList<>();

    private Backend(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/devices", exchange -> serve(exchange, this::register));
        server.createContext("/oauth/token", exchange -> serve(exchange, this::token));
        server.createContext("/scans", exchange -> serve(exchange, form -> upload(form, query(exchange, "access_token"))));
    }

    public static Backend start(int port) throws IOException
    {
        Backend backend = new Backend(port);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("backend stand-in on http://localhost:" + port + "/");
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The form fields of each scan uploaded, in order. */
    public List<Map<String, String>> getScans()
    {
        return new ArrayList<>(scans);
    }

    /** Ends every token issued so far, as time would. */
    public void expireTokens()
    {
        tokens.replaceAll((token, expiry) -> 0L);
    }

    /** A new account, or a known one with its password, gets the device a fresh secret. */
    private Answer register(Map<String, String> form)
    {
        String user = form.get("username"), pass = form.get("password"), device = form.get("device_id");
        if (user == null || pass == null || device == null)
            return new Answer(400, "{\"error\":\"invalid_request\"}");
        if (!pass.equals(accounts.computeIfAbsent(user, u -> pass)))
            return new Answer(401, "{\"error\":\"invalid_grant\"}");
        String secret = randomText();
        devices.put(device, new String[] { secret, user });
        return new Answer(200, "{\"result\":\"" + secret + "\"}");
    }

    /** The device (username, password = its secret) and its account (client_id, client_secret). */
    private Answer token(Map<String, String> form)
    {
        if (!"password".equals(form.get("grant_type")))
            return new Answer(400, "{\"error\":\"unsupported_grant_type\"}");
        String[] device = devices.get(form.getOrDefault("username", ""));
        if (device == null || !device[0].equals(form.get("password")) || !device[1].equals(form.get("client_id"))
                || !accounts.get(device[1]).equals(form.get("client_secret")))
            return new Answer(401, "{\"error\":\"invalid_client\"}");
        String token = randomText();
        long now = System.currentTimeMillis();
        tokens.put(token, now + LIFETIME_SECONDS * 1000);
        return new Answer(200, "{\"access_token\":\"" + token + "\",\"refresh_token\":\"" + randomText()
                + "\",\"token_type\":\"bearer\",\"expires_in\":" + LIFETIME_SECONDS + ",\"issued_at\":" + now + "}");
    }

    private Answer upload(Map<String, String> form, String token)
    {
        Long expiry = token == null ? null : tokens.get(token);
        if (expiry == null || System.currentTimeMillis() >= expiry)
            return new Answer(401, "{\"error\":\"invalid_token\"}");
        scans.add(form);
        return new Answer(200, "{\"message\":\"scan " + scans.size() + " received\"}");
    }

    private static String randomText()
    {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02x", b));
        return text.toString();
    }

    private static String query(HttpExchange exchange, String name)
    {
        return decode(exchange.getRequestURI().getRawQuery()).get(name);
    }

    private static Map<String, String> decode(String text)
    {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** A POST's form, URL-decoded, gets the handler's answer as JSON. */
    private static void serve(HttpExchange exchange, Function<Map<String, String>, Answer> handler) throws IOException
    {
        Answer answer = !exchange.getRequestMethod().equals("POST") ? new Answer(405, "{\"error\":\"method_not_allowed\"}")
                : handler.apply(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        byte[] body = answer.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(answer.code(), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private record Answer(int code, String body) {}
}
