package kh.gov.camdx.camdigikey.client.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The interface Signature helper.
 *
 */
public interface SignatureHelper {
    /**
     * Validates an RSA PKCS#1 v1.5 signature over a SHA-256 digest, as SHA256withRSA makes it.
     *
     * @param digest the SHA-256 digest of the signed data
     * @param signature the signature
     * @return true when the signature is valid
     * @throws GeneralSecurityException the general security exception
     * @throws IOException the io exception
     */
    boolean validateSignature(byte[] digest, byte[] signature) throws GeneralSecurityException, IOException;
}
