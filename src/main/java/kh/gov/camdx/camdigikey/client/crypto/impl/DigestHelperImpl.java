/*
 * Hashes byte arrays with SHA-256, taking a new MessageDigest on every call so no digest state is
 * shared between callers.
 */
package kh.gov.camdx.camdigikey.client.crypto.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kh.gov.camdx.camdigikey.client.crypto.DigestHelper;

import org.springframework.stereotype.Component;

/**
 * The type Digest helper.
 *
 */
@Component
public class DigestHelperImpl implements DigestHelper {

    @Override
    public byte[] digest(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
