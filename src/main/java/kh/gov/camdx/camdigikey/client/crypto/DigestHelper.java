package kh.gov.camdx.camdigikey.client.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * The interface Digest helper.
 *
 */
public interface DigestHelper {
    /**
     * Digests the data with SHA-256.
     *
     * @param data the data
     * @return the digest
     * @throws NoSuchAlgorithmException the no such algorithm exception
     */
    byte[] digest(byte[] data) throws NoSuchAlgorithmException;
}
