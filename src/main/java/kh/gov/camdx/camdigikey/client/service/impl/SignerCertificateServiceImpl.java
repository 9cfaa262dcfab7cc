/*
 * Supplies the X509 certificate whose public key validates tokens, preferring a stored copy whose
 * valid date is still after the current time. Otherwise it fetches a PEM chain from the configured
 * server. A fetched chain is parsed and each link is verified back to the injected trusted root
 * certificate. Its first entry must also pass checkValidity before it is returned and saved, with
 * that certificate's notAfter time as the valid date. The saved row then serves later calls until
 * that time passes, after which the next call fetches again.
 */
package kh.gov.camdx.camdigikey.client.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import kh.gov.camdx.camdigikey.client.configuration.CamDigiKeyConfiguration;
import kh.gov.camdx.camdigikey.client.connection.WebClientFactory;
import kh.gov.camdx.camdigikey.client.exception.InvalidCertificateChainException;
import kh.gov.camdx.camdigikey.client.model.SignerCertificate;
import kh.gov.camdx.camdigikey.client.repository.SignerCertificateRepository;
import kh.gov.camdx.camdigikey.client.service.SignerCertificateService;

import lombok.AllArgsConstructor;

import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * The type Signer certificate service.
 *
 */
@Component
@AllArgsConstructor
public class SignerCertificateServiceImpl implements SignerCertificateService {

    private final WebClientFactory webClientFactory;
    private final CamDigiKeyConfiguration camDigiKeyConfiguration;
    private final ObjectMapper objectMapper;
    /**
     * Injected trust anchor that every fetched chain must lead back to.
     */
    private final X509Certificate trustedRootCert;
    private final SignerCertificateRepository signerCertificateRepository;

    /**
     * Gets the signer certificate, from the stored copy while it is still valid,
     * otherwise from CamDigiKey.
     *
     *
     * @throws NoSuchAlgorithmException the no such algorithm exception
     * @throws UnrecoverableEntryException the unrecoverable entry exception
     * @throws KeyStoreException the key store exception
     * @throws SSLException the ssl exception
     * @return signer certificate
     */
    @Override
    public X509Certificate signerCertificate() throws JsonProcessingException, NoSuchAlgorithmException, KeyStoreException, CertificateException, SSLException, UnrecoverableEntryException, InvalidNameException, InvalidCertificateChainException {
        // A stored row is reused only while its valid date lies after now. For example, a row
        // valid until yesterday is skipped and a fresh chain is fetched.
        SignerCertificate signerCertificate = signerCertificateRepository.getFirstSignerCertificateByValidDateAfter(new Timestamp(new Date().getTime()));
        X509Certificate signerCert;
        if (signerCertificate == null) {
            HashMap<String, Object> result = getCertificateFromCamDigiKey();

            signerCertificate = new SignerCertificate();
            signerCert = (X509Certificate)result.get("signer_cert");
            // The stored certificate is the first PEM string of the chain, the same entry returned
            // as signer_cert. The certificate chain column receives the full raw response body.
            signerCertificate.setCertificate(((ArrayList<String>)result.get("cert_chain")).get(0));
            signerCertificate.setCertificateChain((String)result.get("cert_chain_str"));
            // Because validDate is the certificate's notAfter, the stored copy stops being
            // selected once the certificate expires.
            signerCertificate.setValidDate(new Timestamp(signerCert.getNotAfter().getTime()));

            signerCertificateRepository.save(signerCertificate);
        } else {
            // The stored PEM is parsed back into a certificate. The chain and validity checks ran
            // when it was first fetched.
            signerCert = loadX509CertificateFromPem(signerCertificate.getCertificate());
        }

        return signerCert;
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> getCertificateFromCamDigiKey() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, SSLException, JsonProcessingException, CertificateException, InvalidNameException, InvalidCertificateChainException {
        WebClient connection = webClientFactory.getWebClient(camDigiKeyConfiguration.getServerBasedUrl() + "/api/v3.0/authentication/certificates/access-token");

        // retrieve turns a non-2xx status into an exception that propagates to the caller.
        String responseStr = connection.get().retrieve().bodyToMono(String.class).block();

        HashMap<String, Object> response = objectMapper.readValue(responseStr, HashMap.class);
        // "data" is taken as a list of PEM strings with the signer certificate first. A missing
        // key gives null, and size() then throws.
        ArrayList<String> responseList = (ArrayList<String>)response.get("data");
        X509Certificate[] signerCertChain = new X509Certificate[responseList.size()];
        int i = 0;

        HashMap<String, Object> result = new HashMap<>();
        result.put("cert_chain", responseList);
        // cert_chain_str keeps the entire response text, not only the certificates.
        result.put("cert_chain_str", responseStr);

        for (String pemStr : responseList) {
            signerCertChain[i++] = loadX509CertificateFromPem(pemStr);
        }
        // The date range of the first certificate is checked only after the whole chain verifies.
        // An expired or not-yet-valid certificate throws a CertificateException subclass out of
        // the method.
        if (verifyCertificateChain(trustedRootCert, signerCertChain)) {
            signerCertChain[0].checkValidity();
            result.put("signer_cert", signerCertChain[0]);
            return result;
        } else {
            throw new InvalidCertificateChainException("Invalid certificate chain validation of signer certificate");
        }
    }

    public X509Certificate loadX509CertificateFromPem(String pemContent) throws CertificateException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(pemContent.getBytes());
        // The Bouncy Castle factory is used directly, and getBytes uses the default charset, which
        // suits ASCII PEM text.
        final CertificateFactory certificateFactory = new CertificateFactory();

        return (X509Certificate) certificateFactory.engineGenerateCertificate(byteArrayInputStream);
    }

