package kh.gov.camdx.camdigikey.client.service;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import kh.gov.camdx.camdigikey.client.exception.InvalidTokenSignatureException;

/**
 * The interface Sso authentication service. Each call but validateJwt returns the unwrapped reply
 * of CamDigiKey, or null when the call failed.
 *
 */
public interface SSOAuthenticationService {
    /**
     * Validates a JWT: its signature, then its status at CamDigiKey.
     *
     * @param jwt the jwt token
     * @return "is_valid" and the status "payload"
     */
    HashMap<String, Object> validateJwt(String jwt);

    /**
     * Gets an organization access token.
     *
     * @return the hash map of result
     * @throws InvalidTokenSignatureException the invalid token signature exception
     */
    HashMap<String, Object> getOrganizationAccessToken() throws InvalidTokenSignatureException;

    /**
     * Gets a login token.
     *
     * @return the hash map of result
     * @throws InvalidTokenSignatureException the invalid token signature exception
     */
    HashMap<String, Object> getLoginToken() throws InvalidTokenSignatureException;

    /**
     * Gets a login token that keeps the callback variables.
     *
     * @param callbackVars the callback variables
     * @return the hash map of result
     * @throws InvalidTokenSignatureException the invalid token signature exception
     */
    HashMap<String, Object> getLoginToken(Map<String, String> callbackVars) throws InvalidTokenSignatureException;

    /**
     * Gets a user access token by auth code.
     *
     * @param authCode the auth code, plain or percent-encoded
     * @return the hash map of result
     * @throws InvalidTokenSignatureException the invalid token signature exception
     * @throws UnsupportedEncodingException the unsupported encoding exception
     */
    HashMap<String, Object> getUserAccessToken(String authCode) throws InvalidTokenSignatureException, UnsupportedEncodingException;

    /**
     * Gets the user's profile for an access token.
     *
     * @param accessToken the access token
     * @return the "payload", or the reply when its error code is not 0
     * @throws InvalidTokenSignatureException the invalid token signature exception
     */
    HashMap<String, Object> getUserInfo(String accessToken) throws InvalidTokenSignatureException;

    /**
     * Refreshes a user access token.
     *
     * @param accessToken the access token to renew
     * @return the hash map of result
     * @throws InvalidTokenSignatureException the invalid token signature exception
     */
    HashMap<String, Object> refreshUserAccessToken(String accessToken) throws InvalidTokenSignatureException;

    /**
     * Gets the status of an access token.
     *
     * @param accessToken the access token
     * @return the hash map of result
     * @throws InvalidTokenSignatureException the invalid token signature exception
     */
    HashMap<String, Object> getAccessTokenStatus(String accessToken) throws InvalidTokenSignatureException;

    /**
     * Signs the user of the access token out.
     *
     * @param accessToken the access token
     * @return the hash map of result
     * @throws InvalidTokenSignatureException the invalid token signature exception
     */
    HashMap<String, Object> logoutAccessToken(String accessToken) throws InvalidTokenSignatureException;

    /**
     * Looks up the profile of a person.
     *
     * @param accessToken the access token
     * @param personalCode the personal code of the user to look up
     * @return the hash map of result
     * @throws InvalidTokenSignatureException the invalid token signature exception
     */
    HashMap<String, Object> lookupUserProfile(String accessToken, String personalCode) throws InvalidTokenSignatureException;

    /**
     * Verifies an account token and gets the profile it stands for.
     *
     * @param accountToken the account token
     * @return the hash map of result
     * @throws InvalidTokenSignatureException the invalid token signature exception
     */
    HashMap<String, Object> verifyAccountToken(String accountToken) throws InvalidTokenSignatureException;
}
