/*
 * Runs each SSOAuthenticationService call against the server at serverBasedUrl and gets real
 * tokens through the full login flow. That flow takes a login token, makes the sign-in request a
 * browser would make, then exchanges the auth token for an access token. The helpers data, signIn
 * and accessToken chain these steps, so most tests start from a fresh user access token.
 */
package kh.gov.camdx.camdigikey.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kh.gov.camdx.camdigikey.client.configuration.CamDigiKeyConfiguration;
import kh.gov.camdx.camdigikey.client.connection.WebClientFactory;
import kh.gov.camdx.camdigikey.client.exception.InvalidTokenSignatureException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SSOAuthenticationServiceTest extends StandInTest {
    @Autowired
    SSOAuthenticationService sso;
    @Autowired
    WebClientFactory webClientFactory;
    @Autowired
    CamDigiKeyConfiguration camDigiKeyConfiguration;

    @SuppressWarnings("unchecked")
    static <T> T data(Map<String, Object> reply, String key) {
        // Fails with the server's message when error is not 0, so the lookup below never runs on
        // an error reply.
        assertEquals(0, reply.get("error"), String.valueOf(reply.get("message")));
        // T is inferred from the assignment target, so an unexpected value type fails there with
        // ClassCastException.
        return (T) ((Map<String, Object>) reply.get("data")).get(key);
    }

    /** The browser's step: signs a test person in at the stand-in with a new login token. */
    Map<?, ?> signIn(Map<String, String> callbackVars) throws Exception {
        String loginToken = data(sso.getLoginToken(callbackVars), "loginToken");
        // The login token goes in as a URI variable so WebClient encodes it. Signing in as
        // personal code 100000001 returns the auth token and any callback variables under data.
        Map<?, ?> reply = webClientFactory.getWebClient(camDigiKeyConfiguration.getServerBasedUrl() + "/login").get()
                .uri(uri -> uri.queryParam("loginToken", "{token}").queryParam("personalCode", "100000001").build(loginToken))
                .retrieve().bodyToMono(Map.class).block();
        return (Map<?, ?>) reply.get("data");
    }

    String accessToken() throws Exception {
        return data(sso.getUserAccessToken((String) signIn(Map.of()).get("authToken")), "accessToken");
    }

    @Test
    void organizationAccessToken() throws Exception {
        String token = data(sso.getOrganizationAccessToken(), "accessToken");
        // A JWT is a header, a payload and a signature joined by dots, so it has three parts.
        assertEquals(3, token.split("\\.").length);
    }

    @Test
    void loginTokenKeepsCallbackVars() throws Exception {
        // The callback variables given with the login token come back unchanged after sign-in.
        assertEquals(Map.of("state", "s1", "page", "home"), signIn(Map.of("state", "s1", "page", "home")).get("callbackVars"));
        assertNotNull(data(sso.getLoginToken(), "loginToken"));
    }

    @Test
    void userAccessTokenFromAuthCode() throws Exception {
        assertNotNull(accessToken());
    }

    @Test
    void percentEncodedAuthCodeIsAccepted() throws Exception {
        String authCode = URLEncoder.encode((String) signIn(Map.of()).get("authToken"), StandardCharsets.UTF_8);
        // Makes sure the auth token has padding to encode, so the service really receives a
        // percent-encoded code.
        assertTrue(authCode.contains("%3D"));
        assertNotNull(data(sso.getUserAccessToken(authCode), "accessToken"));
    }

    @Test
    void userInfo() throws Exception {
        Map<?, ?> payload = (Map<?, ?>) sso.getUserInfo(accessToken()).get("payload");
        assertEquals("100000001", payload.get("personalCode"));
    }

    @Test
    void userInfoHandsBackTheReplyOfAnError() throws Exception {
        // The user-info call refuses an organization token, so the reply itself comes back with
        // its error and message and no payload.
        HashMap<String, Object> reply = sso.getUserInfo(data(sso.getOrganizationAccessToken(), "accessToken"));
        assertNotEquals(0, reply.get("error"));
        assertNotNull(reply.get("message"));
        assertFalse(reply.containsKey("payload"));

        String token = accessToken();
        String url = camDigiKeyConfiguration.getServerBasedUrl();
        // The configuration bean is shared with the other tests, so the finally block restores the
        // URL; the failed call yields null, not an exception.
        camDigiKeyConfiguration.setServerBasedUrl(url + "/down");
        try {
            assertNull(sso.getUserInfo(token));
        } finally {
            camDigiKeyConfiguration.setServerBasedUrl(url);
        }
    }

    @Test
    void refreshEndsTheOldToken() throws Exception {
        String old = accessToken();
        String renewed = data(sso.refreshUserAccessToken(old), "accessToken");
        // Refreshing ends the old token at the server, while the new token is active.
        assertEquals(false, data(sso.getAccessTokenStatus(old), "status"));
        assertEquals(true, data(sso.getAccessTokenStatus(renewed), "status"));
    }

    @Test
    void accessTokenStatus() throws Exception {
        assertEquals(true, data(sso.getAccessTokenStatus(accessToken()), "status"));
    }

    @Test
    void validateJwt() throws Exception {
        HashMap<String, Object> result = sso.validateJwt(accessToken());
        assertEquals(true, result.get("is_valid"));
        // validateJwt puts the status reply under payload, whose status is true for an active
        // token.
        assertEquals(true, ((Map<?, ?>) result.get("payload")).get("status"));
        // The URL-safe form has a good signature, but the stand-in knows only the form it issued.
        assertEquals(false, sso.validateJwt(accessToken().replace('+', '-').replace('/', '_')).get("is_valid"));
    }

    @Test
    void logout() throws Exception {
        String token = accessToken();
        assertEquals(0, sso.logoutAccessToken(token).get("error"));
        // The token is unchanged, but once it is logged out the status check makes validateJwt
        // report it as not valid.
        assertEquals(false, sso.validateJwt(token).get("is_valid"));
    }

    @Test
    void lookupAndVerifyAccountToken() throws Exception {
        HashMap<String, Object> found = sso.lookupUserProfile(accessToken(), "100000002");
        assertEquals("Chan Sophea", data(found, "name"));
        String accountToken = data(found, "accountToken");
        assertEquals("100000002", data(sso.verifyAccountToken(accountToken), "personalCode"));
    }

    @Test
    void tokensWithAWrongSignaturePartCountOrEncodingAreRefused() throws Exception {
        String token = accessToken();
        String[] parts = token.split("\\.");
        String otherToken = data(sso.getOrganizationAccessToken(), "accessToken");
        // The header and payload of the user token with the signature of the organization token:
        // well formed, but the signature does not match.
        String wrongSignature = parts[0] + "." + parts[1] + "." + otherToken.split("\\.")[2];
        String fourParts = token + "." + parts[2];

        // validateJwt reports these tokens as not valid instead of throwing.
        assertEquals(false, sso.validateJwt(wrongSignature).get("is_valid"));
        assertEquals(false, sso.validateJwt(fourParts).get("is_valid"));
        // A mismatched signature, four parts, two parts, and characters outside Base64 each make
        // getUserInfo throw.
        for (String bad : new String[] {wrongSignature, fourParts, parts[0] + "." + parts[1], token.replace('+', '*') + "*"}) {
            assertThrows(InvalidTokenSignatureException.class, () -> sso.getUserInfo(bad));
        }
        // The genuine token stays active after all the refused calls.
        assertEquals(true, data(sso.getAccessTokenStatus(token), "status"));
    }
}
