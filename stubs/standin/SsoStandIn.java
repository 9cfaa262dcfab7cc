/*
 * A stand-in of the CamDigiKey SSO server, for the library's tests and example only; it is not the
 * real server. It answers the calls the library makes, over HTTPS that requires a client
 * certificate issued by the stand-in root, with JWTs signed by the stand-in signer key. Its keys
 * come from stubs/keys.sh. Sign-in is plain: a known personal code is enough.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class SsoStandIn {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String SERVICE = "/api/v3.0/authentication/service-account/";
    private static final long TOKEN_SECONDS = 3600;
    private static final byte[] HEADER = "{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8);
    /** The test people: personal code and name. */
    private static final Map<String, String> PEOPLE = Map.of("100000001", "Sok Dara", "100000002", "Chan Sophea");

    private final ObjectMapper mapper = new ObjectMapper();
    /** The payload of each token issued, while it is active. */
    private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();
    private final List<String> domains;
    private final List<String> certificateChain;
    private final PrivateKey signerKey;
    private final HttpsServer server;

    /**
     * Starts the stand-in: PORT (0 for a free one), KEYS_DIR, then the client domains it lists.
     */
    public static void main(String[] args) throws Exception {
        SsoStandIn standIn = new SsoStandIn(Integer.parseInt(args[0]), Path.of(args[1]), Arrays.asList(args).subList(2, args.length));
        System.out.println("SSO stand-in listening on https://localhost:" + standIn.port());
    }

    public SsoStandIn(int port, Path keys, List<String> domains) throws Exception {
        this.domains = domains;
        signerKey = (PrivateKey) load(keys.resolve("signer.p12")).getKey("signer", PASSWORD);
        certificateChain = List.of(Files.readString(keys.resolve("signer.pem")), Files.readString(keys.resolve("root.pem")));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(load(keys.resolve("server.p12")), PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(load(keys.resolve("truststore.p12")));
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = ssl.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private static KeyStore load(Path path) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(path)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object reply;
        try {
            if (path.equals("/api/v3.0/service-account/domain")) {
                reply = result(0, "OK", domains);
            } else if (path.equals("/api/v3.0/authentication/certificates/access-token")) {
                reply = result(0, "OK", certificateChain);
            } else if (path.equals("/login")) {
                reply = login(exchange.getRequestURI().getRawQuery());
            } else if (path.startsWith(SERVICE) && exchange.getRequestMethod().equals("POST")) {
                Map<?, ?> request = (Map<?, ?>) mapper.readValue(exchange.getRequestBody(), Map.class).get("data");
                reply = Map.of("data", service(path.substring(SERVICE.length()), request));
            } else {
                status = 404;
                reply = result(404, "not found", null);
            }
        } catch (Exception e) {
            status = 400;
            reply = result(400, e.toString(), null);
        }
        byte[] body = mapper.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The browser's sign-in step: a login token and a personal code give an auth token. */
    private Map<String, Object> login(String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String token = String.valueOf(params.get("loginToken"));
        Map<String, Object> loginToken = tokens.get(token);
        String person = params.get("personalCode");
        if (!active(loginToken, "login") || !PEOPLE.containsKey(person)) {
            return result(2, "unknown or ended loginToken, or unknown personalCode", null);
        }
        tokens.remove(token);
        Object callbackVars = loginToken.get("callbackVars");
        String authToken = issue("auth", person, loginToken.get("client_id"), Map.of("callbackVars", callbackVars));
        return result(0, "OK", Map.of("authToken", authToken, "callbackVars", callbackVars));
    }

    private Map<String, Object> service(String operation, Map<?, ?> request) throws Exception {
        Object clientId = request.get("clientId");
        if (clientId == null) {
            return result(1, "clientId is required", null);
        }
        switch (operation) {
            case "organization-access-token":
                return result(0, "OK", Map.of("accessToken", issue("organization", clientId, clientId, Map.of())));
            case "login-token":
                Object callbackVars = request.get("callbackVars") == null ? Map.of() : request.get("callbackVars");
                return result(0, "OK", Map.of("loginToken", issue("login", clientId, clientId, Map.of("callbackVars", callbackVars))));
            case "access-token/status":
                return result(0, "OK", Map.of("status", active(tokens.get(String.valueOf(request.get("accessToken"))), "access")));
            default:
        }
        String field = operation.equals("access-token") ? "authToken" : operation.equals("lookup/user-profile") ? "accountToken" : "accessToken";
        String token = String.valueOf(request.get(field));
        Map<String, Object> payload = tokens.get(token);
        if (!active(payload, field.replace("Token", ""))) {
            return result(2, "unknown or ended " + field, null);
        }
        String person = (String) payload.get("sub");
        switch (operation) {
            case "access-token":
            case "refresh-access-token":
                tokens.remove(token);
                return result(0, "OK", Map.of("accessToken", issue("access", person, clientId, Map.of())));
            case "access-token/verification":
            case "lookup/user-profile":
                return result(0, "OK", profile(person));
            case "access-token/logout":
                tokens.remove(token);
                return result(0, "OK", null);
            case "lookup":
                String personalCode = String.valueOf(request.get("personalCode"));
                if (!PEOPLE.containsKey(personalCode)) {
                    return result(3, "unknown personalCode", null);
                }
                Map<String, Object> profile = profile(personalCode);
                profile.put("accountToken", issue("account", personalCode, clientId, Map.of()));
                return result(0, "OK", profile);
            default:
                return result(4, "unknown operation " + operation, null);
        }
    }

    private static Map<String, Object> profile(String personalCode) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("personalCode", personalCode);
        profile.put("name", PEOPLE.get(personalCode));
        return profile;
    }

    private static Map<String, Object> result(int error, String message, Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", error);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    private static boolean active(Map<String, Object> payload, String type) {
        return payload != null && payload.get("token_type").equals(type)
                && ((Number) payload.get("exp")).longValue() > Instant.now().getEpochSecond();
    }

    /** Issues a JWT: base64url header and payload, and their SHA256withRSA signature in padded standard Base64. */
    private String issue(String type, Object subject, Object clientId, Map<String, Object> claims) throws Exception {
        long now = Instant.now().getEpochSecond();
        Map<String, Object> payload = new LinkedHashMap<>(claims);
        payload.put("sub", subject);
        payload.put("client_id", clientId);
        payload.put("token_type", type);
        payload.put("iat", now);
        payload.put("exp", now + TOKEN_SECONDS);
        payload.put("jti", UUID.randomUUID().toString());
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String signed = encoder.encodeToString(HEADER) + "." + encoder.encodeToString(mapper.writeValueAsBytes(payload));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signerKey);
        signature.update(signed.getBytes(StandardCharsets.US_ASCII));
        String token = signed + "." + Base64.getEncoder().encodeToString(signature.sign());
        tokens.put(token, payload);
        return token;
    }
}
