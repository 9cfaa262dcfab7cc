/*
 * Acts as the client side of a single sign-on exchange. Each public method builds a small request
 * map, usually clientId plus a token or the configured domain, and sends it through
 * requestToServer to a fixed path on the configured server. Before a token is sent,
 * validateTokenSignature splits it into three dot-separated parts, digests header.payload and
 * checks the third part against the public key of the certificate from SignerCertificateService. A
 * bad signature makes the token methods throw InvalidTokenSignatureException. Transport, status
 * and parsing failures inside requestToServer are logged and come back as a null result.
 * validateJwt combines the local check and a server status query into an is_valid/payload answer.
 */
package kh.gov.camdx.camdigikey.client.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kh.gov.camdx.camdigikey.client.configuration.CamDigiKeyConfiguration;
import kh.gov.camdx.camdigikey.client.connection.WebClientFactory;
import kh.gov.camdx.camdigikey.client.crypto.DigestHelper;
import kh.gov.camdx.camdigikey.client.crypto.SignatureHelper;
import kh.gov.camdx.camdigikey.client.crypto.impl.SignatureHelperImpl;
import kh.gov.camdx.camdigikey.client.exception.InvalidAccessTokenTypeException;
import kh.gov.camdx.camdigikey.client.exception.InvalidTokenSignatureException;
import kh.gov.camdx.camdigikey.client.service.ClientDomainService;
import kh.gov.camdx.camdigikey.client.service.SSOAuthenticationService;
import kh.gov.camdx.camdigikey.client.service.SignerCertificateService;
import kh.gov.camdx.camdigikey.client.utility.ErrorLogUtility;
import kh.gov.camdx.camdigikey.client.wrapper.RequestResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * The type Sso authentication service.
 *
 */
@Component
public class SSOAuthenticationServiceImpl implements SSOAuthenticationService {
    /**
     * The constant log.
     */
    private static final Logger log = LoggerFactory.getLogger(SSOAuthenticationServiceImpl.class);

    /**
     * The constant STATUS_ACCESS_TOKEN_ACTIVE.
     */
    public static final int STATUS_ACCESS_TOKEN_ACTIVE = 1;

    private final CamDigiKeyConfiguration camDigiKeyConfiguration;
    private final RequestResponseWrapper requestResponseWrapper;
    private final WebClientFactory webClientFactory;
    private final ObjectMapper objectMapper;
    private final ErrorLogUtility errorLogUtility;
    /**
     * Hashes the header.payload text before the signature is checked, so the signature helper
     * receives a digest rather than the raw text.
     */
    private final DigestHelper digestHelper;
    /**
     * Provides the certificate whose public key validates every token signature.
     */
    private final SignerCertificateService signerCertificateService;
    private final ClientDomainService clientDomainService;

    /**
     * Instantiates a new Sso authentication service.
     *
     * @param camDigiKeyConfiguration the cam digi key configuration
     * @param requestResponseWrapper the request response wrapper
     * @param webClientFactory the web client factory
     * @param objectMapper the object mapper
     * @param errorLogUtility the error log utility
     * @param digestHelper the digest helper
     * @param signerCertificateService the signer certificate service
     * @param clientDomainService the client domain service
     */
    public SSOAuthenticationServiceImpl(
            CamDigiKeyConfiguration camDigiKeyConfiguration,
            RequestResponseWrapper requestResponseWrapper,
            WebClientFactory webClientFactory,
            ObjectMapper objectMapper,
            @Qualifier("client_library_error_util") ErrorLogUtility errorLogUtility,
            DigestHelper digestHelper,
            SignerCertificateService signerCertificateService,
            ClientDomainService clientDomainService
    ) {
        this.camDigiKeyConfiguration = camDigiKeyConfiguration;
        this.requestResponseWrapper = requestResponseWrapper;
        this.webClientFactory = webClientFactory;
        this.objectMapper = objectMapper;
        this.errorLogUtility = errorLogUtility;
        this.digestHelper = digestHelper;
        this.signerCertificateService = signerCertificateService;
        this.clientDomainService = clientDomainService;
    }

