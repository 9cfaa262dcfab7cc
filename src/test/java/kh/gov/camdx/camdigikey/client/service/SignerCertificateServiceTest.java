/*
 * Checks how the signer certificate is fetched, verified and cached. A fresh fetch is verified
 * against the root and stored with its expiry, and a stored row is used only while its validDate
 * is still ahead. Chains that do not verify are refused. Services built by hand, with another root
 * or with a fixed server reply, test the refusals without changing the shared beans.
 */
package kh.gov.camdx.camdigikey.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kh.gov.camdx.camdigikey.client.configuration.CamDigiKeyConfiguration;
import kh.gov.camdx.camdigikey.client.connection.WebClientFactory;
import kh.gov.camdx.camdigikey.client.exception.InvalidCertificateChainException;
import kh.gov.camdx.camdigikey.client.model.SignerCertificate;
import kh.gov.camdx.camdigikey.client.repository.SignerCertificateRepository;
import kh.gov.camdx.camdigikey.client.service.impl.SignerCertificateServiceImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/** Each test is rolled back, so what it stores does not reach the other tests. */
@Transactional
class SignerCertificateServiceTest extends StandInTest {
    /**
     * Subject of the certificate that the server returns as token signer; the tests use it to tell
     * a fetched certificate from a stored one.
     */
    static final String SIGNER = "CN=CamDigiKey Stand-in Token Signer,O=Stand-in";

    @Autowired
    SignerCertificateService signerCertificateService;
    @Autowired
    SignerCertificateRepository signerCertificateRepository;
    @Autowired
    X509Certificate trustedRootCert;

    @BeforeEach
    void forgetStoredCertificates() {
        // Each test starts with nothing stored, so the first signerCertificate call has to fetch.
        signerCertificateRepository.deleteAll();
    }

    @Test
    void signerCertificateIsFetchedCheckedAndStored() throws Exception {
        X509Certificate signer = signerCertificateService.signerCertificate();

        assertEquals(SIGNER, signer.getSubjectX500Principal().getName());
        // Throws if the trusted root did not sign the returned certificate.
        signer.verify(trustedRootCert.getPublicKey());
        SignerCertificate stored = signerCertificateRepository.findAll().get(0);
        // The stored validDate equals the certificate's notAfter, so the cached copy expires with
        // the certificate.
        assertEquals(signer.getNotAfter().getTime(), stored.getValidDate().getTime());
    }

    @Test
    void storedCertificateIsUsedOnlyWhileValid() throws Exception {
        SignerCertificate stored = new SignerCertificate();
        // The root certificate is stored as if it were the signer, so getting it back proves the
        // service used the stored row and did not fetch.
        stored.setCertificate(Files.readString(Path.of("target/keys/root.pem")));
        stored.setValidDate(new Timestamp(System.currentTimeMillis() + 60_000));
        signerCertificateRepository.save(stored);
        assertEquals(trustedRootCert, signerCertificateService.signerCertificate());

        // Saving the same entity updates its row. With validDate a minute in the past the lookup
        // finds nothing, and the service fetches the real signer.
        stored.setValidDate(new Timestamp(System.currentTimeMillis() - 60_000));
        signerCertificateRepository.save(stored);
        assertEquals(SIGNER, signerCertificateService.signerCertificate().getSubjectX500Principal().getName());
    }

    @Test
    void chainThatDoesNotLeadToTheTrustedRootIsRefused(@Autowired WebClientFactory webClientFactory,
            @Autowired CamDigiKeyConfiguration camDigiKeyConfiguration, @Autowired ObjectMapper objectMapper) throws Exception {
        SignerCertificateServiceImpl service = (SignerCertificateServiceImpl) signerCertificateService;
        // The client certificate serves as an unrelated root, so the genuine chain cannot verify
        // against it.
        X509Certificate otherRoot = service.loadX509CertificateFromPem(Files.readString(Path.of("target/keys/client.pem")));
        SignerCertificateService distrusting = new SignerCertificateServiceImpl(webClientFactory, camDigiKeyConfiguration,
                objectMapper, otherRoot, signerCertificateRepository);

        assertThrows(InvalidCertificateChainException.class, distrusting::signerCertificate);

        // A reply in the server's shape that lists another certificate followed by the trusted
        // root itself. The service must still refuse it, so holding the root somewhere in the
        // chain is not enough.
        String chain = objectMapper.writeValueAsString(Map.of("data", List.of(Files.readString(Path.of("target/keys/other.pem")),
                Files.readString(Path.of("target/keys/root.pem")))));
        // Every request gets that fixed reply, and the null key store is never read because
        // getWebClient is overridden.
        WebClientFactory server = new WebClientFactory(camDigiKeyConfiguration, null) {
            @Override
            public WebClient getWebClient(String url) {
                return WebClient.builder().exchangeFunction(request -> Mono.just(ClientResponse.create(HttpStatus.OK).body(chain).build())).build();
            }
        };
        SignerCertificateService foreignSigner = new SignerCertificateServiceImpl(server, camDigiKeyConfiguration,
                objectMapper, trustedRootCert, signerCertificateRepository);
        assertThrows(InvalidCertificateChainException.class, foreignSigner::signerCertificate);
    }
}
