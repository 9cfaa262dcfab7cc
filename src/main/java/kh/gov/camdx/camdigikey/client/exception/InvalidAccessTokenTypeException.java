/*
 * A checked exception carrying only a message and no cause, so callers must declare or catch it.
 */
package kh.gov.camdx.camdigikey.client.exception;

/**
 * The type Invalid access token type exception.
 *
 */
public class InvalidAccessTokenTypeException extends Exception {
    /**
     * Instantiates a new exception.
     *
     * @param message the message
     */
    public InvalidAccessTokenTypeException(String message) {
        super(message);
    }
}
