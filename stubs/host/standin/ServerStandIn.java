/*
 * Stand-in for the servers the SDK talks to (not the project's code): the sign-in service
 * (authorization and token endpoints), the game's backup API and the cloud storage, in one small
 * HTTP server on 127.0.0.1 with a free port. It keeps its clients, users, codes, tokens and
 * stored backups in memory and checks every signature itself (javax.crypto, java.util.Base64).
 * The SDK is pointed at it with Environment.setEndpoint(server).
 */
package standin;

import com.garnevo.skewer.net.Environment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ServerStandIn implements Environment.EndpointProvider, Closeable {
    /** The header by which the browser stand-in says which user signs in. */
    public static final String USER_HEADER = "X-Signed-In-User";
    private static final long ID_TOKEN_SECONDS = 3600;

    private final String clientId;
    private final byte[] clientSecret;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> emails = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>(); // token_id -> {secret, user}
    private final Map<String, byte[]> storage = new ConcurrentHashMap<>();

    public ServerStandIn(String clientId, byte[] clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    @Override
    public String getApiEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public String getAuthEndpoint() {
        return getApiEndpoint() + "/oauth2/auth";
    }

    public void addUser(String userId, String loginEmail) {
        emails.put(userId, loginEmail);
    }

    /** The user is gone: its tokens now answer invalid_user. */
    public void removeUser(String userId) {
        emails.remove(userId);
    }

    /** An id token for the user, as the token endpoint gives it. */
    public String issueIdToken(String userId) {
        String tokenId = randomText(12);
        String tokenSecret = randomText(32);
        tokens.put(tokenId, new String[] {tokenSecret, userId});
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", getApiEndpoint());
        claims.addProperty("sub", userId);
        claims.addProperty("aud", clientId);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + ID_TOKEN_SECONDS);
        JsonArray scopes = new JsonArray();
        scopes.add("openid");
        claims.add("scopes", scopes);
        claims.addProperty("token_id", tokenId);
        claims.addProperty("token_secret", tokenSecret);
        claims.addProperty("login_email", emails.get(userId));
        return sign(claims, clientSecret);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/oauth2/auth") && method.equals("GET")) {
            authorize(exchange);
        } else if (path.equals("/token") && method.equals("POST")) {
            token(exchange);
        } else if (path.equals("/backups/main") && (method.equals("GET") || method.equals("PUT"))) {
            backupUrl(exchange);
        } else if (path.startsWith("/storage/") && method.equals("PUT")) {
            byte[] body = readAll(exchange.getRequestBody());
            String md5 = exchange.getRequestHeaders().getFirst("Content-MD5");
            if (md5 == null || !md5.equals(Base64.getEncoder().encodeToString(digest("MD5", body)))) {
                send(exchange, 400, "text/plain", "Content-MD5 does not match the body");
                return;
            }
            storage.put(path, body);
            send(exchange, 200, "text/plain", "");
        } else if (path.startsWith("/storage/") && method.equals("GET")) {
            byte[] body = storage.get(path);
            if (body == null) {
                send(exchange, 404, "text/plain", "no backup");
                return;
            }
            exchange.getResponseHeaders().set("ETag", "\"" + hex(digest("MD5", body)) + "\"");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String redirectUri = query.get("redirect_uri");
        if (redirectUri == null || !clientId.equals(query.get("client_id"))
                || !"code".equals(query.get("response_type"))) {
            send(exchange, 400, "text/plain", "bad authorization request");
            return;
        }
        String user = exchange.getRequestHeaders().getFirst(USER_HEADER);
        String location;
        if (user == null || !emails.containsKey(user)) {
            location = redirectUri + "?error=access_denied&state=" + encode(query.get("state"));
        } else {
            String code = randomText(16);
            Map<String, String> grant = new HashMap<>(query);
            grant.put("user", user);
            codes.put(code, grant);
            location = redirectUri + "?code=" + code + "&state=" + encode(query.get("state"));
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String code = form.get("code");
        Map<String, String> grant = code == null ? null : codes.remove(code);
        JsonObject assertion = verify(form.get("client_assertion"), clientSecret);
        String verifier = form.get("code_verifier");
        // The client assertion is checked for its iss and aud claims only, and it must also carry
        // the code_verifier as a claim of its own; RFC 7523 has the server check that sub equals
        // the client id and defines no code_verifier claim.
        boolean valid = grant != null && assertion != null && verifier != null
                && "authorization_code".equals(form.get("grant_type"))
                && clientId.equals(text(assertion, "iss"))
                && (getApiEndpoint() + "/token").equals(text(assertion, "aud"))
                && verifier.equals(text(assertion, "code_verifier"))
                && grant.get("redirect_uri").equals(form.get("redirect_uri"))
                && Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(digest("SHA-256", verifier.getBytes(StandardCharsets.US_ASCII)))
                        .equals(grant.get("code_challenge"));
        if (!valid) {
            send(exchange, 400, "application/json",
                    "{\"error\":\"invalid_client\",\"error_description\":\"code or client assertion refused\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("id_token", issueIdToken(grant.get("user")));
        send(exchange, 200, "application/json", answer.toString());
    }

    private void backupUrl(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] parts = authorization == null ? new String[0] : authorization.split("\\.");
        JsonObject claims = parts.length == 3 ? decode(parts[1]) : null;
        String[] token = claims == null ? null : tokens.get(text(claims, "token_id"));
        String query = exchange.getRequestURI().getRawQuery();
        String request = exchange.getRequestMethod() + "&" + exchange.getRequestURI().getRawPath()
                + (query == null ? "" : "?" + query);
        boolean valid = token != null && authorization.startsWith("Bearer ")
                && verify(authorization.substring("Bearer ".length()), Base64.getUrlDecoder().decode(token[0])) != null
                && token[1].equals(text(claims, "sub"))
                && hex(digest("SHA-256", request.getBytes(StandardCharsets.UTF_8))).equals(text(claims, "request_hash"));
        if (!valid) {
            send(exchange, 403, "application/json", "{\"error\":\"invalid_token\"}");
        } else if (!emails.containsKey(token[1])) {
            send(exchange, 403, "application/json", "{\"error\":\"invalid_user\"}");
        } else {
            JsonObject answer = new JsonObject();
            answer.addProperty("request_url", getApiEndpoint() + "/storage/" + encode(token[1]));
            answer.addProperty("user_id", token[1]);
            send(exchange, 200, "application/json", answer.toString());
        }
    }

    /** The claims of an HS256 compact JWS signed with key and not expired, or null. */
    private static JsonObject verify(String jws, byte[] key) {
        String[] parts = jws == null ? new String[0] : jws.split("\\.");
        if (parts.length != 3 || !"HS256".equals(text(decode(parts[0]), "alg"))) {
            return null;
        }
        byte[] expected = hmac(parts[0] + "." + parts[1], key);
        if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
            return null;
        }
        JsonObject claims = decode(parts[1]);
        // A JWS without an exp claim is refused, although RFC 7519 makes exp optional.
        boolean live = claims.has("exp") && claims.get("exp").getAsLong() > System.currentTimeMillis() / 1000;
        return live ? claims : null;
    }

    private static String sign(JsonObject claims, byte[] key) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String content = encoder.encodeToString("{\"typ\":\"JWT\",\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return content + "." + encoder.encodeToString(hmac(content, key));
    }

    private static byte[] hmac(String content, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject decode(String part) {
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    private String randomText(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                values.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String encode(String value) throws IOException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