    /**
     * Validate JWT.
     *
     * @param jwt the jwt token
     * @return the hash map of result
     */
    @Override
    public HashMap<String, Object> validateJwt(String jwt) {
        // The split and the indexing run outside the try block. A null token, or one with fewer
        // than three parts, throws here instead of producing the invalid result below.
        String[] chunks = jwt.split("\\.");
        String header = chunks[0];
        String payload = chunks[1];
        String signature = chunks[2];

        String data = header.concat(".").concat(payload);
        byte[] sig = decodeSignature(signature);
        HashMap<String, Object> result = new HashMap<>();
        try {
            // The signature is checked locally before the server is asked for the token status.
            // getAccessTokenStatus repeats the same check before sending.
            if (validateTokenSignature(jwt)) {

                // If requestToServer returned null, calling get on it throws NullPointerException.
                // The catch below turns that into the invalid result.
                HashMap<String, Object> response = (HashMap<String, Object>) getAccessTokenStatus(jwt).get("data");
                // A status of false falls through to the invalid result. A missing status throws
                // on unboxing, which is caught the same way.
                if ((Boolean)response.get("status")) {
                    result.put("is_valid", response.get("status"));
                    // The payload is the data map returned by the status endpoint, not a locally
                    // decoded JWT payload.
                    result.put("payload", response);
                    return result;
                }
            }
        } catch (Exception exception) {
            log.error(errorLogUtility.getErrorStackTrace(exception));
        }
        // Reached on a bad signature, an inactive status or any caught exception. In every such
        // case is_valid is false and payload is null.
        result.put("is_valid", false);
        result.put("payload", null);
        return result;
    }

    /**
     * Get organization access token.
     * @throws InvalidTokenSignatureException the invalid token signature exception
     * @return the hash map of result
     */
    @Override
    public HashMap<String, Object> getOrganizationAccessToken() throws InvalidTokenSignatureException {
        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("domain", camDigiKeyConfiguration.getClientDomain());
        // requestedDate is the current time in epoch milliseconds.
        request.put("requestedDate", new Date().getTime());

        // This request carries no token, so no local signature check precedes it. The result is
        // null if the call fails.
        return requestToServer(request, "/api/v3.0/authentication/service-account/organization-access-token");
    }

    /**
     * Get login token.
     * @throws InvalidTokenSignatureException the invalid token signature exception
     * @return the hash map of result
     */
    @Override
    public HashMap<String, Object> getLoginToken() throws InvalidTokenSignatureException {
        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("domain", camDigiKeyConfiguration.getClientDomain());
        request.put("requestedDate", new Date().getTime());

        return requestToServer(request, "/api/v3.0/authentication/service-account/login-token");
    }

    @Override
    public HashMap<String, Object> getLoginToken(Map<String, String> callbackVars) throws InvalidTokenSignatureException {
        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("domain", camDigiKeyConfiguration.getClientDomain());
        request.put("requestedDate", new Date().getTime());
        // The request is the same as the no-argument overload, plus callbackVars sent as a nested
        // object.
        request.put("callbackVars", callbackVars);

        return requestToServer(request, "/api/v3.0/authentication/service-account/login-token");
    }

    /**
     * Get user access token by auth code.
     *
     * @param authCode the auth code
     * @throws InvalidTokenSignatureException the invalid token signature exception
     * @throws UnsupportedEncodingException the unsupported encoding exception
     * @return the hash map of result
     */
    @Override
    public HashMap<String, Object> getUserAccessToken(String authCode) throws InvalidTokenSignatureException, UnsupportedEncodingException {
        // The signature is checked on the token as given. validateTokenSignature URL-decodes a
        // token that contains '%' before splitting it.
        if (!validateTokenSignature(authCode)) {
            throw new InvalidTokenSignatureException("Invalid auth token signature.");
        }

        // Only a token containing '%' is decoded, so an already plain token is sent unchanged. For
        // example, a token with "%2E" in place of each dot reaches the server with real dots.
        if (authCode.contains("%")) {
            authCode = URLDecoder.decode(authCode, "UTF-8");
        }

        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        // The auth code travels under the key "authToken", with no domain field.
        request.put("authToken", authCode);

        return requestToServer(request, "/api/v3.0/authentication/service-account/access-token");
    }

