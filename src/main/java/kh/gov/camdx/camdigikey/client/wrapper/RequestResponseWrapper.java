/*
 * Adds and removes the one-key "data" envelope that CamDigiKey messages travel in: requests pass
 * through wrapRequest before sending and replies pass through unwrapResponse after.
 */
package kh.gov.camdx.camdigikey.client.wrapper;

import java.util.HashMap;

import org.springframework.stereotype.Component;

/**
 * Puts requests to CamDigiKey into their envelope and takes replies out of theirs.
 *
 */
@Component
public class RequestResponseWrapper {
    /**
     * Wraps the request as {"data": request}.
     *
     * @param request the request
     * @return the wrapped request
     */
    public HashMap<String, Object> wrapRequest(HashMap<String, Object> request) {
        HashMap<String, Object> wrapped = new HashMap<>();
        // The request map is stored by reference, so later changes to it show in the wrapped map.
        wrapped.put("data", request);
        return wrapped;
    }

    /**
     * Unwraps the reply: the map under "data", which holds the server's "error" code and its own "data".
     *
     * @param response the wrapped response
     * @return the unwrapped response
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> unwrapResponse(HashMap<String, Object> response) {
        // Gives null when the reply has no "data" key, and throws ClassCastException when that
        // value is not a HashMap.
        return (HashMap<String, Object>) response.get("data");
    }
}
