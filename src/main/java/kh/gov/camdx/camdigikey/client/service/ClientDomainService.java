package kh.gov.camdx.camdigikey.client.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

import javax.net.ssl.SSLException;

/**
 * The interface Client domain service.
 *
 */
public interface ClientDomainService {
    /**
     * Replaces the stored client domains by those that CamDigiKey lists.
     *
     * @throws NoSuchAlgorithmException the no such algorithm exception
     * @throws UnrecoverableEntryException the unrecoverable entry exception
     * @throws KeyStoreException the key store exception
     * @throws SSLException the ssl exception
     * @throws JsonProcessingException json processing exception
     */
    void refreshClientDomains() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, SSLException, JsonProcessingException;

    /**
     * Tells whether the domain is a stored client domain.
     *
     * @param domain the domain
     * @return true when it is stored
     */
    boolean existsClientDomain(String domain);
}
