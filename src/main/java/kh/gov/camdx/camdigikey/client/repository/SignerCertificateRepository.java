package kh.gov.camdx.camdigikey.client.repository;

import java.sql.Timestamp;

import kh.gov.camdx.camdigikey.client.model.SignerCertificate;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * The interface Signer certificate repository.
 *
 */
@Repository
public interface SignerCertificateRepository extends JpaRepository<SignerCertificate, Long> {
    /**
     * Gets the first stored signer certificate that is valid after the time.
     *
     * @param time the time
     * @return the signer certificate, or null when there is none
     */
    SignerCertificate getFirstSignerCertificateByValidDateAfter(Timestamp time);
}