    @Override
    public HashMap<String, Object> getUserInfo(String accessToken) throws InvalidTokenSignatureException {
        // Only a token that passes the local signature check is sent to the verification endpoint.
        if (!validateTokenSignature(accessToken)) {
            throw new InvalidTokenSignatureException("Invalid user access token signature.");
        }

        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("accessToken", accessToken);

        HashMap<String, Object> response = requestToServer(request, "/api/v3.0/authentication/service-account/access-token/verification");
        // A failed call (null) or a non-zero error code returns the server response as it came. On
        // success the caller gets a map holding only "payload".
        if (response == null || (Integer)response.get("error") != 0) {
            return response;
        }

        // The server's "data" value is moved under the key "payload", and the rest of the server
        // response is dropped.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("payload", response.get("data"));

        return payload;
    }

    /**
     * Refresh user access token.
     *
     * @param accessToken the access token that want to renew
     * @throws InvalidTokenSignatureException the invalid token signature exception
     * @return the hash map of result
     */
    @Override
    public HashMap<String, Object> refreshUserAccessToken(String accessToken) throws InvalidTokenSignatureException {
        // Same local signature check as the other token methods. The server is contacted only for
        // a token that passes it.
        if (!validateTokenSignature(accessToken)) {
            throw new InvalidTokenSignatureException("Invalid user access token signature.");
        }

        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("accessToken", accessToken);

        return requestToServer(request, "/api/v3.0/authentication/service-account/refresh-access-token");
    }

    /**
     * Get access token status.
     *
     * @param accessToken the access token
     * @throws InvalidTokenSignatureException the invalid token signature exception
     * @return the hash map of result
     */
    @Override
    public HashMap<String, Object> getAccessTokenStatus(String accessToken) throws InvalidTokenSignatureException {
        // This is the endpoint validateJwt relies on. Its "data" map must hold a Boolean "status"
        // for validateJwt to report the token as valid.
        if (!validateTokenSignature(accessToken)) {
            throw new InvalidTokenSignatureException("Invalid user access token signature.");
        }

        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("accessToken", accessToken);

        return requestToServer(request, "/api/v3.0/authentication/service-account/access-token/status");
    }

    /**
     * Logout by access token.
     *
     * @param accessToken the access token to signed out user.
     * @throws InvalidTokenSignatureException the invalid token signature exception
     * @return the hash map of result
     */
    @Override
    public HashMap<String, Object> logoutAccessToken(String accessToken) throws InvalidTokenSignatureException {
        // A token whose signature fails is rejected locally, and no logout request reaches the
        // server.
        if (!validateTokenSignature(accessToken)) {
            throw new InvalidTokenSignatureException("Invalid user access token signature.");
        }

        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("accessToken", accessToken);

        return requestToServer(request, "/api/v3.0/authentication/service-account/access-token/logout");
    }

    /**
     * Lookup user profile by accessToken
     * @param accessToken the access token
     * @param personalCode the personal code of the user to look up
     * @return the hash map of result
     */
    @Override
    public HashMap<String, Object> lookupUserProfile(String accessToken,String personalCode) throws InvalidTokenSignatureException{
        // Unlike the other access-token calls, this request also sends the configured domain and
        // the personal code being looked up.
        if (!validateTokenSignature(accessToken)) {
            throw new InvalidTokenSignatureException("Invalid access token signature");
        }

        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId",camDigiKeyConfiguration.getClientId());
        request.put("domain",camDigiKeyConfiguration.getClientDomain());
        request.put("accessToken",accessToken);
        request.put("personalCode",personalCode);

        return requestToServer(request, "/api/v3.0/authentication/service-account/lookup");
    }

    @Override
    public HashMap<String, Object> verifyAccountToken(String accountToken) throws InvalidTokenSignatureException {
        // The account token must carry the same signature as access tokens. It is sent together
        // with clientId and the configured domain.
        if (!validateTokenSignature(accountToken)) {
            throw new InvalidTokenSignatureException("Invalid access token signature");
        }

        HashMap<String, Object> request = new HashMap<>();
        request.put("clientId", camDigiKeyConfiguration.getClientId());
        request.put("domain", camDigiKeyConfiguration.getClientDomain());
        request.put("accountToken", accountToken);

        return requestToServer(request, "/api/v3.0/authentication/service-account/lookup/user-profile");
    }