    /**
     * Compares distinguished names as collections of RDNs, so the same attributes in a different
     * order still match; for example, "CN=A,O=B" equals "O=B,CN=A". The size check stops a shorter
     * name from matching a longer one that contains all of its RDNs.
     */
    private boolean compareTwoPrincipal(X500Principal p1, X500Principal p2) throws InvalidNameException {
        List<Rdn> rdn1 = new LdapName(p1.getName()).getRdns();
        List<Rdn> rdn2 = new LdapName(p2.getName()).getRdns();

        if (rdn1.size() != rdn2.size()) {
            return false;
        }

        return rdn1.containsAll(rdn2);
    }

    /**
     * Each pass i verifies certificate i, with the root key when the trusted root issued it, or
     * else with the key of the first other certificate j that issued it. A pass that finds
     * neither makes the chain invalid.
     */
    private boolean verifyCertificateChain(X509Certificate trustedRootCert, X509Certificate[] certificates) throws InvalidNameException {
        // Counts the passes that found an issuer. Because a failed pass returns at once, reaching
        // the end with the full count means every certificate was verified.
        int validCount = 0;

        try {
            for (int i = 0; i < certificates.length; i++) {
                boolean found = false;
                for (int j = 0; j < certificates.length; j++) {
                    // The root test does not depend on j, so it decides on the first inner pass. A
                    // certificate issued by the root is always verified with the root key.
                    if (compareTwoPrincipal(trustedRootCert.getSubjectX500Principal(), certificates[i].getIssuerX500Principal())) {
                        certificates[i].verify(trustedRootCert.getPublicKey());
                        validCount++;
                        found = true;
                        break;
                    } else if (j != i && compareTwoPrincipal(certificates[j].getSubjectX500Principal(), certificates[i].getIssuerX500Principal())) {
                        certificates[i].verify(certificates[j].getPublicKey());
                        validCount++;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    return false;
                }
            }
        } catch (Exception e) {
            // verify throws on a bad signature or a mismatched key, and LdapName throws on an
            // unparsable name. Either makes the chain invalid.
            return false;
        }

        // An empty chain passes here because 0 equals 0. The caller then fails when it takes the
        // first entry.
        return validCount == certificates.length;
    }
}
