package kh.gov.camdx.camdigikey.client.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.net.ssl.SSLException;

import kh.gov.camdx.camdigikey.client.exception.InvalidCertificateChainException;

/**
 * The interface Signer certificate service.
 *
 */
public interface SignerCertificateService {
    /**
     * Gets the certificate that signs CamDigiKey's tokens, checked against the trusted root.
     *
     * @return the signer certificate
     * @throws JsonProcessingException json processing exception
     * @throws NoSuchAlgorithmException the no such algorithm exception
     * @throws KeyStoreException the key store exception
     * @throws CertificateException the certificate exception
     * @throws SSLException the ssl exception
     * @throws UnrecoverableEntryException the unrecoverable entry exception
     * @throws InvalidNameException the invalid name exception
     * @throws InvalidCertificateChainException when the chain does not verify against the trusted root
     */
    X509Certificate signerCertificate() throws JsonProcessingException, NoSuchAlgorithmException, KeyStoreException, CertificateException, SSLException, UnrecoverableEntryException, InvalidNameException, InvalidCertificateChainException;
}