    /**
     * Returns the unwrapped response map, or null for a non-2xx status, an empty body or any
     * exception. Every caller must be ready for null.
     */
    private HashMap<String, Object> requestToServer(HashMap<String, Object> request, String url) {
        try {
            // The plain request map is wrapped before sending, and the reply is unwrapped by the
            // same component, so both directions pass through RequestResponseWrapper.
            HashMap<String, Object> wrapRequest = requestResponseWrapper.wrapRequest(request);

            // A WebClient is requested from the factory for each call, built for the full URL of
            // the base address plus the endpoint path.
            WebClient webClient = webClientFactory.getWebClient(String.format("%s%s", camDigiKeyConfiguration.getServerBasedUrl(), url));
            WebClient.RequestBodyUriSpec requestBodyUriSpec = webClient.post();
            requestBodyUriSpec.body(BodyInserters.fromValue(wrapRequest));
            // exchange does not fail on error statuses, so the status is tested by hand below.
            // block waits for the response.
            ClientResponse clientResponse = requestBodyUriSpec.exchange().block();
            if (clientResponse == null || !clientResponse.statusCode().is2xxSuccessful()) {
                if (clientResponse != null) {
                    // The body of a response from exchange must be consumed or released.
                    clientResponse.releaseBody().block();
                }
                return null;
            }

            // An empty body makes block return null, which is reported as a null result.
            String responseStr = clientResponse.bodyToMono(String.class).block();
            if (responseStr == null) {
                return null;
            }

            // The JSON is parsed into a raw HashMap, so nested objects arrive as maps and numbers
            // as Integer or Long. This is why callers cast "error" to Integer.
            HashMap<String, Object> wrapResponse = objectMapper.readValue(responseStr, HashMap.class);

            return requestResponseWrapper.unwrapResponse(wrapResponse);
        } catch (Exception e) {
            // Failures while wrapping, connecting, reading, parsing or unwrapping are only logged.
            // The method then falls through to return null.
            log.error(errorLogUtility.getErrorStackTrace(e));
        }

        return null;
    }

    /**
     * Returns true only when the token has exactly three dot-separated parts and the third
     * verifies against the digest of the first two, using the signer certificate's key. Every
     * failure is logged and yields false.
     */
    private Boolean validateTokenSignature(String token) {
        try {
            String[] tokenParts;
            try {
                // A URL-encoded token is decoded before splitting. A malformed escape or a null
                // token is caught and reported as a format error.
                if (token.contains("%")) {
                    tokenParts = URLDecoder.decode(token, "UTF-8").split("\\.");
                } else {
                    tokenParts = token.split("\\.");
                }
            } catch (Exception e) {
                throw new InvalidAccessTokenTypeException("invalid.token.format");
            }

            // For example, "a.b" gives two parts and "a.b.c.d" gives four, and both are rejected.
            // String.split drops trailing empty strings, so "a.b." also gives two parts.
            if (tokenParts.length != 3) {
                throw new InvalidAccessTokenTypeException("invalid.token.format");
            }

            // The signed input is the first two parts joined by a single dot.
            String combineStr = String.format("%s.%s", tokenParts[0], tokenParts[1]);

            // getBytes uses the platform default charset. Token parts are Base64 text and
            // therefore ASCII.
            byte[] dataToCheck = digestHelper.digest(combineStr.getBytes());
            // The certificate may come from the stored copy or from a fresh server fetch with
            // chain verification. Either failing lands in the catch and yields false.
            X509Certificate signerCertificate = signerCertificateService.signerCertificate();
            SignatureHelper signatureHelper = new SignatureHelperImpl(signerCertificate.getPublicKey());

            // A signature that is not valid Base64 makes decodeSignature throw, which is caught
            // and yields false.
            return signatureHelper.validateSignature(dataToCheck, decodeSignature(tokenParts[2]));
        } catch (Exception e) {
            log.error(errorLogUtility.getErrorStackTrace(e));
        }

        return false;
    }

    /**
     * A '-' or '_' anywhere selects the URL-safe alphabet; otherwise the standard decoder is used.
     * For example, "ab-c" goes to the URL decoder and "ab+c" to the standard one. Neither decoder
     * requires '=' padding.
     */
    private static byte[] decodeSignature(String signature) {
        return (Pattern.compile("[-_]").matcher(signature).find() ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(signature.getBytes());
    }

}
