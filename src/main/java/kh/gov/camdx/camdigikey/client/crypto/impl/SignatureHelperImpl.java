/*
 * Checks RSA signatures for one signer's public key when the caller holds the SHA-256 digest
 * instead of the signed data. It rebuilds the structure that SHA256withRSA signs around that
 * digest and verifies the signature over it.
 */
package kh.gov.camdx.camdigikey.client.crypto.impl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

import kh.gov.camdx.camdigikey.client.crypto.SignatureHelper;

import lombok.AllArgsConstructor;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * The type Signature helper, for the public key of a signer.
 *
 */
@AllArgsConstructor
public class SignatureHelperImpl implements SignatureHelper {

    private final PublicKey publicKey;

    @Override
    public boolean validateSignature(byte[] digest, byte[] signature) throws GeneralSecurityException, IOException {
        // NONEwithRSA checks the PKCS#1 v1.5 padding around the DER DigestInfo that SHA256withRSA signs.
        Signature verifier = Signature.getInstance("NONEwithRSA");
        verifier.initVerify(publicKey);
        // The digest must be the 32-byte SHA-256 value; any other input builds a DigestInfo that
        // cannot match, so verify returns false.
        verifier.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), digest).getEncoded());
        // A signature that is not well formed can throw SignatureException instead of returning
        // false.
        return verifier.verify(signature);
    }
}
