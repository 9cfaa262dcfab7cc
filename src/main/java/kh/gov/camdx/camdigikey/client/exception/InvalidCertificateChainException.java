/*
 * Checked exception with only a message, thrown by signerCertificate when the fetched chain does
 * not verify.
 */
package kh.gov.camdx.camdigikey.client.exception;

/**
 * The type Invalid certificate chain exception.
 *
 */
public class InvalidCertificateChainException extends Exception {
    /**
     * Instantiates a new exception.
     *
     * @param message the message
     */
    public InvalidCertificateChainException(String message) {
        super(message);
    }
}
