/*
 * Checked exception with only a message; the tests show getUserInfo throwing it for malformed or
 * mis-signed tokens.
 */
package kh.gov.camdx.camdigikey.client.exception;

/**
 * The type Invalid token signature exception.
 *
 */
public class InvalidTokenSignatureException extends Exception {
    /**
     * Instantiates a new exception.
     *
     * @param message the message
     */
    public InvalidTokenSignatureException(String message) {
        super(message);
    }
}
