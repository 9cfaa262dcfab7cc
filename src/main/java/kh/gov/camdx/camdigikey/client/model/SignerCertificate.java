/*
 * JPA entity that caches the token signer certificate so it need not be fetched on every call. The
 * repository picks a row whose validDate is after a given time, and the tests show validDate set
 * to the certificate's notAfter.
 */
package kh.gov.camdx.camdigikey.client.model;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

import lombok.Data;

/**
 * A stored copy of the token signer certificate, valid until validDate.
 *
 */
@Data
@Entity
public class SignerCertificate {
    @Id
    @GeneratedValue
    private Long id;
    /**
     * The signer certificate, in PEM.
     */
    @Lob
    private String certificate;
    /**
     * The whole reply of CamDigiKey that held the certificate chain.
     */
    @Lob
    private String certificateChain;
    private Timestamp validDate;
}
